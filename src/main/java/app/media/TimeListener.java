/*
 * Callbacks reporting the playback position, the duration and the buffered percentage as ints.
 */
package app.media;

public interface TimeListener {
    void onPositionChanged(int currentPosition);
    void onDurationChanged(int duration);
    void onBufferChanged(int percent);
}
