package com.privaro.android.musicplayer;

import java.io.Serializable;

/**
 * One candidate watermark row: size is halved and used as px, and style gives the color.
 */
class WatermarkSpec implements Serializable {
    public TextStyle style;
    public int size;

    public WatermarkSpec (TextStyle style, int size) {
        this.style = style;
        this.size = size;
    }

}
