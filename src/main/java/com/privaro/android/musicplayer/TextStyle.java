/*
 * Holds one ARGB colour int built from 0..255 channels given in r, g, b, a order: (255, 0, 0, 128)
 * gives 0x80FF0000.
 */
package com.privaro.android.musicplayer;

import android.graphics.Color;

import java.io.Serializable;

/**
 * A watermark text colour: color is the ARGB int for TextView.setTextColor.
 */
class TextStyle implements Serializable {
    public int color;

    public TextStyle(int r, int g, int b, int a) {
        color = Color.argb(a, r, g, b);
    }
}
