package app.subtitle;

/**
 * The time of a caption's start or end, in milliseconds.
 */
public class MediaDataSource2 {
    protected int mseconds;

    public MediaDataSource2(int mseconds) {
        this.mseconds = mseconds;
    }

    public int getMilliseconds() {
        return mseconds;
    }
}
