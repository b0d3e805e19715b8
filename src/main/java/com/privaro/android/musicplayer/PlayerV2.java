/*
 * Plays one media item in a full-screen activity with MediaPlayer on a SurfaceView, reading it
 * through HeaderMediaDataSource, and hands a PLAYSTATE result back to MainActivity when it ends.
 * onCreate picks a resume position, sometimes after asking the user, and then initViews builds the
 * views, loads the first subtitle track and the control panel, and registers for surface
 * callbacks. surfaceCreated builds the data source, and startPlayback prepares, starts and seeks
 * the player. It then posts three self-repeating main-thread loops: progress every second, a
 * screen-recorder check every 3 seconds and subtitle sync every 100 ms. Much of the shared state
 * (play state, duration, settings, volume, playlist position) lives in static MainActivity fields.
 * The releasePlayer flags finished and switching end the loops, and exits through finishPlayback
 * release the player, save the position and set the result.
 */
package com.privaro.android.musicplayer;

import app.media.ControlPanelListener;
import app.media.Controller;
import app.media.PlayTimeStore;
import app.media.TaskListener;
import androidx.documentfile.provider.DocumentFile;
import app.subtitle.Caption;
import app.subtitle.SubtitleFile;
import app.subtitle.SubtitleParser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PlayerV2 extends Activity implements SurfaceHolder.Callback {

    /**
     * Media document being played; its URI is also the base for resolving image captions in
     * subtitleSync.
     */
    private DocumentFile mediaFile;
    private String fileName;
    private FrameLayout container;
    private SubtitleOverlay watermark;
    private WatermarkStyle watermarkStyle;

    /**
     * Position in milliseconds. It is the start offset picked in onCreate, follows playback every
     * second, is the base for forward, rewind and seek, and is what releasePlayer stores for
     * resuming.
     */
    private long resumePosition;
    private MediaPlayer player;

    private ControlPanel controlPanel;
    private AudioManager audioManager;

    private SurfaceView surfaceView;
    /**
     * Holder from the latest surfaceCreated call, passed to startPlayback.
     */
    private static SurfaceHolder surfaceHolder;
    private Controller alertHelper;
    private MediaItem mediaItem;
    /**
     * Source built in surfaceCreated for each fresh start and closed in releasePlayer.
     */
    private HeaderMediaDataSource mediaSource;
    private ImageView coverView;
    private TextView infoView;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView subtitleText;
    private ImageView coverImage;
    private FileType mediaType;
    private SourceType sourceType;
    private Context context;

    private MainActivity.PlayState playState = MainActivity.PlayState.STOP;
    /**
     * Set by releasePlayer; progressUpdater, recorderCheck and recorderAlert check it so they stop
     * once playback is torn down.
     */
    private boolean finished = false;
    String tag = "PlayerV2";
    private PlayTimeStore resumeStore;

    private View panelView;
    private int panelWidth;

    /**
     * Progress loop started by startPlayback; it reposts itself each second only while endTime is
     * nonzero, so a zero duration stops it after one run. An exception also skips the repost.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if ((player != null) && !finished) {
                    // Anchor time is in microseconds, and dividing by 1000 gives milliseconds;
                    // current below is whole seconds. For example, 90 s into a 360 s track sets the
                    // progress to 25.
                    long playTime = player.getTimestamp().getAnchorMediaTimeUs() / 1000;// millins seconds 累計播放的時間 1/1000秒
                    resumePosition = playTime;
                    if (MainActivity.endTime != 0) {
                        int current = (int) playTime / 1000; // 第幾秒
                        int total = (int) MainActivity.endTime;

                        controlPanel.updateTime(current, total);

                        // total is nonzero here because of the endTime check, so the division
                        // cannot fail.
                        int progress = current * 100 / total;
                        controlPanel.setSeekProgress(progress);

                        new Handler(Looper.getMainLooper()).postDelayed(progressUpdater, 1000); //每一秒更新一次
                    }
                }
            } catch (Exception e) {
                Log.d(tag, e.getMessage());
            }
        }
    };

    /**
     * Rebuilds the control panel from scratch after a rotation or surface change, because
     * setupControlPanel picks a layout by the current screen shape and the old panel must be
     * closed first.
     */
    private void resetPanel() {
        if (controlPanel != null) {
            controlPanel.close();
            controlPanel = null;
        }

        setupControlPanel();

        // The panel is shown only when the configuration does not hide the control bar; otherwise
        // it appears on a tap.
        if (!MainActivity.controlConfig.hideControlBar) {
            controlPanel.show();
        }

        // The caption button follows the subtitle setting, which initViews and loadSubtitles keep
        // in step with whether any captions were loaded.
        if (MainActivity.settings.subtitlesEnabled) {
            controlPanel.setCcVisible(true);
        } else {
            controlPanel.setCcVisible(false);
        }
    }

    /**
     * Recorder check started by startPlayback three seconds after playback starts; it keeps
     * polling until a detector result arrives or the player exits.
     */
    private final Runnable recorderCheck = new Runnable() {
        @Override
        public void run() {
            if (finished) return; // the player has exited: its check ends with it
            // The detector is given the blocked-app list from MainActivity and returns the running
            // apps it finds from it, or null.
            ScreenRecorderDetector detector = new ScreenRecorderDetector(context, MainActivity.blockedApps);
            List<String> appNames = detector.findRunningRecorders();

            // Any non-null list, even an empty one, pauses playback and leads to recorderAlert.
            // Both outcomes there end playback with ExitReason.ERROR. A null result retries every
            // 3 seconds.
            if (appNames != null) {
                // Pausing here keeps the shared play state in step with the player so the panel's
                // play button shows correctly.
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                    player.pause();
                    MainActivity.playState = MainActivity.PlayState.PAUSE;
                }

                controlPanel.updatePlayPause();

                String appList = "";

                // Builds a numbered list for the alert; with two names A and B the text is "(1)
                // A\r\n(2) B\r\n".
                int i = 0;
                while (i < appNames.size()) {
                    appList += "(" + (i + 1) + ") " + appNames.get(i) + "\r\n";
                    i++;
                }

                // Handed to recorderAlert through a field because that runnable takes no
                // arguments.
                appListText = appList;
                new Handler(Looper.getMainLooper()).postDelayed(recorderAlert, 1000);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(recorderCheck, 3000);
            }
        }
    };

    /**
     * Caption table for the current track, ordered by start time, or null when no track is loaded
     * or subtitles are off.
     */
    PlayHttp.SubtitleCue[] subtitles;
    /**
     * Subtitle tracks of the media item; a track's source feeds loadSubtitles and its language
     * goes into the panel title.
     */
    List subtitleTracks;
    /**
     * Index of the caption currently on screen, or -1 before the first one is shown.
     */
    int cueIndex = -1;
    boolean switching = false;
    /**
     * Selected track. A value equal to the track count means subtitles are off.
     */
    int subtitleIndex = 0;
    /**
     * Subtitle loop: every 100 ms it reads the player's time, finds the caption that covers it and
     * shows it as text or as an image.
     */
    private final Runnable subtitleSync = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself only while switching is false. releasePlayer and
            // onSubtitleSwitch set it to end the chain, and onSubtitleSwitch posts a new one when it
            // picks a track with subtitles.
            if (!switching) {
                if (player.isPlaying()) {
                    MediaTimestamp timestamp = player.getTimestamp();
                    if (timestamp != null) {
                        long playTime = timestamp.getAnchorMediaTimeUs() / 1000;// millins seconds 累計播放的時間 1/1000秒
                        if (subtitles != null) {
                            // The search starts over the whole table with a block size from the
                            // table length, and it returns -1 when no caption covers the time.
                            int index = findSubtitleIndex(subtitles, 0, subtitles.length - 1, countDigits(subtitles.length), (int) playTime);
                            // cueIndex makes the views change only when a new caption starts,
                            // not on every 100 ms tick.
                            if ((index >= 0) && (cueIndex != index)) {
                                cueIndex = index;

                                // A caption whose text ends in .png names an image beside the
                                // media file, and it is shown in coverImage in place of text.
                                if (subtitles[index].text.trim().endsWith(".png")) {
                                    subtitleText.setVisibility(View.INVISIBLE);
                                    coverImage.setVisibility(View.VISIBLE);

                                    String playFile = mediaFile.getUri().toString();
                                    // "%2F" is a percent-encoded slash in the document URI; the
                                    // URI is cut just after its last one (the +3 skips the three
                                    // characters) and the caption path is appended with its
                                    // slashes encoded the same way. A media URI ending
                                    // "Movies%2Fa.mp4" with the caption "img/01.png" becomes
                                    // "Movies%2Fimg%2F01.png".
                                    int lastSlash = mediaFile.getUri().toString().lastIndexOf("%2F");
                                    String target = playFile.substring(0, lastSlash + 3) + subtitles[index].text.replace("/", "%2F").trim();

                                    Uri coverUri = Uri.parse(target);

                                    DocumentFile sourceFile = DocumentFile.fromSingleUri(context, coverUri);
                                    // A missing image leaves the previous picture in place, while
                                    // the text view is already hidden.
                                    if (sourceFile.exists()) {
                                        coverImage.setImageURI(sourceFile.getUri()); // 秀圖片
                                    }
                                } else {
                                    subtitleText.setVisibility(View.VISIBLE);
                                    coverImage.setVisibility(View.INVISIBLE);

                                    subtitleText.setText(subtitles[index].text); // 秀字幕
                                }
                            } else {
                                // Reached when no caption covers the time (index -1). Both views
                                // are hidden, and cueIndex keeps the last caption that was shown.
                                if (cueIndex != index) {
                                    subtitleText.setVisibility(View.INVISIBLE);
                                    coverImage.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).postDelayed(subtitleSync, 100); //每0.1秒查詢一次
            }
        }
    };

    // Steps through the table in blocks of 10^digits entries and recurses with a smaller block once the time falls inside one.
    private int findSubtitleIndex(PlayHttp.SubtitleCue[] subtitles, int first, int last, int digits, int playTime) {
        // Block size is 10 to the power digits. For 250 captions countDigits gives 2, so the first
        // pass steps through 0, 100 and 200, then recurses into the block whose bounds hold the
        // time with a block size of 10.
        int step = (int) Math.pow(10, digits);

        // The loop ends only by returning. It is skipped entirely for an empty table, where last
        // is -1, so the method returns -1.
        while ((last >= first)) {
            // With five captions countDigits gives 1, so the step is 10 and next (10) is past last
            // (4). The search then recurses with digits 0 and scans the entries one by one, and
            // entry 4 is checked directly in the branch below.
            int next = first + step;
            if (next <= last) {
                PlayHttp.SubtitleCue cue = subtitles[first];
                // startTime and endTime are a caption's start and end in milliseconds. A block
                // matches when the time lies between the start of its first entry and the start of
                // entry next, so the array must be sorted by start time.
                if (playTime >= cue.startTime) {
                    if (playTime <= subtitles[next].startTime) {
                        if (digits == 0) {
                            // At digits 0, a time in the gap after one caption ends and before the
                            // next starts gives -1, and subtitleSync then hides both subtitle
                            // views.
                            if ((playTime >= cue.startTime) && (playTime <= cue.endTime)) {
                                return first;
                            } else {
                                return -1;
                            }
                        } else {
                            // The block found is searched again with a tenth of the step; its
                            // upper bound is the entry that starts the following block.
                            return findSubtitleIndex(subtitles, first, next, digits - 1, playTime);
                        }
                    }
                }
                // The time is not in this block, either because it falls before the block's first
                // start or after the next block's start, so the scan moves on.
                first = next;
            } else if (next > last) {
                // The last block is shorter than a step. At digits 0 only entry first is checked;
                // otherwise the same range is searched with a smaller step.
                if (digits == 0) {
                    return ((playTime >= subtitles[first].startTime) && (playTime <= subtitles[first].endTime)) ? first : -1;
                } else {
                    return findSubtitleIndex(subtitles, first, last, digits - 1, playTime);
                }
            }
        }
        return -1;
    }

    /**
     * Tapping the panel view toggles the panel, for MP4 only; it returns false so the touch still
     * reaches the panel's own controls.
     */
    private class PanelTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && (mediaType == FileType.MP4)) {
                if (controlPanel.isShowing()) {
                    controlPanel.hide();
                } else {
                    controlPanel.show();
                }
            }

            return false;
        }
    }

    /**
     * Counts divisions by 10 while the quotient stays at least 10, so the result is one less than
     * the number of decimal digits for values of 10 or more and 1 below that. It gives 2 for 100
     * and 250, 1 for 99 and 5, and 1 for 0.
     */
    private int countDigits(int number) {
        int digits = 1; // 至少有一位數
        while ((number = number / 10) >= 10) {
            digits++; // 每次除以10，位數加1，直到剩下一個位數
        }
        return digits;
    }

    /**
     * App list built by recorderCheck for the alert text.
     */
    String appListText;
    int messageId;
    /**
     * Shows the recorder warning with the list of apps found, and either answer ends playback.
     */
    private final Runnable recorderAlert = new Runnable() {
        @Override
        public void run() {
            if (finished) return; // the player has exited: nothing is left to tell
            messageId = 59;
            alertHelper.submit(messageId, appListText, new TaskListener() {
                @Override
                public void onFailure() {
                    finishPlayback(ExitReason.ERROR);
                }

                @Override
                public void onSuccess() {
                    finishPlayback(ExitReason.ERROR);
                }
            });
        }
    };

    /**
     * Copies the stream into the file in 1 KB chunks. A read that returns 0 or -1 ends the copy,
     * and errors are printed, not thrown. Both streams are closed afterwards, even when the copy
     * fails.
     */
    private void copyStream(InputStream inputStream, File targetFile) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(targetFile);
            int bytesRead;
            byte[] buffer = new byte[1024];

            while ((bytesRead = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the image as a Drawable. When the file does not exist, a built-in cover picked by
     * the .mp4 extension (video) or otherwise the music cover is written to cover.png in the cache
     * and loaded instead. The recursion runs at most once, because the cache file exists then, and
     * it yields null if the copy left no file.
     */
    private Drawable loadCover(DocumentFile sourceFile) {
        Drawable drawable = null;

        if (sourceFile.exists()) {
            Uri coverUri = sourceFile.getUri();
            try {
                Bitmap bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(coverUri));
                drawable = new BitmapDrawable(getResources(), bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // The extension check ignores case, so ".MP4" also gets the video cover.
            String path = sourceFile.getUri().getPath();

            InputStream inputStream;
            if (path.toLowerCase().endsWith(".mp4")) { //mp4 影片的封面圖
                inputStream = getResources().openRawResource(R.raw.video_cover);
            } else {
                inputStream = getResources().openRawResource(R.raw.music_cover); // mp3 音樂的封面圖
            }

            // Every fallback cover goes to the same cache file, so each call overwrites the
            // previous one.
            String target = getCacheDir().getPath() + "/cover.png";
            File cacheFile = new File(target);
            copyStream(inputStream, cacheFile);

            sourceFile = DocumentFile.fromFile(cacheFile);

            if (sourceFile.exists()) {
                drawable = loadCover(sourceFile);
            }
        }

        return drawable;
    }

    /**
     * Parses one subtitle document into a cue array. It returns null when subtitles are off, the
     * document is missing or parsing throws, and callers assign the result back to subtitles.
     */
    private PlayHttp.SubtitleCue[] loadSubtitles(DocumentFile mediaFile) {
        if (MainActivity.settings.subtitlesEnabled) {
            //字幕
            if (subtitles != null) {
                // The previous table is emptied and dropped before parsing, so a failed parse
                // leaves no stale captions.
                for (int i = 0; i < subtitles.length; i++) {
                    subtitles[i] = null;
                }
                subtitles = null;
            }

            try {
                if (mediaFile.exists()) {
                    SubtitleParser parser = new SubtitleParser();
                    SubtitleFile subtitleFile = parser.parse(getBaseContext(), mediaFile.getUri());

                    // Entries keep the iteration order of subtitleFile.captions, and findSubtitleIndex
                    // relies on that being ascending start time. index records each entry's
                    // position.
                    PlayHttp.SubtitleCue[] cues = new PlayHttp.SubtitleCue[subtitleFile.captions.size()];

                    int index = 0;

                    // Captions are read in key order, each converted to milliseconds for
                    // findSubtitleIndex and subtitleSync.
                    Set<Integer> keySet = (Set<Integer>) subtitleFile.captions.keySet();
                    Iterator<Integer> iterator = keySet.iterator();
                    while (iterator.hasNext()) {
                        Integer key = iterator.next();
                        PlayHttp.SubtitleCue cue = new PlayHttp.SubtitleCue();
                        cues[index] = cue;
                        cue.index = index;
                        cue.startTime = ((Caption) subtitleFile.captions.get(key)).start.getMilliseconds();
                        cues[index].endTime = ((Caption) subtitleFile.captions.get(key)).end.getMilliseconds();
                        cues[index].text = ((Caption) subtitleFile.captions.get(key)).text;
                        index++;
                    }

                    return cues;
                }
            } catch (Exception e) {
                Log.d(tag, "SRT Exception: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Builds the screen for the chosen item. It registers the surface callback last, because
     * surfaceCreated starts playback and needs the views, subtitles and panel ready.
     */
    private void initViews() {
        // Resetting the shared state to STOP makes surfaceCreated take the fresh-start path and
        // build a new data source.
        MainActivity.playState = MainActivity.PlayState.STOP;

        setContentView(R.layout.activity_player_v2);
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        infoView = this.findViewById(R.id.infoView);
        coverView = this.findViewById(R.id.coverView);
        container = this.findViewById(R.id.video);

        // When the flag is set, a watermark document is shown as an image. Otherwise a
        // SubtitleOverlay is drawn with the pending title, or with the license label when there is
        // no standard title; with the flag clear both views stay hidden.
        if (MainActivity.deviceState.SHOW_FLAG_A) {
            if (MainActivity.usbSource.watermarkDoc != null) {
                coverView.setImageDrawable(loadCover(MainActivity.usbSource.watermarkDoc));
                infoView.setVisibility(View.INVISIBLE);
            } else {
                if (MainActivity.deviceState.show_standard && MainActivity.pendingTitle != null) {
                    watermark = new SubtitleOverlay(getBaseContext(), container, infoView, MainActivity.pendingTitle, w, h, watermarkStyle);
                } else {
                    if (MainActivity.licenseInfo != null) {
                        watermark = new SubtitleOverlay(getBaseContext(), container, infoView, MainActivity.licenseInfo.label, w, h, watermarkStyle);
                    }
                }

                coverView.setVisibility(View.INVISIBLE);
            }
        } else {
            infoView.setVisibility(View.INVISIBLE);
            coverView.setVisibility(View.INVISIBLE);
        }

        titleView = this.findViewById(R.id.titleView);
        progressBar = this.findViewById(R.id.progressBar);
        titleView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        subtitleText = this.findViewById(R.id.subtitleText);
        coverImage = this.findViewById(R.id.coverImage);

        // subtitleTracks must be set before setupControlPanel, which reads it for the title.
        subtitleTracks = mediaItem.tracks;

        if (subtitleTracks.size() > 0) {
            // Subtitles are switched on before loading because loadSubtitles returns null while
            // they are off.
            MainActivity.settings.subtitlesEnabled = true;

            subtitleIndex = 0;
            subtitles = loadSubtitles(((TrackInfo) subtitleTracks.get(0)).source);

            if (subtitles != null) {
                int orientation = this.getResources().getConfiguration().orientation;
                // Text size and bottom padding depend on orientation; onConfigurationChanged
                // applies the same values on rotation.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    subtitleText.setTextSize(20);
                    subtitleText.setPadding(0, 0, 0, 5);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    subtitleText.setTextSize(14);
                    subtitleText.setPadding(0, 0, 0, 350);
                }
            }
        } else {
            MainActivity.settings.subtitlesEnabled = false;
        }

        setupControlPanel();

        // After loading, the setting is true only when captions were actually parsed, so a failed
        // parse turns subtitles off and hides the caption button.
        if (subtitles != null) {
            MainActivity.settings.subtitlesEnabled = true;
        } else {
            MainActivity.settings.subtitlesEnabled = false;
        }

        controlPanel.setCcVisible(MainActivity.settings.subtitlesEnabled);

        surfaceView = this.findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Inflates the panel layout for the current screen shape and wires every panel action to the
     * player. It also works out the title and, for MP3, the cover thumbnail.
     */
    public void setupControlPanel() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Seventy percent of the screen width, for example 756 pixels on a 1080-pixel-wide screen.
        panelWidth = (int) (w * 0.7f);
        // A taller-than-wide screen (portrait) uses the first layout, and landscape uses the
        // second.
        if (h > w) {
            panelView = getLayoutInflater().inflate(R.layout.control_panel_layout, null);
        } else {
            panelView = getLayoutInflater().inflate(R.layout.control_panel_layout2, null);
        }

        panelView.setOnTouchListener(new PanelTouchListener());

        controlPanel = new ControlPanel(
                surfaceView,
                panelView,
                context,
                new ControlPanelListener() {
                    @Override
                    public void onForward() {
                        // endTime is in seconds and positions are in ms. At 100000 ms with endTime
                        // 110, the step to 115000 would pass 110000, so nothing happens. The step
                        // is taken from resumePosition, which follows playback every second.
                        if ((resumePosition + 15000) < MainActivity.endTime * 1000) {
                            resumePosition += 15000;
                            player.seekTo((int) resumePosition);
                        }
                    }

                    @Override
                    public void onPauseClicked() {
                        Log.d("mControlPanel", "onPause()");
                        if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                            // Only a playing player is paused, and the shared state follows it.
                            player.pause();
                            MainActivity.playState = MainActivity.PlayState.PAUSE;
                        }
                    }

                    @Override
                    public void onHome() {
                        // Pauses before handleExit so playback stays halted while the exit prompt
                        // is shown.
                        if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                            player.pause();
                            MainActivity.playState = MainActivity.PlayState.PAUSE;
                        }

                        handleExit(ExitReason.HOME);
                    }

                    @Override
                    public void onSubtitleSwitch() {
                        switching = true;
                        subtitleIndex++;
                        // The index runs one past the last track before wrapping, which gives a
                        // subtitles-off state. With two tracks it cycles 0, 1, 2 (off), 0. With an
                        // empty track list it always lands in the off branch.
                        if (subtitleIndex > subtitleTracks.size()) subtitleIndex = 0;

                        if ((subtitleIndex < subtitleTracks.size()) && (subtitleTracks.size() > 0)) {
                            // Loads the newly selected track, puts its language in the title,
                            // clears switching and starts a new subtitle loop.
                            subtitles = loadSubtitles(((TrackInfo) subtitleTracks.get(subtitleIndex)).source);
                            controlPanel.setTitle(fileName + "【" + ((TrackInfo) subtitleTracks.get(subtitleIndex)).language + "】");
                            switching = false;
                            new Handler(Looper.getMainLooper()).postDelayed(subtitleSync, 100);
                        } else {
                            // The off state clears the text and leaves switching set, so the
                            // running subtitle loop stops.
                            subtitleText.setText("");
                            controlPanel.setTitle(fileName);
                        }
                    }

                    @Override
                    public void onSpeedChange() {
                        float rate = 0f;
                        // Each press moves one step around 0.5, 0.8, 1.0, 1.2, 1.5, 2.0 and back
                        // to 0.5; onCreate starts at 1.0, so the first press gives 1.2.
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

                        // The speed is applied to the player's existing playback parameters.
                        player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
                    }

                    @Override
                    public void onRequestFocus() {
                        surfaceView.setFocusable(true);
                        surfaceView.requestFocus();
                    }

                    @Override
                    public void onPlayClicked() {
                        Log.d("mControlPanel", "onPlay()");
                        // Starting only from a non-playing state avoids restarting a player that
                        // is already running; the screen is then kept on while the window is up.
                        if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
                            player.start();
                            MainActivity.playState = MainActivity.PlayState.PLAYING;
                        }

                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    public void onSeek(int value) {
                        seekToPercent(value);
                    }

                    @Override
                    public void onPrevious() {
                        if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                            player.pause();
                            MainActivity.playState = MainActivity.PlayState.PAUSE;
                        }

                        handleExit(ExitReason.PREVIOUS);
                    }

                    @Override
                    public void onNext() {
                        if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                            player.pause();
                            MainActivity.playState = MainActivity.PlayState.PAUSE;
                        }

                        handleExit(ExitReason.NEXT);
                    }

                    @Override
                    public void onMute() {
                        // Records the off state in shared state so the panel can show it, and sets
                        // the music stream to 0.
                        MainActivity.onOffState = MainActivity.OnOffState.OFF;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }

                    @Override
                    public void onRewind() {
                        // Rewind clamps at the start: from 40000 ms it goes to 25000, and from
                        // 10000 ms to 0.
                        if ((resumePosition - 15000) > 0) {
                            resumePosition -= 15000;
                        } else {
                            resumePosition = 0;
                        }

                        player.seekTo((int) resumePosition);

                    }

                    @Override
                    public void onVolume(int value) {
                        // The slider value is a percentage of the system maximum; 50 with a
                        // maximum of 15 gives 7 after integer division.
                        MainActivity.onOffState = MainActivity.OnOffState.ON;

                        MainActivity.streamVolume = value * MainActivity.maxStreamVolume / 100;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.streamVolume, 0);
                    }
                }
        );

        // The title comes from the playlist entry currently selected in MainActivity.
        Uri sourceUri = MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info.getUri();
        File playingFile = new File(sourceUri.getPath());

        // For these device state codes the name is cut after its last ':', so "primary:song.mp3"
        // becomes "song.mp3"; with no ':' lastIndexOf gives -1 and the whole name is kept.
        if ((MainActivity.deviceState.STATE_CODE == 16) || (MainActivity.deviceState.STATE_CODE == 5) || (MainActivity.deviceState.STATE_CODE == 7)) {
            String name = playingFile.getName();
            fileName = playingFile.getName().substring(name.lastIndexOf(':') + 1);
        } else {
            fileName = playingFile.getName();
        }

        if (fileName != null) {
            if (subtitleTracks.size() > 0) {
                controlPanel.setTitle(fileName + "【" + ((TrackInfo) subtitleTracks.get(subtitleIndex)).language + "】");
            } else {
                controlPanel.setTitle(fileName);
            }

            controlPanel.setMediaType(mediaType);
            controlPanel.setCompactLayout(false);
            controlPanel.updateRepeat();
            // Converts the system volume back to a slider percentage; 7 of 15 gives 46.
            controlPanel.setVolumeProgress(MainActivity.streamVolume *100/ MainActivity.maxStreamVolume );
            controlPanel.updateSound();
            controlPanel.updatePlayPause();

            if (mediaType == FileType.MP3) {
                DocumentFile coverFile = mediaItem != null ? mediaItem.cover : null;

                // With no cover from the item, the built-in music cover is copied to the cache and
                // used as the thumbnail.
                if (coverFile == null) {
                    InputStream inputStream = getResources().openRawResource(R.raw.music_cover);

                    String target = getCacheDir().getPath() + "/cover.png";
                    File cacheFile = new File(target);
                    copyStream(inputStream, cacheFile);

                    coverFile = DocumentFile.fromFile(cacheFile);
                }

                Drawable drawable = loadCover(coverFile);

                if (drawable != null) {
                    controlPanel.setThumbnail(drawable);
                }
            }
        }
    }

    /**
     * Tears playback down. The argument is the player to stop and release, and the other state
     * comes from fields.
     */
    private void releasePlayer(MediaPlayer player) {
        // finished stops progressUpdater and recorderCheck, switching stops subtitleSync; both are set before
        // anything is released.
        finished = true;
        switching = true;

        if (MainActivity.deviceState.SHOW_FLAG_A) {
            if (watermark != null) {
                watermark.stop();
            }
        }

        // The panel is closed, but the field keeps its reference.
        if (controlPanel != null) {
            controlPanel.close();
        }

        // The position is saved only while resumeStore.cleared is false. onCompletion calls
        // resumeStore.clear() before leaving for the next item.
        if (MainActivity.settings.rememberPosition) {
            if (!resumeStore.cleared) {
                DocumentFile sourceFile = MainActivity.playerItem.get(MainActivity.selectedIndices.get(MainActivity.currentIndex)).info;
                Uri sourceUri = sourceFile.getUri();

                resumeStore.setPlayTime(sourceUri.getPath(), resumePosition);
            }
        }

        // A failure while closing the data source, including when none was ever built, is logged
        // so the player is still stopped and released.
        try {
            mediaSource.close();
            mediaSource = null;
        } catch (Exception e) {
            Log.d(tag, e.getMessage());
        }

        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Single exit path: it releases the player, resets the shared play state and sets the activity
     * result before finishing. EXIT and ERROR report RESULT_FIRST_USER, HOME, PREVIOUS and NEXT
     * report RESULT_OK, and NOTENCRYPTED reports RESULT_CANCELED, each with the reason name under
     * "PLAYSTATE".
     */
    private void finishPlayback(ExitReason reason) {
        releasePlayer(player);

        MainActivity.playState = MainActivity.PlayState.STOP;
        Log.i(tag, "PLAYBACK 播放結束! 返回MainActivity");

        // The intent only carries the result back to MainActivity; it is not used to start an
        // activity.
        Intent returnIntent = new Intent(context, MainActivity.class);
        switch (reason) {
            case EXIT:
                returnIntent.putExtra("PLAYSTATE", "EXIT");
                setResult(RESULT_FIRST_USER, returnIntent);
                finish();
                break;
            case ERROR:
                returnIntent.putExtra("PLAYSTATE", "ERROR");
                setResult(RESULT_FIRST_USER, returnIntent);
                finish();
                break;
            case HOME:
                returnIntent.putExtra("PLAYSTATE", "HOME");
                setResult(RESULT_OK, returnIntent);
                break;
            case PREVIOUS:
                returnIntent.putExtra("PLAYSTATE", "PREVIOUS");
                setResult(RESULT_OK, returnIntent);
                break;
            case NEXT:
                returnIntent.putExtra("PLAYSTATE", "NEXT");
                setResult(RESULT_OK, returnIntent);
                break;
            case NOTENCRYPTED:
                returnIntent.putExtra("PLAYSTATE", "NOTENCRYPTED");
                setResult(RESULT_CANCELED, returnIntent);
                break;
        }

        // Every reason ends here, so the activity always finishes.
        finish();
    }

    /**
     * Starts playback only when MainActivity allows the item's metadata; otherwise the state is
     * set to STOP and nothing is played.
     */
    public void startPlayback(SurfaceHolder holder) {

        if (MainActivity.isAllowed(mediaItem.metadata)) {
            Log.d(tag, "影音解碼開始");
            player.setDisplay(holder);

            // Any state other than PAUSE means a fresh start, which needs a data source and a
            // prepare; after a pause the prepared player only has to start again.
            if (MainActivity.playState != MainActivity.PlayState.PAUSE) {
                player.setDataSource(mediaSource);
                try {
                    // prepare runs synchronously on the calling thread; its IOException is
                    // rethrown unchecked and caught in surfaceCreated, which logs it.
                    player.prepare();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                int duration = player.getDuration();
                // Duration in milliseconds becomes whole seconds, so 215500 ms gives endTime 215;
                // progress, forward and seek all use this value.
                if (duration != -1) {
                    MainActivity.endTime = duration / 1000;
                }

                player.start();

                // Sizing runs after prepare so the video's width and height are known.
                resetDisplayArea();

                // The seek comes after start and applies the position chosen in onCreate, for
                // example a stored resume time.
                if (resumePosition != 0) {
                    player.seekTo((int) resumePosition);
                }
                MainActivity.playState = MainActivity.PlayState.PLAYING;

                new Handler(Looper.getMainLooper()).postDelayed(progressUpdater, 1000);
                new Handler(Looper.getMainLooper()).postDelayed(recorderCheck, 3000);
                if ((MainActivity.settings.subtitlesEnabled)) {
                    new Handler(Looper.getMainLooper()).postDelayed(subtitleSync, 100);
                }
            } else {
                MainActivity.playState = MainActivity.PlayState.PLAYING;
                player.start();

                if (resumePosition != 0) {
                    player.seekTo((int) resumePosition);
                }

                new Handler(Looper.getMainLooper()).postDelayed(progressUpdater, 1000);
                new Handler(Looper.getMainLooper()).postDelayed(recorderCheck, 3000);
                if ((MainActivity.settings.subtitlesEnabled)) {
                    new Handler(Looper.getMainLooper()).postDelayed(subtitleSync, 100);
                }
            }
        } else {
            MainActivity.playState = MainActivity.PlayState.STOP;
        }
    }

    /**
     * Seeks to a percentage of the duration; with endTime 200 and a value of 30 the target is
     * 200000 × 30 / 100 = 60000 ms.
     */
    public void seekToPercent(int value) {
        resumePosition = (((int) MainActivity.endTime * 1000) * value) / 100;
        player.seekTo((int) resumePosition);
        // A seek while paused leaves the player paused.
        if (player.isPlaying()) MainActivity.playState = MainActivity.PlayState.PLAYING;
    }

    /**
     * Handles rotation in place: landscape goes fullscreen and portrait leaves it. The watermark
     * is resized with width and height passed swapped in portrait, and the subtitles, panel and
     * video area are then redone for the new shape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.deviceState.SHOW_FLAG_A && watermark != null) {
                watermark.setSize(w, h);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.deviceState.SHOW_FLAG_A && watermark != null) {
                watermark.setSize(h, w);
            }
        }

        if (MainActivity.settings.subtitlesEnabled) {
            int orientation = newConfig.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                subtitleText.setTextSize(20);
                subtitleText.setPadding(0, 0, 0, 5);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                subtitleText.setTextSize(14);
                subtitleText.setPadding(0, 0, 0, 350);
            }
        }

        resetPanel();

        resetDisplayArea();
    }

    /**
     * Collects the item and shared settings, creates the player and reads the system volume, then
     * chooses where to resume before calling initViews. A range's start offset comes first, then
     * an explicit last position that is not -1, then a stored time when last-play is enabled, and
     * otherwise 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getBaseContext();
        alertHelper = new Controller(PlayerV2.this);

        mediaItem = MainActivity.playerV2Info;
        watermarkStyle = MainActivity.watermarkStyle;
        if (mediaItem != null) {
            mediaFile = mediaItem.file;
            sourceType = SourceType.LOCAL;
            mediaType = mediaItem.type;
        }

        player = new MediaPlayer();
        // End of playback is handled by onCompletion, which either repeats or leaves for the next
        // item.
        player.setOnCompletionListener(mp -> onCompletion(mp));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);// 取得 AudioManager 系統服務
        // The current and maximum music volume are kept in MainActivity for the volume slider.
        MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //真實的系統音量值
        MainActivity.maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //系統音量最大值

        // Each playback starts at normal speed.
        MainActivity.playbackRate = MainActivity.SpeedRate.RATE_10;
        resumeStore = new PlayTimeStore(context);

        List<MainActivity.TimeRange> resumeRanges = MainActivity.byteRanges;
        // The resume position is chosen here, before the views exist, because startPlayback seeks
        // to it right after starting.
        if (resumeRanges.size() != 0) {
            resumePosition = resumeRanges.get(0).startOffset;
            initViews();
        } else {
            if (MainActivity.lastPosition != -1) {
                resumePosition = MainActivity.lastPosition;
                initViews();
            } else {
                if (MainActivity.lastPlayEnabled) {
                    // The stored time is keyed by the path of the media file's URI, the same kind
                    // of key releasePlayer writes.
                    resumePosition = resumeStore.getPlayTime(mediaItem.file.getUri().getPath());
                    if (resumePosition != 0) {
                        // initViews waits for the answer, so the surface and playback start only
                        // after it. onFailure starts from 0, and onSuccess keeps the stored time.
                        alertHelper.request(49, 50, new TaskListener() {
                            @Override
                            public void onFailure() {
                                resumePosition = 0;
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
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving without finishPlayback (the system, or Recents) still releases the player and
        // its data source, started or refused.
        if (!finished) {
            releasePlayer(player);
            MainActivity.playState = MainActivity.PlayState.STOP;
        }
        super.onDestroy();
    }

    /**
     * Back and Menu pause playback, then either leave at once when the configuration sets the
     * alternate hide flag, or ask first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
                player.pause();
                MainActivity.playState = MainActivity.PlayState.PAUSE;
            }

            if (MainActivity.controlConfig.hideControlBarAlt) {
                finishPlayback(ExitReason.HOME);
            } else {
                // This is the same prompt as in handleExit. onFailure resumes playback, and
                // onSuccess leaves with ExitReason.HOME.
                alertHelper.request(14, 83, new TaskListener() {
                    @Override
                    public void onFailure() {
                        if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
                            player.start();
                            MainActivity.playState = MainActivity.PlayState.PLAYING;
                        }

                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    public void onSuccess() {
                        finishPlayback(ExitReason.HOME);
                    }
                });
            }
        }

        // The method reports the key as not handled in every case.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Leaves at once, without a prompt, when an explicit last position was given or the alternate
     * hide flag is set; in that case a HOME exit becomes EXIT while autoPlay is on.
     */
    public void handleExit(ExitReason exitReason) {
        if ((MainActivity.lastPosition != -1) || MainActivity.controlConfig.hideControlBarAlt) {
            if ((exitReason == ExitReason.HOME) && MainActivity.autoPlay) {
                finishPlayback(ExitReason.EXIT);
            } else {
                finishPlayback(exitReason);
            }
        } else {
            // Declining resumes playback; confirming leaves with the given reason.
            alertHelper.request(14, 83, new TaskListener() {
                @Override
                public void onFailure() {
                    if (MainActivity.playState != MainActivity.PlayState.PLAYING) {
                        player.start();
                        MainActivity.playState = MainActivity.PlayState.PLAYING;
                    }

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                @Override
                public void onSuccess() {
                    finishPlayback(exitReason);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Any touch-down on the activity toggles the panel, whatever the media type.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (controlPanel.isShowing()) {
                    controlPanel.hide();
                } else {
                    controlPanel.show();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // For audio, regaining window focus while playing toggles the panel; there is no video to
        // tap on.
        if ((mediaSource != null) && (player != null) && hasFocus && (mediaType == FileType.MP3)) {
            if (player.isPlaying()) {
                if (controlPanel.isShowing()) {
                    controlPanel.hide();
                } else {
                    controlPanel.show();
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Fits the video to the screen, keeping its aspect ratio: portrait fills the width and
     * landscape fills the height.
     */
    private void resetDisplayArea() {
        System.out.println("ResetDisplayArea()");
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();

        // Audio and unknown sizes report 0, and 16:9 is assumed so the division below never uses
        // zero.
        if (videoWidth == 0) videoWidth = 16;
        if (videoHeight == 0) videoHeight = 9;

        FrameLayout.LayoutParams params = null;
        if (h > w) {
            int tw = w;
            // A 1920×1080 video on a 1080-wide portrait screen gets 1080 × 1080 / 1920 = 607
            // pixels of height.
            int th = tw * videoHeight / videoWidth;
            params = new FrameLayout.LayoutParams(tw, th);

            if (MainActivity.settings.subtitlesEnabled) {
                // In portrait the captions are lifted 200 pixels; in landscape they sit at the
                // bottom.
                subtitleText.setPadding(0, 0, 0, 200);
                coverImage.setPadding(0, 0, 0, 200);
            }
        } else {
            //status bar height
            int statusBarHeight = 0;
            // The status bar height is looked up only for the log line and does not change the
            // size.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            int th = h;
            // A 640×480 video on a 1080-high landscape screen gets 640 × 1080 / 480 = 1440 pixels
            // of width.
            int tw = videoWidth * th / videoHeight;
            params = new FrameLayout.LayoutParams(tw, th);

            if (MainActivity.settings.subtitlesEnabled) {
                subtitleText.setPadding(0, 0, 0, 0);
                coverImage.setPadding(0, 0, 0, 0);
            }

            Log.d(tag, "ResetDisplayArea()--> W:" + tw + ", H:" + th + ", statusBarHeight:" + statusBarHeight);
        }

        params.gravity = android.view.Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }

    private void onCompletion(MediaPlayer mp) {
        Log.d(tag, "onCompletion()");
        // Repeat-one loops the same item. Any other mode clears the stored time, so releasePlayer
        // saves no position, and leaves with NEXT.
        if (MainActivity.repeatMode == MainActivity.RepeatMode.ONE) {
            player.seekTo(0);
            player.start();
        } else {
            resumeStore.clear();
            finishPlayback(ExitReason.NEXT);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size or format change rebuilds the panel and refits the video to the new surface.
        resetPanel();
        resetDisplayArea();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        try {
            if (mediaItem != null) {
                // When the surface is recreated during playing or paused playback, only the
                // display is reattached; otherwise a new data source is built and playback starts
                // from scratch.
                if ((MainActivity.playState == MainActivity.PlayState.PLAYING) || (MainActivity.playState == MainActivity.PlayState.PAUSE)) {
                    player.setDisplay(holder);
                } else {
                    mediaSource = new HeaderMediaDataSource(context, mediaItem);

                    titleView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    startPlayback(surfaceHolder);

                }
            }
        } catch (Exception ex) {
            // Errors from building the source or starting playback end here and are logged, and
            // the activity stays open.
            Log.d(tag, ex.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
