/*
 * Hosts a WebView that shows either local content from a USB document tree or a remote site, and
 * turns the pages it reaches into playback state kept in MainActivity's static fields, then
 * finishes with a result for MainActivity. MainActivity.deviceState.STATE_CODE picks the mode: in
 * 4 and 6, shouldInterceptRequest serves non-http URLs from the tree rooted at
 * MainActivity.rootUri, while in 16 and 18 onPageFinished classifies each URL with resolvePageType
 * and queues items from mediaItems. Navigation to .mp4.html, .mp3.html or .pdf.html links, in any
 * mode, fills playerItem through loadPlaylistFromUrl or loadSingleFile. Query parameters SRT,
 * PlayTime, PeriodofTime and EXIT feed subtitleLanguage, lastPosition, byteRanges and autoPlay. A
 * question.html link starts a single sign-on request whose callbacks set redirectUrl or
 * errorMessage, which waitAndLoadRunnable polls on the main looper, and lastPath records the page
 * to come back to.
 */
package com.privaro.android.musicplayer;

import app.media.CompletionListener;
import app.media.Controller;
import app.media.SingleSignOnRequester;
import app.media.StateListener;
import app.media.TaskListener;
import app.media.TextListener;
import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity {
    /**
     * Set by resolvePageType from the token= parameter and reset to null on each of its calls; it
     * is spliced into the player and menu URLs saved in lastPath and sent with the getInfo
     * request.
     */
    String token;
    /**
     * Set from the downloadId= parameter by resolvePageType; when non-null, a player URL without
     * playId or 480p is classified as DOWNLOAD.
     */
    String downloadId;
    WebView webView;
    /**
     * A second, separate inflation of web_view; webView itself is looked up in the layout
     * installed by setContentView, not in this view.
     */
    View contentView;
    /**
     * Full URL, query included, of the last question.html navigation; getClassId reads its
     * subjectName parameter when the sign-on request is built.
     */
    private String lastUrl;
    /**
     * Written by cacheImageRunnable with the local path of the downloaded image, or null when
     * cacheImage fails.
     */
    private String cachedImagePath;
    String logTag = "WebActivity";
    public enum PageType {MENU, PLAYLIST, PLAYER, LOCAL, DOWNLOAD, LOGIN, OTHER};
    /**
     * Document URI of the tree root followed by an encoded slash, so buildBrowseUrl can append an
     * encoded relative path; empty in mode 16, where no tree is opened.
     */
    String cachePrefix = null;
    DocumentFile mediaSource;
    /**
     * Result of resolvePageType for the last finished page in modes 16 and 18.
     */
    private PageType pageType= PageType.OTHER;
    /**
     * Volatile so values written by the sign-on callbacks, on whatever thread they run, are seen
     * by waitAndLoadRunnable on the main looper; both are cleared before each new request.
     */
    volatile String redirectUrl=  null, errorMessage = null;
    /**
     * Created only when useruser_web is set and customer_web is not; onDestroy unregisters it
     * under the same conditions.
     */
    BroadcastReceiver usbReceiver;
    /**
     * Shared helper for dialogs, coded reports and texts; it must exist before copyRawToCache or
     * cacheImage can report a failure.
     */
    Controller controller;

    /**
     * Copies the raw resource named fileName to <cacheDir>/<fileName>.html and returns that path;
     * the id is looked up by name at run time, so a name with no raw resource makes getIdentifier
     * return 0 and openRawResource throw before the try block.
     */
    private String copyRawToCache(String fileName) {
        InputStream inputStream = getResources().openRawResource(getResources().getIdentifier(fileName, "raw", getPackageName()));

        try {
            File outputFile = new File(getCacheDir().getPath() + "/" + fileName + ".html");
            if (outputFile.exists())
                outputFile.delete();
            OutputStream os = new FileOutputStream(outputFile);

            try {
                try {
                    // Copies in 4 KiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[4 * 1024]; // or other buffer size
                    int read;

                    while ((read = inputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }

                    os.flush();
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                // A failure while writing reports code 51 through the controller with an empty
                // completion; a failure while creating the output stream only logs code 51.
                controller.reportCode(14, 51, new CompletionListener() {
                    @Override
                    public void onComplete() {
                    }
                });
                e.printStackTrace();
            }
        } catch (Exception e) {
            controller.logCode(51, e.getMessage());
            e.printStackTrace();
        } finally {
            // the cache path is returned whenever the raw resource could be closed
            try {
                inputStream.close();
                return getCacheDir().getPath() + "/" + fileName + ".html";
            } catch (Exception e) {
                controller.logCode(51, e.getMessage());
                e.printStackTrace();
            }
        }

        // Reached only when closing the raw resource throws, since the finally block returns
        // otherwise.
        return null;
    }

    /**
     * Returns the first child whose display name equals name exactly, case-sensitive, or null when
     * none matches.
     */
    private DocumentFile findChild(DocumentFile folder, String name) {
        DocumentFile result = null;

        for (DocumentFile source : folder.listFiles()) {
            if (source.getName().equals(name)) {
                result = source;
                break;
            }
        }
        return result;
    }

    /**
     * Parses the text after the last '=' as ';'-separated "start|end" records into TimeRange
     * entries, each half read by parseTimeValue. For example
     * "PeriodofTime=00:00:01.500|00:00:03.000" gives one entry with startOffset 1500 and endOffset
     * 3000. Each record must contain '|', or period[1] throws.
     */
    private List parseRecords(String params) {
        String str = params.substring(params.lastIndexOf("=") + 1);
        List list = new ArrayList();
        String[] record = str.split(";");

        for (int i = 0; i < record.length; i++) {
            String[] period = record[i].split("\\|");
            MainActivity.TimeRange entry = new MainActivity.TimeRange();

            entry.startOffset = parseTimeValue(period[0]);
            entry.endOffset = parseTimeValue(period[1]);

            list.add(entry);
        }

        return list;
    }

    /**
     * Reads the text after the last '=', takes its first ';' record and, when that record is
     * "a|b", keeps only the first 12 characters of a, which fit the hh:mm:ss.mmm form. For example
     * "PlayTime=00:01:02.250" reaches parseTimestamp unchanged and gives 62250 ms.
     */
    private long parseTimeValue(String params) {
        long result = 0;
        String str = params.substring(params.lastIndexOf("=") + 1);
        String[] record = str.split(";");

        if (record.length > 0) {
            String[] period = record[0].split("\\|");

            if (period.length == 2) {
                result = parseTimestamp(period[0].substring(0, 12));
            } else {
                result = parseTimestamp(period[0]);
            }
        }

        return result;
    }

    /**
     * Builds the request body from the signed-in user fields in MainActivity, the class list, the
     * class id found through lastUrl's subjectName, lastPath as the return address and a fresh
     * token, then passes it to SingleSignOnRequester. The outcome reaches this activity only
     * through the listener: status "000000" sets redirectUrl, each listed status sets a fixed
     * errorMessage, and a status not in the chain sets neither field.
     */
    private void sendSingleSignOn() {
        String classID = getClassId(lastUrl);
        JSONObject json = new JSONObject();

        try {
            json.put("version", "V6");
            json.put("id", MainActivity.userId);
            json.put("name", MainActivity.userName);
            json.put("email", MainActivity.userEmail);
            json.put("publishid", MainActivity.customer_id);

            JSONArray jsonArray = new JSONArray();

            // Each class is sent as an object with its value as id and its name as name.
            for (int i = 0; i < MainActivity.userClasses.size(); i++) {
                JSONObject item = new JSONObject();

                item.put("id", MainActivity.userClasses.get(i).value);
                item.put("name", MainActivity.userClasses.get(i).name);

                jsonArray.put(item);
            }

            json.put("classes", jsonArray);
            json.put("classid", classID);
            json.put("backurl", MainActivity.lastPath);
            Log.d(logTag, "傳送返回網址：" + MainActivity.lastPath);
            // buildToken runs last, so its checked exceptions, caught below, stop the request
            // before anything is sent.
            json.put("token", buildToken(MainActivity.userId));

            String params = json.toString();
            new SingleSignOnRequester(MainActivity.appContext, params, new TextListener() {
                @Override
                public void onError(String params) {
                    errorMessage = "onFailedResponse:" + params;
                }

                @Override
                public void onSuccess(String params) {
                    String url = "";

                    try {
                        // Both redirect_url and status must be present; getString throws
                        // JSONException for either missing key, which lands in the handler below
                        // as a "JSONException2" message.
                        JSONObject response = new JSONObject(params);
                        url = response.getString("redirect_url");
                        String status = response.getString("status");

                        if (status.equals("000000")) {
                            redirectUrl = url;
                        } else {
                            if (status.equals("000001")) {
                                errorMessage = "其他程式錯誤";
                            } else {
                                if (status.equals("000003")) {
                                    errorMessage = "Token驗證未通過";
                                } else {
                                    if (status.equals("000011")) {
                                        errorMessage = "Http回應錯誤";
                                    } else {
                                        if (status.equals("000012")) {
                                            errorMessage = "缺少必要參數";
                                        } else {
                                            if (status.equals("000020")) {
                                                errorMessage = "會員資料錯誤";
                                            } else {
                                                if (status.equals("000021")) {
                                                    errorMessage = "補教業資料錯誤";
                                                } else {
                                                    if (status.equals("000022")) {
                                                        errorMessage = "課程資料錯誤";
                                                    } else {
                                                        if (status.equals("000023")) {
                                                            errorMessage = "課程測驗資料錯誤";
                                                        } else {
                                                            if (status.equals("000024")) {
                                                                errorMessage = "平台資料錯誤";
                                                            } else {
                                                                if (status.equals("000040")) {
                                                                    errorMessage = "非有效會員";
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (org.json.JSONException e1) {
                        e1.printStackTrace();
                        errorMessage = "JSONException2:" + e1.getMessage();
                    }
                }
            });
        } catch (org.json.JSONException e2) {
            // Failures while building the body set errorMessage directly, so the poller shows the
            // error dialog without any request having been made.
            errorMessage = "JSONException:" + e2.getMessage();
        } catch (UnsupportedEncodingException e3) {
            errorMessage = "UnsupportedEncodingException:" + e3.getMessage();
        } catch (NoSuchAlgorithmException e4) {
            errorMessage = "NoSuchAlgorithmException:" + e4.getMessage();
        }
    }

    /**
     * Finds the folder that groups the requested file's sibling items: the URI path after
     * "Contents/" is split on '/', the walk starts at rootSource's child named by
     * topic_device_name, then its "Contents" child, and descends through every segment but the
     * last two. For a path ending "Contents/A/B/track/x.mp4" it enters A and then B, returning B,
     * whose subfolders such as track each hold one item. The path must contain "Contents/", or
     * index [1] throws; a missing step yields null.
     */
    private DocumentFile findSourceFolder(DocumentFile rootSource, String url) {
        DocumentFile result = null;
        Uri uri = Uri.parse(url);
        String str = uri.getPath().split("Contents/")[1];
        String[] folder = str.split("/");
        DocumentFile deviceSource = null;

        for (DocumentFile source : rootSource.listFiles()) {
            if (source.getName().equals(getString(R.string.topic_device_name))) {
                deviceSource = source;
                break;
            }
        }

        if(deviceSource != null) {
            for (DocumentFile source : deviceSource.listFiles()) {
                if (source.getName().equals("Contents")) {
                    result = source;
                    break;
                }
            }
        }

        if(result != null) {
            // The last two segments are the item folder and the file name, which
            // loadPlaylistFromUrl handles itself.
            for (int i = 0; i < folder.length - 2; i++) {
                if(result != null) {
                    result = findChild(result, folder[i]);
                }
            }
        }

        return result;
    }

    /**
     * True only when the decoded query holds a parameter that is exactly "EXIT" with no '=';
     * "EXIT=1", a URL without '?' or a failed decode all give false.
     */
    private Boolean isExitUrl(String url) {
        String str = null;
        String[] params;

        try {
            str = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return false;
        }

        params = str.split("\\?");

        if (params.length > 1) {
            for (String sub : (params[1].split("&"))) {
                if (sub.equals("EXIT")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the value of the last non-empty SRT= parameter, or null when there is none; a bare
     * "SRT=" is skipped, so "?SRT=en&SRT=" yields "en".
     */
    private String getSrtParam(String url) {
        String result = null;
        String str = null;
        String[] params;

        try {
            str = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return result;
        }

        params = str.split("\\?");

        if (params.length > 1) {
            for (String sub : (params[1].split("&"))) {
                if (sub.startsWith("SRT=")) {
                    if (!sub.equals("SRT=")) {
                        result = sub.substring(4);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only the first subjectName parameter is used. Returns the id of the first userClasses
     * entry with an equal name, or "" when there is none.
     */
    private String getClassId(String url) {
        String result = "";
        String str = null;
        String[] params;

        try {
            // The whole URL is decoded before splitting, so an encoded '?' or '&' inside a value
            // also splits parameters, and '+' becomes a space.
            str = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return result;
        }

        params = str.split("\\?");

        if (params.length > 1) {
            for (String sub : (params[1].split("&"))) {
                if (sub.startsWith("subjectName=")) {
                    String name = sub.substring(12);

                    for (int i = 0; i < MainActivity.userClasses.size(); i++) {
                        if (name.equals(MainActivity.userClasses.get(i).name)) {
                            return MainActivity.userClasses.get(i).value;
                        }
                    }

                    return result;
                }
            }
        }

        return result;
    }

    /**
     * PlayTime= sets lastPosition in milliseconds and PeriodofTime= replaces byteRanges; a later
     * occurrence overwrites an earlier one, and absent parameters leave both values untouched.
     */
    private void parseTimeParams(String url) {
        String str = null;
        String[] params;

        try {
            str = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return;
        }

        params = str.split("\\?");

        if (params.length > 1) {
            for (String sub : (params[1].split("&"))) {
                if (sub.startsWith("PlayTime=")) {
                    MainActivity.lastPosition = parseTimeValue(sub);
                }

                if (sub.startsWith("PeriodofTime=")) {
                    MainActivity.byteRanges = parseRecords(sub);
                }
            }
        }
    }

    /**
     * Resets currentIndex, token and downloadId, scans the decoded query once, then classifies by
     * the path before '?'. Returns null only when decoding fails; a URL without '?' gives OTHER
     * with the resets already done.
     */
    private PageType resolvePageType(String url) {
        PageType result = PageType.OTHER;
        String str = null;
        String[] params;
        boolean flagLocal = false;

        try {
            str = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return null;
        }

        MainActivity.currentIndex = -1;
        token = null;
        downloadId = null;
        params = str.split("\\?");

        if (params.length > 1) {
            // A playId or "480p" parameter, wherever it stands, sets currentIndex to 0. For
            // example, both "?token=t&playId=A-1" and "?playId=A-1&token=t" select PLAYER.
            for (String sub : (params[1].split("&"))) {
                if (sub.startsWith("playId=")) {
                    String name = sub.substring(7);

                    MainActivity.playId = name;
                    // The playId value must contain '-', or substring throws. "A-B-3" gives
                    // playGroup "A-B".
                    MainActivity.playGroup = name.substring(0, name.lastIndexOf('-'));
                    MainActivity.currentIndex = 0;
                }

                if (sub.startsWith("token=")) {
                    token = sub.substring(6);
                }

                // Any parameter beginning with "local", such as "local=1", marks the page as
                // local.
                if (sub.startsWith("local")) {
                    flagLocal = true;
                }

                if (sub.startsWith("downloadId=")) {
                    downloadId = sub.substring(11);
                }

                if (sub.equals("480p")) {
                    // The settings flag is changed here whatever type the page ends up with.
                    MainActivity.settings.m3u8_web = true;
                    MainActivity.currentIndex = 0;
                }

                // This can only set autoPlay; clearing it happens through isExitUrl in the URL
                // handlers.
                if (sub.startsWith("EXIT")) {
                    MainActivity.autoPlay = true;
                }
            }

            // Order decides the type of a player URL: a selected item beats downloadId, which
            // beats the customer_web test, which beats the local flag. For example
            // ".../player?token=t&downloadId=9" is DOWNLOAD even when customer_web is false.
            if (params[0].endsWith("player")) {
                if (MainActivity.currentIndex >= 0) {
                    result = PageType.PLAYER;
                } else if (downloadId != null) {
                    result = PageType.DOWNLOAD;
                } else if (!MainActivity.settings.customer_web) {
                    result = PageType.MENU;
                } else if (flagLocal) {
                    result = PageType.LOCAL;
                } else {
                    result = PageType.PLAYLIST;
                }
            } else if (params[0].endsWith("menu")) {
                if (flagLocal) {
                    MainActivity.currentIndex = 0;
                    result = PageType.LOCAL;
                } else {
                    result = PageType.PLAYLIST;
                }
            } else if (params[0].endsWith("login")) {
                result = PageType.LOGIN;
            }
        }

        return result;
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. The mask after >>> drops
     * sign-extended bits: byte 0xAF widens to 0xFFFFFFAF, shifts to 0x0FFFFFFA and masks to 0xA,
     * giving "af".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        int halfbyte;

        for (byte b : bytes) {
            halfbyte = (b >>> 4) & 0x0F;

            for (int i = 0; i < 2; i++) {
                buffer.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            }
        }

        return buffer.toString();
    }

    /**
     * Picks each of the length characters uniformly from 36 symbols, ten digits and 26 lowercase
     * letters, using SecureRandom.
     */
    private static String randomAlphanumeric(int length) {
        String chars = "0123456789qwertyuiopasdfghjklzxcvbnm";
        SecureRandom rand = new SecureRandom();
        StringBuilder buff = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            buff.append(chars.charAt(rand.nextInt(chars.length())));
        }

        return buff.toString();
    }

    /**
     * The token is "a1.a2.h", where a1 and a2 are random 4-character strings and h is the SHA-1
     * hex of a2 + id + today's date as yyMMdd + a1, formatted in the device's time zone. For a1
     * "abcd", a2 "wxyz" and id "u1", the hashed text is "wxyzu1", six date digits and "abcd", and
     * the token ends in 40 hex digits.
     */
    private String buildToken(String id) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String a1 = randomAlphanumeric(4);
        String a2 = randomAlphanumeric(4);
        String a3 = a2 + id + new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date()) + a1;

        return a1 + "." + a2 + "." + computeSha1Hex(a3);
    }

    /**
     * Case-insensitive .png or .jpg suffix; names beginning "._" are rejected, and the test looks
     * at the start of the whole argument, not just its last path segment.
     */
    private Boolean isImageFile(String filename) {
        Boolean result;
        String str = filename.toLowerCase();

        if (str.endsWith(".png") || str.endsWith(".jpg")) {
            if (str.startsWith("._")) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same rule as isImageFile for the .pdf suffix.
     */
    private Boolean isPdfFile(String filename) {
        Boolean result;
        String str = filename.toLowerCase();

        if (str.endsWith(".pdf")) {
            if (str.startsWith("._")) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same rule as isImageFile for the .mp3 and .mp4 suffixes.
     */
    private Boolean isMediaFile(String filename) {
        Boolean result;
        String str = filename.toLowerCase();

        if (str.endsWith(".mp3") || str.endsWith(".mp4")) {
            if (str.startsWith("._")) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Same rule as isImageFile for the .srt suffix.
     */
    private Boolean isSrtFile(String filename) {
        Boolean result;
        String str = filename.toLowerCase();

        if (str.endsWith(".srt")) {
            if (str.startsWith("._")) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes the raw "loading" page into the cache on each call and opens it through the content
     * resolver, giving a fresh stream per intercepted response; returns null when the file cannot
     * be opened.
     */
    private InputStream openLoadingStream() {
        InputStream result;

        try {
            String path = copyRawToCache("loading");
            File file = new File(path);
            Uri uri = Uri.fromFile(file);

            result = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e2) {
            Log.i(logTag, e2.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Parses "h:m:s.ms" into milliseconds, reading the part after '.' as a plain number:
     * "01:02:03.045" gives (3600 + 120 + 3) * 1000 + 45 = 3723045, while ".5" counts as 5 ms. The
     * arithmetic is done in long, and input without a '.' or with fewer than three ':' fields
     * throws.
     */
    public static long parseTimestamp(String timestamp) {
        String[] parts = timestamp.split("\\.");
        long ms = Integer.parseInt(parts[1]);

        parts = parts[0].split(":");

        long hour = Integer.parseInt(parts[0]);
        long minute = Integer.parseInt(parts[1]);
        long second = Integer.parseInt(parts[2]);

        return ((hour * 3600) + (minute * 60) + second) * 1000 + ms;
    }

    /**
     * Fills selectedIndices with positions in mediaItems whose type equals folder, starting from
     * the item whose id equals name. With type "A" items a-1.mp3, a-2.pdf and a-3.mp4 at 0, 1 and
     * 2, name "a-1" queues 0 and 2, while name "a-2" queues only 1. When no id matches, index
     * stays 0 and every media file of the folder is queued.
     */
    private void buildPlaylist(String folder, String name) {
        Boolean flag = false;
        int index = 0;

        MainActivity.selectedIndices.clear();

        // the first item matching folder and name decides: a PDF is played alone,
        // otherwise the media files of the folder from that item on are queued
        for (int i = 0; i < MainActivity.mediaItems.size(); i++){
            if (MainActivity.mediaItems.get(i).type.equals(folder)) {
                if (MainActivity.mediaItems.get(i).id.equals(name)) {
                    index = i;

                    if (isPdfFile(MainActivity.mediaItems.get(i).url)) {
                        MainActivity.selectedIndices.add(i);
                        flag = true;
                    }

                    break;
                }
            }
        }

        if (!flag) {
            for (int i = 0; i < MainActivity.mediaItems.size(); i++) {
                if (MainActivity.mediaItems.get(i).type.equals(folder)) {
                    if (i >= index) {
                        if (isMediaFile(MainActivity.mediaItems.get(i).url)) {
                            MainActivity.selectedIndices.add(i);
                        }
                    }
                }
            }
        }

        // currentIndex points into selectedIndices, so 0 is the first queued item, not
        // mediaItems[0].
        MainActivity.currentIndex = 0;

        int i;

        Log.d(logTag, "播放清單:");

        for (i = 0; i < MainActivity.selectedIndices.size(); i++) {
            Log.d(logTag, "播放檔案：" + MainActivity.mediaItems.get(MainActivity.selectedIndices.get(i)).title);
        }
    }

    /**
     * Rebuilds playerItem from the item folders next to the requested file: each subfolder holding
     * a playable file becomes one entry with optional cover and subtitles, the entries are sorted
     * by file URI, and currentIndex moves to the requested file. Both static lists are cleared
     * first, so a failure midway leaves them partly filled.
     */
    private void loadPlaylistFromUrl(String urlPath) {
        Boolean isPDFfirst = false;
        Uri uri = Uri.parse(urlPath);
        DocumentFile rootSource = mediaSource;
        DocumentFile folderSource = findSourceFolder(rootSource, urlPath);
        DocumentFile sourceFile = DocumentFile.fromSingleUri(this, Uri.parse(urlPath));

        MainActivity.playerItem.clear();
        MainActivity.selectedIndices.clear();

        // The test runs on the whole URL; when it ends in .pdf both PDFs and media files qualify
        // as an entry's file, otherwise only .mp3 and .mp4.
        if (isPdfFile(urlPath)) {
            isPDFfirst = true;
        } else {
            isPDFfirst = false;
        }

        int index = 0;
        MainActivity.currentIndex = 0;

        // index counts added entries, so selectedIndices ends up as 0..n-1 and stays valid after
        // playerItem is sorted.
        for (DocumentFile subFolder : folderSource.listFiles()) {
            if (subFolder.isDirectory()) {
                MainActivity.PlaylistEntry entry = new MainActivity.PlaylistEntry();
                String filePath = null;

                entry.srt = new ArrayList<>();

                // the last matching file of the folder becomes the entry's source
                for (DocumentFile source : subFolder.listFiles()) {
                    if (source.isFile()) {
                        if (isPDFfirst && isPdfFile(source.getName())) {
                            entry.info = source;
                        } else if (isMediaFile(source.getName())) {
                            entry.info = source;
                        } else {
                            continue;
                        }

                        filePath = source.getName();
                    }
                }

                // The second pass over the same folder runs only when a playable file was found,
                // so folders without one add no entry.
                if (filePath != null) {
                    for (DocumentFile subSource : subFolder.listFiles()) {
                        if (isImageFile(subSource.getName())) {
                            // The last image in listing order becomes the cover.
                            entry.cover = subSource;
                        } else if (isSrtFile(subSource.getName())) {
                            // When subtitleLanguage is set, only files ending in "<language>.srt" are kept,
                            // and each is tagged with that language.
                            if (MainActivity.subtitleLanguage != null) {
                                String matching = MainActivity.subtitleLanguage + ".srt";

                                if (subSource.getName().endsWith(matching)) {
                                    MainActivity.SubtitleFile subtitle;
                                    subtitle = new MainActivity.SubtitleFile();
                                    subtitle.file = subSource;
                                    subtitle.size = subSource.length();
                                    subtitle.index = 0;
                                    subtitle.language = MainActivity.subtitleLanguage;
                                    entry.srt.add(subtitle);
                                }
                            } else {
                                MainActivity.SubtitleFile subtitle;
                                subtitle = new MainActivity.SubtitleFile();
                                subtitle.file = subSource;
                                subtitle.size = subSource.length();

                                // Subtitle names are read by dot count: "name.srt" gets index 0
                                // and language "", "name.en.srt" gets language "en" and the count
                                // added so far as index, and "name.2.en.srt" gets index 2 and
                                // language "en", where the number part must be digits or parseInt
                                // throws. Other dot counts leave index and language unset.
                                String[] str = subSource.getName().split("\\.");

                                if (str.length == 2) {
                                    subtitle.index = 0;
                                    subtitle.language = "";
                                } else if (str.length == 3) {
                                    subtitle.index = entry.srt.size();
                                    subtitle.language = str[1];
                                } else if (str.length == 4) {
                                    subtitle.index = Integer.parseInt(str[1]);
                                    subtitle.language = str[2];
                                }

                                entry.srt.add(subtitle);
                            }

                        }
                    }
                }

                if (filePath != null) {
                    Log.i(logTag, "排序前檔案:" + filePath);
                    // Sorting by file name happens after the indexes were assigned, so indexes
                    // from three-part names follow listing order, not the sorted order.
                    Collections.sort(entry.srt, new Comparator<MainActivity.SubtitleFile>() {
                        @Override
                        public int compare(MainActivity.SubtitleFile lhs, MainActivity.SubtitleFile rhs) {
                            return lhs.file.getName().compareTo(rhs.file.getName());
                        }
                    });

                    MainActivity.playerItem.add(entry);
                    MainActivity.selectedIndices.add(index++);
                }
            }
        }

        // Ordering by the file's URI string puts entries in folder path order; every entry has
        // info set because one is added only when filePath is non-null.
        Collections.sort(MainActivity.playerItem, new Comparator<MainActivity.PlaylistEntry>() {
            @Override
            public int compare(MainActivity.PlaylistEntry lhs, MainActivity.PlaylistEntry rhs) {
                return lhs.info.getUri().compareTo(rhs.info.getUri());
            }
        });

        int i;

        Log.i(logTag, "----------------");

        // currentIndex ends at the last entry whose file name equals the requested file's name,
        // and otherwise stays at the first entry.
        for (i = 0; i < MainActivity.playerItem.size(); i++) {
            Log.i(logTag, "排序後檔案:" + MainActivity.playerItem.get(i).info.getName());

            if (MainActivity.playerItem.get(i).info.getName().equals(sourceFile.getName())) {
                MainActivity.currentIndex = i;
            }
        }

        if(MainActivity.currentIndex < 0) MainActivity.currentIndex = 0;
    }

    /**
     * Makes a one-entry playlist for the file and looks for cover.png, then cover.jpg, in the same
     * folder by cutting the encoded URI after its last "%2F". For
     * ".../primary%3AContents%2FA%2Fdoc.pdf" the cover candidate is
     * ".../primary%3AContents%2FA%2Fcover.png".
     */
    private void loadSingleFile(String urlPath) {
        MainActivity.playerItem.clear();
        MainActivity.selectedIndices.clear();

        DocumentFile source = DocumentFile.fromSingleUri(this, Uri.parse(urlPath));
        MainActivity.PlaylistEntry entry = new MainActivity.PlaylistEntry();

        entry.info = source;

        String url = urlPath.substring(0, urlPath.lastIndexOf("%2F") + 3) + "cover.png";
        String path;
        source = DocumentFile.fromSingleUri(this, Uri.parse(url));

        if(source.exists()) {
            entry.cover = source;
        } else {
            path = urlPath.substring(0, urlPath.lastIndexOf("%2F") + 3) + "cover.jpg";
            source = DocumentFile.fromSingleUri(this, Uri.parse(path));

            if(source.exists()) {
                entry.cover = source;
            }
        }

        MainActivity.playerItem.add(entry);
        MainActivity.selectedIndices.add(0);
        MainActivity.currentIndex = 0;
    }

    private String buildBrowseUrl(String url) {
        String result;
        String str;

        str = url.substring(url.lastIndexOf("tree") + 5);
        str = str.replaceAll("/", "%2F");
        str = str.replaceAll(",", "%2C");
        result = cachePrefix + str;

        return result;
    }

    public String cacheImage(String path) {
        String ext;
        InputStream input = null;
        File outputFile = null;

        ext = path.substring(path.lastIndexOf('/')).toLowerCase();

        if (ext.endsWith(".png") || ext.endsWith(".jpg")) {
            try {
                URL url = new URL(path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            try {
                // The same file name overwrites the earlier copy, so two URLs ending in the same
                // name share one cache file.
                outputFile = new File(getCacheDir().getPath() + ext);
                if (outputFile.exists())
                    outputFile.delete();
                OutputStream os = new FileOutputStream(outputFile);

                try {
                    try {
                        byte[] buffer = new byte[4 * 1024]; // or other buffer size
                        int read;

                        while ((read = input.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }

                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    controller.reportCode(14, 51, new CompletionListener() {
                        @Override
                        public void onComplete() {
                        }
                    });
                    e.printStackTrace();
                }
            } catch (Exception e) {
                controller.logCode(51, e.getMessage());
                e.printStackTrace();
            } finally {
                // the cache path is returned whenever the download stream could be closed
                try {
                    input.close();
                    return outputFile.getPath();
                } catch (Exception e) {
                    controller.logCode(51, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * cacheImage does blocking network I/O, which Android rejects on the main thread, so this
     * runnable has to run on a worker thread; it stores the result, possibly null, in
     * cachedImagePath.
     */
    private final Runnable cacheImageRunnable = new Runnable() {
        public void run() {
            cachedImagePath = cacheImage(MainActivity.sourceTitle);
        }
    };

    /**
     * Hashes the ISO-8859-1 bytes of the input; characters outside that charset are encoded as '?'
     * before hashing.
     */
    public String computeSha1Hex(String stringToHash) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] stringAsBytes = stringToHash.getBytes("iso-8859-1");

        digest.update(stringAsBytes, 0, stringAsBytes.length);

        return toHex(digest.digest());
    }

    /**
     * Builds and sends the same sign-on request as sendSingleSignOn, with the same listener, when
     * it is posted or run.
     */
    private final Runnable singleSignOnRunnable = new Runnable() {
        public void run() {
            String classID = getClassId(lastUrl);
            JSONObject json = new JSONObject();

            try {
                json.put("version", "V6");
                json.put("id", MainActivity.userId);
                json.put("name", MainActivity.userName);
                json.put("email", MainActivity.userEmail);
                json.put("publishid", MainActivity.customer_id);

                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < MainActivity.userClasses.size(); i++) {
                    JSONObject item = new JSONObject();

                    item.put("id", MainActivity.userClasses.get(i).value);
                    item.put("name", MainActivity.userClasses.get(i).name);

                    jsonArray.put(item);
                }

                json.put("classes", jsonArray);
                json.put("classid", classID);
                json.put("backurl", MainActivity.lastPath);
                Log.d(logTag, "傳送返回網址：" + MainActivity.lastPath);
                json.put("token", buildToken(MainActivity.userId));

                String params = json.toString();
                new SingleSignOnRequester(MainActivity.appContext, params, new TextListener() {
                    @Override
                    public void onError(String params) {
                        errorMessage = "onFailedResponse:" + params;
                    }

                    @Override
                    public void onSuccess(String params) {
                        String url = "";

                        try {
                            JSONObject response = new JSONObject(params);
                            url = response.getString("redirect_url");
                            String status = response.getString("status");

                            if (status.equals("000000")) {
                                redirectUrl = url;
                            } else {
                                if (status.equals("000001")) {
                                    errorMessage = "其他程式錯誤";
                                } else {
                                    if (status.equals("000003")) {
                                        errorMessage = "Token驗證未通過";
                                    } else {
                                        if (status.equals("000011")) {
                                            errorMessage = "Http回應錯誤";
                                        } else {
                                            if (status.equals("000012")) {
                                                errorMessage = "缺少必要參數";
                                            } else {
                                                if (status.equals("000020")) {
                                                    errorMessage = "會員資料錯誤";
                                                } else {
                                                    if (status.equals("000021")) {
                                                        errorMessage = "補教業資料錯誤";
                                                    } else {
                                                        if (status.equals("000022")) {
                                                            errorMessage = "課程資料錯誤";
                                                        } else {
                                                            if (status.equals("000023")) {
                                                                errorMessage = "課程測驗資料錯誤";
                                                            } else {
                                                                if (status.equals("000024")) {
                                                                    errorMessage = "平台資料錯誤";
                                                                } else {
                                                                    if (status.equals("000040")) {
                                                                        errorMessage = "非有效會員";
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (org.json.JSONException e1) {
                            e1.printStackTrace();
                            errorMessage = "JSONException2:" + e1.getMessage();
                        }
                    }
                });
            } catch (org.json.JSONException e2) {
                errorMessage = "JSONException:" + e2.getMessage();
            } catch (UnsupportedEncodingException e3) {
                errorMessage = "UnsupportedEncodingException:" + e3.getMessage();
            } catch (NoSuchAlgorithmException e4) {
                errorMessage = "NoSuchAlgorithmException:" + e4.getMessage();
            }
        }
    };

    // waits until the single sign-on request produced a redirect URL or an error
    private final Runnable waitAndLoadRunnable = new Runnable() {
        public void run() {
            // Polls every 100 ms by posting itself again, so the main looper stays free for the
            // callbacks. A redirect takes precedence over an error message. After the error
            // dialog is dismissed, the page returns to lastPath.
            if (redirectUrl == null && errorMessage == null) {
                new Handler(Looper.getMainLooper()).postDelayed(this, 100);
                return;
            }

            // A redirect wins when both fields are set; neither field is cleared here, so they
            // keep their values until the next question.html navigation resets them.
            if (redirectUrl != null) {
                webView.loadUrl(redirectUrl);
            } else {
                if (errorMessage != null) {
                    controller.showDialog(14, errorMessage, new CompletionListener() {
                        @Override
                        public void onComplete() {
                            webView.loadUrl(MainActivity.lastPath);
                        }
                    });
                }
            }
        }
    };

    /**
     * Lets a page's file input open the system picker; request code 1 links the pick to
     * onActivityResult.
     */
    private class FileChooserClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {

            // An earlier callback still waiting is answered with null first, so that page request
            // does not stay pending when a new one replaces it.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);

            // Returning true tells the WebView the app shows the chooser and will answer the
            // callback.
            return true;
        }
    }

    /**
     * Pending chooser callback shared by FileChooserClient and onActivityResult; it is cleared
     * once answered.
     */
    private ValueCallback fileCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {

            if (fileCallback == null) {
                return;
            }

            Uri[] results = null;

            // A result other than RESULT_OK, or a missing intent, answers the callback with null.
            if (resultCode == RESULT_OK && intent != null) {

                String dataString = intent.getDataString();

                if (dataString != null) {
                    // Only the single URI from getDataString is returned; a pick that carries no
                    // data URI answers with null.
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            fileCallback.onReceiveValue(results);
            fileCallback = null;

            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        // The inflated copy is kept in contentView but is not what the activity shows.
        contentView = getLayoutInflater().inflate(R.layout.web_view, null);
        webView = findViewById(R.id.webView);
        // Clears history, form data and the cache, files on disk included, so each open starts
        // without earlier browsing state.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        controller = new Controller(this);

        // On the first open lastPath falls back to strWebUrl; later opens resume at whatever page
        // was saved last.
        if (MainActivity.lastPath == null) MainActivity.lastPath = MainActivity.strWebUrl;
        Log.i(logTag, "(1) _LastURL: " + MainActivity.lastPath);

        // Every mode but 16, mode 18 included, opens the document tree at rootUri; in mode 16
        // mediaSource stays null and cachePrefix is empty.
        if (MainActivity.deviceState.STATE_CODE != 16) {
            mediaSource = DocumentFile.fromTreeUri(this, MainActivity.rootUri);
            cachePrefix = mediaSource.getUri().toString() + "%2F";
        } else {
            cachePrefix = "";
        }

        // Per-open playback flags start cleared; pages loaded below set them again.
        MainActivity.settings.m3u8_web = false;
        MainActivity.subtitleLanguage = null;

        if (MainActivity.settings.useruser_web) {
            if (!MainActivity.settings.customer_web) {
                usbReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();

                        // A detached USB device reports code 3 and then finishes with
                        // RESULT_CANCELED and EXIT "YES", sending MainActivity back to its exit
                        // handling.
                        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            Log.d("MainActivity", "ACTION_USB_DEVICE_DETACHED()");

                            Controller controller = new Controller(context);

                            controller.reportCode(14, 3, new CompletionListener() {
                                @Override
                                public void onComplete() {
                                    WebActivity.this.setResult(RESULT_CANCELED, new Intent(getBaseContext(), MainActivity.class).putExtra("EXIT", "YES"));
                                    WebActivity.this.finish();
                                }
                            });
                        }
                    }
                };

                // Registered only below Android 12; onDestroy unregisters under the same version
                // and settings checks, keeping the pair balanced.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);

                    registerReceiver(usbReceiver, filter);
                }
            }
        }

        WebSettings webSettings = webView.getSettings();

        webSettings.setDomStorageEnabled(true);
        //是否支援JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true); //將圖片調整到適合WebView的大小
        webSettings.setLoadWithOverviewMode(true); // 縮放至螢幕的大小
        webSettings.setSupportZoom(true); //是否支援縮放
        webSettings.setBuiltInZoomControls(true);  //要不要顯示縮放控制項
        webSettings.setDisplayZoomControls(false);  //要不要隱藏縮放控制項
        //是否支援檔案的存取動作（若要容許瀏覽器存取、上傳、下載檔案，則需呼叫此method來允許瀏覽器存取檔案）
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Without useruser_web, pages are always fetched fresh rather than from the WebView cache.
        if (!MainActivity.settings.useruser_web) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i(logTag, "onLoadResource: " + url);

                if (getString(R.string.topic_alt_path).startsWith("BDMedia")) {
                    if (url.startsWith(getString(R.string.topic_server_path))) {
                        if (url.endsWith(".pdf")) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            String filename = URLUtil.guessFileName(url, null,
                                    MimeTypeMap.getFileExtensionFromUrl(url));

                            request.setTitle(filename);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                            DownloadManager manager = (DownloadManager) MainActivity.appContext.getSystemService(Context.DOWNLOAD_SERVICE);

                            manager.enqueue(request);
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(logTag, "onPageFinished 抓到的網址: " + url);

                // Modes other than 4, 6, 16 and 18 do nothing here.
                switch (MainActivity.deviceState.STATE_CODE) {
                    case 4:
                    case 6:
                        // In modes 4 and 6, pages outside the server path other than question.html
                        // update subtitle, time and EXIT state; this covers pages loaded by
                        // loadUrl, which do not pass through shouldOverrideUrlLoading.
                        if (!url.startsWith(getString(R.string.topic_server_path))) {
                            if (!url.contains("question.html")) {
                                if (url.contains("SRT=")) {
                                    MainActivity.subtitleLanguage = getSrtParam(url);
                                }

                                if (url.contains("PlayTime=") || url.contains("PeriodofTime=")) {
                                    parseTimeParams(url);
                                }

                                if (url.contains("EXIT")) {
                                    MainActivity.autoPlay = isExitUrl(url);
                                }
                            }
                        }

                        break;
                    case 16:
                    case 18:
                        // resolvePageType also resets currentIndex, token and downloadId before
                        // the switch acts on them.
                        pageType = resolvePageType(url);

                        // MENU and OTHER have no case, so those pages stay open unchanged.
                        switch (pageType) {
                            case PLAYER: {
                                // The player URL with the current token is saved so a later open
                                // comes back here; buildPlaylist uses playGroup and playId set by
                                // resolvePageType, and RESULT_OK hands playback to MainActivity.
                                MainActivity.lastPath = getBaseContext().getString(R.string.topic_home_url) + "home/index.php/gethtml/player?token=" + token;
                                buildPlaylist(MainActivity.playGroup, MainActivity.playId);
                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            }
                            case PLAYLIST:
                                // Sends the getInfo request with the page token; its listener only
                                // logs, and lastPath becomes the playlist page itself.
                                String urlString = getBaseContext().getString(R.string.topic_home_url) + "home/getInfo.php";

                                new ServerConnector(urlString, token, getBaseContext(), new StateListener() {
                                    @Override
                                    public void onReady() {
                                        Log.i(logTag, "GETINFO_HTML: " + "Failed!");
                                    }

                                    @Override
                                    public void onFailed() {
                                        Log.i(logTag, "GETINFO_HTML: " + "OK");
                                    }
                                });
                                MainActivity.lastPath = url;
                                Log.i(logTag, "(2.01) _LastURL: " + MainActivity.lastPath);
                                break;
                            // Ends with RESULT_CANCELED and EXIT "PLAY LOCAL". Without
                            // customer_web, the menu URL is saved first.
                            case LOCAL:
                                if (!MainActivity.settings.customer_web) {
                                    MainActivity.lastPath = getBaseContext().getString(R.string.topic_home_url) + "home/index.php/gethtml/menu?token=" + token;
                                }

                                view.stopLoading();
                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                intent.putExtra("EXIT", "PLAY LOCAL");
                                setResult(RESULT_CANCELED, intent);
                                finish();
                                break;
                            // A download page shows text 65 as a toast and stays open.
                            case DOWNLOAD:
                                Toast.makeText(getBaseContext(), controller.getText(65), Toast.LENGTH_LONG).show();
                                break;
                            // A login page ends the activity only with customer_web; otherwise it
                            // stays open.
                            case LOGIN:
                                if (MainActivity.settings.customer_web) {
                                    view.stopLoading();
                                    Intent intent1 = new Intent(getBaseContext(), MainActivity.class);
                                    intent1.putExtra("EXIT", "LOGIN");
                                    setResult(RESULT_CANCELED, intent1);
                                    finish();
                                }

                                break;
                        }

                        break;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(logTag, "onPageStarted 進入網頁: " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String strUrl = request.getUrl().toString();

                Log.d(logTag, "onReceivedError: " + error.getDescription().toString() + strUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                Log.i(logTag, "shouldInterceptRequest URL: " + url);

                switch (MainActivity.deviceState.STATE_CODE) {
                    case 4:
                    case 6:
                        // question.html and one course upload endpoint get the bundled loading
                        // page instead of their network content.
                        if ((url.contains("question.html") || (url.startsWith("https://courses.example/ajax/course/"))
                                && url.endsWith("/upload/text"))) {
                            return new WebResourceResponse("text/html", "utf-8", openLoadingStream());
                        }

                        // Non-http URLs, such as file URLs, are looked up in the document tree
                        // through buildBrowseUrl.
                        if (!url.startsWith("http")) {
                            String encodeUrl = buildBrowseUrl(url);
                            Uri uri = Uri.parse(encodeUrl);
                            DocumentFile source = DocumentFile.fromSingleUri(getBaseContext(), uri);

                            if (source.exists()) {
                                try {
                                    InputStream inputStream = getContentResolver().openInputStream(uri);
                                    String lowerUrl = url.toLowerCase();

                                    // Images match on suffix, while .css and .js match anywhere in
                                    // the URL, so names followed by a query still get a type.
                                    if(lowerUrl.endsWith(".png")) {
                                        return new WebResourceResponse("image/png", "utf-8", inputStream);
                                    } else if (lowerUrl.endsWith(".jpg")) {
                                        return new WebResourceResponse("image/jpg", "utf-8", inputStream);
                                    } else if (lowerUrl.contains(".css")) {
                                        return new WebResourceResponse("text/css", "utf-8", inputStream);
                                    } else if (lowerUrl.contains(".js")) {
                                        return new WebResourceResponse("text/js", "utf-8", inputStream);
                                    } else if (lowerUrl.endsWith(".html") || lowerUrl.endsWith(".htm")) {
                                        // Wrapper pages for media and PDFs show the loading page
                                        // while shouldOverrideUrlLoading hands the file to the
                                        // player.
                                        if (lowerUrl.endsWith(".mp4.html") || lowerUrl.endsWith(".mp3.html") || lowerUrl.endsWith(".pdf.html")) {
                                            return new WebResourceResponse("text/html", "utf-8", openLoadingStream());
                                        }

                                        // Every other local HTML page becomes lastPath, except the
                                        // home local page, question and reload pages and URLs
                                        // carrying continue=0.
                                        if (url.equals(getString(R.string.topic_home_url) + "home/local.html")
                                                || url.contains("question.html") || url.contains("reload.html")
                                                || url.contains("continue=0")) {
                                            ;
                                        } else {
                                            MainActivity.lastPath = url;
                                            Log.i(logTag, "(3) _LastURL: " + MainActivity.lastPath);
                                        }

                                        return new WebResourceResponse("text/html", "utf-8", inputStream);
                                    }

                                    if (lowerUrl.endsWith(".svg")) {
                                        return new WebResourceResponse("image/svg+xml", "utf-8", inputStream);
                                    } else if (lowerUrl.endsWith(".woff2")) {
                                        return new WebResourceResponse("application/font-woff", "utf-8", inputStream);
                                    } else {
                                        // Local files of any other type are served as text/html.
                                        return new WebResourceResponse("text/html", "utf-8", inputStream);
                                    }
                                } catch (FileNotFoundException e2) {
                                    // An unopenable document falls through to the default loader.
                                    Log.i(logTag, e2.getMessage());
                                }
                            } else {
                                // A URL with no matching document gets a response without a data
                                // stream instead of being passed to the default loader.
                                return new WebResourceResponse("text/html", "utf-8", null);
                            }
                        }

                        break;
                    case 16:
                    case 18:
                        // While customer_web is set, the login page body is replaced with the
                        // loading page.
                        if (MainActivity.settings.customer_web && url.startsWith(getString(R.string.topic_home_url) + "home/index.php/gethtml/login?")) {
                            return new WebResourceResponse("text/html", "utf-8", openLoadingStream());
                        }

                        break;
                }

                // The superclass returns null, so the WebView loads the request itself.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String baseUrl = request.getUrl().toString();

                Log.i(logTag, "shouldOverrideUrlLoading URL: " + baseUrl);

                // An empty URL is left to the WebView.
                if (baseUrl.isEmpty()) {
                    return false;
                }

                if (baseUrl.contains("SRT=")) {
                    MainActivity.subtitleLanguage = getSrtParam(baseUrl);
                }

                if (baseUrl.contains("PlayTime=") || baseUrl.contains("PeriodofTime=")) {
                    parseTimeParams(baseUrl);
                }

                if (baseUrl.contains("EXIT")) {
                    MainActivity.autoPlay = isExitUrl(baseUrl);
                }

                // Only the path part goes on; for example ".../page.html?SRT=en" sets
                // subtitleLanguage to "en" and then loads ".../page.html".
                baseUrl = baseUrl.split("\\?")[0];

                if (getString(R.string.topic_alt_path).startsWith("BDMedia")) {
                    if ((baseUrl.contains(getString(R.string.topic_server_path) + "api/blueray/singleSignOn"))
                            || (baseUrl.startsWith(getString(R.string.topic_server_path)) && baseUrl.endsWith("student/logout"))) {
                        // The sign-on and logout routes send the view back to the saved page; true
                        // cancels the original navigation.
                        view.loadUrl(MainActivity.lastPath);
                        return true;
                    } else if (baseUrl.contains("question.html")) {
                        // The waiter is posted before the request is sent. Either field it polls
                        // may be set by the callbacks. lastUrl keeps the query for subjectName.
                        lastUrl = request.getUrl().toString();
                        redirectUrl = errorMessage = null;
                        new Handler(Looper.getMainLooper()).postDelayed(waitAndLoadRunnable, 100);
                        sendSingleSignOn();
                        // false lets the WebView go on to question.html, which
                        // shouldInterceptRequest replaces with the loading page in modes 4 and 6.
                        return false;
                    }
                }

                String lowerUrl = baseUrl.toLowerCase();

                if (lowerUrl.contains(".mp4.html") || lowerUrl.contains(".mp3.html") || lowerUrl.contains(".pdf.html")) {
                    String encodeUrl;
                    // Cutting at the last ".html" leaves the file path, e.g. ".../x.mp4.html"
                    // becomes ".../x.mp4", which buildBrowseUrl then maps into the tree.
                    String path = baseUrl.substring(0, baseUrl.lastIndexOf(".html"));

                    if (isMediaFile(path) || isPdfFile(path)) {
                        encodeUrl = buildBrowseUrl(path);
                        Uri uri = Uri.parse(encodeUrl);
                        DocumentFile source = DocumentFile.fromSingleUri(getBaseContext(), uri);

                        if (path.endsWith(".pdf")) {
                            loadSingleFile(source.getUri().toString());
                        } else {
                            loadPlaylistFromUrl(source.getUri().toString());
                        }

                        Intent intent = new Intent(getBaseContext(), MainActivity.class);

                        // RESULT_OK tells MainActivity that playerItem, selectedIndices and
                        // currentIndex are ready.
                        setResult(RESULT_OK, intent);
                        finish();
                        return false;
                    }
                }

                // Reloading the stripped URL and returning true drops the original request
                // together with its query.
                view.loadUrl(baseUrl);
                return true;
            }

       });

        // Enables page file inputs through the system picker.
        webView.setWebChromeClient(new FileChooserClient());

        // In modes 4 and 6, a webUrl ending in reload.html takes precedence over lastPath. Modes 16
        // and 18 open lastPath.
        switch (MainActivity.deviceState.STATE_CODE) {
            case 4:
            case 6:
                if (MainActivity.strWebUrl.endsWith("reload.html")) {
                    webView.loadUrl(MainActivity.strWebUrl);
                } else {
                    webView.loadUrl(MainActivity.lastPath);
                }
                break;
            case 16:
            case 18:
                webView.loadUrl(MainActivity.lastPath);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate: the receiver exists and was registered only under
        // these same conditions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (MainActivity.settings.useruser_web) {
                if (!MainActivity.settings.customer_web) {
                    unregisterReceiver(usbReceiver);
                }
            }
        }

        if (webView != null) {
            // Blanking the page and clearing history before destroy stops page content and scripts
            // before the WebView is released; webView is set to null afterwards.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never navigates the WebView history; it only asks through the controller whether to
        // leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(logTag, "监控返回键");

            // Only onSuccess leaves: it finishes with EXIT "YES". onFailure keeps the page open.
            controller.confirmExit(14, 13, new TaskListener() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.putExtra("EXIT", "YES");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is only logged.
            Log.d(logTag, "监控菜单键");
        }

        // Returns false for every key, marking the event as not consumed.
        return false;
    }


}
