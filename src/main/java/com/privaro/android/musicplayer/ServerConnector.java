/*
 * Serves two separate uses. The token constructor starts a thread that fetches and parses the info
 * JSON, then copies it on the main looper into MainActivity's static lists and fields, so this
 * class changes them only on the main thread. The session constructor only builds sessionUrl and
 * stores the TimeListener. checkUuid, registerUuid and finishUuid each start a thread that GETs
 * that URL with an action parameter; all but finish post the server's number back on the main
 * looper. request and post are the shared blocking GET and the hand-off to the main thread.
 */
package com.privaro.android.musicplayer;

import app.media.StateListener;
import app.media.TimeListener;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The portal's two server calls. With (url, token, ...) it reads getInfo.php for the page's token:
 * the item list goes to MainActivity.mediaItems, the ids the account may play to
 * allowedCustomerId, the user to the single sign-on fields. With (appNameVersion, ...) it is the
 * one-device-per-account session check of PlayHttp. The request runs on its own thread and the
 * answer comes back on the main looper; StateListener.onFailed() is success, onReady() failure.
 */
public class ServerConnector {
    String tag = "ServerConnector";
    /**
     * Set only by the session constructor; checkUuid, registerUuid and finishUuid need that
     * constructor.
     */
    private String sessionUrl;
    private TimeListener timeListener;

    public ServerConnector(final String url, final String token, Context context, final StateListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because request blocks on the network. The token is
                    // URL-encoded, and a reply that is not a JSON object throws and ends in
                    // onReady.
                    final JSONObject info = new JSONObject(request(url + "?token=" + Uri.encode(token)));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // readInfo runs on the main thread. A missing required field
                                // throws here and reports onReady, but data already copied stays:
                                // mediaItems is swapped before allowed and user are read.
                                readInfo(info);
                                listener.onFailed();
                            } catch (Exception e) {
                                Log.d(tag, "getInfo: " + e.getMessage());
                                listener.onReady();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Network, HTTP status and JSON errors all report onReady. That call is posted
                    // too, so the listener is called on the main thread on every path.
                    Log.d(tag, "getInfo: " + e.getMessage());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReady();
                        }
                    });
                }
            }
        }).start();
    }

    public ServerConnector(String appNameVersion, String lastError, String androidId, String account, Context context, TimeListener listener) {
        // Every value is URL-encoded. The action is appended later as &action=..., so one URL
        // serves check, register and finish.
        sessionUrl = context.getString(R.string.topic_home_url) + "home/session.php?app=" + Uri.encode(appNameVersion)
                + "&error=" + Uri.encode(lastError) + "&uuid=" + Uri.encode(androidId) + "&account=" + Uri.encode(account);
        timeListener = listener;
    }

    /** onPositionChanged: 0 this device holds the session, 1 another device does, 2 the check failed. */
    public void checkUuid() {
        session("check", true);
    }

    /** onBufferChanged: 0 when this device now holds the session, else 1. */
    public void registerUuid() {
        session("register", false);
    }

    /**
     * Fire and forget: there is no callback, and failures are only logged.
     */
    public void finishUuid() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(sessionUrl + "&action=finish");
                } catch (Exception e) {
                    Log.d(tag, "finishUuid: " + e.getMessage());
                }
            }
        }).start();
    }

    private void session(final String action, final boolean check) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    // The reply must be a bare integer, with surrounding whitespace allowed: "0\n"
                    // gives 0. Any other number is passed on as it is.
                    code = Integer.parseInt(request(sessionUrl + "&action=" + action).trim());
                } catch (Exception e) {
                    Log.d(tag, action + ": " + e.getMessage());
                    // A network error or a non-number counts as 2 for a check and 1 for a
                    // register, the failure value of each.
                    code = check ? 2 : 1;
                }
                final int result = code;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // check picks which TimeListener method carries the result.
                        if (check) {
                            timeListener.onPositionChanged(result);
                        } else {
                            timeListener.onBufferChanged(result);
                        }
                    }
                });
            }
        }).start();
    }

    private static void readInfo(JSONObject info) throws Exception {
        List<MainActivity.MediaItem> items = new ArrayList<MainActivity.MediaItem>();
        // items is required. Building into a local list first means a bad item leaves mediaItems
        // unchanged.
        JSONArray array = info.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            MainActivity.MediaItem item = new MainActivity.MediaItem();
            // playId, group, url and size are required and throw when missing. title defaults to
            // an empty string, url480p and cover to null, and size480p and coverSize to 0.
            item.id = object.getString("playId");
            item.type = object.getString("group");
            item.title = object.optString("title");
            item.url = object.getString("url");
            item.size = object.getLong("size");
            item.url480p = object.optString("url480p", null);
            item.size480p = object.optLong("size480p");
            item.coverUrl = object.optString("cover", null);
            item.coverSize = object.optLong("coverSize");
            JSONArray subtitles = object.optJSONArray("subtitles");
            // subtitles may be absent. Each entry needs url and size and is added to the item's
            // extras.
            for (int j = 0; subtitles != null && j < subtitles.length(); j++) {
                MainActivity.SubtitleFile subtitle = new MainActivity.SubtitleFile();
                subtitle.path = subtitles.getJSONObject(j).getString("url");
                subtitle.size = subtitles.getJSONObject(j).getLong("size");
                item.extras.add(subtitle);
            }
            items.add(item);
        }
        MainActivity.mediaItems.clear();
        MainActivity.mediaItems.addAll(items);

        // allowed is optional; when it is absent the list is still cleared, so the account ends
        // with no grants.
        MainActivity.allowedCustomerId.clear();
        JSONArray allowed = info.optJSONArray("allowed");
        for (int i = 0; allowed != null && i < allowed.length(); i++) {
            MainActivity.allowedCustomerId.add(allowed.getString(i));
        }

        // Without a user object, the previous user fields and classes are kept unchanged.
        JSONObject user = info.optJSONObject("user");
        if (user != null) {
            // id defaults to an empty string, and name and email to null.
            MainActivity.userId = user.optString("id");
            MainActivity.userName = user.optString("name", null);
            MainActivity.userEmail = user.optString("email", null);
            MainActivity.userClasses.clear();
            JSONArray classes = user.optJSONArray("classes");
            for (int i = 0; classes != null && i < classes.length(); i++) {
                MainActivity.NameValue entry = new MainActivity.NameValue();
                entry.value = classes.getJSONObject(i).getString("id");
                entry.name = classes.getJSONObject(i).getString("name");
                MainActivity.userClasses.add(entry);
            }
        }
    }

    /** GET, the body as UTF-8 text; any status but 200 throws. */
    private static String request(String url) throws Exception {
        // getResponseCode opens the connection and waits for the reply. Anything but 200 throws,
        // even another 2xx code.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + con.getResponseCode());
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decodes only after the whole body is read, so a multi-byte character split across
            // two buffers stays intact.
            return out.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }

    private static void post(Runnable runnable) {
        // The Handler is bound to the main looper, so the runnable runs on the main thread
        // whichever thread calls post.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
