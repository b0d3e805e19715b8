/*
 * Shows a popup control bar over a video surface and keeps its buttons, seek bars and time labels
 * in step with playback state. bindViews builds the popup once, wires every button to the
 * ControlPanelListener and picks icons from static state on MainActivity (playState, playbackRate,
 * repeatMode, onOffState). show() enlarges the popup to full screen size and hide() shrinks it to
 * zero size without dismissing it; only close() dismisses it. The update* and set* methods re-sync
 * icons and progress when that state changes elsewhere.
 */
package com.privaro.android.musicplayer;

import app.media.ControlPanelListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

public class ControlPanel {

    /**
     * Screen size in pixels, read in bindViews; show() sizes the popup to it.
     */
    int screenWidth;
    int screenHeight;
    DisplayMetrics displayMetrics;

    PopupWindow popupWindow;
    Context context;
    String tag = "ControlPanel";
    SeekBar seekBar= null;
    SeekBar volumeSeekBar= null;
    TextView elapsedText = null;
    TextView durationText = null;
    TextView titleText = null;
    LinearLayout infoLayout = null;
    ImageButton homeButton = null;
    ImageButton prevButton = null;
    ImageButton nextButton = null;
    ImageButton playPauseButton = null;
    ImageButton soundButton = null;
    ImageButton repeatButton = null;
    ImageButton speedButton = null;
    ImageButton ccButton = null;
    ImageButton forwardButton = null;
    ImageButton backwardButton = null;
    ImageButton thumbnail = null;
    View rootView = null;
    /**
     * Guards show() and hide() so each does its work only once per visible/hidden transition.
     */
    boolean showing = false;
    /**
     * Once true, hide() stops re-showing the zero-size popup; prev, next, home and close set it,
     * and no shown code clears it.
     */
    boolean dismissed = false;
    ControlPanelListener controller;
    SurfaceView surfaceView =null;
    /**
     * In mp4 mode show() hides the thumbnail and starts the 10 second auto-hide timer; otherwise
     * the thumbnail shows and the panel stays up.
     */
    boolean mp4Mode =false;
    /**
     * The constructor calls bindViews before any setter can run, so this is still false there;
     * setCompactLayout applies the seek-button rule again.
     */
    boolean compactLayout;
    /**
     * Bound to the main looper so hideRunnable touches views on the UI thread.
     */
    Handler hideHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted by show() in mp4 mode and removed by close(), so the timer can't fire after the panel
     * is closed.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(tag, "ControlHideRun()");
            hide();
        }
    };

    /**
     * The fields must be stored before bindViews, which reads context and rootView.
     */
    public ControlPanel(SurfaceView sv, View v, Context c, ControlPanelListener listener) {
        surfaceView = sv;
        rootView = v;
        context = c;
        controller = listener;
        bindViews(v);
    }

    /**
     * Masks the size bits of screenLayout; the size constants rise from small to xlarge, so >=
     * LARGE accepts both large and xlarge.
     */
    private boolean isLargeScreen(Context context) {
        // 獲取螢幕尺寸
        int screenSize = context.getResources().getConfiguration().screenLayout &
                android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE; // Large 或 XLarge
    }

    public void  bindViews(View v) {

        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // On large screens or in portrait, the bottom of rootView is padded by twice the status
        // bar height, e.g. 24px gives 48px; getIdentifier returns 0 when the dimen is absent, so
        // no padding is added then.
        if(isLargeScreen(context)||(screenHeight>screenWidth)) {
            int statusBarHeight = 0;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                rootView.setPadding(0, 0, 0, statusBarHeight * 2);
            }
        }

        // The popup is built once with v as its content; later bindViews calls reuse it.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(v);

        }
        // With clipping off, the popup may be sized to the full display and extend past the screen
        // bounds.
        popupWindow.setClippingEnabled(false);

        homeButton = v.findViewById(R.id.ImageButton_Home);
        prevButton = v.findViewById(R.id.ImageButton_Prev);
        playPauseButton = v.findViewById(R.id.ImageButton_PlayPause);
        nextButton = v.findViewById(R.id.ImageButton_Next);
        soundButton = v.findViewById(R.id.ImageButton_Sound);
        speedButton = v.findViewById(R.id.ImageButton_Speed);
        repeatButton = v.findViewById(R.id.ImageButton_Repeat);
        ccButton = v.findViewById(R.id.ImageButton_CC);
        forwardButton = v.findViewById(R.id.ImageButton_Forward);
        backwardButton = v.findViewById(R.id.ImageButton_Backward);
        thumbnail = v.findViewById(R.id.ImageButton_Thumbnail);
        // Colour 0 is fully transparent, so only the drawable shows.
        thumbnail.setBackgroundColor(0);

        // The initial icon assumes playback has started.
        playPauseButton.setImageResource(R.drawable.btn_pause);
        speedButton.setImageResource(R.drawable.ic_speed_default);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any play state other than PLAYING or PAUSE leaves the click without effect; the
                // icon is flipped right after the listener call, without re-reading the state.
                if (MainActivity.playState == MainActivity.PlayState.PLAYING) {

                    Log.i(tag, "Pause Clicked");
                    controller.onPauseClicked();
                    playPauseButton.setImageResource(R.drawable.btn_play);
                } else if (MainActivity.playState == MainActivity.PlayState.PAUSE) {
                    Log.i(tag, "Play Clicked");
                    controller.onPlayClicked();
                    playPauseButton.setImageResource(R.drawable.btn_pause);
                }
            }
        });


        speedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(tag, "Speed Clicked");
                // The listener is called first so that playbackRate, read next, already holds the
                // new rate; a rate outside these six cases leaves the icon as it was.
                controller.onSpeedChange();
                switch (MainActivity.playbackRate) {
                    case RATE_05:
                        speedButton.setImageResource(R.drawable.ic_speed_50);
                        break;
                    case RATE_08:
                        speedButton.setImageResource(R.drawable.ic_speed_80);
                        break;
                    case RATE_10:
                        speedButton.setImageResource(R.drawable.ic_speed_100);
                        break;
                    case RATE_12:
                        speedButton.setImageResource(R.drawable.ic_speed_120);
                        break;
                    case RATE_15:
                        speedButton.setImageResource(R.drawable.ic_speed_150);
                        break;
                    case RATE_20:
                        speedButton.setImageResource(R.drawable.ic_speed_200);
                        break;
                }
            }
        });

        speedButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus and applies the same rate-to-icon mapping
                // as the click handler.
                switch (MainActivity.playbackRate) {
                    case RATE_05:
                        speedButton.setImageResource(R.drawable.ic_speed_50);
                        break;
                    case RATE_08:
                        speedButton.setImageResource(R.drawable.ic_speed_80);
                        break;
                    case RATE_10:
                        speedButton.setImageResource(R.drawable.ic_speed_100);
                        break;
                    case RATE_12:
                        speedButton.setImageResource(R.drawable.ic_speed_120);
                        break;
                    case RATE_15:
                        speedButton.setImageResource(R.drawable.ic_speed_150);
                        break;
                    case RATE_20:
                        speedButton.setImageResource(R.drawable.ic_speed_200);
                        break;
                }


            }

        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(tag, "Previous Clicked");
                // Setting dismissed keeps a later hide() from putting the zero-size popup back on
                // screen.
                dismissed = true;
                controller.onPrevious();

            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i(tag, "Next Clicked");
                dismissed = true;
                controller.onNext();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OFF means muted: the click restores sound by passing the stream volume scaled to
                // 0–100, e.g. 7 of 15 gives 700/15 = 46 in integer division.
                if (MainActivity.onOffState == MainActivity.OnOffState.OFF) {
                    Log.i(tag, "Sound Clicked");
                    controller.onVolume(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
                    soundButton.setImageResource(R.drawable.ic_sound);

                } else if (MainActivity.onOffState == MainActivity.OnOffState.ON) {
                    Log.i(tag, "Mute Clicked");
                    controller.onMute();
                    soundButton.setImageResource(R.drawable.ic_mute);

                }

            }
        });

        soundButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only redraws the icon for the current state; the state itself is not changed
                // here.
                if (MainActivity.onOffState == MainActivity.OnOffState.OFF) {
                    soundButton.setImageResource(R.drawable.ic_mute);

                } else if (MainActivity.onOffState == MainActivity.OnOffState.ON) {
                    soundButton.setImageResource(R.drawable.ic_sound);
                }


            }

        });


        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cycles OFF → ONE → DIR or ALL (DIR when lastRepeatMode was DIR) → OFF, writing
                // only the static field; ALL and DIR share one icon, and unlike updateRepeat this
                // does not change whether prev/next are enabled.
                if (MainActivity.repeatMode == MainActivity.RepeatMode.OFF) {
                    Log.i(tag, "Repeat  ONE Clicked");
                    MainActivity.repeatMode = MainActivity.RepeatMode.ONE;
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                }  else if (MainActivity.repeatMode == MainActivity.RepeatMode.ONE) {
                    if (MainActivity.lastRepeatMode == MainActivity.RepeatMode.DIR) {
                        Log.i(tag, "Repeat DIR Clicked");
                        MainActivity.repeatMode = MainActivity.RepeatMode.DIR;
                    }else {
                        Log.i(tag, "Repeat ALL Clicked");
                        MainActivity.repeatMode = MainActivity.RepeatMode.ALL;
                    }
                    repeatButton.setImageResource(R.drawable.ic_repeat_dir);
                }  else if (MainActivity.repeatMode == MainActivity.RepeatMode.ALL) {
                    Log.i(tag, "Repeat OFF Clicked");
                    MainActivity.repeatMode = MainActivity.RepeatMode.OFF;
                    repeatButton.setImageResource(R.drawable.ic_repeat_off);
                }  else if (MainActivity.repeatMode == MainActivity.RepeatMode.DIR) {
                    Log.i(tag, "Repeat OFF Clicked");
                    MainActivity.repeatMode = MainActivity.RepeatMode.OFF;
                    repeatButton.setImageResource(R.drawable.ic_repeat_off);

                }


            }
        });



        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                Log.i(tag, "Home Clicked");
                dismissed = true;
                controller.onHome();
            }
        });


        forwardButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i(tag, "Forward15 Clicked");
                controller.onForward();
            }


        });


        backwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Logs under a literal tag instead of the tag field.
                Log.i("Control Panel", "Backward15 Clicked");
                controller.onRewind();
            }
        });



        ccButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(tag, "CC Clicked");
                controller.onSubtitleSwitch();

            }
        });


        elapsedText = v.findViewById(R.id.TextView_Elapsed);
        durationText = v.findViewById(R.id.TextView_Duration);
        infoLayout= v.findViewById(R.id.LinearLayout_Info);
        titleText = v.findViewById(R.id.TextView_Title);

        // MainActivity.settings and controlConfig must already be filled in when the panel is
        // built; hidden buttons use GONE, so the row closes up around them.
        if (!MainActivity.settings.showPlaylist) infoLayout.setVisibility(View.GONE);
        if (MainActivity.controlConfig.disablePrevious) prevButton.setVisibility(View.GONE);
        if (MainActivity.controlConfig.disableNext) nextButton.setVisibility(View.GONE);
        if (MainActivity.controlConfig.disableSpeed) speedButton.setVisibility(View.GONE);
        if (MainActivity.controlConfig.disableRepeat) repeatButton.setVisibility(View.GONE);

        seekBar = v.findViewById(R.id.SeekBar_Duration);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // The fromUser check keeps setSeekProgress calls from being sent back to the
                // listener as seeks; the raw bar progress is passed on unchanged.
                if (fromUser) {
                    controller.onSeek(progress);
                    // a seek while paused stays paused, and so does the button
                    if (MainActivity.playState == MainActivity.PlayState.PLAYING) playPauseButton.setImageResource(R.drawable.btn_pause);
                    // Redraws the button whether or not the icon was changed.
                    playPauseButton.refreshDrawableState();
                }

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        volumeSeekBar = v.findViewById(R.id.SeekBar_Volume);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user change the volume; any volume change shows the sound
                // icon, since moving the bar also unmutes.
                if (fromUser) {
                    controller.onVolume(progress);

                    soundButton.setImageResource(R.drawable.ic_sound);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // compactLayout is still false during the constructor's call, so in that case this branch
        // is skipped.
        if (MainActivity.settings.hideSeekButtons && compactLayout) {
            forwardButton.setVisibility(View.INVISIBLE);
            backwardButton.setVisibility(View.INVISIBLE);
        }

        // Play/pause gets the initial focus for key and remote navigation.
        playPauseButton.requestFocus();
        Log.i(tag, "SetControlPanel( )完成");
    }

    /**
     * The pending auto-hide is cancelled first, then hide() runs while dismissed is still false,
     * and only then is the popup dismissed.
     */
    public void close() {
        hideHandler.removeCallbacks(hideRunnable);
        hide();
        dismissed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        Log.i(tag, "進入ControlPanel.hide()");

        // Repeated hide calls, and a timer that fires after a manual hide, do nothing.
        if (!showing) return;

        showing = false;
        if (!dismissed) {
            // The popup stays attached, is made non-focusable and resized to 0x0 so it takes no
            // input, and the host gets focus back through onRequestFocus.
            popupWindow.showAtLocation(surfaceView, Gravity.BOTTOM, 0, 0);
            popupWindow.setFocusable(false);
            popupWindow.update(0, 0, 0, 0);
        }
        controller.onRequestFocus();

    }

    public void setTitle(String title) {
        if (titleText != null)
            titleText.setText(title);
    }

    /**
     * File types other than MP4 and MP3 leave mp4Mode unchanged.
     */
    public void setMediaType(FileType ft) {
        if (ft == FileType.MP4) mp4Mode = true;
        else if (ft == FileType.MP3) mp4Mode = false;
    }

    public void setMp4Mode(boolean mp4) {
        mp4Mode = mp4;
    }

    public void setThumbnail(Drawable image) {
        thumbnail.setImageDrawable(image);
    }

    /**
     * Uses the ic_btn_* drawables, not the btn_* ones set by the click handler.
     */
    public void updatePlayPause() {
        if (MainActivity.playState == MainActivity.PlayState.PLAYING) {
            playPauseButton.setImageResource(R.drawable.ic_btn_pause);

        } else if (MainActivity.playState == MainActivity.PlayState.PAUSE) {
            playPauseButton.setImageResource(R.drawable.ic_btn_play);
        }
    }

    /**
     * Repeat ONE disables prev and next; ALL and DIR share an icon and keep both enabled.
     */
    public void updateRepeat() {
        if (MainActivity.repeatMode== MainActivity.RepeatMode.OFF) {
            repeatButton.setImageResource(R.drawable.ic_repeat_off);
            nextButton.setEnabled(true);
            prevButton.setEnabled(true);
        } else if (MainActivity.repeatMode== MainActivity.RepeatMode.ONE){
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
            nextButton.setEnabled(false);
            prevButton.setEnabled(false);
        } else if((MainActivity.repeatMode== MainActivity.RepeatMode.ALL)||(MainActivity.repeatMode==MainActivity.RepeatMode.DIR)) {
            repeatButton.setImageResource(R.drawable.ic_repeat_dir);
            nextButton.setEnabled(true);
            prevButton.setEnabled(true);
        }
    }

    public void updateSound() {
        if (MainActivity.onOffState== MainActivity.OnOffState.OFF) {
            soundButton.setImageResource(R.drawable.ic_btn_mute);
        } else if (MainActivity.onOffState== MainActivity.OnOffState.ON){
            soundButton.setImageResource(R.drawable.ic_btn_sound);
        }
    }

    /**
     * INVISIBLE keeps the button's space, so the buttons beside it don't shift.
     */
    public void setCcVisible(boolean captionExist) {
        if (captionExist) {
            ccButton.setVisibility(View.VISIBLE);
        } else {
            ccButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setCompactLayout(boolean compactLayout) {
        this.compactLayout = compactLayout;
            if (MainActivity.settings.hideSeekButtons && compactLayout) {
                forwardButton.setVisibility(View.INVISIBLE);
                backwardButton.setVisibility(View.INVISIBLE);
            }
    }

    public void setVolumeProgress(int progress) {
        volumeSeekBar.setProgress(progress);
    }

    /**
     * The current music volume is read again on every show and scaled to 0–100, e.g. 10 of 15
     * gives 66; both branches resize the popup to the full screen and differ only in whether the
     * thumbnail shows.
     */
    public void show() {
        if (showing) return;
        Log.i(tag, "進入ControlPanel.show()");
        showing = true;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MainActivity.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        setVolumeProgress(MainActivity.streamVolume * 100 / MainActivity.maxStreamVolume);
        popupWindow.showAtLocation(surfaceView, Gravity.BOTTOM, 0, 0);
        popupWindow.setFocusable(true);
        if (mp4Mode) {
            thumbnail.setVisibility(View.GONE);
            popupWindow.update(0, 0, screenWidth, screenHeight);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            popupWindow.update(0, 0, screenWidth, screenHeight);
        }

        if (mp4Mode) {
            Log.i(tag, "啟動計算10秒後自動關閉");
            // Removing first leaves a single pending hide, so each show in mp4 mode restarts the
            // full 10 seconds.
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, 10000);
        }
    }





    /**
     * Both arguments are in seconds; elapsedText receives the duration and durationText the
     * progress. Duration 3725 gives 62 total minutes, hours 1, minutes 2, seconds 5, shown as
     * "1:02:05", and sets over60min; progress 65 is then shown as "0:01:05" in the same shape.
     * Duration 245 gives "04:05". When progress equals duration, the values already worked out
     * from the duration are reused, giving the same text.
     */
    public void updateTime(int progress, int duration) {

        //總秒數
        boolean over60min = false;
        int totalMinutes = duration / 60;
        int hours = totalMinutes / 60;
        int seconds = duration % 60;
        int minutes = totalMinutes % 60;

        if (hours != 0) {
            elapsedText.setText(String.format("%01d:%02d:%02d", hours, minutes, seconds));
            over60min = true;
        } else elapsedText.setText(String.format("%02d:%02d", minutes, seconds));

        //已播秒數
        if (progress != duration) {
            totalMinutes = progress / 60;
            hours = totalMinutes / 60;
            seconds = progress % 60;
            minutes = totalMinutes % 60;
            if (over60min) {
                durationText.setText(String.format("%01d:%02d:%02d", hours, minutes, seconds));
            } else {
                durationText.setText(String.format("%02d:%02d", minutes, seconds));
            }
        } else {
            if (over60min) {
                durationText.setText(String.format("%01d:%02d:%02d", hours, minutes, seconds));
            } else {
                durationText.setText(String.format("%02d:%02d", minutes, seconds));
            }

        }
    }



    /**
     * A programmatic change arrives with fromUser false, so it does not trigger onSeek.
     */
    public void setSeekProgress(int currentPosition) {

        seekBar.setProgress(currentPosition);


    }




}
