/*
 * Builds a new image whose pixels are the luminance of the source pixels, keeping each pixel's
 * alpha. One shared instance does the work. The pure-magenta pixel value gets alpha 0, so it
 * becomes fully transparent in the result.
 */
package pzg.extend.text;

import javax.microedition.lcdui.Image;

/**
 *
 * 灰度滤镜，用于将图像转换为黑白
 *
 */
public final class GrayscaleFilter {

    private static GrayscaleFilter instance;

    public static GrayscaleFilter getInstance() {
        if (instance == null) {
            instance = new GrayscaleFilter();
        }
        return instance;
    }

    public final Image toGrayscale(Image src) {
        int width = src.getWidth();
        int height = src.getHeight();

        // Create RGB array
        int[] rgb = new int[src.getWidth() * src.getHeight()];
        src.getRGB(rgb, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        int alpha;
        int green;
        int red;
        int blue;
        int temp;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                temp = rgb[y * width + x];
                // For RGB exactly 0xFF00FF, the masked value has no bits above 23, so the shift
                // gives alpha 0 and the pixel becomes transparent.
                if ((temp & 0x00ffffff) == 0x00ff00ff) {
                    alpha = (temp & 0x00ffffff) >> 24;
                } else {
                    // The arithmetic shift can give a negative number, but shifting back left by
                    // 24 restores the same top byte.
                    alpha = temp >> 24;
                }
                red = (temp >> 16) & 0xff;
                green = (temp >> 8) & 0xff;
                blue = temp & 0xff;
                // Weighted luminance truncated to an int; pure red 255 gives 255*0.299 = 76.2,
                // stored as 76 in all three channels.
                temp = (int) (red * .299 + green * .587 + blue * .114);
                rgb[y * width + x] = (alpha << 24) | (temp << 16) | (temp << 8) | temp;
            }
        }

        return Image.createRGBImage(rgb, src.getWidth(), src.getHeight(), true);
    }
}
