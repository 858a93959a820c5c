/*
 * Holds a sprite sheet split into rectangular regions and one or more frame images, and draws a
 * region with rotation, mirroring and flag-driven offsets, optionally clipped or through per-pixel
 * effects. Sprites are loaded through a static cache indexed by resource number, which initCache
 * must create before loadSprite, get or any other static call. Each slot also has a state:
 * loadSprite and touch record it, touch never overwrites state 1, and purgeCache releases only
 * state-0 sprites in slots 50 to 64. The transform word packs the region index with rotation,
 * mirror and anchor flags; drawFrame and drawClipped decode all of them, while drawEffect reads
 * only the mirror and anchor bits.
 */
package module.ekernel.sptset.midp2image;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.utils.ResourceUtils;
import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import pzg.extend.gameUtil.ImageUtil;

public class Sprite
{
    public int id;
    protected int frameCount;
    protected int frameWidth;
    protected int frameHeight;
    protected short regionCount;
    protected short[] regionX;
    protected short[] regionY;
    protected short[] regionWidth;
    protected short[] regionHeight;
    /**
     * Slot i holds the sprite for resource i, and cacheState[i] holds the state it was loaded or
     * last touched with.
     */
    protected static Sprite[] cache;
    protected static int[] cacheState;
    /**
     * The row is chosen by the rotation bits (0x0000 row 0, 0x1000 row 3, 0x2000 row 2, 0x3000 row
     * 1) and the column by the mirror index 0 to 3. Each entry is the transform passed to
     * drawRegion.
     */
    public static final int[][] transformTable;
    private short header;
    private Image[] frames;
    /**
     * Used only by drawTintedPixels, where it is compared against the low 24 bits of each pixel.
     */
    private static int transparentColor;

    public static void initCache(final int size) {
        Sprite.cache = new Sprite[size];
        Sprite.cacheState = new int[size];
    }

    protected Sprite(final DataInputStream dataInputStream, final int resourceId) throws Exception {
        super();
        this.readData(dataInputStream, resourceId);
    }

    public final int getRegionWidth(final int region) {
        return this.regionWidth[region];
    }

    public final int getRegionHeight(final int region) {
        return this.regionHeight[region];
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    /**
     * Releases the sprite's arrays, empties the slot and resets its state to 0. An empty slot
     * throws NullPointerException here.
     */
    public static final void free(final int index) {
        Sprite.cache[index].release();
        Sprite.cache[index] = null;
        Sprite.cacheState[index] = 0;
    }

    public static final Sprite get(final int index) {
        return Sprite.cache[index];
    }

    /**
     * Unlike free, this drops the reference without calling release and leaves cacheState
     * unchanged.
     */
    public static void evict(final int index) {
        Sprite.cache[index] = null;
    }

    /**
     * Only slots 50 through 64 are scanned, so the cache needs at least 65 entries. Sprites there
     * with state 0 are released and removed; all others stay.
     */
    public static final void purgeCache() {
        for (int i = 50; i < 65; ++i) {
            if (Sprite.cacheState[i] == 0 && Sprite.cache[i] != null) {
                Sprite.cache[i].release();
                Sprite.cache[i] = null;
            }
        }
    }

    /**
     * A slot in state 1 keeps it; any other state is replaced, so touch(i, 0) makes slot i
     * purgeable unless it is in state 1.
     */
    public static final void touch(final int index, final int state) {
        if (Sprite.cacheState[index] != 1) {
            Sprite.cacheState[index] = state;
        }
    }

    public void draw(final Graphics graphics, final int x, final int y, final int transform, final int frame) {
        this.drawFrame(graphics, x, y, transform, frame, 0x10 | 0x4);
    }

    /**
     * Bits 0-11 pick the region and bits 12-13 the rotation row. Bit 15 requests horizontal and
     * bit 14 vertical mirroring. Bits 31 and 30 each toggle that mirroring and move the draw
     * position left or up by the drawn size. For 0x80000005, region 5 is drawn from column 1 of
     * row 0 with x reduced by its width. Any exception, such as a bad region or frame index, is
     * printed and nothing is drawn.
     */
    public void drawFrame(final Graphics graphics, int x, int y, final int transform, final int frame, final int anchor) {
        try {
            int mirror = 0;
            if (((transform >> 31 & 0x1) ^ (transform >> 15 & 0x1)) != 0x0) {
                mirror = 1;
            }
            if (((transform >> 30 & 0x1) ^ (transform >> 14 & 0x1)) != 0x0) {
                mirror = ((mirror > 0) ? 3 : 2);
            }
            final int flags = transform;
            final int region = transform & 0xFFF;
            int width = this.regionWidth[region];
            int height = this.regionHeight[region];
            int drawTransform = 0;
            // The 0x1000 and 0x3000 cases draw the region with its sides exchanged, so width and
            // height are swapped, and the anchor shift below uses the swapped size.
            switch (flags & 0x3000) {
                case 8192: {
                    drawTransform = Sprite.transformTable[2][mirror];
                    break;
                }
                case 4096: {
                    drawTransform = Sprite.transformTable[3][mirror];
                    width = this.regionHeight[region];
                    height = this.regionWidth[region];
                    break;
                }
                case 12288: {
                    drawTransform = Sprite.transformTable[1][mirror];
                    width = this.regionHeight[region];
                    height = this.regionWidth[region];
                    break;
                }
                default: {
                    drawTransform = Sprite.transformTable[0][mirror];
                    break;
                }
            }
            if ((flags & Integer.MIN_VALUE) != 0x0) {
                x -= width;
            }
            if ((flags & 0x40000000) != 0x0) {
                y -= height;
            }
            graphics.drawRegion(this.frames[frame], this.regionX[region], this.regionY[region], this.regionWidth[region], this.regionHeight[region], drawTransform, x, y, anchor);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the transform exactly as drawFrame does, then draws only where the drawn rectangle
     * overlaps the clip rectangle, returning early when they do not touch. The clip set here stays
     * on graphics afterwards.
     */
    public void drawClipped(final Graphics graphics, int x, int y, final int transform, final int frame, final int anchor, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        try {
            int mirror = 0;
            if (((transform >> 31 & 0x1) ^ (transform >> 15 & 0x1)) != 0x0) {
                mirror = 1;
            }
            if (((transform >> 30 & 0x1) ^ (transform >> 14 & 0x1)) != 0x0) {
                mirror = ((mirror > 0) ? 3 : 2);
            }
            final int flags = transform;
            final int region = transform & 0xFFF;
            int width = this.regionWidth[region];
            int height = this.regionHeight[region];
            int drawTransform = 0;
            switch (flags & 0x3000) {
                case 8192: {
                    drawTransform = Sprite.transformTable[2][mirror];
                    break;
                }
                case 4096: {
                    drawTransform = Sprite.transformTable[3][mirror];
                    width = this.regionHeight[region];
                    height = this.regionWidth[region];
                    break;
                }
                case 12288: {
                    drawTransform = Sprite.transformTable[1][mirror];
                    width = this.regionHeight[region];
                    height = this.regionWidth[region];
                    break;
                }
                default: {
                    drawTransform = Sprite.transformTable[0][mirror];
                    break;
                }
            }
            if ((flags & Integer.MIN_VALUE) != 0x0) {
                x -= width;
            }
            if ((flags & 0x40000000) != 0x0) {
                y -= height;
            }
            int visibleX = x;
            int visibleWidth = width;
            int visibleY = y;
            int visibleHeight = height;
            if (x + width <= clipX || x >= clipX + clipWidth || y + height <= clipY || y >= clipY + clipHeight) {
                return;
            }
            // Intersects the drawn rectangle with the clip: x = 10 and width 20 against clipX 15
            // and clipWidth 100 give visibleX 15 and visibleWidth 15.
            if (visibleX < clipX) {
                visibleX = clipX;
                visibleWidth = width - (clipX - x);
            }
            if (x + width > clipX + clipWidth) {
                visibleWidth = clipX + clipWidth - visibleX;
            }
            if (visibleY < clipY) {
                visibleY = clipY;
                visibleHeight = height - (clipY - y);
            }
            if (y + height > clipY + clipHeight) {
                visibleHeight = clipY + clipHeight - visibleY;
            }
            graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
            // Drawn anchored at top-left, so the adjusted x, y matches the rectangle the clip was
            // computed from.
            graphics.drawRegion(this.frames[frame], this.regionX[region], this.regionY[region], this.regionWidth[region], this.regionHeight[region], drawTransform, x, y, 4 | 0x10);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the sprite in the cache; free both releases it and clears its slot.
     */
    public void release() {
        this.regionX = null;
        this.regionY = null;
        this.regionWidth = null;
        this.regionHeight = null;
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
        }
        this.frames = null;
    }

    /**
     * Reads a short header and a region count, then for each region two signed shorts for position
     * and two bytes for size. Sizes are treated as unsigned: a byte read as -56 becomes 200, so
     * sizes range from 0 to 255.
     */
    private void readData(final DataInputStream dataInputStream, final int resourceId) throws Exception {
        byte[] imageData = null;
        this.header = dataInputStream.readShort();
        this.regionCount = dataInputStream.readShort();
        this.regionX = new short[this.regionCount];
        this.regionY = new short[this.regionCount];
        this.regionWidth = new short[this.regionCount];
        this.regionHeight = new short[this.regionCount];
        for (int i = 0; i < this.regionCount; ++i) {
            this.regionX[i] = dataInputStream.readShort();
            this.regionY[i] = dataInputStream.readShort();
            this.regionWidth[i] = (short)dataInputStream.readByte();
            if (this.regionWidth[i] < 0) {
                this.regionWidth[i] += 256;
            }
            this.regionHeight[i] = (short)dataInputStream.readByte();
            if (this.regionHeight[i] < 0) {
                this.regionHeight[i] += 256;
            }
        }
        // A frame count above one is followed by the offset and length of the chunk that each
        // later frame replaces.
        this.frameCount = dataInputStream.readByte();
        short chunkOffset = 0;
        short chunkLength = 0;
        byte[] chunk = null;
        this.frames = new Image[this.frameCount];
        if (this.frameCount > 1) {
            chunkOffset = dataInputStream.readShort();
            chunkLength = dataInputStream.readShort();
        }
        // For example, resource 57 reads entry 7 of /res/sptpng5.bin.
        if (GameScreen.assetVariant == 2) {
            imageData = ResourceUtils.readBytes("/res/sptpng" + resourceId / 10 + ".bin", resourceId % 10);
        }
        for (int j = 0; j < this.frameCount; ++j) {
            if (GameScreen.assetVariant == 2) {
                // Later frames patch a chunk of the first frame's PNG data
                if (j > 0) {
                    if (chunk == null) {
                        chunk = new byte[chunkLength];
                    }
                    dataInputStream.readFully(chunk);
                    // Patches accumulate in the same buffer, so each frame is frame 0 with every
                    // chunk up to it applied. The chunk buffer is allocated once and reused.
                    System.arraycopy(chunk, 0, imageData, chunkOffset, chunkLength);
                }
                this.frames[j] = Image.createImage(imageData, 0, imageData.length);
            }
            // This variant loads the same PNG for every frame.
            if (GameScreen.assetVariant == 1) {
                this.frames[j] = ResourceUtils.loadImage("/res/" + resourceId + ".png", -1);
            }
            // Resource 4 keeps its colours. Any other sprite decoded in variant 2 while the intro
            // flag is set is converted to grayscale and sets GameFlow.unloadAnimPending.
            if (GameFlow.introActive && resourceId != 4 && GameScreen.assetVariant == 2) {
                this.frames[j] = ImageUtil.getInstance().toGrayscale(this.frames[j]);
                GameFlow.unloadAnimPending = true;
            }
        }
        imageData = null;
        chunk = null;
        // This needs a decoded first frame: with a frame count of zero, or with assetVariant
        // neither 1 nor 2, reading frame 0 throws and the constructor fails.
        this.frameWidth = this.frames[0].getWidth();
        this.frameHeight = this.frames[0].getHeight();
    }

    /**
     * A cache hit only updates the state through touch. On a miss, one leading byte of the stream
     * opened for this index is skipped before the sprite data. A failure is printed, and if it
     * happens before the sprite is built, the caller gets null.
     */
    public static Sprite loadSprite(final String path, final int index, final int state) {
        if (Sprite.cache[index] != null) {
            touch(index, state);
            return Sprite.cache[index];
        }
        try {
            final DataInputStream stream = ResourceUtils.openStream(path, index);
            stream.read();
            Sprite.cache[index] = new Sprite(stream, index);
            stream.close();
            Sprite.cache[index].id = index;
            Sprite.cacheState[index] = state;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return Sprite.cache[index];
    }

    /**
     * Bits 15 and 14 request horizontal and vertical mirroring; bits 31 and 30 toggle them while
     * moving the position left or up by the region size. Rotation bits are not read, and pixels
     * always come from the first frame. A positive rowAmplitude selects the row wave, otherwise a
     * positive columnAmplitude selects the column wave, and otherwise the tint pass runs.
     */
    public void drawEffect(final Graphics graphics, int x, int y, final int transform, final int frame, final int rowAmplitude, final int columnAmplitude, final int period, final int alpha, final boolean invert, final boolean solid, final int color) {
        final int shiftX = 0;
        final int shiftY = 0;
        int flipH = transform & 0x8000;
        int flipV = transform & 0x4000;
        final int flags = transform;
        final int region = transform & 0xFFF;
        final short height = this.regionHeight[region];
        final short width = this.regionWidth[region];
        final short srcY = this.regionY[region];
        final short srcX = this.regionX[region];
        if ((flags & Integer.MIN_VALUE) != 0x0) {
            x -= width;
            if (flipH != 0) {
                flipH = 0;
            }
            else {
                flipH |= 0x8000;
            }
        }
        if ((flags & 0x40000000) != 0x0) {
            y -= height;
            if (flipV != 0) {
                flipV = 0;
            }
            else {
                flipV |= 0x4000;
            }
        }
        if (rowAmplitude > 0) {
            this.drawRows(graphics, width, height, flipH, flipV, shiftX, srcX, srcY, x, y, period, rowAmplitude);
        }
        else if (columnAmplitude > 0) {
            this.drawColumns(graphics, width, height, flipH, flipV, shiftY, shiftX, srcX, srcY, x, y, period, columnAmplitude);
        }
        else {
            this.drawTintedPixels(graphics, width, height, srcX, srcY, flipH, flipV, x, y, alpha, invert, solid, color);
        }
    }

    // Draws the region row by row, shifting alternating bands of rows sideways
    private void drawRows(final Graphics graphics, final int width, final int height, final int flipH, final int flipV, final int shift, final int srcX, final int srcY, final int x, final int y, final int period, final int amplitude) {
        final int[] rgb = new int[width];
        final int[] row = new int[width];
        int lastRow = -1;
        for (int i = 0; i < height; ++i) {
            int srcRow;
            if (flipV != 0) {
                srcRow = srcY + height - i - 1;
            }
            else {
                srcRow = srcY + i;
            }
            if (lastRow != srcRow) {
                this.frames[0].getRGB(rgb, 0, width, srcX, srcRow, width, 1);
                for (int j = 0; j < rgb.length; ++j) {
                    // Pixels whose RGB is exactly 0xFF00FF get alpha 0, so drawRGB with
                    // processAlpha true skips them. This key is fixed here and does not use
                    // transparentColor.
                    if ((rgb[j] & 0xFFFFFF) == 0xFF00FF) {
                        rgb[j] &= 0xFFFFFF;
                    }
                }
            }
            if (flipH != 0) {
                for (int k = 0; k < width; ++k) {
                    row[k] = rgb[rgb.length - 1 - k];
                }
            }
            else {
                for (int l = 0; l < width; ++l) {
                    row[l] = rgb[l];
                }
            }
            lastRow = srcRow;
            // Bands follow screen rows, not sprite rows: with period 8, screen rows 0-3 move left
            // by amplitude and rows 4-7 move right. A period of 0 throws ArithmeticException.
            if ((y + i) % period >= period / 2) {
                graphics.drawRGB(row, 0, width, x + amplitude, y + i, width, 1, true);
            }
            else {
                graphics.drawRGB(row, 0, width, x - amplitude, y + i, width, 1, true);
            }
        }
    }

    // Draws the region column by column, shifting alternating bands of columns up and down
    private void drawColumns(final Graphics graphics, final int width, final int height, final int flipH, final int flipV, final int shiftY, final int shiftX, final int srcX, final int srcY, final int x, final int y, final int period, final int amplitude) {
        final int[] rgb = new int[height];
        final int[] column = new int[height];
        int lastColumn = -1;
        for (int i = 0; i < width; ++i) {
            int srcColumn;
            if (flipH != 0) {
                srcColumn = srcX + width - i - 1;
            }
            else {
                srcColumn = srcX + i;
            }
            if (lastColumn != srcColumn) {
                this.frames[0].getRGB(rgb, 0, 1, srcColumn, srcY, 1, height);
                for (int j = 0; j < rgb.length; ++j) {
                    if ((rgb[j] & 0xFFFFFF) == 0xFF00FF) {
                        rgb[j] &= 0xFFFFFF;
                    }
                }
            }
            if (flipV != 0) {
                for (int k = 0; k < height; ++k) {
                    column[k] = rgb[rgb.length - 1 - k];
                }
            }
            else {
                for (int l = 0; l < height; ++l) {
                    column[l] = rgb[l];
                }
            }
            lastColumn = srcColumn;
            // The same banding along screen columns: the first half of each period moves up by
            // amplitude, the second half down.
            if ((x + i) % period >= period / 2) {
                graphics.drawRGB(column, 0, 1, x + i, y + amplitude, 1, height, true);
            }
            else {
                graphics.drawRGB(column, 0, 1, x + i, y - amplitude, 1, height, true);
            }
        }
    }

    /**
     * Reads the whole region into one array and recolours every pixel that is not the transparent
     * colour. It then mirrors the result into flipped and draws that with alpha processing.
     */
    private void drawTintedPixels(final Graphics graphics, final int width, final int height, final int srcX, final int srcY, final int flipH, final int flipV, final int x, final int y, final int alpha, final boolean invert, final boolean solid, final int color) {
        final int[] rgb = new int[width * height];
        final int[] flipped = new int[width * height];
        this.frames[0].getRGB(rgb, 0, width, srcX, srcY, width, height);
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) == Sprite.transparentColor) {
                rgb[i] &= 0xFFFFFF;
            }
            else if (solid) {
                rgb[i] = (color | alpha << 24);
            }
            else if (invert) {
                rgb[i] = ~(rgb[i] & 0xFFFFFF);
            }
            else {
                // The source alpha is ANDed with alpha, so an opaque pixel with alpha 0x80 ends up
                // at 0x80.
                rgb[i] &= (0xFFFFFF | alpha << 24);
            }
        }
        System.arraycopy(rgb, 0, flipped, 0, flipped.length);
        if (flipH != 0) {
            for (int j = 0; j < height; ++j) {
                for (int k = 0; k < width; ++k) {
                    flipped[k + j * width] = rgb[j * width + width - k - 1];
                }
            }
            // The vertical flip below reads rgb, so it must hold the mirrored pixels too.
            System.arraycopy(flipped, 0, rgb, 0, rgb.length);
        }
        if (flipV != 0) {
            // Reverses row order from rgb into flipped; with neither flip, flipped is just the
            // plain copy made above.
            for (int col = 0; col < width; ++col) {
                for (int row = 0; row < height; ++row) {
                    flipped[col + row * width] = rgb[col + (height - row - 1) * width];
                }
            }
        }
        graphics.drawRGB(flipped, 0, width, x, y, width, height, true);
    }

    /**
     * Only the low 24 bits of a pixel are compared, so a colour with alpha bits set never matches
     * any pixel.
     */
    public static void setTransparentColor(final int color) {
        Sprite.transparentColor = color;
    }

    static {
        transformTable = new int[][] { { 0, 2, 1, 3 }, { 5, 4, 7, 6 }, { 3, 1, 2, 0 }, { 6, 7, 4, 5 } };
    }
}
