package com.privaro.android.musicplayer;

import java.io.Serializable;
import java.util.List;

/**
 * Delays are in seconds. items holds WatermarkSpec rows in order, and alpha applies to every row.
 */
class WatermarkStyle implements Serializable {
    public int initialDelay;
    public int repeatDelay;

    public float alpha;
    public List items;

    public WatermarkStyle (int initialDelay, int repeatDelay, float alpha, List items){
        this.initialDelay = initialDelay;
        this.repeatDelay = repeatDelay;

        this.alpha = alpha;
        this.items = items;
    }
}
