/*
 * Callbacks from the on-screen control panel to the player that owns it: button taps carry no
 * data, while volume and seek pass an int percent.
 */
package app.media;

/**
 * What the control panel asks of its player: PlayLocal, PlayerV2 and PlayHttp implement it.
 */
public interface ControlPanelListener {
    void onPauseClicked();

    void onPlayClicked();

    void onSpeedChange();

    void onPrevious();

    void onNext();

    void onVolume(int percent);

    void onMute();

    void onHome();

    void onForward();

    void onRewind();

    void onSubtitleSwitch();

    void onSeek(int percent);

    void onRequestFocus();
}
