package module.ekernel.animation;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import module.ekernel.sptset.midp2image.Sprite;
import module.utils.ResourceUtils;

/**
 * Animation read from /res/ani.bin and drawn with the regions of a sprite sheet, plus a static
 * cache indexed by animation id. Animation id N draws with sprite sheet N of /res/spt.bin, which
 * loadAnimation loads with the same state.
 *
 * ani.bin is a pack as read by ResourceUtils.openStream: int count, count int offsets (counted
 * from the end of the table), then the records. Entry N is the record of animation id N (an unused
 * id may have an empty entry). All numbers are big-endian; short is signed 16-bit, ubyte is
 * unsigned 8-bit. A record:
 *
 *   short ownerType        actor type whose figure this animation stands in for (-1: none)
 *   short spriteLeft       box around the anchor that holds every frame, used for culling
 *   short spriteTop
 *   short spriteRight
 *   short spriteBottom
 *   byte  hasBounds        1: each action carries a collision box, 0: it does not
 *   byte  hasHitBox        1: each action carries a hit box, 0: it does not
 *   short actionCount
 *   then actionCount actions, each:
 *     short frameCount
 *     short minY           top of the action's drawing, relative to the anchor
 *     short maxY           bottom of the action's drawing, relative to the anchor
 *     short boundLeft, boundTop, boundRight, boundBottom   only when hasBounds is 1
 *     short hitLeft, hitTop, hitRight, hitBottom           only when hasHitBox is 1
 *     then frameCount frames, each:
 *       ubyte partCount
 *       then partCount parts, each:
 *         ushort transform  a Sprite transform: region index in bits 0-11, rotation selector in
 *                           bits 12-13, vertical flip 0x4000, horizontal flip 0x8000
 *         short  dx         left edge of the part relative to the anchor
 *         short  dy         top edge of the part relative to the anchor
 *
 * Drawing frame f of action a at (x,y) draws each part's region at (x+dx, y+dy), by its top-left
 * corner, in the order stored. The action argument of the draw methods holds the action index in
 * its low 16 bits; bit 31 mirrors the whole frame horizontally about x and bit 30 vertically about
 * y. Example: a part at dx 4 with a region 10 wide covers x+4..x+13, and with bit 31 set it covers
 * x-14..x-5, flipped.
 */
public class Animation
{
    /**
     * A cacheState of 1 is sticky, as in Sprite: a later load never replaces it.
     */
    protected static Animation[] cache;
    protected static int[] cacheState;
    public int ownerType;
    public int spriteLeft;
    public int spriteTop;
    public int spriteRight;
    public int spriteBottom;
    public boolean hasBounds;
    public boolean hasHitBox;
    public short[] boundLeft;
    public short[] boundTop;
    public short[] boundRight;
    public short[] boundBottom;
    public short[] hitLeft;
    public short[] hitTop;
    public short[] hitRight;
    public short[] hitBottom;
    public short[] minY;
    public short[] maxY;
    protected int actionCount;
    protected short[] frameCount;
    // parts[action][frame] holds transform, dx and dy of each part in turn.
    protected short[][][] parts;
    protected Sprite sprite;

    public static void initCache(final int size) {
        Animation.cache = new Animation[size];
        Animation.cacheState = new int[size];
    }

    protected Animation(final DataInputStream dataInputStream) throws Exception {
        super();
        this.readData(dataInputStream);
    }

    private void readData(final DataInputStream dataInputStream) throws Exception {
        this.ownerType = dataInputStream.readShort();
        this.spriteLeft = dataInputStream.readShort();
        this.spriteTop = dataInputStream.readShort();
        this.spriteRight = dataInputStream.readShort();
        this.spriteBottom = dataInputStream.readShort();
        this.hasBounds = dataInputStream.readByte() != 0;
        this.hasHitBox = dataInputStream.readByte() != 0;
        this.actionCount = dataInputStream.readShort();
        this.frameCount = new short[this.actionCount];
        this.minY = new short[this.actionCount];
        this.maxY = new short[this.actionCount];
        if (this.hasBounds) {
            this.boundLeft = new short[this.actionCount];
            this.boundTop = new short[this.actionCount];
            this.boundRight = new short[this.actionCount];
            this.boundBottom = new short[this.actionCount];
        }
        if (this.hasHitBox) {
            this.hitLeft = new short[this.actionCount];
            this.hitTop = new short[this.actionCount];
            this.hitRight = new short[this.actionCount];
            this.hitBottom = new short[this.actionCount];
        }
        this.parts = new short[this.actionCount][][];
        for (int i = 0; i < this.actionCount; ++i) {
            this.frameCount[i] = dataInputStream.readShort();
            this.minY[i] = dataInputStream.readShort();
            this.maxY[i] = dataInputStream.readShort();
            if (this.hasBounds) {
                this.boundLeft[i] = dataInputStream.readShort();
                this.boundTop[i] = dataInputStream.readShort();
                this.boundRight[i] = dataInputStream.readShort();
                this.boundBottom[i] = dataInputStream.readShort();
            }
            if (this.hasHitBox) {
                this.hitLeft[i] = dataInputStream.readShort();
                this.hitTop[i] = dataInputStream.readShort();
                this.hitRight[i] = dataInputStream.readShort();
                this.hitBottom[i] = dataInputStream.readShort();
            }
            this.parts[i] = new short[this.frameCount[i]][];
            for (int j = 0; j < this.frameCount[i]; ++j) {
                this.parts[i][j] = new short[dataInputStream.readUnsignedByte() * 3];
                for (int k = 0; k < this.parts[i][j].length; ++k) {
                    this.parts[i][j][k] = dataInputStream.readShort();
                }
            }
        }
    }

    /**
     * If the animation is cached, returns it and updates its state unless that is 1. Otherwise
     * reads entry id of the pack at path and loads sprite sheet id from /res/spt.bin with the same
     * state. If reading fails, the error is printed, the slot stays null and null is returned.
     */
    public static Animation loadAnimation(final String path, final int id, final int state) {
        if (Animation.cache[id] != null) {
            if (Animation.cacheState[id] != 1) {
                Animation.cacheState[id] = state;
            }
            return Animation.cache[id];
        }
        try {
            final DataInputStream stream = ResourceUtils.openStream(path, id);
            final Animation animation = new Animation(stream);
            stream.close();
            animation.sprite = Sprite.loadSprite("/res/spt.bin", id, state);
            Animation.cache[id] = animation;
            Animation.cacheState[id] = state;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return Animation.cache[id];
    }

    public static Animation loadAnimation(final int id) {
        return loadAnimation("/res/ani.bin", id, 0);
    }

    /**
     * Returns null when the animation is not loaded.
     */
    public static Animation getAnimation(final int id) {
        return Animation.cache[id];
    }

    /**
     * The sprite sheet stays in Sprite's cache.
     */
    public static void unloadAnimation(final int id) {
        Animation.cache[id] = null;
        Animation.cacheState[id] = 0;
    }

    /**
     * Drops every animation whose state is 0, and evicts its sprite sheet from Sprite's cache.
     */
    public static void releaseAll() {
        for (int i = 0; i < Animation.cache.length; ++i) {
            if (Animation.cache[i] != null && Animation.cacheState[i] == 0) {
                Animation.cache[i] = null;
                Sprite.evict(i);
            }
        }
    }

    public int getActionCount() {
        return this.actionCount;
    }

    public short getFrameCount(final int action) {
        return this.frameCount[action & 0xFFFF];
    }

    /**
     * The number of images of the sprite sheet, which the layer argument of the draw methods
     * selects.
     */
    public int getLayerCount() {
        return this.sprite.getFrameCount();
    }

    public void draw(final Graphics graphics, final int x, final int y, final int action, final int frame, final int layer) {
        final short[] part = this.parts[action & 0xFFFF][frame];
        for (int i = 0; i < part.length; i += 3) {
            this.sprite.drawFrame(graphics, this.partX(x, action, part[i + 1]), this.partY(y, action, part[i + 2]), this.partTransform(action, part[i]), layer, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws only inside the clip rectangle; the clip stays set to the last part's visible
     * rectangle.
     */
    public void drawClipped(final Graphics graphics, final int x, final int y, final int action, final int frame, final int layer, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        final short[] part = this.parts[action & 0xFFFF][frame];
        for (int i = 0; i < part.length; i += 3) {
            this.sprite.drawClipped(graphics, this.partX(x, action, part[i + 1]), this.partY(y, action, part[i + 2]), this.partTransform(action, part[i]), layer, Graphics.TOP | Graphics.LEFT, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws each part through Sprite.drawEffect, without solid colouring.
     */
    public void drawEx(final Graphics graphics, final int x, final int y, final int action, final int frame, final int layer, final int rowAmplitude, final int columnAmplitude, final int period, final int alpha, final boolean invert) {
        final short[] part = this.parts[action & 0xFFFF][frame];
        for (int i = 0; i < part.length; i += 3) {
            this.sprite.drawEffect(graphics, this.partX(x, action, part[i + 1]), this.partY(y, action, part[i + 2]), this.partTransform(action, part[i]), layer, rowAmplitude, columnAmplitude, period, alpha, invert, false, 0);
        }
    }

    /**
     * Draws each part through Sprite.drawEffect, without inversion; solid paints every visible
     * pixel in color at alpha. The wave period is 1.
     */
    public void drawEx(final Graphics graphics, final int x, final int y, final int action, final int frame, final int layer, final int rowAmplitude, final int columnAmplitude, final int alpha, final boolean solid, final int color) {
        final short[] part = this.parts[action & 0xFFFF][frame];
        for (int i = 0; i < part.length; i += 3) {
            this.sprite.drawEffect(graphics, this.partX(x, action, part[i + 1]), this.partY(y, action, part[i + 2]), this.partTransform(action, part[i]), layer, rowAmplitude, columnAmplitude, 1, alpha, false, solid, color);
        }
    }

    // Mirrored, the part's left edge dx becomes its right edge -dx; Sprite then moves it left by
    // the region's width.
    private int partX(final int x, final int action, final int dx) {
        if ((action & Integer.MIN_VALUE) != 0) {
            return x - dx;
        }
        return x + dx;
    }

    private int partY(final int y, final int action, final int dy) {
        if ((action & 0x40000000) != 0) {
            return y - dy;
        }
        return y + dy;
    }

    // The part's own transform (16 bits, read unsigned) with the action's bits 31 and 30.
    private int partTransform(final int action, final short transform) {
        return (transform & 0xFFFF) | (action & 0xC0000000);
    }
}
