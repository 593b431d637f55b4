/*
 * A drawable disc: its bitmap, top-left position, alpha and the key naming its slot.
 */
package com.syneza.veltetra.ui.board;

import android.graphics.Bitmap;

class Disc {

    final Bitmap bitmap;
    String key;
    int alpha = 255;
    float x, y;

    public Disc(String key, Bitmap bitmap, float x, float y) {
        this.key = key;
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
    }
}
