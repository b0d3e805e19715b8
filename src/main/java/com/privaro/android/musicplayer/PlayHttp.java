/*
 * Streams one media item from a URL into a MediaPlayer drawn on a SurfaceView, with an overlay
 * control panel, optional downloaded subtitle tracks, cover art for audio and a resume position
 * kept in the cache directory. onCreate picks the item from MainActivity's static lists, may ask
 * whether to resume, and then calls setupViews, which registers the surface callback.
 * surfaceCreated builds the static BufferedMediaDataSource and starts its header load; the
 * source's onPrepared posts loadingHideRunnable, which calls startPlayback, which prepares the
 * player and schedules the periodic runnables on the main looper. Playback state is shared through
 * MainActivity statics such as playState, settings and endTime. Exits go through exitActivity,
 * which releases the player and sets mediaPlayer to null; each periodic runnable checks that field
 * and stops rescheduling once it is null.
 */
package com.privaro.android.musicplayer;

import app.media.CompletionListener;
import app.media.Controller;
import app.media.ControlPanelListener;
import app.media.PlaybackListener;
import app.media.TaskListener;
import app.media.TimeListener;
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
import android.hardware.usb.UsbManager;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Implements SurfaceHolder.Callback because building the data source and attaching the display
 * both wait for the surface. setupViews registers the callback on the holder as its last step.
 */
public class PlayHttp extends Activity implements SurfaceHolder.Callback {
    /**
     * The exit route passed to exitActivity. Each value is sent back as a PLAYSTATE extra with the
     * same name. ERROR finishes with RESULT_FIRST_USER and the other values finish with RESULT_OK.
     */
    public enum ExitAction {
        HOME,
        NEXT,
        PREVIOUS,
        ERROR
    }
    /**
     * This class only writes this value: before each exit, and as NONE at the end of setupViews.
     */
    public enum PendingAction {
        STOP,
        NEXT,
        PREVIOUS,
        HOME,
        NONE,
        JUMP
    }
    String tag = "PlayHttp";

    /**
     * Static, so the last value set outlives this Activity instance. It starts as STOP.
     */
    public static PendingAction pendingAction = PendingAction.STOP;
    public AudioManager audioManager;
    private FrameLayout container;
    public SurfaceView surfaceView;
    public BroadcastReceiver usbReceiver;

    /**
     * Message ids for exitRunnable, which reads both. startPlayback sets them before posting that
     * runnable. errorRunnable and messageRunnable overwrite primaryDialogId with their own id.
     */
    int primaryDialogId;
    int secondaryDialogId;
    /**
     * startPlayback posts this runnable 3 s after the header check refuses the item. It shows a
     * two-id dialog, and closing the dialog exits with HOME through goHome.
     */
    private final Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: nothing is left to tell
            messages.showDialog(primaryDialogId, secondaryDialogId, this::goHome);
        }

        private void goHome() {
            exitActivity(ExitAction.HOME);
        }
    };


    /**
     * recorderCheckRunnable posts this 1 s after it finds running recorder apps. It shows
     * appListText in a prompt, and either answer exits with ERROR.
     */
    private final Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: nothing is left to tell
            primaryDialogId = 59;

            messages.showPrompt(primaryDialogId, appListText, new TaskListener() {
                @Override
                public void onFailure() {
                    exitActivity(ExitAction.ERROR);
                }

                @Override
                public void onSuccess() {
                    exitActivity(ExitAction.ERROR);
                }
            });

        }
    };
    /**
     * The data source's onError posts this 1 s after a buffering error. It shows errorMessage and
     * exits with HOME once the info dialog completes.
     */
    private final Runnable messageRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: nothing is left to tell
            primaryDialogId = 58;

            messages.showInfo(primaryDialogId, errorMessage, new CompletionListener() {
                @Override
                public void onComplete() {
                    exitActivity(ExitAction.HOME);
                }
            });
        }
    };

    /**
     * Created in setupViews only when the flag or style is set and an overlay text is found.
     * Otherwise it stays null, so every use checks it first.
     */
    public SubtitleOverlay watermark;
    SurfaceHolder holder;
    /**
     * Created at the start of onCreate. exitActivity releases it and sets it to null, and the
     * runnables and onDestroy read that null as a sign that the player has exited.
     */
    public MediaPlayer mediaPlayer;
    public TextView loadingPercent;
    public ProgressBar loadingBar;
    /**
     * Percent shown by loadingShowRunnable. The data source's onProgress writes it, and
     * SubtitleExtractor sets it to 100 after each successful download.
     */
    public int loadPercent = 0;

    public TextView hintView;
    public TextView subtitleView;
    /**
     * Posted 100 ms after each onProgress from the data source. It shows the percent and disables
     * seeking, skipping and speed. onSeek and homeKeyReceiver treat a visible loadingPercent as
     * the loading state.
     */
    public Runnable loadingShowRunnable = new Runnable() {
        @Override
        public void run() {
            loadingPercent.setText(loadPercent + "%");
            loadingPercent.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);

            controls.seekBar.setEnabled(false);
            controls.forwardButton.setEnabled(false);
            controls.backwardButton.setEnabled(false);
            controls.speedButton.setEnabled(false);

            controls.nextButton.setEnabled(false);
            controls.prevButton.setEnabled(false);
            if (!isVideo) {
                controls.thumbnail.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Posted 100 ms after the data source reports onPrepared. It undoes loadingShowRunnable and
     * then either starts playback for the first time or resumes the player.
     */
    public Runnable loadingHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: there is nothing to start
            loadingPercent.setText("");
            loadingPercent.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            controls.seekBar.setEnabled(true);
            controls.forwardButton.setEnabled(true);
            controls.backwardButton.setEnabled(true);

            controls.speedButton.setEnabled(true);
            controls.nextButton.setEnabled(true);
            controls.prevButton.setEnabled(true);
            Log.d(tag, "loading_completed();");
            if (!isVideo) {
                controls.thumbnail.setVisibility(View.VISIBLE);
            }
            // On the first call, restartPending is false, so startPlayback prepares the player and
            // the flag is set. Any later call, or a call made once the source's loadState is STOP,
            // only resumes the player with start().
            if (restartPending || dataSource.loadState == BufferedMediaDataSource.LoadState.STOP) {
                mediaPlayer.start();
            } else {
                startPlayback(holder);
                restartPending = true;
            }
        }
    };
    /**
     * Stream URL taken from the item's url or url480p. It is the path given to
     * BufferedMediaDataSource, and a ".mp4" ending sets isVideo.
     */
    public String mediaPath;
    /**
     * Last path segment of mediaUri. createControls sets it, and the panel title uses it with or
     * without a track label.
     */
    public String fileName;
    public Uri mediaUri;
    public ControlPanel controls;
    /**
     * progressRunnable checks this first. While it is true, that loop returns without rescheduling
     * itself.
     */
    public Boolean timerPaused = false;
    /**
     * Runs 3 s after playback starts and then every 3 s. Only a null list means no recorder was
     * found and schedules the next check. Any non-null list pauses playback, builds appListText,
     * posts errorRunnable and ends the loop.
     */
    private final Runnable recorderCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: its check ends with it
            ScreenRecorderDetector detector = new ScreenRecorderDetector(appContext, MainActivity.blockedApps);
            List<String> appNames = detector.findRunningRecorders();
            if (appNames != null) {
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                controls.updatePlayPause();
                String details = "";
                for (int i = 0; i < appNames.size(); i++) {
                    // One numbered line per app, such as "(1) name\r\n". The text reaches
                    // errorRunnable through appListText.
                    details += "(" + (i + 1) + ") " + appNames.get(i) + "\r\n";
                }
                appListText = details;
                new Handler(Looper.getMainLooper()).postDelayed(errorRunnable, 1000);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(recorderCheckRunnable, 3000);
            }
        }
    };

    /**
     * Holds the item's size or size480p field, not a time. It is passed only to the
     * BufferedMediaDataSource constructor.
     */
    public long duration;
    public boolean isVideo;
    /**
     * Playback position in whole seconds. Seeks multiply it by 1000, and savePosition stores it as
     * is.
     */
    public long position;
    public int playRetries = 0;
    /**
     * Runs every second to move the time label and the seek bar. It stops rescheduling when
     * timerPaused or playEnded is set, when the player is null, when no timestamp is available or
     * when MainActivity.endTime is 0.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (timerPaused) return;
            if (playEnded) return;
            if (mediaPlayer == null) return;

            MediaTimestamp timestamp = mediaPlayer.getTimestamp();
            if (timestamp != null) {
                // The anchor media time is in microseconds. Dividing by 1,000,000 gives whole
                // seconds, so 125,400,000 becomes 125.
                position = timestamp.getAnchorMediaTimeUs() / 1000000;

                if (MainActivity.endTime != 0) {
                    controls.updateTime((int) position, (int) MainActivity.endTime);

                    // The seek bar is a percent of endTime: position 90 with endTime 360 gives 25.
                    int progress = (int) (position * 100 / (int) MainActivity.endTime);
                    controls.setSeekProgress(progress);
                    new Handler(Looper.getMainLooper()).postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Cover image URL for audio items. When it is null, createControls uses a bundled banner
     * instead.
     */
    public String coverSource;
    public long coverSourceSize;
    /**
     * onCreate sets it to false. While it is false, startPlayback sets the data source and calls
     * prepareAsync; otherwise it only calls start. startPlayback resets it to false on the allowed
     * path.
     */
    public boolean prepared;
    /**
     * Index of the cue last shown, or -1 before any cue. It lets subtitleRunnable skip setText
     * when the cue has not changed.
     */
    int currentCueIndex = -1;
    /**
     * onSubtitleSwitch sets it while it changes tracks, and subtitleRunnable returns without
     * rescheduling while it is set. It stays true after switching to the off slot, which ends the
     * subtitle loop.
     */
    boolean seeking = false;
    /**
     * Runs every 100 ms to match the player time against the cue array. It is started from
     * startPlayback and from onSubtitleSwitch.
     */
    private final Runnable subtitleRunnable = new Runnable() {
        // Counts how many times the value can be divided by 10 while the result stays at 10 or
        // more, starting from 1. So 1234 gives 3, 150 gives 2 and any value below 100 gives 1.
        private int countDigits(int number) {
            int digits = 1;
            while ((number /= 10) >= 10) {
                digits++;
            }
            return digits;
        }

        // Coarse-to-fine search over cue start times in steps of 10^digits
        private int findCueIndex(SubtitleCue[] cues, int start, int end, int digits, int time) {
            // The step size: digits 3 scans in blocks of 1000 cues, and digits 0 scans cue by cue.
            int divide = (int) Math.pow(10, digits);

            while (start <= end) {
                // A full step fits only when start plus the step stays within both the range end
                // and the array length.
                if (start + divide <= end && start + divide < cues.length) {
                    // The search relies on cues sorted by startTime. When the time falls between
                    // the start of this block and the start of the next block, the block is
                    // searched with a finer step.
                    if (time >= cues[start].startTime && time <= cues[start + divide].startTime) {
                        // At step 1 the bracket covers one cue. The time must lie inside that
                        // cue's start and end, so a time in the gap before the next cue gives -1.
                        if (digits == 0) {
                            if (time >= cues[start].startTime && time <= cues[start].endTime) {
                                return start;
                            } else {
                                return -1;
                            }
                        }
                        // Example with 30 cues and digits 1: a time inside cue 14 fails the 0–10
                        // bracket, matches 10–20, recurses with step 1, and returns 14 once cue 14
                        // brackets it.
                        return findCueIndex(cues, start, start + divide, digits - 1, time);
                    } else {
                        // The time lies past this block, so the scan moves one step forward at the
                        // same level.
                        start = start + divide;
                    }
                } else {
                    if (digits == 0) {
                        // The last cue of the range has no next start to bracket it, so it is
                        // tested on its own.
                        if (start < cues.length && time >= cues[start].startTime && time <= cues[start].endTime) {
                            return start;
                        }
                        return -1;
                    }
                    // The tail is shorter than one step, so it is searched with a finer step. For
                    // example, 1234 cues at step 1000 leave 1000 to 1233 for step 100.
                    return findCueIndex(cues, start, end, digits - 1, time);
                }
            }

            return -1;
        }

        @Override
        public void run() {
            // Returning here, before the postDelayed at the end, ends the loop. A paused player, a
            // released player and an ongoing track switch each stop it.
            if (mediaPlayer == null) return;
            if (!mediaPlayer.isPlaying()) return;
            if (seeking) return;

            MediaTimestamp timestamp = mediaPlayer.getTimestamp();
            // A track whose file could not be parsed has no cues and shows nothing.
            if (timestamp != null && subtitleCues != null) {
                // Converts microseconds to milliseconds to match cue times, which parseSubtitles
                // fills from getMilliseconds.
                long anchor = timestamp.getAnchorMediaTimeUs() / 1000;

                int digits = countDigits(subtitleCues.length);
                int index = findCueIndex(subtitleCues, 0, subtitleCues.length, digits, (int) anchor);
                // A new matching cue replaces the text and becomes currentCueIndex. When no cue
                // matches after one has been shown, the view is hidden, but currentCueIndex keeps
                // the last cue's index.
                if (index >= 0 && currentCueIndex != index) {
                    currentCueIndex = index;

                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtitleCues[index].text);
                } else {
                    if (currentCueIndex != index) {
                        subtitleView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            new Handler(Looper.getMainLooper()).postDelayed(subtitleRunnable, 100);
        }
    };
    /**
     * Static, so it is shared across instances of this Activity. surfaceCreated replaces it only
     * when playState is neither PLAYING nor PAUSE.
     */
    public static BufferedMediaDataSource dataSource;
    /**
     * onCompletion sets it when the repeat mode is not ONE. It stops progressRunnable, and it
     * makes exitActivity clear the saved position rather than store it.
     */
    public boolean playEnded;
    /**
     * Counts results of 2 from the UUID check. The check that pushes it past promptLimit pauses
     * playback and exits.
     */
    public int promptCount = 0;
    public int promptLimit = 10;
    /**
     * Each run builds a new ServerConnector, keeps it in optionsDialog for exitActivity's
     * finishUuid, and starts checkUuid. The results come back through the TimeListener callbacks
     * below.
     */
    private final Runnable promptRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) return; // the player has exited: its check ends with it
            String appName = getString(R.string.app_name_version);
            optionsDialog = new ServerConnector(appName, MainActivity.lastError, MainActivity.AppUid,
                    MainActivity.pendingTitle, appContext, new TimeListener() {
                @Override
                public void onPositionChanged(int count) {
                    // count 0 means the check passed, and the next one follows in 60 s while
                    // webFlagL is set. count 1 pauses and asks: declining exits, confirming calls
                    // registerUuid. count 2 is retried once a second until promptLimit is passed.
                    switch (count) {
                        case 0:
                            if (MainActivity.settings.webFlagL) {
                                //檢查完畢，等一分鐘再查
                                new Handler(Looper.getMainLooper()).postDelayed(promptRunnable, 60000);
                            }
                            break;
                        case 1:
                            mediaPlayer.pause();
                            messages.showConfirm(
                                    67,
                                    68,
                                    new TaskListener() {
                                        @Override
                                        public void onFailure() {
                                            pendingAction = PendingAction.HOME;
                                            exitActivity(ExitAction.HOME);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            optionsDialog.registerUuid();
                                        }
                                    });
                            break;
                        case 2:
                            // The pre-increment makes the 11th result of 2 the first one to exceed
                            // the limit of 10.
                            if (++promptCount > promptLimit) {
                                mediaPlayer.pause();
                                messages.showDialog(67,
                                        69,
                                        new CompletionListener() {
                                            @Override
                                            public void onComplete() {
                                                pendingAction = PendingAction.HOME;
                                                exitActivity(ExitAction.HOME);
                                            }
                                        });
                            } else {
                                if (MainActivity.settings.webFlagL) {
                                    new Handler(Looper.getMainLooper()).postDelayed(promptRunnable, 1000);
                                }
                            }
                    }
                }

                @Override
                public void onDurationChanged(int remaining) {

                }

                // A ready value of 0 resumes the player and starts the check loop again after 1 s
                // while webFlagL is set. Any other value shows a dialog and exits with HOME.
                @Override
                public void onBufferChanged(int ready) {
                    if (ready == 0) {
                        mediaPlayer.start();
                        if (MainActivity.settings.webFlagL) {
                            new Handler(Looper.getMainLooper()).postDelayed(promptRunnable, 1000);
                        }
                    } else {
                        messages.showDialog(67,
                                70,
                                new CompletionListener() {
                                    @Override
                                    public void onComplete() {
                                        pendingAction = PendingAction.HOME;
                                        exitActivity(ExitAction.HOME);
                                    }
                                });
                    }
                }
            });
            optionsDialog.checkUuid();
        }
    };
    /**
     * The data source's onError sets it. After that, surfaceCreated returns at once, so a
     * recreated surface does not build a new source.
     */
    public boolean hasError = false;
    public Context appContext;
    public Controller messages;
    /**
     * Raw list of SubtitleTrack, created in setupViews only when the item has extras. An index
     * equal to its size means subtitles are off.
     */
    public List subtitleTracks;
    /**
     * Cues of the current track, in milliseconds. It is null when subtitles are disabled or the
     * track could not be parsed.
     */
    public SubtitleCue[] subtitleCues;
    String appListText;
    String errorMessage;
    /**
     * Position in subtitleTracks. onSubtitleSwitch moves it forward and wraps it back to 0.
     */
    int subtitleIndex = 0;
    public View overlayView;
    private static byte[] statusBytes;
    /**
     * The latest connector made by promptRunnable. exitActivity calls finishUuid on it when it is
     * not null.
     */
    public ServerConnector optionsDialog;
    private boolean restartPending = false;
    /**
     * The last route chosen. onDestroy passes it back to exitActivity when the Activity is
     * destroyed without an earlier exit.
     */
    public ExitAction exitAction = ExitAction.HOME;
    /**
     * Registered in onCreate below Android S, and unregistered in exitActivity under the same
     * condition. Home or Recents only has an effect while the loading percent is visible: a toast
     * is shown, the source and player stop, and the Activity exits with HOME.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        String reasonKey = "reason";
        String homeKeyValue = "homekey";
        String recentAppsValue = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                Log.d(tag, "mHomeKeyEventReceiver:" + reason);
                if (TextUtils.equals(reason, homeKeyValue) || TextUtils.equals(reason, recentAppsValue)) {
                    if (loadingPercent.getVisibility() == View.VISIBLE) {
                        Toast.makeText(getApplicationContext(),
                                messages.getMessage(74),
                                Toast.LENGTH_LONG).show();
                        dataSource.stop2();
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            MainActivity.playState = MainActivity.PlayState.STOP;
                        }
                        pendingAction = PendingAction.STOP;
                        exitActivity(ExitAction.HOME);
                    }
                }
            }
        }
    };

    /**
     * Deletes the cache file that holds the resume path and second, so the next start finds no
     * saved position.
     */
    private void clearSavedPosition() {
        String path = getCacheDir().getPath() + "/pos.tmp";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Downloads the URL to a cache file through SubtitleExtractor. The thread is joined at once,
     * so the calling thread waits for the whole download. It returns the file path, or null if the
     * download failed or the join was interrupted. It is used for cover images as well as
     * subtitles.
     */
    private String extractSubtitle(String pathName, long fileSize) {
        SubtitleExtractor extractor = new SubtitleExtractor();
        extractor.prepareSource(pathName, fileSize);

        Thread thread = new Thread(extractor);
        thread.start();
        try {
            thread.join();
            return extractor.getOutputPath();
        } catch (Exception ex) {
            Log.d(tag, "subtitle_files.add() ERROR!" + ex.getMessage());
            return null;
        }
    }

    /**
     * Opens the document through the content resolver and decodes it into a bitmap drawable. When
     * the file cannot be opened, it returns null.
     */
    private Drawable loadCoverDrawable(DocumentFile coverFile) {
        Uri uri = coverFile.getUri();
        Drawable drawable = null;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            drawable = new BitmapDrawable(getResources(), bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Reads the file that savePosition writes: the path on the first line and the second on the
     * next. With "/a/b.mp4" and "125" stored and lastPath "/a/b.mp4", it returns 125. It returns 0
     * when the file is absent, the path differs or the second line is missing.
     */
    private long loadSavedPosition(String lastPath) {
        String path = getCacheDir().getPath() + "/pos.tmp";
        File file = new File(path);

        long result = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis));

                String savedPath = br.readLine();
                if (savedPath.equals(lastPath)) {
                    String s = br.readLine();
                    result = s == null ? 0 : Long.parseLong(s);
                    Log.i(tag, "GetMemoryPlayTime: " + result);
                } else {
                    fis.close();
                    br.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
                messages.reportError(49, ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Turns one local subtitle file into a cue array in the key order of the parsed caption map,
     * with times in milliseconds. It returns null when subtitles are off or when any exception
     * occurs. Old cues are dropped first, so the field is null until the caller assigns the
     * result.
     */
    private SubtitleCue[] parseSubtitles(String src) {
        if (!MainActivity.settings.subtitlesEnabled) {
            return null;
        }

        if (subtitleCues != null) {
            for (int i = 0; i < subtitleCues.length; i++) {
                subtitleCues[i] = null;
            }
            subtitleCues = null;
        }

        SubtitleFile subtitleFile;
        SubtitleCue[] cues;
        try {
            Uri uri = Uri.fromFile(new File(src));
            SubtitleParser subtitleParser = new SubtitleParser();
            subtitleFile = subtitleParser.parse(getBaseContext(), uri);

            cues = new SubtitleCue[subtitleFile.captions.size()];
            int i = 0;
            for (Integer key : (Set<Integer>) subtitleFile.captions.keySet()) {
                SubtitleCue cue = new SubtitleCue();
                cues[i] = cue;
                cue.index = i;
                cue.startTime = ((Caption) subtitleFile.captions.get(key)).start.getMilliseconds();
                cue.endTime = ((Caption) subtitleFile.captions.get(key)).end.getMilliseconds();
                cue.text = ((Caption) subtitleFile.captions.get(key)).text;
                i++;
            }
        } catch (Exception ex) {
            Log.d(tag, "SRT Exception: " + ex.getMessage());
            return null;
        }
        return cues;
    }

    /**
     * Closes the old panel before building a new one, because the overlay layout depends on
     * orientation. The CC button follows the subtitle setting, and the bar is shown unless
     * hideControlBar is set.
     */
    private void refreshControls() {
        if (controls != null) {
            controls.close();
            controls = null;
        }
        createControls();
        if (MainActivity.settings.subtitlesEnabled) {
            controls.setCcVisible(true);
        } else {
            controls.setCcVisible(false);
        }
        if (!MainActivity.controlConfig.hideControlBar) {
            controls.show();
        }
    }

    /**
     * Sizes the surface to the screen while keeping the video's aspect ratio, with 16:9 used for
     * an unknown size. On a 1080×1920 portrait screen, a 1920×1080 video becomes 1080×607, and the
     * subtitle padding becomes (1920−607)/2+15 = 671. On a 2340×1080 landscape screen, a 1280×720
     * video becomes 1920×1080.
     */
    private void ResetDisplayArea() {
        int playerWidth;
        int playerHeight;

        int ow, oh;
        int statusBarHeight = 0;

        FrameLayout.LayoutParams layoutParams;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ow = metrics.widthPixels;
        oh = metrics.heightPixels;
        if (mediaPlayer != null) {
            playerWidth = mediaPlayer.getVideoWidth();
            playerHeight = mediaPlayer.getVideoHeight();
            if (playerWidth == 0) {
                playerWidth = 16;
            }
            if (playerHeight == 0) {
                playerHeight = 9;
            }
            if (oh > ow) {
                int width = ow;
                int height = width * playerHeight / playerWidth;
                layoutParams = new FrameLayout.LayoutParams(width, height);
                if (MainActivity.settings.subtitlesEnabled) {
                    int marginBottom = (oh - height) / 2 + 15;
                    subtitleView.setPadding(0, 0, 0, marginBottom);
                }
            } else {
                // The status bar height is looked up here but only logged; it does not affect the
                // size.
                int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resId);
                }
                Log.e("ResetDisplayArea()", "statusBarHeight:" + statusBarHeight);
                int width = playerWidth * oh / playerHeight;
                int height = oh;
                layoutParams = new FrameLayout.LayoutParams(width, height);
                if (MainActivity.settings.subtitlesEnabled) {
                    subtitleView.setPadding(0, 0, 0, 15);
                }
                Log.d(tag, "ResetDisplayArea()--> W:" + width + ", H:" + height);
            }
            layoutParams.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Tears down in order: the UUID session, the receivers, the data source, then the player,
     * which is released and set to null. It then saves or clears the resume position, stops the
     * watermark, closes the panel, sets STOP and finishes with a result. Nulling the player makes
     * the check in onDestroy skip a second run.
     */
    private void exitActivity(ExitAction exitAction) {
        this.exitAction = exitAction;
        if (optionsDialog != null) {
            optionsDialog.finishUuid();
        }
        // The receivers were registered only below Android S, and the USB one only under the same
        // settings, so the unregister calls follow the same conditions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (MainActivity.settings.useruser_web && !MainActivity.settings.customer_web) {
                unregisterReceiver(usbReceiver);
            }
            unregisterReceiver(homeKeyReceiver);
        }
        dataSource.stop2();

        if (mediaPlayer != null) {
            Log.d(tag, "mp.stop()");
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulling the player ends progressRunnable, recorderCheckRunnable and promptRunnable at their next run.
            mediaPlayer = null;
        }

        // The position is kept only when rememberPosition is on and playback did not run to the
        // end. A finished item or a disabled setting deletes the file, so the next start begins at
        // 0.
        if (MainActivity.settings.rememberPosition) {
            if (!playEnded) {
                savePosition(mediaUri.getPath(), position);
            } else {
                clearSavedPosition();
            }
        } else {
            clearSavedPosition();
        }

        if (MainActivity.deviceState.SHOW_FLAG_A || MainActivity.watermarkStyle != null) {
            if (watermark != null) {
                watermark.stop();
            }
        }
        controls.close();
        MainActivity.playState = MainActivity.PlayState.STOP;
        Context context = getBaseContext();
        Intent intent;
        // Every route returns to MainActivity with a PLAYSTATE extra. Only ERROR uses
        // RESULT_FIRST_USER.
        switch (exitAction) {
            case HOME:
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("PLAYSTATE", "HOME");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case NEXT:
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("PLAYSTATE", "NEXT");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case PREVIOUS:
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("PLAYSTATE", "PREVIOUS");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case ERROR:
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("PLAYSTATE", "ERROR");
                setResult(RESULT_FIRST_USER, intent);
                finish();
                break;
        }
        Log.i(tag, "PLAYBACK 播放結束! 返回MainActivity, PLAYSTATE:" + exitAction);
    }

    /**
     * Inflates the portrait or landscape overlay to match the current screen and wires the panel's
     * callbacks to the player. It then fills in title, volume and state, and for audio loads a
     * cover image. It sets playState to PLAYING, so a later surfaceCreated on this Activity only
     * reattaches the display instead of building a new source.
     */
    private void createControls() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int ow = metrics.widthPixels;
        int oh = metrics.heightPixels;
        if (oh > ow) {
            overlayView = getLayoutInflater().inflate(R.layout.overlay_v, null);
        } else {
            overlayView = getLayoutInflater().inflate(R.layout.overlay_h, null);
        }
        overlayView.setOnTouchListener(new PlayerTouchListener());


        controls = new ControlPanel(surfaceView, overlayView, appContext, new ControlPanelListener() {
            @Override
            public void onVolume(int volume) {
                MainActivity.onOffState = MainActivity.OnOffState.ON;
                MainActivity.streamVolume = MainActivity.maxStreamVolume * volume / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.streamVolume, 0);
            }

            @Override
            public void onMute() {
                MainActivity.onOffState = MainActivity.OnOffState.OFF;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }

            @Override
            public void onSeek(int progress) {
                // Seeking is refused while the loading percent is visible, and a toast is shown
                // instead.
                if (loadingPercent.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getBaseContext(), messages.getMessage(66), Toast.LENGTH_SHORT).show();
                } else {
                    seekToPercent(progress);
                }
            }

            @Override
            public void onPlayClicked() {
                if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
                    mediaPlayer.start();
                    MainActivity.playState = MainActivity.PlayState.PLAYING;
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onPauseClicked() {
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
            }

            @Override
            public void onHome() {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                // Without confirmation, leaving is immediate. With confirmation, failure resumes
                // playback and stays, while success exits.
                if (MainActivity.controlConfig.hideControlBarAlt) {
                    pendingAction = PendingAction.HOME;
                    exitActivity(ExitAction.HOME);
                } else {
                    messages.showConfirm(
                            14,
                            83,
                            new TaskListener() {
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
                                    pendingAction = PendingAction.HOME;
                                    exitActivity(ExitAction.HOME);
                                }
                            });
                }
            }

            @Override
            public void onNext() {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                if (MainActivity.controlConfig.hideControlBarAlt) {
                    pendingAction = PendingAction.NEXT;
                    exitActivity(ExitAction.NEXT);
                } else {
                    messages.showConfirm(
                            14,
                            83,
                            new TaskListener() {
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
                                    // Only confirming leaves with NEXT. Declining resumes playback
                                    // here.
                                    pendingAction = PendingAction.NEXT;
                                    exitActivity(ExitAction.NEXT);
                                }
                            });
                }
            }

            @Override
            public void onPrevious() {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }
                if (MainActivity.controlConfig.hideControlBarAlt) {
                    pendingAction = PendingAction.PREVIOUS;
                    exitActivity(ExitAction.PREVIOUS);
                } else {
                    messages.showConfirm(
                            14,
                            83,
                            new TaskListener() {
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
                                    pendingAction = PendingAction.PREVIOUS;
                                    exitActivity(ExitAction.PREVIOUS);
                                }
                            });
                }
            }

            @Override
            public void onForward() {
                if (position + 15 < MainActivity.endTime) {
                    position += 15;
                    fastForward(position);
                }
            }

            @Override
            public void onRewind() {
                mediaPlayer.pause();
                if (position - 15 > 0) {
                    position -= 15;
                } else {
                    position = 0;
                }
                if (dataSource.isBlockFilled((int) position)) {
                    mediaPlayer.start();
                }
                mediaPlayer.seekTo((int) position * 1000);
            }

            @Override
            public void onSpeedChange() {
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
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
            }

            @Override
            public void onSubtitleSwitch() {
                seeking = true;
                subtitleIndex++;
                if (subtitleIndex > subtitleTracks.size()) {
                    subtitleIndex = 0;
                }
                if (subtitleIndex < subtitleTracks.size()) {
                    subtitleCues = parseSubtitles(((SubtitleTrack) subtitleTracks.get(subtitleIndex)).path);
                    controls.setTitle(fileName + "【" + ((SubtitleTrack) subtitleTracks.get(subtitleIndex)).label + "】");
                    seeking = false;
                    new Handler(Looper.getMainLooper()).postDelayed(subtitleRunnable, 100);
                } else {
                    subtitleView.setText("");
                    controls.setTitle(fileName);
                }
            }

            @Override
            public void onRequestFocus() {
                surfaceView.setFocusable(true);
                surfaceView.requestFocus();
            }
        });

        // The title uses the last path segment of the stream URL.
        File file = new File(mediaUri.getPath());
        fileName = file.getName();

        if (fileName != null) {
            if (MainActivity.settings.subtitlesEnabled) {
                controls.setTitle(fileName + "【" + ((SubtitleTrack) subtitleTracks.get(subtitleIndex)).label + "】");
            } else {
                controls.setTitle(fileName);
            }
            controls.setTitle(fileName);
            controls.setMp4Mode(isVideo);
            controls.setCompactLayout(true);
            controls.updateRepeat();
            controls.setVolumeProgress(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
            controls.updateSound();
            controls.updatePlayPause();
            MainActivity.playState = MainActivity.PlayState.PLAYING;

            // Only audio gets a thumbnail. It is either the downloaded coverSource or a bundled
            // banner copied to cover.png in the cache, and a missing file leaves no thumbnail.
            if (!isVideo) {
                DocumentFile coverFile;
                if (coverSource != null) {
                    String imagePathName = extractSubtitle(coverSource, coverSourceSize);
                    // A failed download gives no path: no file, so no cover is shown.
                    File imageFile = new File(imagePathName != null ? imagePathName : "");
                    coverFile = DocumentFile.fromFile(imageFile);
                } else {
                    InputStream inputStream;
                    if (mediaUri.toString().toLowerCase().endsWith(".mp4")) {
                        inputStream = getResources().openRawResource(R.raw.banner_mp4);
                    } else {
                        inputStream = getResources().openRawResource(R.raw.banner_mp3);
                    }
                    String imagePathName = getCacheDir().getPath() + "/cover.png";
                    file = new File(imagePathName);
                    copyStreamToFile(inputStream, file);
                    coverFile = DocumentFile.fromFile(file);
                }

                if (coverFile.exists()) {
                    controls.setThumbnail(loadCoverDrawable(coverFile));
                }
            }
        }
    }

    /**
     * Overwrites the cache file with the path and the second, each followed by \r\n, such as
     * "/a/b.mp4\r\n125\r\n". loadSavedPosition reads this layout back.
     */
    private void savePosition(String lastPath, long lastTime) {
        String path = getCacheDir().getPath() + "/pos.tmp";
        File file = new File(path);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(lastPath.getBytes());
            fos.write("\r\n".getBytes());
            fos.write(Long.toString(lastTime).getBytes());
            fos.write("\r\n".getBytes());
            fos.close();
            Log.i(tag, "SetMemoryPlayTime: " + lastTime);
        } catch (IOException ex) {
            messages.reportError(49, ex.getMessage());
        }
    }

    /**
     * Binds the layout's views, sets up the watermark, downloads and labels the item's subtitle
     * tracks, and registers the surface callback last. Playback setup therefore starts only after
     * this method has run.
     */
    private void setupViews() {
        setContentView(R.layout.activity_player);

        surfaceView = findViewById(R.id.surface_view);
        container = findViewById(R.id.controller_container);
        loadingPercent = findViewById(R.id.loading_percent);
        loadingBar = findViewById(R.id.loading_bar);
        hintView = findViewById(R.id.hint_view);
        hintView.setVisibility(View.INVISIBLE);
        subtitleView = findViewById(R.id.subtitle_view);

        if (MainActivity.deviceState.SHOW_FLAG_A || MainActivity.watermarkStyle != null) {
            String overlayText;
            // The overlay shows the pending title when standard display is on and a title exists,
            // and otherwise the license file name. With neither, no watermark is made.
            if (MainActivity.deviceState.show_standard && MainActivity.pendingTitle != null) {
                overlayText = MainActivity.pendingTitle;
            } else if (MainActivity.licenseInfo != null) {
                overlayText = MainActivity.licenseInfo.fileName;
            } else {
                overlayText = null;
            }

            if (overlayText != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int ow = metrics.widthPixels;
                int oh = metrics.heightPixels;
                watermark = new SubtitleOverlay(getBaseContext(), container, hintView, overlayText, ow, oh,
                        MainActivity.watermarkStyle);
            }
        }

        // The playing item is found through two lookups: currentIndex into selectedIndices, then
        // that value into mediaItems.
        int itemIndex = MainActivity.selectedIndices.get(MainActivity.currentIndex);
        int subtitleCount = MainActivity.mediaItems.get(itemIndex).extras.size();

        if (subtitleCount > 0) {
            // Subtitles count as on when the item has children; off again below if none downloads.
            MainActivity.settings.subtitlesEnabled = true;
            subtitleTracks = new ArrayList<>();
            for (int i = 0; i < subtitleCount; i++) {
                SubtitleTrack subtitleTrack = new SubtitleTrack();

                String subtitlePath = ((MainActivity.SubtitleFile) MainActivity.mediaItems
                        .get(itemIndex).extras.get(i)).path;
                subtitleTrack.path = subtitlePath;
                subtitleTrack.length = ((MainActivity.SubtitleFile) MainActivity.mediaItems
                        .get(itemIndex).extras.get(i)).size;

                // Each track is downloaded to the cache and keeps the local path. A track whose
                // download fails is skipped, so the list can be shorter than the extras.
                if ((subtitlePath = extractSubtitle(subtitlePath, subtitleTrack.length)) != null) {
                    subtitleTrack.path = subtitlePath;
                    String lang = ((MainActivity.SubtitleFile) MainActivity.mediaItems
                            .get(itemIndex).extras.get(i)).path;
                    lang = lang.substring(lang.lastIndexOf("/") + 1);
                    String[] parts = lang.split("\\.");
                    // The label comes from the file name: "video.srt" gives "", "video.en.srt"
                    // gives "en", and "video.1.en.srt" gives index 1 and "en" ("my.video.en.srt"
                    // keeps index i). Other dot counts leave label null and index 0.
                    switch (parts.length) {
                        case 2: //video.srt
                            subtitleTrack.index = i;
                            subtitleTrack.label = "";
                            break;
                        case 3: //video.en.srt
                            subtitleTrack.index = i;
                            subtitleTrack.label = parts[1];
                            break;
                        case 4: //video.1.en.srt
                            subtitleTrack.index = parts[1].matches("[0-9]+") ? Integer.parseInt(parts[1]) : i;
                            subtitleTrack.label = parts[2];
                            break;
                    }
                    subtitleTracks.add(subtitleTrack);
                    Log.d(tag, "subtitle_files.add(" + subtitlePath + ")");
                }
            }
            // The first downloaded track is parsed right away. Text size and padding depend on
            // orientation: 20 with 15 px padding in landscape, 14 with 150 px in portrait.
            if (subtitleTracks.size() > 0) {
                subtitleIndex = 0;
                subtitleCues = parseSubtitles(((SubtitleTrack) subtitleTracks.get(subtitleIndex)).path);
                if (subtitleCues != null) {
                    Configuration configuration = getResources().getConfiguration();
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        subtitleView.setTextSize(20);
                        subtitleView.setPadding(0, 0, 0, 15);
                    } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        subtitleView.setTextSize(14);
                        subtitleView.setPadding(0, 0, 0, 150);
                    }
                }
            } else {
                MainActivity.settings.subtitlesEnabled = false;
            }
        } else {
            MainActivity.settings.subtitlesEnabled = false;
        }

        holder = surfaceView.getHolder();
        holder.addCallback(this);
        pendingAction = PendingAction.NONE;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns 0 or −1. Both streams are closed in
     * finally, and errors are only printed.
     */
    private void copyStreamToFile(InputStream inputStream, File outputFile) {
        OutputStream outputStream = null;
        try {
            // write the inputStream to a FileOutputStream
            outputStream = new FileOutputStream(outputFile);

            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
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

    /**
     * Switches fullscreen with the orientation, resizes the watermark and the subtitle text, then
     * rebuilds the panel and the surface size for the new screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int ow = metrics.widthPixels;
        int oh = metrics.heightPixels;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Log.d(tag, "onConfigurationChanged()-->landscape");
            if (MainActivity.deviceState.SHOW_FLAG_A && watermark != null) {
                watermark.setSize(ow, oh);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Log.d(tag, "onConfigurationChanged()-->portrait");
            if (MainActivity.deviceState.SHOW_FLAG_A && watermark != null) {
                watermark.setSize(oh, ow);
            }
        }

        if (MainActivity.settings.subtitlesEnabled) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                subtitleView.setTextSize(20);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                subtitleView.setTextSize(14);
            }
        }
        refreshControls();
        ResetDisplayArea();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player is created before anything else, because the runnables and callbacks treat a
        // null player as an exited Activity.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Repeat-one restarts from 0 inside this Activity. Any other mode marks the end
                // and exits with NEXT.
                if (MainActivity.repeatMode == MainActivity.RepeatMode.ONE) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    playEnded = true;
                    Log.d(tag, "playend = true");
                    exitActivity(ExitAction.NEXT);
                }
            }
        });

        prepared = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE marks the window content as secure, so screenshots and non-secure displays
        // do not show it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Volume state is read once here. The volume keys step it, and onVolume and createControls
        // scale it to a percent.
        MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        MainActivity.maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_10;
        appContext = getBaseContext();
        int itemIndex = MainActivity.selectedIndices.get(MainActivity.currentIndex);
        // With m3u8_web set, the 480p URL and size are used. currentFileInfo is later checked by
        // isHeaderAllowed in startPlayback.
        if (MainActivity.settings.m3u8_web) {
            mediaPath = MainActivity.mediaItems.get(itemIndex).url480p;
            mediaUri = Uri.parse(MainActivity.mediaItems.get(itemIndex).url480p);
            duration = MainActivity.mediaItems.get(itemIndex).size480p;
            MainActivity.currentFileInfo = MainActivity.readURLInfo(
                    MainActivity.mediaItems.get(itemIndex).url480p,
                    MainActivity.mediaItems.get(itemIndex).size480p);
        } else {
            mediaPath = MainActivity.mediaItems.get(itemIndex).url;
            mediaUri = Uri.parse(MainActivity.mediaItems.get(itemIndex).url);
            duration = MainActivity.mediaItems.get(itemIndex).size;
            MainActivity.currentFileInfo = MainActivity.readURLInfo(
                    MainActivity.mediaItems.get(itemIndex).url,
                    MainActivity.mediaItems.get(itemIndex).size);
        }
        coverSource = MainActivity.mediaItems.get(itemIndex).coverUrl;
        coverSourceSize = MainActivity.mediaItems.get(itemIndex).coverSize;
        // Only a ".mp4" ending, in any case, counts as video. Anything else is treated as audio
        // and gets a cover thumbnail.
        if (mediaPath.toLowerCase().endsWith(".mp4")) {
            isVideo = true;
        } else {
            isVideo = false;
        }
        messages = new Controller(this);

        // When a USB device is detached, the source and player stop, and closing the dialog exits
        // with ERROR.
        if (MainActivity.settings.useruser_web && !MainActivity.settings.customer_web) {
            usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        Log.d("MainActivity", "ACTION_USB_DEVICE_DETACHED()");

                        Controller dialogs = new Controller(context);
                        dataSource.stop2();
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            MainActivity.playState = MainActivity.PlayState.STOP;
                        }
                        dialogs.showDialog(
                                14,
                                3,
                                new CompletionListener() {
                                    @Override
                                    public void onComplete() {
                                        pendingAction = PendingAction.STOP;
                                        exitActivity(ExitAction.ERROR);
                                    }
                                }
                        );
                    }
                }
            };
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
                registerReceiver(usbReceiver, intentFilter);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, intentFilter);
        }
        // The saved second is read only for this item's URL path. Any other stored path gives 0.
        position = loadSavedPosition(mediaUri.getPath());
        // With a saved position, setupViews waits for the answer, so the surface and playback
        // start only afterwards. Failure starts from 0, and success resumes at the saved second.
        if (position != 0) {
            messages.showConfirm(49, 50, new TaskListener() {
                @Override
                public void onFailure() {
                    position = 0;
                    setupViews();
                }

                @Override
                public void onSuccess() {
                    setupViews();
                }
            });
        } else {
            setupViews();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy()");
        // Leaving without exitActivity (the system, or Recents) still stops the stream and the player.
        if (mediaPlayer != null && controls != null) {
            exitActivity(exitAction);
        }
        // exitActivity has already run when the player is null, and it needs controls, so both
        // checks prevent a second teardown.
        super.onDestroy();
    }

    /**
     * Back and Menu pause playback and then either leave or ask first, and they return false
     * without calling super.onKeyDown. Up shows the panel. Volume keys step by one twentieth of
     * the maximum, so a maximum of 40 moves by 2 and is clamped to 0 and the maximum.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Log.d(tag, "监控返回键");
            } else {
                Log.d(tag, "监控菜单键");
            }
            if (MainActivity.playState == MainActivity.PlayState.PLAYING && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                MainActivity.playState = MainActivity.PlayState.PAUSE;
            }
            if (MainActivity.controlConfig.hideControlBarAlt) {
                pendingAction = PendingAction.HOME;
                exitActivity(ExitAction.HOME);
            } else {
                messages.showConfirm(
                        14,
                        83,
                        new TaskListener() {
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
                                pendingAction = PendingAction.HOME;
                                exitActivity(ExitAction.HOME);
                            }
                        });
            }
            return false;
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                controls.show();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                MainActivity.streamVolume += (MainActivity.maxStreamVolume / 20);
                if (MainActivity.streamVolume >= MainActivity.maxStreamVolume) {
                    MainActivity.streamVolume = MainActivity.maxStreamVolume;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.streamVolume, 0);
                controls.setVolumeProgress(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                MainActivity.streamVolume -= (MainActivity.maxStreamVolume / 20);
                if (MainActivity.streamVolume <= 0) {
                    MainActivity.streamVolume = 0;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.streamVolume, 0);
                controls.setVolumeProgress(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.d(tag, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(tag, "onResume()");
        super.onResume();
    }

    /**
     * A touch on the Activity's own area toggles the panel on each ACTION_DOWN. The event is then
     * passed to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Respond to down-click events on the screen as touch signals
            case MotionEvent.ACTION_DOWN:
                Log.d(tag, " onTouch event action = " + event.getAction() + "[ACTION_DOWN]");
                if (controls.isShowing()) {
                    controls.hide();
                } else {
                    controls.show();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(tag, " onTouch event action = " + event.getAction() + "[ACTION_MOVE]");
                break;
            case MotionEvent.ACTION_UP:
                Log.d(tag, " onTouch event action = " + event.getAction() + "[ACTION_UP]");
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Gaining focus while a non-mp4 source is playing toggles the panel.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("onWindowFocusChanged", "hasFocus= " + hasFocus);
        if ((mediaPlayer != null) && (dataSource != null) && (hasFocus && !dataSource.isMp4 && mediaPlayer.isPlaying())) {
            if (controls.isShowing()) {
                controls.hide();
            } else {
                controls.show();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Each surface change rebuilds the panel and resizes the surface. The first change after
     * creation is where the panel is created.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        System.out.println("surface changed -----------------");
        refreshControls();
        ResetDisplayArea();
    }

    /**
     * Returns at once after a source error. While playState is PLAYING or PAUSE, it only
     * reattaches the player to the new surface. Otherwise it creates the data source, whose
     * callbacks drive loading, errors and preparation, and starts the header load.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surface created -----------------");
        if (hasError) {
            return;
        }
        this.holder = holder;
        statusBytes = appContext.getString(R.string.video_player).trim().getBytes();
        try {
            if (MainActivity.playState == MainActivity.PlayState.PLAYING
                    || MainActivity.playState == MainActivity.PlayState.PAUSE) {
                Log.d(tag, "mp.setDisplay(myholder)");
                mediaPlayer.setDisplay(this.holder);
            } else {
                // Buffered data source that streams the media for the player
                dataSource = new BufferedMediaDataSource(getBaseContext(), mediaPath, duration, new PlaybackListener() {
                    @Override
                    public void onPrepared() {
                        new Handler(Looper.getMainLooper()).postDelayed(loadingHideRunnable, 100);
                    }

                    @Override
                    public void onSeek(int seekTo) {
                        mediaPlayer.pause();
                    }

                    @Override
                    public void onError(String message) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        hasError = true;
                        Log.d(tag, "緩衝錯誤 callback error: " + message);
                        MainActivity.playState = MainActivity.PlayState.STOP;
                        // The shown error is message 73 followed by the source's own message text.
                        errorMessage = messages.getMessage(73) + message;
                        new Handler(Looper.getMainLooper()).postDelayed(messageRunnable, 1000);
                    }

                    @Override
                    public void onCompleted() {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        loadPercent = percent;
                        new Handler(Looper.getMainLooper()).postDelayed(loadingShowRunnable, 100);
                    }
                });
                dataSource.startHeaderLoad();
            }
        } catch (Exception ex) {
            Log.d(tag, ex.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        System.out.println("surface destroyed -----------------");
    }

    /**
     * Refused while the source is still INITIAL. The argument is in seconds and is multiplied by
     * 1000 for seekTo.
     */
    public void fastForward(long msec) {
        if (dataSource.loadState == BufferedMediaDataSource.LoadState.INITIAL) {
            Toast.makeText(this, messages.getMessage(66), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(tag, "forward15(" + msec + ")");
        dataSource.forward152();
        mediaPlayer.seekTo((int) msec * 1000);
    }

    /**
     * Only an item whose header passes isHeaderAllowed is played. In that case, the first call
     * sets the data source and calls prepareAsync, and onPrepared starts the player, restores the
     * saved position and schedules the progress, recorder, prompt and subtitle loops. A refused
     * item sets STOP, chooses video or audio message ids and posts exitRunnable after 3 s.
     */
    public void startPlayback(SurfaceHolder surfaceHolder) {
        if (MainActivity.isHeaderAllowed(MainActivity.currentFileInfo)) {
            Log.d(tag, "影音解碼開始");
            MainActivity.playState = MainActivity.PlayState.PLAYING;
            mediaPlayer.setDisplay(surfaceHolder);
            if (!prepared) {
                mediaPlayer.setDataSource(dataSource);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        if (position != 0) {
                            // The resume goes through a whole percent: 100 s of 300 gives 33, and
                            // seekToPercent then lands on 99 s.
                            int timeline = (int) (position * 100 / MainActivity.endTime);
                            seekToPercent(timeline);
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(progressRunnable, 1000);
                        new Handler(Looper.getMainLooper()).postDelayed(recorderCheckRunnable, 3000);
                        if (MainActivity.settings.webFlagL) {
                            new Handler(Looper.getMainLooper()).postDelayed(promptRunnable, 1000);
                        }
                        if (MainActivity.settings.subtitlesEnabled) { //external subtitle file
                            controls.setTitle(fileName + "【" + ((SubtitleTrack) subtitleTracks.get(subtitleIndex)).label + "】");
                            new Handler(Looper.getMainLooper()).postDelayed(subtitleRunnable, 100);
                        } else {
                            controls.setTitle(fileName);
                        }
                    }
                });
                mediaPlayer.prepareAsync();
            } else {
                mediaPlayer.start();
                new Handler(Looper.getMainLooper()).postDelayed(progressRunnable, 1000);
                new Handler(Looper.getMainLooper()).postDelayed(recorderCheckRunnable, 3000);
                if (MainActivity.settings.webFlagL) {
                    new Handler(Looper.getMainLooper()).postDelayed(promptRunnable, 1000);
                }
                if (MainActivity.settings.subtitlesEnabled) { //external subtitle file
                    controls.setTitle(fileName + "【" + ((SubtitleTrack) subtitleTracks.get(subtitleIndex)).label + "】");
                    new Handler(Looper.getMainLooper()).postDelayed(subtitleRunnable, 100);
                } else {
                    controls.setTitle(fileName);
                }
            }
            prepared = false;
        } else {
            MainActivity.playState = MainActivity.PlayState.STOP;
            if (isVideo) {
                secondaryDialogId = 25;
                primaryDialogId = 6;
            } else {
                secondaryDialogId = 24;
                primaryDialogId = 5;
            }
            new Handler(Looper.getMainLooper()).postDelayed(exitRunnable, 3000);
            Log.d(tag, "結束播放: " + messages.getMessage(secondaryDialogId));
        }
    }

    /**
     * Converts the percent to seconds of endTime, so 25 of 500 gives 125. The player seeks only
     * when the source's jump2 accepts the percent; the position field is updated either way.
     */
    public void seekToPercent(int percent) {
        if (dataSource.loadState == BufferedMediaDataSource.LoadState.INITIAL) {
            Toast.makeText(this, messages.getMessage(66), Toast.LENGTH_SHORT).show();
            return;
        }
        position = MainActivity.endTime * percent / 100;

        if (dataSource.jump2(percent)) {
            Log.d(tag, "seekto(" + percent + ")");
            mediaPlayer.seekTo((int) position * 1000);
        }
    }

    /**
     * One subtitle line, with start and end in milliseconds and index as its position in the
     * array.
     */
    public static class SubtitleCue {
        public int index;
        public int startTime;
        public int endTime;
        public String text;
    }

    /**
     * index is taken from the file name or from the extras position, path is the local cache file
     * after download, and length is the byte count requested.
     */
    public static class SubtitleTrack {
        public int index;
        public String path;
        public String label;
        public long length;
    }

    /**
     * Toggles the panel on touches over the overlay, but only for video. Returning false leaves
     * the event unconsumed.
     */
    private class PlayerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Respond to down-click events on the screen as touch signals
                case MotionEvent.ACTION_DOWN:
                    Log.d(tag, " onTouch Listener event action = " + event.getAction() + "[ACTION_DOWN]");
                    if ((PlayHttp.this.isVideo)) { //Video
                        if (controls.isShowing()) {
                            controls.hide();
                        } else {
                            controls.show();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(tag, " onTouch Listener event action = " + event.getAction() + "[ACTION_MOVE]");
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(tag, " onTouch Listener event action = " + event.getAction() + "[ACTION_UP]");
                    break;
            }
            return false;
        }
    }

    /**
     * Downloads one URL into the cache on the thread it runs on. outputPath is set by
     * prepareSource and is replaced with null on failure, which extractSubtitle returns to its
     * caller.
     */
    class SubtitleExtractor implements Runnable {
        private String sourcePath;
        private String outputPath;
        private long sourceLength;

        public String getOutputPath() {
            return outputPath;
        }

        public void prepareSource(String pathName, long length) {
            sourcePath = pathName;
            sourceLength = length;

            pathName = pathName.substring(pathName.lastIndexOf("/") + 1);
            // The extension is everything after the first dot of the file name, so "video.en.srt"
            // gives "mp4en.srt" in the cache. Two sources with the same extension share one output
            // file.
            String extension = pathName.substring(pathName.indexOf(".") + 1);

            outputPath = getBaseContext().getCacheDir().getPath() + "/mp4" + extension;
        }

        @Override
        public void run() {
            File subtitleFile = new File(outputPath);
            Log.d(tag, "Save srt as:" + outputPath);
            if (subtitleFile.exists()) {
                subtitleFile.delete();
            }
            try {
                OutputStream outputStream = new FileOutputStream(subtitleFile);
                // The whole file is held in one array sized from the given length. A null result
                // from fetchUrlRange is treated as success, and any other result makes outputPath
                // null.
                byte[] data = new byte[(int) sourceLength];
                if (MainActivity.fetchUrlRange(sourcePath, 0, sourceLength - 1, data) == null) {
                    outputStream.write(data, 0, (int) sourceLength);
                    loadPercent = 100;
                    outputStream.flush();
                    outputStream.close();
                } else {
                    outputPath = null;
                }
            } catch (Exception ex) {
                outputPath = null;
                Log.d("HttpPdfActivity", ex.getMessage());
            }
        }
    }
}
