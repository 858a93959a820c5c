/*
 * Converts images to ARGB int arrays and back, and builds a grayscale copy from a weighted
 * luminance of each pixel while keeping its alpha byte. Callers use one lazily created shared
 * instance.
 */
package pzg.extend.gameUtil;

import javax.microedition.lcdui.Image;

public class ImageUtil {
    private static ImageUtil instance;
    
    public static ImageUtil getInstance() {
        if (instance == null)
            instance = new ImageUtil();
        return instance;
    }

    public int[] toRgbArray(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];

        // With a scan length of w, the array is filled row by row, so pixel (x, y) sits at index y
        // * w + x.
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    public Image createImage(int[] rgb, int w, int h) {
        // processAlpha is true, so the top byte of each int is used as transparency.
        Image img = Image.createRGBImage(rgb, w, h, true);
        return img;
    }

    public Image toGrayscale(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int a = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        int[] rgb = toRgbArray(img);

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int p = rgb[i * w + j];
                // Magenta key colour pixels lose their alpha
                if ((p & 0xFFFFFF) == 16711935) {
                    a = (p & 0xFFFFFF) >> 24;
                } else {
                    // The arithmetic shift sign-extends, so an opaque pixel gives a = -1. Shifting
                    // that back left by 24 still yields exactly 0xFF000000.
                    a = (p & 0xFF000000) >> 24;
                }

                r = (p & 0xFF0000) >> 16;
                g = (p & 0xFF00) >> 8;
                b = p & 0xFF;

                // Pure red (255, 0, 0) gives 0.299 * 255 = 76.2, which truncates to gray 76 in all
                // three channels.
                int gray = (int) (0.299D * r + 0.587D * g + 0.114D * b);

                rgb[i * w + j] = a << 24 | gray << 16 | gray << 8
                    | gray;
            }
        }
        return createImage(rgb, w, h);
    }
}
