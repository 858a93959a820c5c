/*
 * Loads a grid map made of several layers from a data stream and draws it through a shared
 * off-screen cache that wraps around, so scrolling repaints only the cells that newly come into
 * view. load reads a resource table and loads the images and animations it lists. It then reads
 * the grid size and each layer, and finally sizes the cache from the view and cell size. Grid
 * size, cell size, scroll offset and the cache are static fields, so every instance shares them
 * and the most recently loaded map sets them. paint blits the cached area and then updates each
 * layer, while paintAll and paintClipped have the layers draw straight onto the target.
 */
package module.ekernel.map.mutilayers;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.extend.game.GameFlow;
import app.extend.game.GameScreen;
import pzg.extend.gameUtil.ImageUtil;

public class MultiLayerMap
{
    public int viewWidth;
    public int viewHeight;
    /**
     * Scroll position in world pixels, shared by all maps. paint adds its own dx, dy to it;
     * paintAll and paintClipped use it as it is.
     */
    public static int offsetX;
    public static int offsetY;
    public static int columns;
    public static int rows;
    public static int cellWidth;
    public static int cellHeight;
    protected int layerCount;
    protected Image[] tileImages;
    protected AnimationRef[] animations;
    protected String[] resourceNames;
    protected int[] resourceTypes;
    protected int[] resourceArgs;
    protected Layer[] layers;
    /**
     * World-pixel left and top edges of the first and last cached cell columns and rows. A
     * negative cacheColumn marks the cache as empty, so the next paintViewport fills it
     * completely.
     */
    private static int cacheColumn;
    private static int cacheRow;
    private static int cacheColumnEnd;
    private static int cacheRowEnd;
    /**
     * One off-screen image, kept across release and treated as a ring: world pixel x sits at x
     * modulo its width, and y likewise modulo its height.
     */
    private static Image cacheImage;
    private static Graphics cacheGraphics;

    public MultiLayerMap(final int width, final int height) {
        super();
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * The order matters: loadResources needs the types that readResourceTable reads, and initCache
     * divides by the cell size that readLayers sets. An IOException is printed and swallowed, and
     * the remaining steps are not run.
     */
    public void load(final DataInputStream dataInputStream) {
        try {
            this.readResourceTable(dataInputStream);
            this.loadResources();
            this.readLayers(dataInputStream);
            this.initCache(this.viewWidth, this.viewHeight);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Skips three 4-byte ints, then reads a short count. For each resource it reads a UTF name, an
     * int type and an int argument, so the three arrays stay parallel by index.
     */
    protected void readResourceTable(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        final int count = dataInputStream.readShort();
        // The arrays are filled only when the count is positive; otherwise they are left empty.
        if (count > 0) {
            this.resourceNames = new String[count];
            this.resourceTypes = new int[count];
            this.resourceArgs = new int[count];
            for (int i = 0; i < count; ++i) {
                this.resourceNames[i] = dataInputStream.readUTF();
                this.resourceTypes[i] = dataInputStream.readInt();
                this.resourceArgs[i] = dataInputStream.readInt();
            }
            return;
        }
        this.resourceNames = new String[0];
        this.resourceTypes = new int[0];
        this.resourceArgs = new int[0];
    }

    /**
     * Counts type-1 and type-22 entries first so both arrays get their exact size, then loads them
     * in table order; entries of any other type are skipped. For example, types {1, 5, 22, 1} give
     * two images and one animation, and tileImages[1] comes from the fourth entry.
     */
    protected void loadResources() throws IOException {
        int imageCount = 0;
        int animationCount = 0;
        for (int i = 0; i < this.resourceTypes.length; ++i) {
            switch (this.resourceTypes[i]) {
                case 1: {
                    ++imageCount;
                    continue;
                }
                case 22: {
                    ++animationCount;
                    continue;
                }
            }
        }
        this.tileImages = new Image[imageCount];
        this.animations = new AnimationRef[animationCount];
        int imageIndex = 0;
        int animationIndex = 0;
        for (int i = 0; i < this.resourceNames.length; ++i) {
            switch (this.resourceTypes[i]) {
                case 1: {
                    this.tileImages[imageIndex++] = this.loadImage("/res" + this.resourceNames[i]);
                    // imageIndex has already moved past the image just loaded, hence the minus one
                    // when swapping in its grayscale copy.
                    if (GameFlow.introActive && GameScreen.assetVariant == 2) {
                        this.tileImages[imageIndex - 1] = ImageUtil.getInstance().toGrayscale(this.tileImages[imageIndex - 1]);
                        break;
                    }
                    break;
                }
                case 22: {
                    this.animations[animationIndex++] = this.loadAnimation("/res" + this.resourceNames[i]);
                    break;
                }
            }
        }
    }

    // Skips the 14-byte header in front of the PNG data
    private Image loadImage(final String path) throws IOException {
        // path.getClass() is String.class, so the absolute path resolves from the class-path root.
        final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readShort();
        final Image image = Image.createImage(dataInputStream);
        dataInputStream.close();
        return image;
    }

    private AnimationRef loadAnimation(final String path) throws IOException {
        final AnimationRef animationRef = new AnimationRef();
        animationRef.load(path);
        return animationRef;
    }

    /**
     * Columns and rows are signed shorts, while cell size and layer count are single signed bytes.
     * Each layer starts with a type byte: 0 builds a TileLayer and 1 an ObjectLayer, and each of
     * these reads its own data. Any other code leaves the slot null and reads nothing more for
     * that layer.
     */
    protected void readLayers(final DataInputStream dataInputStream) throws IOException {
        MultiLayerMap.columns = dataInputStream.readShort();
        MultiLayerMap.rows = dataInputStream.readShort();
        MultiLayerMap.cellWidth = dataInputStream.readByte();
        MultiLayerMap.cellHeight = dataInputStream.readByte();
        this.layerCount = dataInputStream.readByte();
        this.layers = new Layer[this.layerCount];
        for (int i = 0; i < this.layerCount; ++i) {
            switch (dataInputStream.readByte()) {
                case 0: {
                    this.layers[i] = new TileLayer(this);
                    break;
                }
                case 1: {
                    this.layers[i] = new ObjectLayer(this);
                    break;
                }
            }
            if (this.layers[i] != null) {
                this.layers[i].load(dataInputStream);
            }
        }
    }

    public void setOffset(final int x, final int y) {
        MultiLayerMap.offsetX = x;
        MultiLayerMap.offsetY = y;
    }

    /**
     * Forces the next paintViewport to redraw the whole cache instead of only the newly exposed
     * strips.
     */
    public void resetCache() {
        MultiLayerMap.cacheColumn = -1;
        MultiLayerMap.cacheRow = -1;
    }

    public int getPixelWidth() {
        return MultiLayerMap.cellWidth * MultiLayerMap.columns;
    }

    public int getPixelHeight() {
        return MultiLayerMap.cellHeight * MultiLayerMap.rows;
    }

    /**
     * Takes world pixel coordinates and divides them by the cell size, so with 16-pixel cells x =
     * 40 is column 2. Layers are asked in index order and the first positive value wins. If no
     * value is positive, the last layer's value is returned; with no layers the result is 0.
     */
    public int getCellValue(final int x, final int y) {
        int value = 0;
        for (int i = 0; i < this.layerCount; ++i) {
            value = this.layers[i].getCell(x / MultiLayerMap.cellWidth, y / MultiLayerMap.cellHeight);
            if (value > 0) {
                break;
            }
        }
        return value;
    }

    /**
     * Each layer's update runs once per paint call, after the cached view has been blitted.
     */
    public void paint(final Graphics graphics, final int dx, final int dy) {
        this.paintViewport(graphics, MultiLayerMap.offsetX + dx, MultiLayerMap.offsetY + dy, this.viewWidth, this.viewHeight);
        for (int i = 0; i < this.layerCount; ++i) {
            this.layers[i].update();
        }
    }

    /**
     * Bypasses the cache: after the clip is set to the whole view, every layer draws straight onto
     * graphics at the current offset and receives the given clip rectangle.
     */
    public void paintClipped(final Graphics graphics, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        for (int i = 0; i < this.layerCount; ++i) {
            this.layers[i].paintClipped(graphics, MultiLayerMap.offsetX, MultiLayerMap.offsetY, this.viewWidth, this.viewHeight, clipX, clipY, clipWidth, clipHeight);
        }
    }

    public void paintAll(final Graphics graphics) {
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        for (int i = 0; i < this.layerCount; ++i) {
            this.layers[i].paint(graphics, MultiLayerMap.offsetX, MultiLayerMap.offsetY, this.viewWidth, this.viewHeight);
        }
    }

    /**
     * The static cache image and its Graphics are left in place, so the next map loaded reuses
     * them.
     */
    public void release() {
        for (int i = 0; i < this.layerCount; ++i) {
            this.layers[i].release();
            this.layers[i] = null;
        }
        this.layers = null;
        for (int j = 0; j < this.tileImages.length; ++j) {
            this.tileImages[j] = null;
        }
        this.tileImages = null;
        for (int k = 0; k < this.animations.length; ++k) {
            this.animations[k].release();
            this.animations[k] = null;
        }
        this.animations = null;
        this.resourceNames = null;
        this.resourceTypes = null;
        this.resourceArgs = null;
        System.gc();
    }

    // Repaints only the newly exposed cells into the wrapping cache image, then blits it
    protected void paintViewport(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int cacheWidth = MultiLayerMap.cacheImage.getWidth();
        final int cacheHeight = MultiLayerMap.cacheImage.getHeight();
        MultiLayerMap.cacheGraphics.setColor(16777215);
        MultiLayerMap.cacheGraphics.setClip(0, 0, cacheWidth, cacheHeight);
        // startX rounds x down to a cell edge, and endX is the left edge of the last cell that
        // fits in the cache width from there. With 16-pixel cells and a 192-pixel cache, x = 40
        // gives startX 32 and endX 208: twelve cells, exactly the cache width.
        final int startX = x - x % MultiLayerMap.cellWidth;
        final int startY = y - y % MultiLayerMap.cellHeight;
        final int endX = cacheWidth + x - MultiLayerMap.cellWidth - (cacheWidth + x - MultiLayerMap.cellWidth) % MultiLayerMap.cellWidth;
        final int endY = cacheHeight + y - MultiLayerMap.cellHeight - (cacheHeight + y - MultiLayerMap.cellHeight) % MultiLayerMap.cellHeight;
        if (MultiLayerMap.cacheColumn < 0) {
            this.paintLayers(MultiLayerMap.cacheGraphics, startX, startY, endX, endY, cacheWidth, cacheHeight);
            MultiLayerMap.cacheColumn = startX;
            MultiLayerMap.cacheRow = startY;
            MultiLayerMap.cacheColumnEnd = endX;
            MultiLayerMap.cacheRowEnd = endY;
        }
        else {
            // Scrolling right repaints from the column after the old last one up to the new last
            // one. Scrolling left repaints from the new first column up to the one before the old
            // first. Moving x from 40 to 56 gives startX 48, and only the column at 224 is drawn.
            if (MultiLayerMap.cacheColumn != startX) {
                int fromX;
                int toX;
                if (MultiLayerMap.cacheColumn < startX) {
                    fromX = MultiLayerMap.cacheColumnEnd + MultiLayerMap.cellWidth;
                    toX = endX;
                }
                else {
                    fromX = startX;
                    toX = MultiLayerMap.cacheColumn - MultiLayerMap.cellWidth;
                }
                // The column strip uses the new row range and the row strip below uses the new
                // column range, so a diagonal move leaves no corner unpainted.
                this.paintLayers(MultiLayerMap.cacheGraphics, fromX, startY, toX, endY, cacheWidth, cacheHeight);
                MultiLayerMap.cacheColumn = startX;
                MultiLayerMap.cacheColumnEnd = endX;
            }
            if (MultiLayerMap.cacheRow != startY) {
                int fromY;
                int toY;
                if (MultiLayerMap.cacheRow < startY) {
                    fromY = MultiLayerMap.cacheRowEnd + MultiLayerMap.cellHeight;
                    toY = endY;
                }
                else {
                    fromY = startY;
                    toY = MultiLayerMap.cacheRow - MultiLayerMap.cellHeight;
                }
                this.paintLayers(MultiLayerMap.cacheGraphics, startX, fromY, endX, toY, cacheWidth, cacheHeight);
                MultiLayerMap.cacheRow = startY;
                MultiLayerMap.cacheRowEnd = endY;
            }
        }
        // The view's left edge falls at x modulo the cache width and its right edge at (x + width)
        // modulo it; when the right wraps to a smaller value, the view crosses the cache edge and
        // is drawn in pieces. With cache 192, width 176 and x 40, srcX is 40 and wrapX 24, so 152
        // pixels come from 40..191 and the last 24 from 0..23, drawn at 152.
        final int srcX = x % cacheWidth;
        final int srcY = y % cacheHeight;
        final int wrapX = (x + width) % cacheWidth;
        final int wrapY = (y + height) % cacheHeight;
        graphics.setClip(0, 0, width, height);
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                this.drawCacheTile(graphics, srcX, srcY, width, height, 0, 0);
            }
            else {
                this.drawCacheTile(graphics, srcX, srcY, width, height - wrapY, 0, 0);
                this.drawCacheTile(graphics, srcX, 0, width, wrapY, 0, height - wrapY);
            }
        }
        else if (wrapY > srcY) {
            this.drawCacheTile(graphics, srcX, srcY, width - wrapX, height, 0, 0);
            this.drawCacheTile(graphics, 0, srcY, wrapX, height, width - wrapX, 0);
        }
        else {
            // Both axes wrap, so the view is assembled from the four corners of the cache.
            this.drawCacheTile(graphics, srcX, srcY, width - wrapX, height - wrapY, 0, 0);
            this.drawCacheTile(graphics, srcX, 0, width - wrapX, wrapY, 0, height - wrapY);
            this.drawCacheTile(graphics, 0, srcY, wrapX, height - wrapY, width - wrapX, 0);
            this.drawCacheTile(graphics, 0, 0, wrapX, wrapY, width - wrapX, height - wrapY);
        }
    }

    protected void paintLayers(final Graphics graphics, final int left, final int top, final int right, final int bottom, final int cacheWidth, final int cacheHeight) {
        for (int i = 0; i < this.layerCount; ++i) {
            this.layers[i].paintRegion(graphics, left, top, right, bottom, cacheWidth, cacheHeight);
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole cache shifted so that cache point
     * (srcX, srcY) lands on (destX, destY), anchored LEFT | TOP.
     */
    private final void drawCacheTile(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(MultiLayerMap.cacheImage, destX - srcX, destY - srcY, 4 | 0x10);
    }

    /**
     * Makes the cache one cell larger than the view rounded up to whole cells, because a view not
     * aligned to cells straddles one extra cell. With 16-pixel cells, a width of 176 gives 192,
     * and 170 gives 160 + 32 = 192 as well.
     */
    private void initCache(final int width, final int height) {
        // The image is created only when none exists yet, so it keeps the size worked out for the
        // first map. resetCache runs every time, so each newly loaded map repaints the cache
        // fully.
        if (MultiLayerMap.cacheImage == null) {
            int cacheWidth;
            if (width % MultiLayerMap.cellWidth == 0) {
                cacheWidth = width + MultiLayerMap.cellWidth;
            }
            else {
                cacheWidth = width - width % MultiLayerMap.cellWidth + MultiLayerMap.cellWidth * 2;
            }
            int cacheHeight;
            if (height % MultiLayerMap.cellHeight == 0) {
                cacheHeight = this.viewHeight + MultiLayerMap.cellHeight;
            }
            else {
                cacheHeight = height - height % MultiLayerMap.cellHeight + MultiLayerMap.cellHeight * 2;
            }
            MultiLayerMap.cacheImage = Image.createImage(cacheWidth, cacheHeight);
            MultiLayerMap.cacheGraphics = MultiLayerMap.cacheImage.getGraphics();
        }
        this.resetCache();
    }
}
