/*
 * Plays one media item picked from MainActivity's shared lists in a full-screen, secure window,
 * with an on-screen control panel, optional subtitles or image cues, and an optional watermark
 * overlay. onCreate reads the file info, creates the MediaPlayer and picks a start position, then
 * calls initViews, which registers the surface callback last. surfaceCreated builds the control
 * panel and starts an OffsetMediaDataSource load. percentTask polls that load every 100 ms, and at
 * 100% startPlayback checks the header, prepares the player and starts positionTask,
 * recorderCheckTask and subtitleTask on the main looper. Playback ends through exitWith, which
 * releases the player and loader, saves or clears the position in cache/pos.tmp and returns a
 * PLAYSTATE extra to MainActivity. Playback state, volume, endTime and settings live in
 * MainActivity's static fields, so this activity reads and writes them directly.
 */
package com.privaro.android.musicplayer;

import app.media.CompletionListener;
import app.media.ControlPanelListener;
import app.media.Controller;
import app.media.TaskListener;
import app.subtitle.Caption;
import app.subtitle.SubtitleFile;
import app.subtitle.SubtitleParser;

import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own SurfaceHolder.Callback. Loading and playback wait until surfaceCreated,
 * and every surfaceChanged rebuilds the control panel and resizes the surface to the video.
 */
public class PlayLocal extends Activity implements SurfaceHolder.Callback {

    String logTag = "PlayLocal";
    AudioManager  audioManager;
    SurfaceView surfaceView;
    private FrameLayout controlContainer;

    /**
     * Set in surfaceCreated, then handed to startPlayback by percentTask once loading reaches
     * 100%.
     */
    public static SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    /**
     * Subtitle files of the current item, read in initViews. Indexes 0 to size-1 pick a track, and
     * subtitleIndex equal to size means subtitles are off.
     */
    List<MainActivity.SubtitleFile> subtitleTracks;
    String title; //影片檔名
    /**
     * Set by the pause button and cleared by play and by startPlayback. startPlayback uses it to
     * choose between setting the data source and preparing, or only starting the player again.
     */
    boolean paused;
    DocumentFile mediaSource;
    DocumentFile lastSource;
    /**
     * Cover image for audio items. setupControlPanel replaces a null cover with a bundled image
     * copied into the cache.
     */
    DocumentFile coverSource;
    /**
     * Reads the media document. percentTask polls its progress, and startPlayback hands it to
     * setDataSource. exitWith closes it and sets it to null, which also ends percentTask's
     * polling.
     */
    OffsetMediaDataSource loader;

    String sourceUrl;
    /**
     * Last progress read from the loader: -1 means failure, 100 means done, and anything else is
     * the percentage loaded so far.
     */
    int percent = 0;
    /**
     * Runs every 100 ms on the main looper until the loader reports -1 or 100. Only the default
     * branch reposts, so those two cases end the polling: -1 shows a message and exits home after
     * it is closed, and 100 hides the progress views and starts playback.
     */
    private final Runnable percentTask = new Runnable() {
        public void run() {
            if (loader == null) return; // exitWith has closed the loader: polling ends with the player
            percent = loader.getProgress();

            switch (percent) {
                case -1:
                    Log.d(logTag, "Error = " + loader.errorMessage);
                    // Video and audio get different message arguments. Both callbacks pause a
                    // playing player and exit home.
                    if (isVideo) {
                        controller.showMessage(51, 6, new CompletionListener() {
                            @Override
                            public void onComplete() {
                                // Pauses only when playing so that playState stays in step with
                                // the player. exitWith then stops and releases the player in
                                // either case.
                                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                                    mediaPlayer.pause();
                                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                                }
                                exitWith(ExitReason.HOME);
                            }
                        });
                    } else {
                        controller.showMessage(51, 5, new CompletionListener() {
                            @Override
                            public void onComplete() {
                                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                                    mediaPlayer.pause();
                                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                                }
                                exitWith(ExitReason.HOME);
                            }
                        });
                    }
                    break;
                case 100:
                    Log.d(logTag, "loading_completed();");
                    percentText.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                    startPlayback(surfaceHolder);
                    break;
                default:
                    Log.d(logTag, "mPercentage = " + percent);
                    percentText.setText(percent + "%");
                    // Reposting the same Runnable keeps the poll going. Each run schedules at most
                    // one next run.
                    new Handler(Looper.getMainLooper()).postDelayed(percentTask, 100);
                    break;
            }
        }
    };

    TextView percentText;
    ProgressBar loadingBar;

    /**
     * Posted by startPlayback three seconds after the header check fails. It shows the statusCode
     * and statusDetail set there, then exits home.
     */
    private final Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: nothing is left to tell
            controller.showMessage(statusCode, statusDetail, new CompletionListener() {
                @Override
                public void onComplete() {
                    exitWith(ExitReason.HOME);
                }
            });
        }
    };
    ImageView posterView;
    TextView overlayText;
    SubtitleOverlay subtitleOverlay;
    /**
     * Posted one second after recorderCheckTask finds running recorders. It shows their numbered
     * list and exits with ERROR whichever way the dialog is closed, so playback never resumes from
     * here.
     */
    private final Runnable errorTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: nothing is left to tell
            statusCode = 59;
            controller.confirmText(statusCode, appListText, new TaskListener() {
                @Override
                public void onFailure() {
                    exitWith(ExitReason.ERROR);
                }

                @Override
                public void onSuccess() {
                    exitWith(ExitReason.ERROR);
                }
            });
        }
    };
    /**
     * Shows sourceUrl under status 58 and exits home once the message is closed.
     */
    private final Runnable urlErrorTask = new Runnable() {
        @Override
        public void run() {
            statusCode = 58;
            controller.showMessageText(statusCode, sourceUrl, new CompletionListener() {
                @Override
                public void onComplete() {
                    exitWith(ExitReason.HOME);
                }
            });
        }
    };
    /**
     * Numbered list of detected recorder names, built by recorderCheckTask and shown by errorTask.
     */
    String appListText;
    /**
     * First posted three seconds after playback starts. It asks ScreenRecorderDetector for running
     * apps from MainActivity.blockedApps. A non-null result pauses playback, refreshes the play
     * button and schedules errorTask. A null result schedules the same check again, so it repeats
     * every three seconds until the player is released or recorders are found.
     */
    private final Runnable recorderCheckTask = new Runnable() {

        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: its check ends with it
            ScreenRecorderDetector detector = new ScreenRecorderDetector(appContext, MainActivity.blockedApps);
            List<String> names = detector.findRunningRecorders();

            if (names != null) {
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                controlPanel.updatePlayPause();

                // Each entry is numbered from 1 and ends with CRLF. Example with names a and b:
                // "(1) a\r\n(2) b\r\n".
                String list = "";
                for (int i = 0; i < names.size(); i++) {
                    list += "(" + (i + 1) + ") " + names.get(i) + "\r\n";
                }

                appListText = list;
                new Handler(Looper.getMainLooper()).postDelayed(errorTask, 1000);
            } else {
                // 三秒後再檢查一次
                new Handler(Looper.getMainLooper()).postDelayed(recorderCheckTask, 3000);
            }
        }
    };

    /**
     * Base context taken in onCreate. It is used for the recorder check, the loader, the control
     * panel and image-cue lookups.
     */
    Context appContext;
    DisplayMetrics displayMetrics;
    int screenWidth;
    int screenHeight;
    /**
     * Seventy percent of the screen width, truncated. Example: a width of 1080 gives 756.
     */
    int controlWidth;
    public ControlPanel controlPanel;
    View controlView;
    Controller controller;
    /**
     * statusDetail and statusCode are set just before exitTask or errorTask runs, and those tasks
     * pass them to the controller's message dialogs.
     */
    int statusDetail;
    int statusCode;

    /**
     * Builds a new control panel. It chooses the layout by screen shape, wires each panel action
     * to the player and to MainActivity's shared state, and sets the title from the item's path.
     * It then restores repeat, volume, sound and play state, plus the cover for audio. It is
     * called from surfaceCreated and from resetControlPanel, which closes the old panel first.
     */
    public void setupControlPanel() {
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        controlWidth = (int) (screenWidth * 0.7f);

        // A screen taller than wide gets the mobile layout, and a square screen gets the landscape
        // one.
        if (screenHeight > screenWidth) {
            controlView = getLayoutInflater().inflate(R.layout.controller_mobile, null);
        } else {
            controlView = getLayoutInflater().inflate(R.layout.controller, null);
        }

        controlView.setOnTouchListener(new ControlTouchListener());
        // Seeking, pausing and exiting in these callbacks all act on mediaPlayer directly. They
        // rely on the player not yet having been released by exitWith.
        controlPanel = new ControlPanel(surfaceView, controlView, appContext, new ControlPanelListener() {
            @Override
            public void onForward() {
                // endTime is in seconds, so it is scaled to ms before the comparison. Example: at
                // 100000 ms with endTime 110, 115000 is not below 110000, so the skip is ignored.
                if ((playPosition + 15000) < (MainActivity.endTime * 1000)) {
                    playPosition = playPosition + 15000;
                    mediaPlayer.seekTo((int) playPosition);
                }
            }

            @Override
            public void onPauseClicked() {
                Log.d("mControlPanel", "onPause()");
                paused = true;
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
            }

            @Override
            public void onHome() {
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                requestExit(ExitReason.HOME);
            }

            @Override
            public void onSubtitleSwitch() {
                // subtitleIndex cycles through 0..size, where the value size means subtitles off.
                // Example with two files: 0 → 1 → 2 (off) → 0. While off, seeking stays true, so
                // subtitleTask stops rescheduling. Picking a file clears seeking and posts a new
                // poll.
                seeking = true;
                subtitleIndex++;

                if (subtitleIndex > subtitleTracks.size()) {
                    subtitleIndex = 0;
                }

                if (subtitleIndex < subtitleTracks.size() && subtitleTracks.size() > 0) {
                    subtitles = loadSubtitles(subtitleTracks.get(subtitleIndex).file);
                    controlPanel.setTitle(title + "【" + subtitleTracks.get(subtitleIndex).language + "】");
                    seeking = false;
                    new Handler(Looper.getMainLooper()).postDelayed(subtitleTask, 100);
                } else {
                    subtitleView.setText("");
                    controlPanel.setTitle(title);
                }
            }

            @Override
            public void onSpeedChange() {
                // Each press moves one step along the cycle 0.5, 0.8, 1.0, 1.2, 1.5, 2.0 and back
                // to 0.5. The shared enum and the float speed change together.
                float rate = 0;

                switch (MainActivity.playbackRate) {
                    case RATE_05:
                        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_08;
                        rate = 0.8f;

                        break;
                    case RATE_08:
                        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_10;
                        rate = 1.0f;

                        break;
                    case RATE_10:
                        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_12;
                        rate = 1.2f;

                        break;
                    case RATE_12:
                        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_15;
                        rate = 1.5f;

                        break;
                    case RATE_15:
                        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_20;
                        rate = 2.0f;

                        break;
                    case RATE_20:
                        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_05;
                        rate = 0.5f;

                        break;
                }

                // Copies the current playback params and changes only their speed.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
            }

            @Override
            public void onRequestFocus() {
                surfaceView.setFocusable(true);
                surfaceView.requestFocus();
            }

            @Override
            public void onPlayClicked() {
                Log.d("mControlPanel", "onPlay()");
                paused = false;
                // Starts the player only when it is not already playing. Keep-screen-on is added
                // again on every play.
                if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
                    mediaPlayer.start();
                    MainActivity.playState = MainActivity.PlayState.PLAYING;
                }

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onSeek(int progress) {
                seekToPercent(progress);
            }

            @Override
            public void onPrevious() {
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                requestExit(ExitReason.PREVIOUS);
            }

            @Override
            public void onNext() {
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                requestExit(ExitReason.NEXT);
            }

            @Override
            public void onMute() {

                // Sets the music stream to 0 without showing system UI (flags 0).
                // MainActivity.streamVolume keeps its value, and the slider sets a new one when it
                // is moved.
                MainActivity.onOffState = MainActivity.OnOffState.OFF;
                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, 0, 0);
            }

            @Override
            public void onRewind() {
                // Rewinds 15 s, clamped at the start. Example: at 9000 ms, 9000 - 15000 is not
                // above 0, so playback goes to 0. playPosition is also refreshed every second by
                // positionTask.
                if ((playPosition - 15000) > 0) {
                    playPosition = playPosition - 15000;
                } else {
                    playPosition = 0;
                }

                mediaPlayer.seekTo((int) playPosition);
            }

            @Override
            public void onVolume(int vol) {
                MainActivity.onOffState = MainActivity.OnOffState.ON;
                // Maps the slider percentage onto the stream's index range; maxStreamVolume
                // holds the maximum index. Example: max 15, slider 60 → 60 * 15 / 100 = 9.
                MainActivity.streamVolume = vol * MainActivity.maxStreamVolume / 100;
                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, MainActivity.streamVolume, 0);
            }
        });

        // selectedIndices maps the play-list position currentIndex to an index into playerItem.
        // The same lookup appears throughout this class.
        Uri uri = MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info.getUri();
        File file = new File(uri.getPath());

        // These device categories take the name after the last ':'
        if (MainActivity.deviceState.STATE_CODE != 16 && MainActivity.deviceState.STATE_CODE != 5 && MainActivity.deviceState.STATE_CODE != 7) {
            title = file.getName();
        } else {
            // Keeps only the text after the last ':'. Example: "docs:Music:song.mp3" gives
            // "song.mp3". With no ':' present, lastIndexOf returns -1 and the whole name stays.
            title = file.getName().substring(file.getName().lastIndexOf(':') + 1);
        }

        if (title != null) {
            if (subtitleTracks.size() > 0) {
                // The title shows the language of the track at subtitleIndex in 【】 brackets.
                controlPanel.setTitle(title + "【" + subtitleTracks.get(subtitleIndex).language + "】");
            } else {
                controlPanel.setTitle(title);
            }

            controlPanel.setMp4Mode(isVideo);
            controlPanel.setCompactLayout(false);
            controlPanel.updateRepeat();
            // Turns the volume index into a slider percentage. Example: index 9 of a maximum of 15
            // gives 9 * 100 / 15 = 60.
            controlPanel.setVolumeProgress(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
            controlPanel.updateSound();
            controlPanel.updatePlayPause();

            // For audio, a missing cover is replaced by the bundled audio image copied to
            // cache/cover.png, so that loadCover can read it through a DocumentFile like any other
            // cover.
            if (!isVideo) {
                if (coverSource == null) {
                    InputStream inputStream = getResources().openRawResource(R.drawable.cover_audio);
                    String tempPath = getCacheDir().getPath() + "/cover.png";
                    copyStream(inputStream, new File(tempPath));
                    coverSource = DocumentFile.fromFile(new File(tempPath));
                }

                Drawable drawable = loadCover(coverSource);

                if (drawable != null) {
                    controlPanel.setThumbnail(drawable);
                }
            }
        }
    }

    /**
     * Decodes an existing document into a drawable, and returns null if its stream cannot be
     * opened. A missing document is replaced by a bundled image (video or audio by whether its
     * name ends in .mp4), copied to cache/cover.png and loaded by one recursive call. If that copy
     * does not exist either, the result is null.
     */
    private Drawable loadCover(DocumentFile coverMedia) {
        Drawable drawable = null;

        if (coverMedia.exists()) {
            Uri coverUri = coverMedia.getUri();

            try {
                InputStream inputStream = getContentResolver().openInputStream(coverUri);
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                drawable = new BitmapDrawable(getResources(), bm);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            InputStream inputStream;

            if (coverMedia.getName().toLowerCase().endsWith(".mp4")) {
                inputStream = getResources().openRawResource(R.drawable.cover_video);
            } else {
                inputStream = getResources().openRawResource(R.drawable.cover_audio);
            }

            // The same cache path as in setupControlPanel, so each copy overwrites the previous
            // one.
            String tempPath = getCacheDir().getPath() + "/cover.png";
            copyStream(inputStream, new File(tempPath));
            coverMedia = DocumentFile.fromFile(new File(tempPath));

            if (coverMedia.exists()) {
                drawable = loadCover(coverMedia);
            }
        }

        return drawable;
    }

    TextView subtitleView;
    ImageView coverView;
    /**
     * Current cues, in the order of the parsed caption keys. findCueIndex compares their start
     * times, so it expects these to rise with the index.
     */
    SubtitleCue[] subtitles;

    /**
     * Replaces the control panel with a fresh one for the current screen shape. It then applies
     * the hide-control-bar setting and shows the CC button only when subtitles are on.
     */
    private void resetControlPanel() {
        System.out.println("ResetControlPanel()");

        if(controlPanel != null) {
            controlPanel.close();
            controlPanel = null;
        }

        setupControlPanel();

        if (!MainActivity.controlConfig.hideControlBar) {
            controlPanel.show();
        }

        if (MainActivity.settings.subtitlesEnabled) {
            controlPanel.setCcVisible(true);
        } else {
            controlPanel.setCcVisible(false);
        }
    }

    /**
     * Sizes the surface to the video's aspect ratio. In portrait it fills the screen width, in
     * landscape it fills the screen height, and the result is centred. Example: a 1920x1080 video
     * on a 1080x2340 portrait screen gets 1080 x 607 (1080 * 1080 / 1920), and on a 2340x1080
     * landscape screen it gets 1920 x 1080.
     */
    private void resetDisplayArea() {
        System.out.println("ResetDisplayArea()");
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        int mediaWidth = mediaPlayer.getVideoWidth();
        int mediaHeight = mediaPlayer.getVideoHeight();

        // A zero size, as for audio or before the video size is known, falls back to 16:9 so the
        // divisions below never divide by zero.
        if (mediaWidth == 0) {
            mediaWidth = 16;
        }

        if (mediaHeight == 0) {
            mediaHeight = 9;
        }

        FrameLayout.LayoutParams params;

        if (screenHeight > screenWidth) {
            // 豎立方向
            int newHeight = mediaHeight * screenWidth / mediaWidth;
            params = new FrameLayout.LayoutParams(screenWidth, newHeight);

            // When subtitles are on, portrait raises the subtitle and cover views 200 px above the
            // bottom, and landscape removes that padding.
            if (MainActivity.settings.subtitlesEnabled) {
                subtitleView.setPadding(0, 0, 0, 200);
                coverView.setPadding(0, 0, 0, 200);
            }
        } else {
            // 橫式方向
            int statusBarHeight = 0;

            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            int newWidth = mediaWidth * screenHeight / mediaHeight;
            params = new FrameLayout.LayoutParams(newWidth, screenHeight);

            if (MainActivity.settings.subtitlesEnabled) {
                subtitleView.setPadding(0, 0, 0, 0);
                coverView.setPadding(0, 0, 0, 0);
            }

            Log.d(logTag, "ResetDisplayArea()--> W:" + newWidth + ", H:" + screenHeight + ", statusBarHeight:" + statusBarHeight);
        }


        // Centring keeps the letterboxed surface in the middle of its FrameLayout.
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }

    /**
     * Parses an SRT document into SubtitleCue entries with start and end in milliseconds. It
     * returns null when subtitles are off, the document does not exist, or parsing throws, and
     * subtitleTask treats null as nothing to show. When subtitles are on, the previous array is
     * emptied and dropped first.
     */
    private SubtitleCue[] loadSubtitles(DocumentFile srt) {
        if (MainActivity.settings.subtitlesEnabled) {
            if (subtitles != null) {
                for (int i = 0; i < subtitles.length; i++) {
                    subtitles[i] = null;
                }

                subtitles = null;
            }

            try {
                if (srt.exists()) {
                    SubtitleParser parser = new SubtitleParser();
                    SubtitleFile subtitleFile = parser.parse(getBaseContext(), srt.getUri());
                    SubtitleCue[] cues = new SubtitleCue[subtitleFile.captions.size()];

                    int index = 0;
                    // The caption map is read through a raw Iterator, so keys and values are cast
                    // by hand.
                    Iterator iterator = subtitleFile.captions.keySet().iterator();

                    while (iterator.hasNext()) {
                        Integer key = (Integer) iterator.next();
                        cues[index] = new SubtitleCue();
                        // index records the cue's position in the array, numbered from 0 in
                        // key-set order.
                        cues[index].index = index;
                        cues[index].start = ((Caption) subtitleFile.captions.get(key)).start.getMilliseconds();
                        cues[index].end = ((Caption) subtitleFile.captions.get(key)).end.getMilliseconds();
                        cues[index].text = ((Caption) subtitleFile.captions.get(key)).text;
                        index++;
                    }

                    return cues;
                }

            } catch (Exception e) {
                Log.d(logTag, "SRT Exception: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Builds the layout, the optional overlay and the first subtitle track. The surface callback
     * is added last, so surfaceCreated runs only after subtitleTracks and these views are set.
     */
    private void initViews() {
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        setContentView(R.layout.music_surface);
        surfaceView = findViewById(R.id.surface);
        controlContainer = findViewById(R.id.control_container);

        percentText = findViewById(R.id.percent_text);
        loadingBar = findViewById(R.id.loading_bar);
        percentText.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);

        // The overlay views are only looked up when flag A is set or a watermark style exists. An
        // image watermark takes precedence. Otherwise the text overlay shows pendingTitle when
        // standard display is on, and the license label as a last resort.
        if (MainActivity.deviceState.SHOW_FLAG_A || MainActivity.watermarkStyle != null) {
            overlayText = findViewById(R.id.overlay_text);

            if (MainActivity.watermarkDocument != null) {
                posterView = findViewById(R.id.overlay_image);
                posterView.setImageDrawable(loadCover(MainActivity.watermarkDocument));
            } else if (MainActivity.deviceState.show_standard && MainActivity.pendingTitle != null) {
                subtitleOverlay = new SubtitleOverlay(getBaseContext(), controlContainer, overlayText,
                                                      MainActivity.pendingTitle, screenWidth, screenHeight, MainActivity.watermarkStyle);
            } else if (MainActivity.licenseInfo != null) {
                subtitleOverlay = new SubtitleOverlay(getBaseContext(), controlContainer, overlayText,
                                                      MainActivity.licenseInfo.label, screenWidth, screenHeight, MainActivity.watermarkStyle);
            }
        }

        subtitleView = findViewById(R.id.subtitle);
        coverView = findViewById(R.id.cover_image);
        int itemIndex = MainActivity.selectedIndices.get(MainActivity.currentIndex);
        subtitleTracks = MainActivity.playerItem.get(itemIndex).srt;

        // Having any subtitle file turns subtitles on and loads the first track. When it parses,
        // text size and bottom padding follow the orientation: 20 sp with 5 px in landscape, and
        // 14 sp with 350 px in portrait.
        if (subtitleTracks.size() > 0) {
            MainActivity.settings.subtitlesEnabled = true;
            this.subtitleIndex = 0;
            subtitles = loadSubtitles(subtitleTracks.get(0).file);

            if (subtitles != null) {
                int orientation = getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    subtitleView.setTextSize(20.0f);
                    subtitleView.setPadding(0, 0, 0, 5);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    subtitleView.setTextSize(14.0f);
                    subtitleView.setPadding(0, 0, 0, 350);
                }
            }

        } else {
            // The flag lives in MainActivity.settings, so it also steers surfaceCreated,
            // resetDisplayArea, onConfigurationChanged, loadSubtitles and startPlayback.
            MainActivity.settings.subtitlesEnabled = false;
        }

        // Receive surface callbacks.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Copies a stream to a file in 1 KB chunks and closes both streams in finally. Errors are
     * printed, not rethrown, so the caller carries on either way.
     */
    private void copyStream(InputStream inputStream, File outputFile) {
        OutputStream outputStream = null;

        try {
            int count;
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];

            // read returns -1 at end of stream, which ends the loop.
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy()");
        // Leaving without exitWith (the system, or Recents) still releases the player and ends a
        // load in progress, so percentTask starts nothing.
        if (mediaPlayer != null) {
            exitWith(ExitReason.HOME);
        }
        super.onDestroy();
    }

    /**
     * Exits at once when lastPosition is set or confirmation is turned off; HOME becomes EXIT when
     * exitOnHome is set. Otherwise a dialog asks: negative resumes playback, positive exits with
     * the given reason.
     */
    public void requestExit(final ExitReason reason) {
        if (MainActivity.lastPosition != -1 || MainActivity.controlConfig.hideControlBarAlt) {
            // With MainActivity.autoPlay set, HOME is reported as EXIT. exitWith returns EXIT as
            // RESULT_FIRST_USER instead of RESULT_OK.
            if (reason == ExitReason.HOME && MainActivity.autoPlay) {
                exitWith(ExitReason.EXIT);
            } else {
                exitWith(reason);
            }
        } else {
            controller.confirm(14, 83, new TaskListener() {
                @Override
                public void onFailure() {
                    // The callers paused the player before asking. Declining therefore resumes it
                    // only if it is not already playing, and keeps the screen on again.
                    if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
                        mediaPlayer.start();
                        MainActivity.playState = MainActivity.PlayState.PLAYING;
                    }

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                @Override
                public void onSuccess() {
                    exitWith(reason);
                }
            });
        }
    }

    /**
     * Landscape goes fullscreen and portrait leaves fullscreen. The overlay is resized, the
     * subtitle size is applied again, and then the panel is rebuilt and the surface resized for
     * the new screen shape.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Log.d(logTag, "onConfigurationChanged()-->landscape");

            if (MainActivity.deviceState.SHOW_FLAG_A && subtitleOverlay != null) {
                subtitleOverlay.setSize(width, height);
            }
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Log.d(logTag, "onConfigurationChanged()-->portrait");

            if (MainActivity.deviceState.SHOW_FLAG_A && subtitleOverlay != null) {
                // In portrait the overlay gets the metrics in reverse order, height first and then
                // width.
                subtitleOverlay.setSize(height, width);
            }
        }

        if (MainActivity.settings.subtitlesEnabled) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                subtitleView.setTextSize(20.0f);
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                subtitleView.setTextSize(14.0f);
            }
        }

        // The panel comes first because resetDisplayArea only resizes the surface and does not
        // touch the controls.
        resetControlPanel();
        resetDisplayArea();
    }

    /**
     * One caption. index is its position in the cue array, and start and end are in milliseconds.
     * findCueIndex treats both ends as inclusive.
     */
    public static class SubtitleCue {
        public int index;
        public int start;
        public int end;
        public String text;
    }

    /**
     * Registered in onCreate and unregistered in exitWith, both only below API level S. A Home or
     * Recents press shows a toast, stops a playing player and exits home.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The system sends the close reason in the "reason" extra. Only the homekey and
                // recentapps values act here.
                String reason = intent.getStringExtra(this.SYSTEM_REASON);
                Log.d(logTag, "mHomeKeyEventReceiver:" + reason);

                if (TextUtils.equals(reason, this.SYSTEM_HOME_KEY) || TextUtils.equals(reason, this.SYSTEM_RECENT_APPS)) {
                    Toast.makeText(PlayLocal.this.getApplicationContext(), controller.getMessage(74), Toast.LENGTH_LONG).show();

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        MainActivity.playState = MainActivity.PlayState.STOP;
                    }

                    exitWith(ExitReason.HOME);
                }
            }
        }
    };

    /**
     * Ends playback and returns to MainActivity. It stops and releases the player and closes the
     * loader, unregisters the receiver, saves or clears the position, stops the overlay and the
     * panel, sets playState to STOP, and sets a PLAYSTATE extra with a result code chosen by
     * reason. Setting mediaPlayer to null is what positionTask, exitTask, errorTask,
     * recorderCheckTask and onDestroy check.
     */
    public void exitWith(ExitReason reason) {
        if (mediaPlayer != null) {
            Log.d(logTag, "close subtitle run first!");
            // seeking stops subtitleTask at its next run before the player is released, because
            // that task only touches the player and reposts while seeking is false.
            seeking = true;
            Log.d(logTag, "mp.stop()");
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The catch also covers a loader that was never created, or one already closed, by logging
        // the exception.
        try {
            loader.close();
            loader = null;
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            unregisterReceiver(this.homeKeyReceiver);
        }
        // A finished item, where onCompletion set completed, clears the saved position so the next
        // play starts at 0. An unfinished one saves playPosition under the item's path when
        // rememberPosition is on.
        if (MainActivity.settings.rememberPosition) {
            if (!completed) {
                savePosition(MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info.getUri().getPath(), playPosition);
            } else {
                clearPosition();
            }
        } else {
            clearPosition();
        }

        if (MainActivity.deviceState.SHOW_FLAG_A || MainActivity.watermarkStyle != null) {
            if (subtitleOverlay != null) {
                subtitleOverlay.stop();
            }
        }

        if (controlPanel != null) {
            controlPanel.close();
        }

        MainActivity.playState = MainActivity.PlayState.STOP;
        Log.i(logTag, "PLAYBACK 播放結束! 返回MainActivity");
        Context context = getBaseContext();

        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity reads PLAYSTATE. HOME, NEXT and PREVIOUS return RESULT_OK, NOTENCRYPTED
        // returns RESULT_CANCELED, and ERROR and EXIT return RESULT_FIRST_USER.
        switch (reason) {
            case HOME:
                intent.putExtra("PLAYSTATE", "HOME");
                setResult(Activity.RESULT_OK, intent);
                break;
            case NEXT:
                intent.putExtra("PLAYSTATE", "NEXT");
                setResult(Activity.RESULT_OK, intent);
                break;
            case PREVIOUS:
                intent.putExtra("PLAYSTATE", "PREVIOUS");
                setResult(Activity.RESULT_OK, intent);
                break;
            case NOTENCRYPTED:
                intent.putExtra("PLAYSTATE", "NOTENCRYPTED");
                setResult(Activity.RESULT_CANCELED, intent);
                break;
            case ERROR:
                intent.putExtra("PLAYSTATE", "ERROR");
                setResult(Activity.RESULT_FIRST_USER, intent);
                this.finish();
                break;
            case EXIT:
                intent.putExtra("PLAYSTATE", "EXIT");
                setResult(Activity.RESULT_FIRST_USER, intent);
                this.finish();
                break;
            default:
                break;
        }

        finish();
    }

    /**
     * The volume keys step the music stream by a twentieth of its maximum index, clamped to
     * 0..max, and move the slider to match. Example: with a maximum of 40 the step is 2, so
     * pressing up at 39 gives 41, which is clamped to 40. Up on the D-pad shows the panel, and
     * Back or Menu pause and then exit or ask.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                MainActivity.streamVolume = MainActivity.streamVolume + MainActivity.maxStreamVolume / 20;

                if (MainActivity.streamVolume >= MainActivity.maxStreamVolume) {
                    MainActivity.streamVolume = MainActivity.maxStreamVolume;
                }

                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, MainActivity.streamVolume, 0);
                controlPanel.setVolumeProgress(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
                break;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                MainActivity.streamVolume = MainActivity.streamVolume - MainActivity.maxStreamVolume / 20;

                if (MainActivity.streamVolume <= 0) {
                    MainActivity.streamVolume = 0;
                }

                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, MainActivity.streamVolume, 0);
                controlPanel.setVolumeProgress(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
                break;
            }

            case KeyEvent.KEYCODE_DPAD_UP: {
                Log.d(logTag, "KEYCODE_DPAD_UP");
                controlPanel.show();
                break;
            }

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU: {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d(logTag, "监控返回键");
                } else {
                    Log.d(logTag, "监控菜单键");
                }

                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }

                // hideControlBarAlt exits home at once. Otherwise the same dialog as in
                // requestExit asks first, and declining resumes playback.
                if (MainActivity.controlConfig.hideControlBarAlt) {
                    exitWith(ExitReason.HOME);
                } else {
                    controller.confirm(14, 83, new TaskListener() {
                        @Override
                        public void onFailure() {
                            if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
                                mediaPlayer.start();
                                MainActivity.playState = MainActivity.PlayState.PLAYING;
                            }

                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }

                        @Override
                        public void onSuccess() {
                            exitWith(ExitReason.HOME);
                        }
                    });
                }
                break;
            }
        }
        // Every key is reported as not handled.
        return false;
    }

    /**
     * A touch-down that reaches the activity toggles the panel. Up and move are only logged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(logTag, " onTouch event action = " + event.getAction());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(logTag, "onTouch event action = " + event.getAction() + "[ACTION_DOWN]");

                if (controlPanel.isShowing()) {
                    controlPanel.hide();
                } else {
                    controlPanel.show();
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.d(logTag, "onTouch event action = " + event.getAction() + "[ACTION_UP]");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(logTag, "onTouch event action = " + event.getAction() + "[ACTION_MOVE]");
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * When focus returns while a non-MP4 source is playing, the panel is toggled. With no loader
     * yet, nothing happens.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("onWindowFocusChanged", "hasFocus= " + hasFocus);

        if (loader != null) {
            if ((mediaPlayer != null) && hasFocus && !loader.isMp4 && mediaPlayer.isPlaying()) {
                if (controlPanel.isShowing()) {
                    controlPanel.hide();
                } else {
                    controlPanel.show();
                }
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume()");
        super.onResume();
    }

    /**
     * Sets window flags, reads the volume range, creates the Controller, then either builds the
     * player and views or finishes with NOTENCRYPTED. Loading itself starts later, in
     * surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // streamVolume holds the current music volume index and maxStreamVolume its maximum.
        // The volume code divides by the maximum.
        MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        MainActivity.maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Every item starts at normal speed, the 1.0 step of onSpeedChange's cycle.
        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_10;

        appContext = getBaseContext();
        controller = new Controller(this);

        // The item's file info is read into MainActivity.currentFileInfo, which startPlayback
        // checks with isHeaderAllowed.
        int itemIndex = MainActivity.selectedIndices.get(MainActivity.currentIndex);
        mediaSource = MainActivity.playerItem.get(itemIndex).info;
        MainActivity.currentFileInfo = MainActivity.readFileInfo(mediaSource);

        if (MainActivity.currentFileInfo != null) {
            coverSource = MainActivity.playerItem.get(itemIndex).cover;
            lastSource = MainActivity.originalFile;

            mediaPlayer = new MediaPlayer();
            // With repeat ONE the item restarts from 0. Otherwise completed is set, so exitWith
            // clears the saved position, and NEXT asks MainActivity for the following item.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d(logTag, "onCompletion()");
                    // 自動播放下一首
                    if (MainActivity.repeatMode == MainActivity.RepeatMode.ONE) {
                        PlayLocal.this.mediaPlayer.seekTo(0);
                        PlayLocal.this.mediaPlayer.start();
                    } else {
                        PlayLocal.this.completed = true;
                        PlayLocal.this.exitWith(ExitReason.NEXT);
                    }
                }
            });

            paused = false;
            Uri uri = MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info.getUri();

            // isVideo is decided only by an .mp4 ending and otherwise stays false. It selects the
            // layout mode, messages, cover and touch handling.
            if(MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info.getName().toLowerCase().endsWith(".mp4")) {
                isVideo = true;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                registerReceiver(this.homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }

            // The start position is chosen in this order: the first byte range's startOffset, then
            // lastPosition, then the saved position when lastPlayEnabled is on, and otherwise 0.
            // initViews runs in every branch. With a saved position it runs only after the dialog
            // answers, so the surface callback cannot start loading before playPosition is
            // settled.
            if (!MainActivity.byteRanges.isEmpty()) {
                playPosition = MainActivity.byteRanges.get(0).startOffset;
                initViews();
            } else if (MainActivity.lastPosition != -1) {
                playPosition = MainActivity.lastPosition;
                initViews();
            } else if (MainActivity.lastPlayEnabled) {
                playPosition = readSavedPosition(uri.getPath());

                if (playPosition != 0) {
                    // With a saved position the user is asked: negative starts from 0, positive
                    // resumes from the saved position.
                    controller.confirm(49, 50, new TaskListener() {
                        @Override
                        public void onFailure() {
                            playPosition = 0;
                            initViews();
                        }

                        @Override
                        public void onSuccess() {
                            initViews();
                        }
                    });
                } else {
                    initViews();
                }
            } else {
                initViews();
            }
        } else {
            // Without file info (no CPTK trailer) no player or views are created: MainActivity is told.
            setResult(Activity.RESULT_CANCELED, new Intent(getBaseContext(), MainActivity.class).putExtra("PLAYSTATE", "NOTENCRYPTED"));
            finish();
        }
    }

    /**
     * Set only when the item plays to its end without repeat. It decides whether exitWith saves or
     * clears the position.
     */
    public boolean completed = false;

    /**
     * Writes cache/pos.tmp as two CRLF-ended lines: the item's path, then the position in ms. Only
     * one entry exists, so saving replaces any earlier item's entry. A write error is shown
     * through the controller.
     */
    private void savePosition(String sourceUrl, long playTime) {
        File timeFile = new File(getCacheDir().getPath() + "/pos.tmp");

        try {
            FileOutputStream stream = new FileOutputStream(timeFile);
            stream.write(sourceUrl.getBytes());
            stream.write(("\r\n").getBytes());
            stream.write(Long.toString(playTime).getBytes());
            stream.write(("\r\n").getBytes());
            stream.close();
            Log.i(logTag, "SetMemoryPlayTime: " + playTime);
        } catch (IOException e) {
            controller.showError(49, e.getMessage());
        }
    }

    /**
     * Returns the saved ms only when the file's first line equals the path. A missing second line,
     * a different path or no file gives 0. Example: a file holding "/m/a.mp3\r\n42000\r\n", asked
     * for "/m/a.mp3", returns 42000.
     */
    private long readSavedPosition(String sourceUrl) {
        File timeFile = new File(getCacheDir().getPath() + "/pos.tmp");

        if (timeFile.exists()) {
            try {
                FileInputStream stream = new FileInputStream(timeFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                String first = reader.readLine();

                if (sourceUrl.equals(first)) {
                    String second = reader.readLine();
                    long playTime;

                    if (second == null) {
                        playTime = 0;
                    } else {
                        playTime = Long.parseLong(second);
                    }

                    Log.i(logTag, "GetMemoryPlayTime: " + playTime);

                    return playTime;
                } else {
                    stream.close();
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                controller.showError(49, e.getMessage());
            }
        }

        return 0;
    }

    /**
     * Deleting the file makes readSavedPosition return 0 for every path.
     */
    private void clearPosition() {
        final File timeFile = new File(getCacheDir().getPath() + "/pos.tmp");

        if (timeFile.exists()) {
            timeFile.delete();
        }
    }

    boolean isVideo;
    /**
     * While true, subtitleTask neither updates nor reposts itself. onSubtitleSwitch and exitWith
     * set it, and choosing a track clears it.
     */
    boolean seeking = false;

    /**
     * Builds the panel and keeps the holder. On first creation, when playState is neither PLAYING
     * nor PAUSE, it also creates the loader, schedules percentTask and starts loading. A surface
     * recreated during playback only reattaches the player.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        System.out.println("surface created -----------------");
        setupControlPanel();

        if (MainActivity.settings.subtitlesEnabled) {
            controlPanel.setCcVisible(true);
        } else {
            controlPanel.setCcVisible(false);
        }

        PlayLocal.surfaceHolder = surfaceHolder;

        try {
            // playState is shared through MainActivity. exitWith leaves it at STOP, so the next
            // item's surface starts a fresh load.
            if (MainActivity.playState != MainActivity.PlayState.PLAYING && MainActivity.playState != MainActivity.PlayState.PAUSE) {
                loader = new OffsetMediaDataSource(MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info, appContext);
                new Handler(Looper.getMainLooper()).postDelayed(percentTask, 100);
                loader.startLoading();
            } else {
                // The player keeps its prepared source, and only the new surface is attached.
                mediaPlayer.setDisplay(surfaceHolder);
            }
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    /**
     * Position in subtitleTracks of the shown track. It starts at 0 and is cycled by
     * onSubtitleSwitch.
     */
    int subtitleIndex = 0;

    /**
     * Called after surfaceCreated and on each size change. The panel built in surfaceCreated is
     * replaced here, and the surface is resized to the video.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        System.out.println("surface changed -----------------");
        resetControlPanel();
        resetDisplayArea();
    }

    /**
     * Runs once the loader reports 100%. A file failing isAllowedFile instead sets a video or
     * audio status and schedules exitTask after 3 s.
     */
    public void startPlayback(SurfaceHolder surfaceHolder) {
        if (MainActivity.isHeaderAllowed(MainActivity.currentFileInfo)) {
            Log.d(logTag, "影音解碼開始");
            // playState is set before preparing, so a surface recreated during prepare only
            // reattaches the display.
            MainActivity.playState = MainActivity.PlayState.PLAYING;
            mediaPlayer.setDisplay(surfaceHolder);

            // On a first start the data source is set and prepared asynchronously, and playback
            // starts in onPrepared. A paused player already has its source, so it is only started
            // again.
            if (!paused) {
                mediaPlayer.setDataSource(loader);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // getDuration returns -1 when no duration is known, and endTime then keeps
                        // its old value. Example: 245300 ms gives endTime 245 s.
                        int duration = mp.getDuration();

                        if (duration != -1) {
                            MainActivity.endTime = duration / 1000;
                        }

                        mp.start();
                        resetDisplayArea();

                        // A non-zero start position from onCreate or a seek is applied right after
                        // start.
                        if (playPosition != 0) {
                            mp.seekTo((int) playPosition);
                            MainActivity.playState = MainActivity.PlayState.PLAYING;
                        }

                        // Position updates come every second, the recorder check first runs after
                        // three seconds, and subtitles are polled every 100 ms only when turned
                        // on.
                        new Handler(Looper.getMainLooper()).postDelayed(positionTask, 1000);
                        new Handler(Looper.getMainLooper()).postDelayed(recorderCheckTask, 3000);

                        if (MainActivity.settings.subtitlesEnabled) {
                            new Handler(Looper.getMainLooper()).postDelayed(subtitleTask, 100);
                        }
                    }
                });

                mediaPlayer.prepareAsync();
            } else {
                mediaPlayer.start();

                if (playPosition != 0) {
                    mediaPlayer.seekTo((int) playPosition);
                    MainActivity.playState = MainActivity.PlayState.PLAYING;
                }

                new Handler(Looper.getMainLooper()).postDelayed(positionTask, 1000);
                new Handler(Looper.getMainLooper()).postDelayed(recorderCheckTask, 3000);

                if (MainActivity.settings.subtitlesEnabled) {
                    new Handler(Looper.getMainLooper()).postDelayed(subtitleTask, 100);
                }
            }

            paused = false;
        } else {
            // Video and audio use different status pairs. exitTask shows them three seconds later
            // and then exits home.
            MainActivity.playState = MainActivity.PlayState.STOP;

            if (isVideo) {
                statusDetail = 25;
                statusCode = 6;
            } else {
                statusDetail = 24;
                statusCode = 5;
            }

            new Handler(Looper.getMainLooper()).postDelayed(exitTask, 3000);
            Log.d(logTag, "結束播放: " + controller.getMessage(statusDetail));
        }
    }

    /**
     * Playback position in ms. It is set by onCreate, by the seek buttons and each second by
     * positionTask, and exitWith saves it.
     */
    long playPosition;
    /**
     * Each second while the player exists, it copies the anchor media time into playPosition,
     * converting µs to ms, and updates the time label and seek bar. It reposts only while endTime
     * is non-zero. Example: 90500000 µs gives 90500 ms and 90 s, and with endTime 360 the bar
     * shows 25%.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                MediaTimestamp mt = mediaPlayer.getTimestamp();
                // The anchor time is the media time at the timestamp's anchor point, divided by
                // 1000 for milliseconds.
                playPosition = mt.getAnchorMediaTimeUs() / 1000;
                if (MainActivity.endTime != 0) {
                    int current = (int) playPosition / 1000;
                    int total =  (int)MainActivity.endTime;
                    controlPanel.updateTime(current, total);
                    controlPanel.setSeekProgress(current * 100 / total);
                    // Rescheduling sits inside the endTime check, so while endTime is 0 the
                    // position updates stop.
                    new Handler(Looper.getMainLooper()).postDelayed(positionTask, 1000);
                }
            }
        }
    };

    /**
     * Every 100 ms while seeking is false and the player is playing, it finds the cue covering the
     * current time. The views change only when that cue differs from the last one shown. The task
     * reposts itself even while paused, so subtitles resume with playback.
     */
    private final Runnable subtitleTask = new Runnable() {
        public void run() {
            if (!seeking) {
                if (mediaPlayer.isPlaying()) {
                    MediaTimestamp mt = mediaPlayer.getTimestamp();

                    if (mt != null) {
                        int position = (int) (mt.getAnchorMediaTimeUs() / 1000);

                        if (subtitles != null) {
                            // digitCount sets the size of the first block findCueIndex skips
                            // across, 10 to the power of the result.
                            int digits = digitCount(subtitles.length);
                            int index = findCueIndex(subtitles, 0, subtitles.length, digits, position);

                            if (index >= 0 && cueIndex != index) {
                                cueIndex = index;

                                // A cue whose text ends in .png is shown as an image next to the
                                // media file instead of as text. The image view replaces the
                                // subtitle view until a text cue comes.
                                if (subtitles[index].text.trim().endsWith(".png")) {
                                    subtitleView.setVisibility(View.INVISIBLE);
                                    coverView.setVisibility(View.VISIBLE);

                                    int start = mediaSource.getUri().toString().lastIndexOf("%2F");
                                    String prefix = mediaSource.getUri().toString().substring(0, start + 3);
                                    Uri uri = Uri.parse(prefix + subtitles[index].text.replace("/", "%2F").trim());
                                    DocumentFile coverSource = DocumentFile.fromSingleUri(appContext, uri);

                                    if (coverSource.exists()) {
                                        coverView.setImageURI(coverSource.getUri());
                                    }
                                } else {
                                    subtitleView.setVisibility(View.VISIBLE);
                                    coverView.setVisibility(View.INVISIBLE);
                                    subtitleView.setText(subtitles[index].text);
                                }

                            } else if (cueIndex != index) {
                                subtitleView.setVisibility(View.INVISIBLE);
                                coverView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

                // Reposting stays inside the seeking check, so setting seeking ends the polling
                // until something posts the task again.
                new Handler(Looper.getMainLooper()).postDelayed(subtitleTask, 100);
            }
        }
    };

    /**
     * Index of the last cue shown, -1 before any. It keeps the same cue from being drawn again
     * every 100 ms.
     */
    int cueIndex = -1;
    /**
     * Counts how many times length can be divided by 10 while the quotient stays at least 10, plus
     * one. Traced: 5 gives 1, 99 gives 1, 150 gives 2 (150 to 15 counts, 15 to 1 stops), and 1200
     * gives 3.
     */
    private int digitCount(int length) {
        int result = 1;

        while ((length /= 10) >= 10) {
            result++;
        }

        return result;
    }

    /**
     * Scans forward in blocks of 10^n cues from start, then narrows into the matching block with n
     * - 1, down to single cues. It returns the index of a cue whose start and end contain time, or
     * -1.
     */
    private int findCueIndex(SubtitleCue[] cues, int start, int end, int n, int time) {
        int result = -1;
        boolean loop = true;
        // Example with 150 cues, n = 2 and time inside cue 123. Blocks of 100 skip to 100. Past
        // the array end it drops to blocks of 10, which skip to 120. Within 120 to 130, blocks of
        // 1 skip to 123, where start and end are checked.
        int top = (int) Math.pow(10, n);

        while (loop) {
            if (start > end) {
                result = -1;
                break;
            } else if (start + top <= end && start + top < cues.length) {
                // Time within a block means it lies between the start times of the block's first
                // cue and the next block's first cue. At n = 0 that pins down the single cue at
                // start.
                if (time >= cues[start].start && time <= cues[start + top].start) {
                    if (n == 0) {
                        if (time >= cues[start].start && time <= cues[start].end) {
                            result = start;
                            loop = false;
                        } else {
                            result = -1;
                            break;
                        }
                    } else {
                        result = findCueIndex(cues, start, start + top, n - 1, time);
                        loop = false;
                    }
                } else {
                    // Time lies beyond this block, so the scan moves on by one block of the same
                    // size.
                    start = start + top;
                }
            } else if (n == 0) {
                // The last cue has no next start to compare with, so it is tested alone.
                result = start < cues.length && time >= cues[start].start && time <= cues[start].end ? start : -1;
                loop = false;
            } else {
                // The next block would run past end or the array, so the same range is searched
                // with blocks ten times smaller.
                result = findCueIndex(cues, start, end, n - 1, time);
                loop = false;
            }
        }

        return result;
    }

    /**
     * progress is a percentage of endTime. Example: endTime 360 s and progress 25 → 90000 ms.
     */
    public void seekToPercent(int progress) {
        playPosition = ((int) MainActivity.endTime * 1000) * progress / 100;
        mediaPlayer.seekTo((int) playPosition);
        // A seek while paused leaves the player paused.
        if (mediaPlayer.isPlaying()) MainActivity.playState = MainActivity.PlayState.PLAYING;
    }

    /**
     * Only logs. The player keeps its display setting until surfaceCreated attaches the next
     * surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        System.out.println("surface destroyed -----------------");
    }

    /**
     * On the control view, a touch-down toggles the panel only for video.
     */
    private class ControlTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View vi, MotionEvent me) {
            Log.d("Control Panel ", " onTouch Listener event action = " + me.getAction());

            switch (me.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isVideo) {
                        if (controlPanel.isShowing()) {
                            controlPanel.hide();
                        } else {
                            controlPanel.show();
                        }
                    }
                    break;
            }
            // Returning false leaves the touch unconsumed, so the view's own handling still runs.
            return false;
        }
    }

    /**
     * Each value picks the PLAYSTATE extra and result code that exitWith returns to MainActivity.
     */
    enum ExitReason {
        HOME,
        NEXT,
        PREVIOUS,
        NOTENCRYPTED,
        ERROR,
        EXIT
    }
}
