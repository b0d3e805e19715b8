/*
 * Stand-in for the USB dongle (tests and launcher): one UsbDevice put into Robolectric's UsbManager shadow,
 * and a UsbDeviceConnection shadow that answers getSerial() with the dongle's serial (Robolectric's own
 * shadow has no serial).
 */
package com.privaro.android.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Robolectric applies this shadow only in tests whose configuration lists it, and there every
 * UsbDeviceConnection reports SERIAL.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStandIn extends ShadowUsbDeviceConnection {
	public static final String SERIAL = "AA00123456789";
	public static final int VENDOR_ID = 0x0781, PRODUCT_ID = 0x5581;

	@Implementation
	protected String getSerial() {
		return SERIAL;
	}

	/** Attaches the dongle, already permitted. */
	public static UsbDevice attach(Context context) {
		// Class 8, subclass 6 and protocol 80 are the standard USB mass-storage, SCSI and
		// bulk-only values, so the device presents as a storage key.
		UsbInterface storage = new UsbInterface(0, 0, "storage", 8, 6, 80);
		storage.setEndpoints(new UsbEndpoint[0]);
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { storage });
		// The serial goes in twice: as the builder's field and through the serial reader, which
		// UsbDevice asks when its serial number is read.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Maker",
				"USB Key", "1.00", new UsbConfiguration[] { configuration }, SERIAL, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return SERIAL;
					}
				});
		// The true argument grants permission up front, so the device can be opened without a
		// permission request.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}
}
