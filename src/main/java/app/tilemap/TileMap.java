package app.tilemap;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resource.ResourceLoader;
import app.extend.game.GameScreen;
import app.extend.game.GameStateManager;
import pzg.extend.text.GrayscaleFilter;

/**
 * Multi-layer tile map renderer.
 * Supports both static tile layers and sprite layers.
 * Uses an off-screen wrapping buffer that is only redrawn at the edges uncovered by scrolling.
 */
public final class TileMap {

    // Public fields
    public int viewWidth = 240;
    public int viewHeight = 320;
    /**
     * The camera is static, so all maps share one camera position.
     */
    public static int cameraX, cameraY;
    public static int mapPixelWidth, mapPixelHeight;
    public static int tileWidth, tileHeight;

    // Layers
    private int layerCount;
    private Layer[] layers;

    // Plain tile images
    protected Image[] tileImages;

    // Tile frames (TileImage objects)
    protected TileImage[] tileFrames;

    // Resource info arrays
    private String[] resourceNames;
    private int[] resourceTypes;
    private int[] resourceFlags;

    // Scroll cache
    private static int cachedLeft;
    private static int cachedTop;
    private static int cachedRight;
    private static int cachedBottom;

    // Double buffer for paint
    private static Image buffer;
    private static Graphics bufferGraphics;

    public TileMap(int width, int height) {
    }

    /**
     * Load map from data stream
     */
    public final void load(DataInputStream data) {
        try {
            // Read header info that we currently ignore
            data.readInt();
            data.readInt();
            data.readInt();
            int resourceCount;
            if ((resourceCount = data.readShort()) >= 0) {
                // Allocate resource arrays
                resourceNames = new String[resourceCount];
                resourceTypes = new int[resourceCount];
                resourceFlags = new int[resourceCount];

                // Read resource names and IDs
                for (int i = 0; i < resourceCount; i++) {
                    resourceNames[i] = data.readUTF();
                    resourceTypes[i] = data.readInt();
                    resourceFlags[i] = data.readInt();
                }
            }

            // Count image and TileImage resources
            int bitmapCount = 0;
            int frameCount = 0;
            for (int i = 0; i < resourceTypes.length; i++) {
                switch (resourceTypes[i]) {
                    case 1: // Plain image
                        bitmapCount++;
                        break;
                    case 22: // Tile image
                        frameCount++;
                        break;
                }
            }

            // Allocate image arrays
            tileImages = new Image[bitmapCount];
            tileFrames = new TileImage[frameCount];

            // Load resources
            int bitmapIndex = 0;
            int frameIndex = 0;
            for (int i = 0; i < resourceNames.length; i++) {
                switch (resourceTypes[i]) {
                    case 1: // Plain image
                        String imagePath = "/res" + resourceNames[i];
                        DataInputStream imageStream = new DataInputStream(imagePath.getClass().getResourceAsStream(imagePath));
                        // Skip the resource header
                        imageStream.readInt();
                        imageStream.readInt();
                        imageStream.readInt();
                        imageStream.readShort();
                        Image image = Image.createImage(imageStream);
                        imageStream.close();
                        tileImages[bitmapIndex++] = image;
                        // When canPause is set and difficulty is 2, images are replaced by
                        // grayscale copies.
                        if (GameStateManager.canPause && GameScreen.difficulty == 2) {
                            tileImages[bitmapIndex - 1] = GrayscaleFilter.getInstance().toGrayscale(tileImages[bitmapIndex - 1]);
                        }
                        break;

                    case 22: // Tile image
                        TileImage tileImage = new TileImage();
                        DataInputStream frameStream = ResourceLoader.openStream("/res" + resourceNames[i], -1);
                        // Skip the resource header
                        frameStream.readInt();
                        frameStream.readInt();
                        frameStream.readInt();
                        frameStream.readShort();
                        tileImage.format = frameStream.readByte();
                        // Only format 1 carries an extra byte. It is read as unsigned, so -1
                        // becomes 255.
                        if (tileImage.format == 1) {
                            // Unsigned byte
                            tileImage.formatValue = frameStream.readByte();
                            if (tileImage.formatValue < 0) {
                                tileImage.formatValue += 256;
                            }
                        }
                        // An int is skipped between the format fields and the image data.
                        frameStream.readInt();
                        tileImage.image = Image.createImage(frameStream);
                        frameStream.close();
                        if (GameStateManager.canPause && GameScreen.difficulty == 2) {
                            tileImage.image = GrayscaleFilter.getInstance().toGrayscale(tileImage.image);
                        }
                        tileFrames[frameIndex++] = tileImage;
                        break;
                }
            }

            // Load layers
            loadLayers(data);

            // Allocate double buffer for paint()
            int w = viewWidth;
            int h = viewHeight;
            // The buffer is static and allocated only once for all instances, so its size comes
            // from the view and tile sizes present at the first load.
            if (buffer == null) {
                // The buffer is tile-aligned and always at least one tile wider and taller than
                // the view, so a view that straddles tile edges still fits inside it. Example:
                // with a 240 px view and 16 px tiles, 240 % 16 == 0 gives 256; with a 250 px view,
                // 250 - 10 + 32 gives 272.
                int bufWidth = w % tileWidth == 0 ? w + tileWidth : w - w % tileWidth + (tileWidth << 1);
                int bufHeight = h % tileHeight == 0 ? viewHeight + tileHeight : h - h % tileHeight + (tileHeight << 1);
                buffer = Image.createImage(bufWidth, bufHeight);
                bufferGraphics = buffer.getGraphics();
            }
            // A new map must never reuse edges drawn for the previous one, so the next paint
            // redraws the whole buffer.
            invalidateCache();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load layers from stream
     */
    private void loadLayers(DataInputStream data) throws IOException {
        // Read layer info
        mapPixelWidth = data.readShort();
        mapPixelHeight = data.readShort();
        // Tile sizes are read as signed bytes, so only 1..127 px gives positive sizes.
        tileWidth = data.readByte();
        tileHeight = data.readByte();

        layerCount = data.readByte();
        layers = new Layer[layerCount];

        for (int i = 0; i < layerCount; i++) {
            byte layerType = data.readByte();

            // Create layer based on type
            switch (layerType) {
                case 0:
                    layers[i] = new StaticLayer(this);
                    break;
                case 1:
                    layers[i] = new SpriteLayer(this);
                    break;
            }

            // Load layer data
            if (layers[i] != null) {
                layers[i].load(data);
            }
        }
    }

    /**
     * Set camera position directly
     */
    public final void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * Invalidate scroll cache so the next paint redraws the whole buffer
     */
    public final void invalidateCache() {
        // paint() tests only cachedLeft < 0. A negative tile-aligned left edge therefore also
        // counts as invalid and forces a full redraw.
        cachedLeft = -1;
        cachedTop = -1;
    }

    /**
     * Query tile type at world coordinates
     */
    public final int queryTile(int worldX, int worldY) {
        Layer layer = null;
        int type = 0;
        // The loop returns the first positive cell type, checked from layer 0 upward. If no layer
        // is positive, it returns the last layer's value, which may be zero or negative. With no
        // layers it returns 0.
        for (int i = 0; i < layerCount && (type = (layer = layers[i]).cellType(worldX / tileWidth, worldY / tileHeight)) <= 0; i++) {
            // Stops at the first layer reporting a positive type
        }
        return type;
    }

    /**
     * Paint the overlay of every layer at the camera position
     */
    public final void paintLayers(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < layerCount; i++) {
            Layer layer;
            (layer = layers[i]).paintOverlay(g, cameraX, cameraY, viewWidth, viewHeight);
        }
    }

    /**
     * Main paint method - draws the entire map with scrolling
     */
    public final void paint(Graphics g, int scrollX, int scrollY) {
        int x = cameraX + scrollX;
        int y = cameraY + scrollY;
        int w = viewWidth;
        int h = viewHeight;

        int bufferWidth = buffer.getWidth();
        int bufferHeight = buffer.getHeight();
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);

        // Calculate tile-aligned bounds
        int left = x - x % tileWidth;
        int top = y - y % tileHeight;
        int right = x + bufferWidth - tileWidth - (x + bufferWidth - tileWidth) % tileWidth;
        int bottom = y + bufferHeight - tileHeight - (y + bufferHeight - tileHeight) % tileHeight;

        // Update buffer with new tiles if camera moved
        if (cachedLeft < 0) {
            // Cache invalid - full redraw
            paintClipped(bufferGraphics, left, top, right, bottom, bufferWidth, bufferHeight);
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
        } else {
            // Horizontal scroll - paint new edge column
            if (cachedLeft != left) {
                int drawLeft, drawRight;
                if (cachedLeft < left) {
                    // Scrolling right - paint right edge
                    drawLeft = cachedRight + tileWidth;
                    drawRight = right;
                } else {
                    // Scrolling left - paint left edge
                    drawLeft = left;
                    drawRight = cachedLeft - tileWidth;
                }
                paintClipped(bufferGraphics, drawLeft, top, drawRight, bottom, bufferWidth, bufferHeight);
                cachedLeft = left;
                cachedRight = right;
            }
            // Vertical scroll - paint new edge row
            if (cachedTop != top) {
                int drawTop, drawBottom;
                if (cachedTop < top) {
                    // Scrolling down - paint bottom edge
                    drawTop = cachedBottom + tileHeight;
                    drawBottom = bottom;
                } else {
                    // Scrolling up - paint top edge
                    drawTop = top;
                    drawBottom = cachedTop - tileHeight;
                }
                paintClipped(bufferGraphics, left, drawTop, right, drawBottom, bufferWidth, bufferHeight);
                cachedTop = top;
                cachedBottom = bottom;
            }
        }

        // Calculate buffer source region with wrapping
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        int endX = (x + w) % bufferWidth;
        int endY = (y + h) % bufferHeight;

        // Copy buffer to screen with wrapping
        g.setClip(0, 0, w, h);
        // The view is smaller than the buffer, so endX equals srcX only when a wrap occurred.
        // Example: x=300, buffer 256, view 240 gives srcX=44 and endX=28. That is a wrap, so 212
        // columns come from 44..255 and 28 columns from 0..27.
        if (endX > srcX) {
            // No horizontal wrapping
            if (endY > srcY) {
                // No vertical wrapping
                drawBufferPart(g, srcX, srcY, w, h, 0, 0);
            } else {
                // Vertical wrap - draw bottom then top
                drawBufferPart(g, srcX, srcY, w, h - endY, 0, 0);
                drawBufferPart(g, srcX, 0, w, endY, 0, h - endY);
            }
        } else if (endY > srcY) {
            // Horizontal wrap - draw right then left
            drawBufferPart(g, srcX, srcY, w - endX, h, 0, 0);
            drawBufferPart(g, 0, srcY, endX, h, w - endX, 0);
        } else {
            // Both horizontal and vertical wrap
            drawBufferPart(g, srcX, srcY, w - endX, h - endY, 0, 0);
            drawBufferPart(g, srcX, 0, w - endX, endY, 0, h - endY);
            drawBufferPart(g, 0, srcY, endX, h - endY, w - endX, 0);
            drawBufferPart(g, 0, 0, endX, endY, w - endX, h - endY);
        }

        // Reset every layer
        for (int i = 0; i < layerCount; i++) {
            Layer layer;
            (layer = layers[i]).reset();
        }
    }

    /**
     * Paint a region of the map
     */
    public final void paintRegion(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, viewWidth, viewHeight);

        for (int i = 0; i < layerCount; i++) {
            Layer layer;
            (layer = layers[i]).paintRegion(g, cameraX, cameraY, viewWidth, viewHeight, x, y, w, h);
        }
    }

    /**
     * Release all resources
     */
    public final void release() {
        // Clear layers
        for (int i = 0; i < layerCount; i++) {
            Layer layer;
            (layer = layers[i]).clear();
            layers[i] = null;
        }
        layers = null;

        // Clear plain images
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
        tileImages = null;

        // Clear TileImage frames
        for (int i = 0; i < tileFrames.length; i++) {
            TileImage tileImage;
            (tileImage = tileFrames[i]).image = null;
            tileFrames[i] = null;
        }
        tileFrames = null;

        // Clear resource arrays
        resourceNames = null;
        resourceTypes = null;
        resourceFlags = null;

        // The GC request comes after every image reference has been dropped.
        System.gc();
    }

    /**
     * Paint all layers to graphics buffer
     */
    private void paintClipped(Graphics g, int left, int top, int right, int bottom, int width, int height) {
        for (int i = 0; i < layerCount; i++) {
            Layer layer;
            (layer = layers[i]).paintTiles(g, left, top, right, bottom, width, height);
        }
    }

    /**
     * Draw a portion of the double buffer
     */
    private final void drawBufferPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip limits the draw to the destination rectangle. The offset places buffer pixel
        // (srcX, srcY) at (destX, destY).
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }
}
