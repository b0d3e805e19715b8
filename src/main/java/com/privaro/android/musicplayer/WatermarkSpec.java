package com.privaro.android.musicplayer;

/**
 * One candidate watermark row: size is halved and used as px, and style gives the color.
 */
class WatermarkSpec {
    public TextStyle style;
    public int size;

    public WatermarkSpec (TextStyle style, int size) {
        this.style = style;
        this.size = size;
    }

}
