package app.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.utils.ResourceUtils;
import app.extend.game.GameScreen;
import app.extend.game.GameFlow;
import pzg.extend.text.GrayscaleFilter;

/**
 * Sprite class for rendering sprite sheets.
 * Supports recoloring, flipping, and wavy effects.
 */
public final class Sprite {

    // Frame regions
    private int frameCount;
    private short regionCount;
    private short[] regionX;
    private short[] regionY;
    private short[] regionWidth;
    private short[] regionHeight;

    // Sprite cache by slot
    private static Sprite[] cache;

    // Per-slot flags: 0 = releasable, 1 = locked
    private static int[] cacheFlags;

    // Sprite sheets
    private Image[] sheets;

    // Transform lookup table [rotation][mirrorIndex], values are Sprite.TRANS_* constants
    // Mirror index: 0 = none, 1 = horizontal, 2 = vertical, 3 = both
    private static int[][] flipTable = {{0, 2, 1, 3}, {5, 4, 7, 6}, {3, 1, 2, 0}, {6, 7, 4, 5}};

    // Transparent color
    private static int transparentColor;

    /**
     * Initialize the sprite cache with 300 slots
     */
    public static void initCache(int nil) {
        // Slots run from 0 to 299. Every slot index passed to the cache methods must be below 300.
        cache = new Sprite[300];
        cacheFlags = new int[300];
    }

    /**
     * Private constructor - use loadSprite() to create sprites
     */
    private Sprite(DataInputStream data, int slot) {
        loadFrames(data, slot);
    }

    /**
     * Get frame width from region
     */
    public final int getRegionWidth(int frameId) {
        return regionWidth[frameId];
    }

    /**
     * Get frame height from region
     */
    public final int getRegionHeight(int frameId) {
        return regionHeight[frameId];
    }

    /**
     * Get number of sprite sheets
     */
    public final int getFrameCount() {
        return frameCount;
    }

    /**
     * Release the reserved sprite at slot 74
     */
    public static final void releaseReserved(int nil) {
        // Slot 74 must hold a sprite, and its lock flag is cleared.
        cache[74].releaseFrames();
        cache[74] = null;
        cacheFlags[74] = 0;
    }

    /**
     * Get sprite from cache by slot
     */
    public static final Sprite getSprite(int slot) {
        return cache[slot];
    }

    /**
     * Clear slot 33
     */
    public static void clearSlot(int nil) {
        // This drops the reference only. Frame data is not released and the slot's flag is kept.
        cache[33] = null;
    }

    /**
     * Release all unlocked sprites (slots 50-64)
     */
    public static final void releaseUnlocked() {
        // Only slots 50..64 are released, and only those with flag 0.
        for (int i = 50; i < 65; i++) {
            if (cacheFlags[i] == 0 && cache[i] != null) {
                cache[i].releaseFrames();
                cache[i] = null;
            }
        }
    }

    /**
     * Set cache flag for a slot unless it is locked
     */
    public static final void setCacheFlag(int slot, int flag) {
        // Once a slot is locked with 1, setCacheFlag can no longer change it. releaseReserved and
        // a fresh load are the only ways to clear it.
        if (cacheFlags[slot] != 1) {
            cacheFlags[slot] = flag;
        }
    }

    /**
     * Draw a sprite frame with anchor
     */
    public final void drawFrame(Graphics g, int x, int y, int spriteId, int sheetId, int anchor) {
        try {
            int transform = 0;
            // Horizontal mirror: bit 31 xor bit 15
            if ((spriteId >> 31 & 1 ^ spriteId >> 15 & 1) != 0) {
                transform = 1;
            }
            // Vertical mirror: bit 30 xor bit 14
            if ((spriteId >> 30 & 1 ^ spriteId >> 14 & 1) != 0) {
                transform = transform > 0 ? 3 : 2;
            }
            // Get frame index (low 12 bits)
            int frameId = spriteId & 0xFFF;
            short width = regionWidth[frameId];
            short height = regionHeight[frameId];
            int flip;

            // Check rotation bits (12-13)
            switch (spriteId & 0x3000) {
                case 0x2000:
                    // Half turn
                    flip = flipTable[2][transform];
                    break;
                case 0x1000:
                    // Quarter turn - swap width/height
                    width = regionHeight[frameId];
                    height = regionWidth[frameId];
                    flip = flipTable[3][transform];
                    break;
                case 0x3000:
                    // Quarter turn the other way - swap width/height
                    width = regionHeight[frameId];
                    height = regionWidth[frameId];
                    flip = flipTable[1][transform];
                    break;
                default:
                    flip = flipTable[0][transform];
                    break;
            }

            // Adjust position for horizontal/vertical mirror
            if ((spriteId & 0x80000000) != 0) {
                x -= width;
            }
            if ((spriteId & 0x40000000) != 0) {
                y -= height;
            }

            // Draw using drawRegion
            g.drawRegion(sheets[sheetId], regionX[frameId], regionY[frameId],
                         regionWidth[frameId], regionHeight[frameId], flip, x, y, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw a sprite frame with default top-left anchor
     */
    public final void drawFrameAnchored(Graphics g, int x, int y, int id, int sheetId) {
        drawFrame(g, x, y, id, sheetId, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Release all frame data
     */
    private void releaseFrames() {
        regionX = null;
        regionY = null;
        regionWidth = null;
        regionHeight = null;
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = null;
        }
        sheets = null;
    }

    /**
     * Load frames from data stream
     */
    private void loadFrames(DataInputStream data, int slot) {
        try {
            data.readShort();
            // The leading short is skipped.
            regionCount = data.readShort();
            regionX = new short[regionCount];
            regionY = new short[regionCount];
            regionWidth = new short[regionCount];
            regionHeight = new short[regionCount];

            // Read all frame coordinates
            for (int i = 0; i < regionCount; i++) {
                regionX[i] = data.readShort();
                regionY[i] = data.readShort();
                // Region sizes are unsigned bytes, 0..255.
                regionWidth[i] = (short) data.readByte();
                if (regionWidth[i] < 0) {
                    regionWidth[i] += 256;
                }
                regionHeight[i] = (short) data.readByte();
                if (regionHeight[i] < 0) {
                    regionHeight[i] += 256;
                }
            }

            // Read number of sprite sheets
            frameCount = data.readByte();

            short byteOffset = 0;
            short arraySize = 0;
            byte[] buffer = null;
            sheets = new Image[frameCount];

            // Patch offset and size are present only when there is more than one sheet.
            if (frameCount > 1) {
                byteOffset = data.readShort();
                arraySize = data.readShort();
            }

            byte[] imageData = null;
            if (GameScreen.assetVariant == 2) {
                // In assetVariant 2, every sheet decodes from one shared byte array. Its file and
                // entry come from the slot, so slot 57 reads sptpng5.bin, entry 7.
                imageData = ResourceUtils.readBytes("/res/sptpng" + (slot / 10) + ".bin", slot % 10);
            }

            // Load sprite sheet images
            for (int i = 0; i < frameCount; i++) {
                if (GameScreen.assetVariant == 2) {
                    if (i > 0) {
                        // Read image data
                        if (buffer == null) {
                            buffer = new byte[arraySize];
                        }
                        // Each sheet after the first overwrites arraySize bytes at byteOffset. The
                        // patch is applied before decoding. Patches accumulate, because the array
                        // is never restored.
                        data.readFully(buffer);
                        // Patch the shared image data with this sheet's bytes
                        System.arraycopy(buffer, 0, imageData, byteOffset, arraySize);
                    }
                    sheets[i] = Image.createImage(imageData, 0, imageData.length);
                }
                if (GameScreen.assetVariant == 1) {
                    // In assetVariant 1, every sheet loads the same PNG, named by the slot number.
                    sheets[i] = ResourceUtils.loadImage("/res/" + slot + ".png", -1);
                }
                // Convert to grayscale, except slot 4
                if (GameFlow.introActive && slot != 4) {
                    if (GameScreen.assetVariant == 2) {
                        sheets[i] = GrayscaleFilter.getInstance().toGrayscale(sheets[i]);
                        GameFlow.unloadAnimPending = true;
                    }
                }
            }

            // Throws if no sheet was loaded
            sheets[0].getWidth();
            sheets[0].getHeight();
        } catch (Throwable thrown) {
            // The original throwable is rethrown unchanged, including checked ones, from a method
            // that declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Load a sprite from resource
     */
    public static Sprite loadSprite(String path, int slot, int nil) {
        // Return cached sprite if available
        if (cache[slot] != null) {
            // A cache hit goes through setCacheFlag, so an existing lock is kept.
            setCacheFlag(slot, nil);
            return cache[slot];
        }

        try {
            DataInputStream stream;
            (stream = ResourceUtils.openStream(path, slot)).read();
            cache[slot] = new Sprite(stream, slot);
            stream.close();
            // The flag is set directly, so a fresh load can set or clear the lock.
            cacheFlags[slot] = nil;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cache[slot];
    }

    /**
     * Draw sprite frame with effects (recolor, invert, mirror, wavy shift)
     */
    public final void drawWithEffects(Graphics g, int x, int y, int spriteId, int nil, int shiftX, int shiftY, int shiftPeriod, int alpha, boolean colorRecolor, boolean solidRecolor, int tintRgb) {
        // These are the same mirror rules as drawFrame: bits 15/14 request a mirror and bits 31/30
        // toggle it. Rotation bits are ignored here, and only sheet 0 is used.
        int flipX = spriteId & 0x8000;
        int flipY = spriteId & 0x4000;
        int frameId = spriteId & 0xFFF;
        short region = regionHeight[frameId];
        short rwidth = regionWidth[frameId];
        short ry = regionY[frameId];
        short rx = regionX[frameId];

        // Adjust position for mirror
        if ((spriteId & 0x80000000) != 0) {
            flipX = flipX != 0 ? 0 : flipX | 0x8000;
            x -= rwidth;
        }
        if ((spriteId & 0x40000000) != 0) {
            flipY = flipY != 0 ? 0 : flipY | 0x4000;
            y -= region;
        }

        // Horizontal wavy effect
        if (shiftX > 0) {
            int[] row = new int[rwidth];
            int[] newPixels = new int[rwidth];
            int prevRow = -1;
            for (int yIndex = 0; yIndex < region; yIndex++) {
                int row2 = flipY != 0 ? ry + region - yIndex - 1 : ry + yIndex;
                if (prevRow != row2) {
                    sheets[0].getRGB(row, 0, rwidth, rx, row2, rwidth, 1);
                    for (int j = 0; j < row.length; j++) {
                        // Magenta pixels get alpha 0, so drawRGB with alpha enabled skips them.
                        if ((row[j] & 0xFFFFFF) == 0xFF00FF) {
                            row[j] &= 0xFFFFFF;
                        }
                    }
                }
                if (flipX != 0) {
                    for (int j = 0; j < rwidth; j++) {
                        newPixels[j] = row[row.length - 1 - j];
                    }
                } else {
                    for (int j = 0; j < rwidth; j++) {
                        newPixels[j] = row[j];
                    }
                }
                prevRow = row2;
                // Rows alternate direction by screen y. With period 8, rows 0..3 move left and
                // rows 4..7 move right. shiftPeriod must be non-zero. A negative y gives a
                // negative remainder, which shifts left.
                if ((y + yIndex) % shiftPeriod >= shiftPeriod / 2) {
                    g.drawRGB(newPixels, 0, rwidth, x + shiftX, y + yIndex, rwidth, 1, true);
                } else {
                    g.drawRGB(newPixels, 0, rwidth, x - shiftX, y + yIndex, rwidth, 1, true);
                }
            }
        } else if (shiftY > 0) {
            // Vertical wavy effect
            int[] column = new int[region];
            int[] newPixels = new int[region];
            int prevCol = -1;
            for (int col = 0; col < rwidth; col++) {
                int col2 = flipX != 0 ? rx + rwidth - col - 1 : rx + col;
                if (prevCol != col2) {
                    sheets[0].getRGB(column, 0, 1, col2, ry, 1, region);
                    for (int j = 0; j < column.length; j++) {
                        if ((column[j] & 0xFFFFFF) == 0xFF00FF) {
                            column[j] &= 0xFFFFFF;
                        }
                    }
                }
                if (flipY != 0) {
                    for (int j = 0; j < region; j++) {
                        newPixels[j] = column[column.length - 1 - j];
                    }
                } else {
                    for (int j = 0; j < region; j++) {
                        newPixels[j] = column[j];
                    }
                }
                prevCol = col2;
                // Columns alternate direction by screen x in the same way as the rows.
                if ((x + col) % shiftPeriod >= shiftPeriod / 2) {
                    g.drawRGB(newPixels, 0, 1, x + col, y + shiftY, 1, region, true);
                } else {
                    g.drawRGB(newPixels, 0, 1, x + col, y - shiftY, 1, region, true);
                }
            }
        } else {
            // No wavy effect
            int[] newPixels = new int[rwidth * region];
            int[] pixels = new int[rwidth * region];
            sheets[0].getRGB(newPixels, 0, rwidth, rx, ry, rwidth, region);
            for (int i = 0; i < newPixels.length; i++) {
                // Priority order: transparent color, solid tint, inversion, then alpha scaling.
                if ((newPixels[i] & 0xFFFFFF) == transparentColor) {
                    newPixels[i] &= 0xFFFFFF;
                } else if (solidRecolor) {
                    // The tint keeps the shape and uses alpha as its opacity. alpha should be in
                    // 0..255 to stay within the top byte.
                    newPixels[i] = tintRgb | alpha << 24;
                } else if (colorRecolor) {
                    // Inversion also sets alpha to 0xFF. Example: 0x00123456 becomes 0xFFEDCBA9.
                    newPixels[i] = ~(newPixels[i] & 0xFFFFFF);
                } else {
                    // This keeps only the alpha bits present in both the source and alpha. An
                    // opaque pixel with alpha 0x80 becomes 0x80.
                    newPixels[i] &= 0xFFFFFF | alpha << 24;
                }
            }
            // Each flip reads from newPixels, which holds the result so far.
            System.arraycopy(newPixels, 0, pixels, 0, pixels.length);
            if (flipX != 0) {
                for (int j1 = 0; j1 < region; j1++) {
                    for (int k1 = 0; k1 < rwidth; k1++) {
                        pixels[j1 * rwidth + k1] = newPixels[j1 * rwidth + rwidth - k1 - 1];
                    }
                }
            }
            if (flipY != 0) {
                System.arraycopy(pixels, 0, newPixels, 0, pixels.length);
                for (int j2 = 0; j2 < rwidth; j2++) {
                    for (int k2 = 0; k2 < region; k2++) {
                        pixels[j2 + k2 * rwidth] = newPixels[j2 + (region - k2 - 1) * rwidth];
                    }
                }
            }
            g.drawRGB(pixels, 0, rwidth, x, y, rwidth, region, true);
        }
    }

    /**
     * Set the transparent color
     */
    public static void setTransparentColor(int rgb) {
        transparentColor = rgb;
    }

    /**
     * Rethrow a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable passes through as is.
        throw (T) thrown;
    }
}
