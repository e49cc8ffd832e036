/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the pixel blit the
 * game calls, with the manipulation bits and the pixel format it passes.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
