/*
 * Holds one caption boundary as whole milliseconds, the same unit SubtitleParser uses for its map
 * keys.
 */
package app.subtitle;

/**
 * The time of a caption's start or end, in milliseconds.
 */
public class CaptionTime {
    protected int mseconds;

    public CaptionTime(int mseconds) {
        this.mseconds = mseconds;
    }

    public int getMilliseconds() {
        return mseconds;
    }
}
