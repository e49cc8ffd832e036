/*
 * Concrete map canvas that draws with DirectGraphics using 16-bit ARGB 4444 pixels. Map tiles are
 * copied into a padded off-screen buffer, and the visible window is drawn from it at the sub-tile
 * pixel offset. When the view scrolls by less than a full view, the buffer is shifted by whole
 * tiles and only the newly exposed edge is redrawn. GameWorld's 8- and 16-pixel sprites and its
 * 8-pixel overlay glyphs are drawn on top. Tile pixels are read from four resource files into
 * tileImages, at the slots chosen by MapCanvas.refreshCache.
 */
package welnenia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SpriteCanvas extends MapCanvas {

    /**
     * Holds paddedWidth x paddedHeight pixels, filled one 8x8 tile at a time.
     */
    private static short[] pixelBuffer;
    private static short[] scratchBuffer;

    /**
     * Pixels per tile for each layer: 8x8, except 16x16 for layer 2.
     */
    protected static final int[] tileSizes = {64, 64, 16 * 16, 64};
    /**
     * Indexed [layer][slot]; slots come from refreshCache modulo cacheSizes, so only the first
     * cacheSizes entries are used.
     */
    short[][][] tileImages;
    private static boolean backgroundCleared = false;

    public SpriteCanvas() {
        pixelBuffer = new short[bufferSize];
        scratchBuffer = new short[bufferSize];
        resourcePaths = new String[4];
        resourcePaths[0] = "/res/stiles.bin";
        resourcePaths[1] = "/res/sprites8.bin";
        resourcePaths[2] = "/res/sprites.bin";
        resourcePaths[3] = "/res/font.bin";
        tileImages = new short[4][][];
        for (int i = 0; i < 4; i++) {
            tileImages[i] = new short[layerCounts[i]][];
        }
    }

    // Returns the cached pixels of a tile, or a blank tile when its slot is empty
    short[] getTile(byte layer, char id) {
        // Goes from id to slot to pixels; an empty slot yields a fresh zero-filled tile.
        short[] buf = tileImages[layer][layerSlots[layer][id]];
        if (buf == null) {
            buf = new short[tileSizes[layer]];
        }
        return buf;
    }

    protected void clearTile(int layer, int index) {
        tileImages[layer][index] = null;
    }

    // Paints the loading screen once, then releases the pixel buffers
    public void showLoading() {
        // Sets loadState to 2 only for one painting, and serviceRepaints waits until that painting
        // is done before the state is restored.
        byte saved = loadState;
        loadState = 2;
        repaint();
        serviceRepaints();
        loadState = saved;
        clearBuffers();
    }

    // Reallocates the pixel buffer after it was released
    public void ensureBuffer() {
        if (pixelBuffer == null) {
            pixelBuffer = new short[bufferSize];
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        ensureBuffer();
        if (!backgroundCleared) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            backgroundCleared = true;
        }
        if (loadState == 2) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Loading...", offsetX + (screenWidth >> 1) - 22, offsetY + (screenHeight >> 1) - 4, 0);
            return;
        }

        g.setColor(0x8CDFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect(offsetX - 1, offsetY - 1, screenWidth + 1, screenHeight + 1);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // needsRedraw redraws every tile; a smaller scroll shifts the pixels already in the buffer
        // and draws only the exposed rows and columns.
        if (needsRedraw) {
            drawMap(pixelBuffer, mapData, tileX, tileY, (byte) 0);
            needsRedraw = false;
        } else if (scrolled) {
            shiftBuffer(pixelBuffer, deltaTileX, deltaTileY);
            drawMapWrapped(pixelBuffer, mapData, tileX, tileY, deltaTileX, deltaTileY, (byte) 0);
            scrolled = false;
        }

        g.setClip(offsetX, offsetY, screenWidth, screenHeight);
        // The start index pixelOffsetX + paddedWidth * pixelOffsetY skips the partly scrolled-off
        // part of the first tile; with scroll 17 this starts one pixel into the row.
        dg.drawPixels(pixelBuffer, false, pixelOffsetX + paddedWidth * pixelOffsetY, paddedWidth, offsetX, offsetY, screenWidth, screenHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        if (showSprites) {
            drawSprites(dg, GameWorld.objX, GameWorld.objY, GameWorld.objFrame, GameWorld.objFlags, GameWorld.objSize);
        }
        if (showOverlay) {
            drawOverlay(dg);
        }
    }

    /**
     * Keeps each pixel's alpha nibble and replaces its colour with one fixed value, so the
     * sprite's outline keeps its shape; the tint argument does not affect the result.
     */
    protected short[] applyTint(short[] src, byte size, short tint) {
        int n = size * size;
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = (short)((src[i] & 0xF000) | 0xCFC);
        }
        return out;
    }

    /**
     * params of -1 hide an object; any other value is passed to drawPixels as the manipulation.
     * Bit 0x1000 draws the tinted copy and is cleared once the sprite is drawn, so the tint lasts
     * one painting.
     */
    protected void drawSprites(DirectGraphics dg, short[] x, short[] y, byte[] id, short[] params, byte[] size) {
        int count = x.length;
        for (int i = 0; i < count; i++) {
            if (params[i] == -1) {
            } else {
                int dx = x[i] - scrollX;
                int dy = y[i] - scrollY;
                if (size[i] == 16) {
                    // Positions are map pixels, turned into view coordinates by subtracting the
                    // scroll; sprites wholly outside the view are skipped.
                    if (dx + 16 > 0 && dx < screenWidth && dy + 16 > 0 && dy < screenHeight) {
                        short[] buf;
                        if ((params[i] & 0x1000) != 0) {
                            buf = applyTint(getTile((byte) 2, (char) id[i]), (byte) 16, (short) (params[i] & 0x1000));
                            params[i] ^= 0x1000;
                        } else {
                            buf = getTile((byte) 2, (char) id[i]);
                        }
                        dg.drawPixels(buf, true, 0, 16, dx + offsetX, dy + offsetY, 16, 16, params[i], DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } else {
                    if (dx + 8 > 0 && dx < screenWidth && dy + 8 > 0 && dy < screenHeight) {
                        short[] buf;
                        if ((params[i] & 0x1000) != 0) {
                            buf = applyTint(getTile((byte) 1, (char) id[i]), (byte) 8, (short) (params[i] & 0x1000));
                            params[i] ^= 0x1000;
                        } else {
                            buf = getTile((byte) 1, (char) id[i]);
                        }
                        dg.drawPixels(buf, true, 0, 8, dx + offsetX, dy + offsetY, 8, 8, params[i], DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }
        }
    }

    /**
     * Overlay positions are view coordinates, so scrolling does not move the glyphs.
     */
    public void drawOverlay(DirectGraphics dg) {
        short[] x = GameWorld.spriteX;
        short[] y = GameWorld.spriteY;
        byte[] id = GameWorld.spriteFrame;
        if (x == null) return;
        int count = x.length;
        for (int i = 0; i < count; i++) {
            dg.drawPixels(getTile((byte) 3, (char) id[i]), true, 0, 8, x[i] + offsetX, y[i] + offsetY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Moves the buffer by whole tiles against the scroll direction with one overlapping arraycopy,
     * which System.arraycopy handles correctly. Example: tx = 1, ty = 0 copies from index 8 to 0,
     * moving every pixel one tile left; the exposed right column is redrawn afterwards.
     */
    private void shiftBuffer(short[] buf, int tx, int ty) {
        int start, dest;
        if (tx == 0 && ty == 0) return;
        start = 0;
        dest = 0;
        if (tx > 0) {
            if (ty < 0) {
                start = tx * 8;
                dest = -ty * pixelRowStride;
            } else if (ty > 0) {
                start = pixelRowStride * ty + tx * 8;
                dest = 0;
            } else {
                start = tx * 8;
                dest = 0;
            }
        } else if (tx < 0) {
            if (ty < 0) {
                start = 0;
                dest = -ty * pixelRowStride - tx * 8;
            } else if (ty > 0) {
                start = ty * pixelRowStride;
                dest = -tx * 8;
            } else {
                start = 0;
                dest = -tx * 8;
            }
        } else {
            if (ty > 0) {
                start = ty * pixelRowStride;
                dest = 0;
            } else if (ty < 0) {
                start = 0;
                dest = -ty * pixelRowStride;
            }
        }
        System.arraycopy(buf, start, buf, dest, bufferSize - start - dest);
    }

    /**
     * Exposed rows are drawn across the full width first, then exposed columns only over the
     * remaining rows, so the corner is drawn once. Example: dy = -2 draws rows 0..1, and the
     * columns start at row 2.
     */
    private void drawMapWrapped(short[] buf, byte[][] data, int tx, int ty, int dx, int dy, byte layer) {
        int rows = viewTilesY;
        int top = 0;
        if (dy < 0) {
            drawMapTiles(buf, data, tx, ty, 0, 0, viewTilesX, -dy, layer);
            top = -dy;
            rows += dy;
        } else if (dy > 0) {
            drawMapTiles(buf, data, tx, ty, 0, viewTilesY - dy, viewTilesX, dy, layer);
            rows -= dy;
        }
        if (dx < 0) {
            drawMapTiles(buf, data, tx, ty, 0, top, -dx, rows, layer);
        } else if (dx > 0) {
            drawMapTiles(buf, data, tx, ty, viewTilesX - dx, top, dx, rows, layer);
        }
    }

    /**
     * px, py, vw and vh are tile positions and counts inside the view; map reads wrap by modulo,
     * so a column past the right edge reads column 0. After each tile, colTail moves off up 8 rows
     * and right 8 pixels; after each row of tiles, rowTail moves it to the start of the next row
     * of tiles.
     */
    private void drawMapTiles(short[] buf, byte[][] data, int tx, int ty, int px, int py, int vw, int vh, byte layer) {
        int rowTail = pixelRowStride - vw * 8;
        int colTail = 8 - pixelRowStride;
        int off = py * pixelRowStride + px * 8;
        int mapW = data[0].length;
        int mapH = data.length;
        int startX = tx + px;
        int startY = ty + py;
        int endX = startX + vw;
        int endY = startY + vh;
        for (int y = startY; y < endY; y++) {
            byte[] row = data[y % mapH];
            for (int x = startX; x < endX; x++) {
                char tileId = toUnsigned(row[x % mapW]);
                short[] tile = getTile(layer, tileId);
                int idx = 0;
                for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                        buf[off + c] = tile[idx + c];
                    }
                    off += paddedWidth;
                    idx += 8;
                }
                off += colTail;
            }
            off += rowTail;
        }
    }

    private void drawMap(short[] buf, byte[][] data, int tx, int ty, byte layer) {
        drawMapTiles(buf, data, tx, ty, 0, 0, viewTilesX, viewTilesY, layer);
    }

    public void clearBuffers() {
        scratchBuffer = null;
        pixelBuffer = null;
    }

    // Reads every tile of the layer that is visible but not yet loaded into its cache slot
    public void loadLayer(byte layer) {
        // After a 4-byte header, the file stores every tile in id order as tileSize big-endian
        // shorts. Tiles that are not needed are skipped by totalling tileSize * 2 bytes and
        // skipping just before the next read. An exception stops the load, leaving the remaining
        // tiles unloaded.
        try {
            int tileSize = tileSizes[layer];
            int total = layerCounts[layer];
            byte[] flags = layerFlags[layer];
            short[][] cache = tileImages[layer];
            byte[] slots = layerSlots[layer];
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[layer]));
            in.skip(4L);
            int skip = 0;
            int i = 0;
            while (i < total) {
                if ((flags[i] & visibleBit) == 0 || (flags[i] & loadedBit) != 0) {
                    skip += tileSize << 1;
                    i++;
                } else {
                    in.skip(skip);
                    skip = 0;
                    short[] tile = new short[tileSize];
                    for (int j = 0; j < tileSize; j++) {
                        tile[j] = in.readShort();
                    }
                    // The tile goes into the slot chosen by refreshCache and is marked loaded, so
                    // later calls skip it.
                    cache[slots[i]] = tile;
                    flags[i] |= loadedBit;
                    i++;
                }
            }
            in.close();
        } catch (Exception e) {}
    }
}
