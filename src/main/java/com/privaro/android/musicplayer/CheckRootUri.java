/*
 * Activity that waits for a storage tree at MainActivity.rootUri to show the expected files, then
 * reports back through its result. onCreate posts checkRunnable on the main-thread handler. Each
 * run calls scanForDocuments, which stores the found DocumentFiles in MainActivity's static
 * fields, and then either finishes with RESULT_OK or reposts itself until the retry limit, after
 * which it finishes with RESULT_CANCELED. onDestroy removes the pending runnable so no scan runs
 * after the activity is gone.
 */
package com.privaro.android.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.media.Controller;
import androidx.documentfile.provider.DocumentFile;

public class CheckRootUri extends Activity {

    private static final String TAG = "CheckRootUri";

    private void setResultAndFinish(boolean result) {
        // Both outcomes return an Intent aimed at MainActivity; only the result code differs.
        Intent data = new Intent(getBaseContext(), MainActivity.class);
        if (result) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }
        // finish leads to onDestroy, which drops any pending check.
        finish();
    }

    /**
     * Fills MainActivity's static document fields from the root and from one level inside the
     * htmlPath folder; returns true only when configUri is set.
     */
    private boolean scanForDocuments(Uri rootUri) {
        boolean result = false;
        // A null tree fails the scan without changing any MainActivity field.
        DocumentFile usbDisk = DocumentFile.fromTreeUri(this, rootUri);
        if (usbDisk == null) {
            Log.d(TAG, "usbdisk == null!");
            return false;
        }
        // An empty root also fails at once; the list is fetched again for the loop.
        if (usbDisk.listFiles().length != 0) {
            for (DocumentFile subDoc1 : usbDisk.listFiles()) {
                if (subDoc1.getName() != null) {
                    // Only the folder named by the htmlPath resource is searched one level down,
                    // and name matches there are exact and case-sensitive.
                    if (subDoc1.getName().equals(getString(R.string.htmlPath))) {
                        for (DocumentFile subDoc2 : subDoc1.listFiles()) {
                            if (subDoc2.getName() != null) {
                                if (subDoc2.getName().equals("Contents")) {
                                    MainActivity.contentsUri = subDoc2.getUri();
                                    MainActivity.usbDocument = subDoc2;
                                    Log.d(TAG, "Contents\u8def\u5f91: " + subDoc2.getUri());
                                }
                                if (subDoc2.getName().equals("cover.jpg")) {
                                    MainActivity.coverDocument = subDoc2;
                                }
                                if (subDoc2.getName().equals("watermark.png")) {
                                    MainActivity.watermarkDocument = subDoc2;
                                }
                                // Finding the HTML folder also sets deviceState.EnableWM_Flag.
                                if (subDoc2.getName().equals("HTML")) {
                                    MainActivity.htmlDocument = subDoc2;
                                    MainActivity.deviceState.EnableWM_Flag  = true;
                                }
                                if ( subDoc2.getName().equals("setting.sss")) {
                                    MainActivity.primaryFile = subDoc2;
                                }
                            }
                        }
                    }
                    // Any root name ending in .config counts unless it starts with a dot; with
                    // several, the last one listed wins.
                    if (subDoc1.getName().endsWith(".config") && !subDoc1.getName().startsWith("."))  {
                        MainActivity.configUri = subDoc1.getUri();
                        MainActivity.configDocument = subDoc1;
                    }
                    // These two names are matched case-insensitively, e.g. Option.INI also
                    // matches.
                    if (subDoc1.getName().toLowerCase().equals("option.ini")) {
                        MainActivity.optionDocument = subDoc1;
                    }
                    if (subDoc1.getName().toLowerCase().equals("publish.ini")) {
                        MainActivity.advancedDocument = subDoc1;
                    }
                }
            }
            // Found documents are logged only in debug mode; absent ones are skipped.
            if (MainActivity.settings.debug) {
                if (MainActivity.coverDocument != null) {
                    Log.d(TAG, "BackgroundDoc: " + MainActivity.coverDocument.getUri());
                }
                if (MainActivity.watermarkDocument != null) {
                    Log.d(TAG, "_WatermarkDoc: " + MainActivity.watermarkDocument.getUri());
                }
                if (MainActivity.htmlDocument != null) {
                    Log.d(TAG, "_HTMLDoc: " + MainActivity.htmlDocument.getUri());
                }
                if (MainActivity.primaryFile != null) {
                    Log.d(TAG, "_PasswordDoc: " + MainActivity.primaryFile.getUri());
                }
                if (MainActivity.configDocument != null) {
                    Log.d(TAG, "_ConfigDoc: " + MainActivity.configDocument.getUri());
                }
                if (MainActivity.optionDocument != null) {
                    Log.d(TAG, "_OptionIniDoc: " + MainActivity.optionDocument.getUri());
                }
                if (MainActivity.advancedDocument != null) {
                    Log.d(TAG, "_PublishIniDoc: " + MainActivity.advancedDocument.getUri());
                }
            }
            if (MainActivity.configUri != null) {
                 result = true;
            }
        }
        return result;
    }

    /**
     * Counts consecutive failed scans; it is reset on success and on giving up.
     */
    private int retryCount = 0;

    /**
     * Five retries by default, lowered to three on API 30 and above in onCreate.
     */
    private int maxRetries = 5;

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scanForDocuments(MainActivity.rootUri)) {
                retryCount++;
                // With maxRetries 3, the fourth failed scan makes retryCount 4 and gives up, so at
                // most four scans run, three seconds apart after the first.
                if (retryCount > maxRetries) {
                    retryCount = 0;
                    setResultAndFinish(false);
                } else {
                    // Reposts this same runnable on the activity's handler.
                    handler.postDelayed(this, 3000);
                    // Logs the message with the retries left, e.g. 2 after the first failure when
                    // maxRetries is 3.
                    Log.i(TAG, strings.getString(39) + "..." + (maxRetries - retryCount));
                    Toast.makeText(getBaseContext(),strings.getString(39),Toast.LENGTH_SHORT).show();
                }
            } else {
                retryCount = 0;
                setResultAndFinish(true);
            }
        }
    };

    private Controller strings;
    /**
     * Main-looper handler, so scans, counters and finishing all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(ResourcesCompat.getDrawable(getResources(), R.color.bg_usb_prepare, null));
        strings = new Controller(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.i(TAG, "VERSION.SDK_INT(" + Build.VERSION.SDK_INT + ")");
            maxRetries = 3;
        }
        // The first scan runs after 100 ms; later ones come every 3000 ms from the runnable.
        handler.postDelayed(checkRunnable, 100);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}
