/*
 * Abstract base for a tile-map canvas. It keeps the static map and overlay grids read from packed
 * resource files, the scroll and camera state, and a tile cache for four layers with a fixed
 * number of pixel slots each. refreshCache marks which tile ids the current scene needs,
 * releaseUnused frees slots held by ids no longer needed, then each needed id gets a slot and the
 * subclass's loadLayer reads its pixels. setScroll clamps a pixel scroll position and records how
 * many whole tiles it moved, so painting can shift the existing buffer instead of redrawing every
 * tile, and it drives setCamera at half scale.
 */
package welnenia;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

public abstract class MapCanvas extends FullCanvas {

    /**
     * Grids are indexed [row][column], and each byte is a layer 0 tile id read as unsigned.
     */
    public static byte[][] mapData;
    public static byte[][] overlayData;
    public static int mapWidth;
    public static int mapHeight;
    public static String[] resourcePaths;
    public static short screenWidth;
    public static short screenHeight;

    /**
     * One extra 8-pixel tile on each axis, so the view can start up to 7 pixels into a tile and
     * still be covered by whole tiles.
     */
    protected static short paddedWidth;
    protected static short paddedHeight;
    protected static int bufferSize;
    protected static byte viewTilesX;
    protected static byte viewTilesY;
    /**
     * Pixels in one row of tiles: 8 pixel rows of paddedWidth each.
     */
    protected static int pixelRowStride;

    /**
     * Where the view is drawn on the physical screen; only setLandscape changes these.
     */
    protected static short offsetX = 0;
    protected static short offsetY = 0;

    /**
     * Scroll values are in pixels; tileX/Y = scroll / 8, pixelOffsetX/Y = scroll % 8, and
     * deltaTile is the tile change since the previous setScroll.
     */
    protected static int maxScrollX;
    protected static int maxScrollY;
    protected static int scrollX;
    protected static int scrollY;
    protected static int tileX;
    protected static int tileY;
    protected static int prevTileX;
    protected static int prevTileY;
    protected static int pixelOffsetX;
    protected static int pixelOffsetY;
    protected static int deltaTileX;
    protected static int deltaTileY;

    /**
     * Same breakdown as the scroll fields, applied by setCamera to the camera position.
     */
    protected static int cameraX;
    protected static int cameraY;
    protected static int cellX;
    protected static int cellY;
    protected static int prevCellX;
    protected static int prevCellY;
    protected static int cellOffsetX;
    protected static int cellOffsetY;
    protected static int deltaCellX;
    protected static int deltaCellY;

    protected static boolean scrolled;
    protected static boolean cameraMoved;
    protected static boolean needsRedraw;
    protected static boolean needsFullRedraw;

    public static boolean landscapeMode = false;
    public static boolean showSprites = true;
    public static boolean showOverlay = true;
    public static boolean active = true;

    /**
     * Starts at -1; refreshCache marks sprite tiles only when it is 0, setLoadState(1) hides
     * sprites, and SpriteCanvas.paint shows the loading text while it is 2.
     */
    protected static byte loadState = -1;

    /**
     * Per layer, layerCounts is the number of tile ids and cacheSizes the number of pixel slots;
     * layers 1 and 2 are the 8- and 16-pixel sprites drawn by SpriteCanvas.drawSprites, and layer
     * 3 is read for drawOverlay.
     */
    protected static final int[] layerCounts = {255, 49, 27, 57};
    protected static final int[] cacheSizes = {91, 45, 19, 57};

    /**
     * layerFlags holds each id's loaded and visible bits, layerSlots maps an id to its slot,
     * slotOwners maps a slot back to its id, and slotCursors is where the next slot search starts.
     */
    byte[][] layerFlags;
    byte[][] layerSlots;
    char[][] slotOwners;
    int[] slotCursors;

    // Per-tile flag bits: tile pixels are cached / tile is needed by the current scene
    byte loadedBit = 1;
    byte visibleBit = 2;

    /**
     * Reads the real screen size, trimming a 96x65 screen to 64 rows and a 128x160 screen to 128
     * rows before the sizes are derived.
     */
    public MapCanvas() {
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        if (screenWidth == 96 && screenHeight == 65) {
            screenHeight = 64;
        } else if (screenWidth == 128 && screenHeight == 128) {
        } else if (screenWidth == 128 && screenHeight == 160) {
            screenHeight = 128;
        }

        computeSizes();

        slotOwners = new char[4][];
        layerFlags = new byte[4][];
        layerSlots = new byte[4][];
        slotCursors = new int[4];

        // Every slot starts owned by 0xFF, the free marker; no layer has more than 255 ids, so 255
        // is never a real id. Flags start at zero, so no id is loaded or visible.
        for (int i = 0; i < 4; i++) {
            int cacheSize = cacheSizes[i];
            int layerSize = layerCounts[i];
            layerFlags[i] = new byte[layerSize];
            layerSlots[i] = new byte[layerSize];
            slotOwners[i] = new char[cacheSize];
            for (int j = 0; j < cacheSize; j++) {
                slotOwners[i][j] = 0xFF;
            }
        }
    }

    /**
     * Example: a 128x128 view gives 136x136 padded pixels, 17x17 tiles, a stride of 1088 and a
     * buffer of 18496 pixels.
     */
    public void computeSizes() {
        paddedWidth = (short)(screenWidth + 8);
        paddedHeight = (short)(screenHeight + 8);
        viewTilesX = (byte)(paddedWidth / 8);
        viewTilesY = (byte)(paddedHeight / 8);
        pixelRowStride = 8 * paddedWidth;
        bufferSize = paddedHeight * paddedWidth;
    }

    /**
     * Landscape uses a 176x208 view at the origin; otherwise a 128x128 view is placed at (24, 40).
     * The buffers are released because their size changes, and SpriteCanvas.paint allocates the
     * pixel buffer again.
     */
    public void setLandscape(boolean landscape) {
        landscapeMode = landscape;
        if (landscape) {
            offsetY = 0;
            offsetX = 0;
            screenHeight = 208;
            screenWidth = 176;
        } else {
            offsetX = 24;
            offsetY = 40;
            screenHeight = 128;
            screenWidth = 128;
        }
        computeSizes();
        clearBuffers();
    }

    public abstract void showLoading();

    public abstract void clearBuffers();

    /**
     * Byte -1 becomes 255, so tile ids cover 0..255 and can index the flag arrays.
     */
    protected char toUnsigned(byte b) {
        if (b < 0) return (char)(b + 256);
        return (char)b;
    }

    protected abstract void clearTile(int layer, int index);

    public abstract void loadLayer(byte layer);

    /**
     * Each smapN.bin holds six sections, and section slot lives in file slot / 6 with a 4-byte int
     * at 4 * (slot % 6). That int is the distance from the end of the int to the section, which
     * starts with a short width and a short height and then has the bytes row by row. Example:
     * slot 8 reads the int at byte 8 of smap1.bin.
     */
    public void loadMapSection(int slot, byte isOverlay) {
        String filename = "/res/smap" + slot / 6 + ".bin";
        int offset = 4 * (slot % 6);
        byte[][] result = null;

        if (isOverlay == 0) {
            // The old grid is dropped before reading so its memory can be reclaimed during the
            // load; if reading fails, result stays null and the grid ends up null.
            mapData = null;
        } else {
            overlayData = null;
        }

        try {
            InputStream is = this.getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            dis.skipBytes(offset);
            dis.skipBytes(dis.readInt());
            short width = dis.readShort();
            short height = dis.readShort();
            result = new byte[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    result[y][x] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception e) {
        }

        if (isOverlay == 0) {
            mapData = result;
        } else {
            overlayData = result;
        }
    }

    /**
     * First clears every visible bit and marks the ids the scene needs: in layer 0 every cell of
     * the map and overlay; in layer 3 the first 26 glyphs when gameMode is 14 and ringMode is not
     * 1, otherwise all glyphs; in layers 1 and 2 only when loadState is 0. Then it frees unneeded
     * slots, gives each needed id a slot, loads the pixels and requests a full redraw.
     */
    protected void refreshCache(byte gameMode) {
        byte clearVisible = (byte)(visibleBit ^ 0xFF);
        byte clearLoaded = (byte)(0xFF ^ loadedBit);

        for (byte layer = 0; layer < 4; layer++) {
            int layerSize = layerCounts[layer];
            byte[] flags = layerFlags[layer];

            for (int i = 0; i < layerSize; i++) {
                flags[i] &= clearVisible;
            }

            if (layer == 0) {
                int rows;
                int cols;

                if (mapData != null) {
                    rows = mapData.length;
                    cols = mapData[0].length;
                    for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < cols; x++) {
                            flags[toUnsigned(mapData[y][x])] |= visibleBit;
                        }
                    }
                }

                if (overlayData != null) {
                    rows = overlayData.length;
                    cols = overlayData[0].length;
                    for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < cols; x++) {
                            flags[toUnsigned(overlayData[y][x])] |= visibleBit;
                        }
                    }
                }
            } else if (layer != 2 && layer != 1) {
                if (layer == 3) {
                    if (gameMode == 14 && GameWorld.ringMode != 1) {
                        for (int i = 0; i < 26; i++) {
                            flags[i] |= visibleBit;
                        }
                    } else {
                        for (int i = 0; i < layerSize; i++) {
                            flags[i] |= visibleBit;
                        }
                    }
                }
            } else {
                if (loadState == 0) {
                    for (int i = 0; i < 23; i++) {
                        flags[i] |= visibleBit;
                    }
                }

                // Layer 2's own loop pass is skipped, so its visible bits are cleared here before
                // the sprite marking; when loadState is not 0, layers 1 and 2 are left with
                // nothing visible.
                byte[] spriteFlags = layerFlags[2];
                int spriteCount = layerCounts[2];
                for (int i = 0; i < spriteCount; i++) {
                    spriteFlags[i] &= clearVisible;
                }

                if (loadState == 0) {
                    for (int i = 0; i < 12; i++) {
                        spriteFlags[i] |= visibleBit;
                    }

                    if (GameWorld.objFrame != null) {
                        for (int i = 0; i < GameWorld.objFrame.length; i++) {
                            int targetLayer;
                            // Objects of size 8 take their frame from layer 1 and all others from
                            // layer 2, the same choice drawSprites makes.
                            if (GameWorld.objSize[i] == 8) {
                                targetLayer = 1;
                            } else {
                                targetLayer = 2;
                            }
                            layerFlags[targetLayer][GameWorld.objFrame[i]] |= visibleBit;
                        }
                    }

                    short groupCount = GameWorld.motionCount;
                    for (int i = 0; i < groupCount; i++) {
                        // A group's layer follows the size of its first member, and its enemy
                        // frame list is read in steps of 3, so only the first value of each triple
                        // is a frame id.
                        if (GameWorld.enemyFrames != null && GameWorld.motionMembers[i].length > 0) {
                            int targetLayer;
                            if (GameWorld.objSize[GameWorld.motionMembers[i][0]] == 8) {
                                targetLayer = 1;
                            } else {
                                targetLayer = 2;
                            }
                            byte[] targetFlags = layerFlags[targetLayer];
                            short[] frames = GameWorld.enemyFrames[GameWorld.motionTableIndex[i]];
                            for (int j = 0; j < frames.length; j += 3) {
                                targetFlags[frames[j]] |= visibleBit;
                            }
                        }
                    }
                }

                // layers 1 and 2 are marked together, so layer 2 is skipped
                if (layer == 1) {
                    // Together with the loop's own increment this moves on to layer 3.
                    layer++;
                }
            }
        }

        releaseUnused();

        for (byte layer = 0; layer < 4; layer++) {
            int layerSize = layerCounts[layer];
            int cacheSize = cacheSizes[layer];
            char[] owners = slotOwners[layer];
            byte[] slots = layerSlots[layer];
            byte[] flags = layerFlags[layer];

            int startCursor = slotCursors[layer];
            int cursor = startCursor;
            int j = 0;

            // Each id that is visible but not loaded searches for a slot starting at the cursor,
            // taking one that is free or owned by an id that is no longer visible. j is not reset
            // between ids, so each search continues where the previous one stopped and each slot
            // is tried at most once per layer. Example: with 45 slots and cursor 40, slots 40..44
            // are tried, then 0 onwards.
            for (int i = 0; i < layerSize; i++) {
                if ((flags[i] & loadedBit) == 0 && (flags[i] & visibleBit) != 0) {
                    for (; j < cacheSize; j++) {
                        cursor = (j + startCursor) % cacheSize;
                        if (owners[cursor] == 0xFF || (flags[owners[cursor]] & visibleBit) == 0) {
                            break;
                        }
                    }
                    // The previous owner's loaded bit is cleared so it counts as not cached and
                    // will be read again if it is needed later.
                    if (owners[cursor] != 0xFF) {
                        flags[owners[cursor]] &= clearLoaded;
                    }
                    owners[cursor] = (char)i;
                    slots[i] = (byte)cursor;
                }
            }

            // The next refresh starts after the last slot handed out; a value equal to cacheSize
            // is folded back by the modulo on use.
            slotCursors[layer] = cursor + 1;
            loadLayer(layer);
        }

        System.gc();
        needsFullRedraw = true;
        needsRedraw = true;
    }

    /**
     * Per layer, toRelease works out to loaded minus visible-and-loaded, which is the number of
     * loaded ids that are not visible. Example: 30 loaded, 25 visible and 5 of those pending gives
     * 10. Only that many slots from the cursor are checked, and a slot is freed only if its owner
     * is loaded and not visible; clearTile drops its pixels so they can be collected.
     */
    protected void releaseUnused() {
        byte[] visibleCounts = new byte[4];
        byte[] loadedCounts = new byte[4];
        byte[] pendingLoad = new byte[4];

        for (int layer = 0; layer < 4; layer++) {
            for (int i = 0; i < layerCounts[layer]; i++) {
                if ((layerFlags[layer][i] & visibleBit) != 0) {
                    visibleCounts[layer]++;
                }
                if ((layerFlags[layer][i] & loadedBit) != 0) {
                    loadedCounts[layer]++;
                }
                if ((layerFlags[layer][i] & loadedBit) == 0 && (layerFlags[layer][i] & visibleBit) != 0) {
                    pendingLoad[layer]++;
                }
            }

            int toRelease = loadedCounts[layer] - visibleCounts[layer] + pendingLoad[layer];
            int cacheSize = cacheSizes[layer];
            int cursor = slotCursors[layer];

            for (int i = 0; i < toRelease; i++) {
                int slot = (i + cursor) % cacheSize;
                if (slotOwners[layer][slot] != 0xFF &&
                    (layerFlags[layer][slotOwners[layer][slot]] & (visibleBit | loadedBit)) == loadedBit) {
                    clearTile(layer, slot);
                    layerFlags[layer][slotOwners[layer][slot]] &= 0xFF ^ loadedBit;
                    slotOwners[layer][slot] = 0xFF;
                }
            }
        }

        System.gc();
    }

    /**
     * State 1 hides sprites and any other state shows them.
     */
    public static void setLoadState(byte state) {
        if (state == 1) {
            showSprites = false;
        } else {
            showSprites = true;
        }
        loadState = state;
    }

    public static void resetFlags() {
        needsFullRedraw = true;
        needsRedraw = true;
        cameraMoved = false;
        scrolled = false;
    }

    /**
     * Example: a map 40 tiles wide with 17 view tiles gives (40 - 17 + 1) * 8 - 1 = 191, so tileX
     * stops at 23 and tiles 23..39 fill the view. Maps smaller than the view clamp to 0, and
     * nothing changes while mapData is null.
     */
    public static void computeScrollLimits() {
        if (mapData != null) {
            mapWidth = mapData[0].length;
            mapHeight = mapData.length;
            maxScrollX = (mapWidth - viewTilesX + 1) * 8 - 1;
            maxScrollY = (mapHeight - viewTilesY + 1) * 8 - 1;
            if (maxScrollX < 0) maxScrollX = 0;
            if (maxScrollY < 0) maxScrollY = 0;
        }
    }

    /**
     * Example: moving from x 15 to 17 changes tileX from 1 to 2, so deltaTileX is 1 and
     * pixelOffsetX is 1; the move is under one view, so it is marked as scrolled. A jump of a
     * whole view or more sets needsRedraw instead.
     */
    protected static void setScroll(int newX, int newY) {
        if (newX < 0) {
            newX = 0;
        } else if (newX > maxScrollX) {
            newX = maxScrollX;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY > maxScrollY) {
            newY = maxScrollY;
        }

        scrollX = newX;
        scrollY = newY;
        prevTileX = tileX;
        prevTileY = tileY;
        tileX = scrollX / 8;
        tileY = scrollY / 8;
        pixelOffsetX = scrollX % 8;
        pixelOffsetY = scrollY % 8;
        deltaTileX = tileX - prevTileX;
        deltaTileY = tileY - prevTileY;

        if (deltaTileX == 0 && deltaTileY == 0) {
            scrolled = false;
        } else if (Math.abs(deltaTileX) < viewTilesX && Math.abs(deltaTileY) < viewTilesY) {
            scrolled = true;
        } else {
            scrolled = false;
            needsRedraw = true;
        }

        // Camera = (scroll + 1) / 2 + 1, so scroll 17 gives camera 10.
        setCamera((scrollX + 1 >> 1) + 1, (scrollY + 1 >> 1) + 1);
    }

    /**
     * Same bookkeeping as setScroll, applied to the camera; a jump of a whole view or more sets
     * needsFullRedraw.
     */
    protected static void setCamera(int newX, int newY) {
        cameraX = newX;
        cameraY = newY;
        prevCellX = cellX;
        prevCellY = cellY;
        cellX = cameraX / 8;
        cellY = cameraY / 8;
        cellOffsetX = cameraX % 8;
        cellOffsetY = cameraY % 8;
        deltaCellX = cellX - prevCellX;
        deltaCellY = cellY - prevCellY;

        if (deltaCellX == 0 && deltaCellY == 0) {
            cameraMoved = false;
        } else if (Math.abs(deltaCellX) < viewTilesX && Math.abs(deltaCellY) < viewTilesY) {
            cameraMoved = true;
        } else {
            cameraMoved = false;
            needsFullRedraw = true;
        }
    }

    // Returns the text bytes naming a key: special keys map to fixed entries of
    // GameWorld.textStrings, all others to a single glyph.
    public byte[] lookupKeyBytes(int keyCode) {
        // Negative codes are device soft and navigation keys.
        if (keyCode == -2) {
            return GameWorld.textStrings[27];
        } else if (keyCode == -1) {
            return GameWorld.textStrings[28];
        } else if (keyCode == -3) {
            return GameWorld.textStrings[29];
        } else if (keyCode == -4) {
            return GameWorld.textStrings[30];
        } else if (keyCode == -10) {
            return GameWorld.textStrings[31];
        } else if (keyCode == KEY_POUND) {
            return GameWorld.textStrings[32];
        } else if (keyCode == KEY_STAR) {
            return GameWorld.textStrings[33];
        } else if (keyCode == -6) {
            return GameWorld.textStrings[34];
        } else if (keyCode == -7) {
            return GameWorld.textStrings[35];
        } else if (keyCode == -5) {
            return GameWorld.textStrings[36];
        } else {
            // Any other code is cast to a character and turned into one glyph, so keypad codes,
            // which equal their digit characters, show that digit.
            return new byte[] {GameWorld.charToGlyph((char)keyCode)};
        }
    }

    /**
     * Presses and releases are both forwarded to GameWorld.setKey with the new key state.
     */
    public void keyPressed(int keyCode) {
        GameWorld.setKey(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        GameWorld.setKey(keyCode, false);
    }
}
