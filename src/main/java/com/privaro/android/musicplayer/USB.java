/*
 * Activity that looks for an attached USB device it may open, reads that device's serial, vendor
 * and product IDs into MainActivity.licenseInfo, and finishes with RESULT_OK or RESULT_CANCELED.
 * onCreate posts detectRunnable after 100 ms; each run requests permission for every device or
 * reads those already permitted, then finishes OK if licenseInfo.checked is set, or retries every
 * 2 seconds until the count passes maxRetries. Devices that already have permission are read at
 * once; a newly granted permission arrives through permissionReceiver, which is registered only
 * below API 31, and both paths end in readDeviceInfo. The back key cancels with an EXIT extra.
 */
package com.privaro.android.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.media.Controller;

import java.io.UnsupportedEncodingException;

public class USB extends Activity {
    java.lang.String logTag="USBActivity";
    Controller strings;
    static android.content.Context appContext;
    /**
     * Static and never reset in this class, so the count carries over to later launches of this
     * activity in the same process.
     */
    private static int retryCount;
    /**
     * With 5 and a count starting at 0, attempts run at about 0.1, 2.1, 4.1, 6.1 and 8.1 seconds,
     * and the sixth run cancels; onCreate lowers it to 1 when no_usbdisk is set.
     */
    private int maxRetries = 5;
    /**
     * Descriptor type 3 goes in the high byte of wValue in the GET_DESCRIPTOR requests below.
     */
    private static final int USB_DT_STRING = 3; // USB string descriptor type

    private static UsbManager usbManager;

    // 偵測用的 Runnable
    private final Runnable detectRunnable = new Runnable() {
        @Override
        public void run() {

            retryCount ++;
            if(retryCount > maxRetries) {
                Log.d(logTag,"USB找不到後就關掉偵測");
                Log.d(logTag,"回傳未找到USB給MainActivity");
                Intent intent=new Intent(getBaseContext(), MainActivity.class);
                setResult(RESULT_CANCELED, intent);
                finish();
            } else {
                startDiscovery();
                //若有找到
                if (MainActivity.licenseInfo.checked) {
                    java.lang.String str = strings.getText(35) + "(" + MainActivity.licenseInfo.fileName + ")";
                    Log.d(logTag, str);
                    Toast.makeText(appContext, strings.getText(35), Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent(getBaseContext(), MainActivity.class);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Below API 31, requestPermissions registers the receiver on every attempt, so
                    // it is unregistered before the next one.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                        appContext.unregisterReceiver(permissionReceiver);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(detectRunnable, 2000); // 每 2 秒檢查一次
                    Log.d(logTag, strings.getText(7));
                    Toast.makeText(appContext, strings.getText(7), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    // USB 權限 BroadcastReceiver
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts carrying the same action as the PendingIntent built in
            // requestPermissions are handled.
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A grant with no device attached is ignored; a denial shows message 37 and
                    // leaves checked false.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            onDeviceReady(device);
                        }
                    } else {
                        Toast.makeText(context, strings.getText(37), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    // 裝置就緒：讀取資訊
    private void onDeviceReady(UsbDevice device) {
        readDeviceInfo(device);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            appContext.unregisterReceiver(permissionReceiver);
        }
    }

    // 讀取裝置資訊
    private void readDeviceInfo(UsbDevice device) {
        // A device with no interfaces is skipped and leaves licenseInfo untouched.
        if (device.getInterfaceCount() == 0) {
            return;
        }
        // Interface 0 is fetched before the null check; if openDevice fails, nothing is read and
        // checked stays false.
        UsbDeviceConnection connection=usbManager.openDevice(device);
        UsbInterface intf = device.getInterface(0);
        int count = intf.getEndpointCount();

        if(connection!=null) {
            connection.claimInterface(intf, false);

            byte[]  rawDescriptors = connection.getRawDescriptors();
            try {
                byte[] buffer = new byte[255];
                java.lang.String manu = "";
                java.lang.String prod = "";
                // Bytes 14 and 15 of the standard device descriptor hold the manufacturer and
                // product string indices. Each GET_DESCRIPTOR (request 0x06) returns the byte
                // count read; the text starts after the 2-byte length and type header and is
                // UTF-16LE.
                if (rawDescriptors != null && rawDescriptors.length > 15) {
                    int idxManu = rawDescriptors[14] & 0xFF;
                    int idxProd = rawDescriptors[15] & 0xFF;
                    int rdo = connection.controlTransfer(UsbConstants.USB_DIR_IN|UsbConstants.USB_TYPE_STANDARD, 0x06, (USB_DT_STRING<<8)|idxManu, 0, buffer, 0xFF, 0);
                    if (rdo >= 2 && rdo <= buffer.length) {
                        manu = new java.lang.String(buffer, 2, rdo-2, "UTF-16LE");
                    }
                    rdo = connection.controlTransfer(UsbConstants.USB_DIR_IN|UsbConstants.USB_TYPE_STANDARD, 0x06, (USB_DT_STRING<<8)|idxProd, 0, buffer, 0xFF, 0);
                    if (rdo >= 2 && rdo <= buffer.length) {
                        prod = new java.lang.String(buffer, 2, rdo-2, "UTF-16LE");
                    }
                }

            } catch (UnsupportedEncodingException e) {
                // On this path the interface is released and the method returns before checked is
                // set.
                connection.releaseInterface(intf);
                connection.close();
                return;
            }

            MainActivity.licenseInfo.fileName =connection.getSerial();

            byte[] data = new byte[2];
            // The 16-bit ID is split into high and low bytes and written as four uppercase hex
            // digits, e.g. 0x1A2B becomes "1A2B"; the product ID below is converted the same way.
            data[0] = (byte)((device.getVendorId() & 0xFF00) >> 8);
            data[1] = (byte)(device.getVendorId() & 0x00FF);
            java.lang.String strHex = "";
            strHex = strHex + "0123456789ABCDEF".charAt((data[0] & 0xF0) >> 4);
            strHex = strHex + "0123456789ABCDEF".charAt((data[0] & 0x0F));
            strHex = strHex + "0123456789ABCDEF".charAt((data[1] & 0xF0) >> 4);
            strHex = strHex + "0123456789ABCDEF".charAt((data[1] & 0x0F));
            MainActivity.licenseInfo.Vendor=strHex;

            data[0] = (byte)((device.getProductId() & 0xFF00) >> 8);
            data[1] = (byte)(device.getProductId() & 0x00FF);
            strHex = "";
            strHex = strHex + "0123456789ABCDEF".charAt((data[0] & 0xF0) >> 4);
            strHex = strHex + "0123456789ABCDEF".charAt((data[0] & 0x0F));
            strHex = strHex + "0123456789ABCDEF".charAt((data[1] & 0xF0) >> 4);
            strHex = strHex + "0123456789ABCDEF".charAt((data[1] & 0x0F));
            MainActivity.licenseInfo.Agent=strHex;

            MainActivity.licenseInfo.label = appContext.getString(R.string.app_uuid);
            // app_type is parsed as an int and narrowed to a byte, so 300 would become 44; a
            // non-numeric value throws NumberFormatException.
            MainActivity.licenseInfo.status = Integer.valueOf(appContext.getString(R.string.app_type)).byteValue();
            // Set only after every other field, so detectRunnable never sees checked without the
            // rest of the info.
            MainActivity.licenseInfo.checked=true;

            connection.releaseInterface(intf);
            connection.close();
        }
    }

    // 開始偵測流程
    private void startDiscovery() {
        requestPermissions();
    }

    // 請求權限
    private void requestPermissions() {
        // Also sets the static usbManager that readDeviceInfo uses, so readDeviceInfo depends on
        // this having run first.
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        PendingIntent pendingIntent;

        // From API 31 on, a PendingIntent must state its mutability, so it is built immutable and
        // no receiver is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    0,
                    new Intent("com.android.example.USB_PERMISSION"),
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            appContext.registerReceiver(permissionReceiver, filter);
            pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    0,
                    new Intent("com.android.example.USB_PERMISSION"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Every permitted device is read in turn, so with several of them the last one read
        // decides licenseInfo.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(device)) {
                // 已有權限，直接讀取
                onDeviceReady(device);
            } else {
                // 請求權限
                usbManager.requestPermission(device, pendingIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定背景
        getWindow().getDecorView().setBackground(ResourcesCompat.getDrawable(getResources(), R.color.bg_usb_prepare,null));

        //componte strings
        strings = new Controller(this);
        // Stored statically because the runnable and receiver use it for toasts, registration and
        // resources.
        appContext = getBaseContext();

        if(MainActivity.settings.no_usbdisk) maxRetries = 1;



        // 開始自動偵測
        new Handler(Looper.getMainLooper()).postDelayed(detectRunnable, 100);

    }

    @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with RESULT_CANCELED and EXIT=YES, then the key is still passed on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(logTag, "监控返回键");
            Intent intent = new Intent(USB.this, MainActivity.class);
            intent.putExtra("EXIT","YES");
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d(logTag,"监控菜单键");
        }

        return super.onKeyDown(keyCode, event);
    }

}
