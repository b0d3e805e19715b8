/*
 * Callbacks a playback component uses to report preparation, progress, errors, completion and
 * seeks.
 */
package app.media;

public interface PlaybackListener {
    void onPrepared();

    void onProgress(int progress);

    void onError(String message);

    void onCompleted();

    void onSeek(int position);
}
