/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws through the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel n becomes n * 17, so 0xF stays full.
                        int c = ((p >> 12 & 0xF) * 17) << 24 | ((p >> 8 & 0xF) * 17) << 16
                                | ((p >> 4 & 0xF) * 17) << 8 | (p & 0xF) * 17;
                        if (!transparency) c |= 0xFF000000;
                        int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                        argb[sy * width + sx] = c;
                    }
                }
                int w = width;
                int h = height;
                // Rotations turn counter-clockwise after the flips.
                for (int turns = (manipulation & 0xFFF) % 360 / 90; turns > 0; turns--) {
                    int[] turned = new int[w * h];
                    for (int row = 0; row < h; row++) {
                        for (int col = 0; col < w; col++) {
                            turned[(w - 1 - col) * h + row] = argb[row * w + col];
                        }
                    }
                    argb = turned;
                    int t = w;
                    w = h;
                    h = t;
                }
                // drawImage keeps to the clip and blends alpha, which drawRGB does not here.
                g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
