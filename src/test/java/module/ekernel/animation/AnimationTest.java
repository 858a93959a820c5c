package module.ekernel.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import emu.Host;

/** An animation from /res/ani.bin drawn with the regions of its sprite sheet. */
public class AnimationTest {

    private static final int RED = 0xff0000;

    @BeforeClass
    public static void writePacks() throws Exception {
        File dir = new File("target/animation-res");
        new File(dir, "res").mkdirs();
        // sheet image: blue, with a red 6x4 block at (2,3) that region 0 cuts out
        BufferedImage png = new BufferedImage(10, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                png.setRGB(x, y, x >= 2 && x < 8 && y >= 3 && y < 7 ? RED : 0x0000ff);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        // /res/sptpng0.bin entry 0 holds sheet 0's PNG (an entry's length is the next offset minus its own)
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "res/sptpng0.bin")));
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.close();
        // /res/spt.bin entry 0: a skipped byte, header, 1 region (x 2, y 3, w 6, h 4), 1 frame
        out = new DataOutputStream(new FileOutputStream(new File(dir, "res/spt.bin")));
        out.writeInt(1);
        out.writeInt(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(3);
        out.writeByte(6);
        out.writeByte(4);
        out.writeByte(1);
        out.close();
        // /res/ani.bin entry 0: no owner, box, no bounds or hit box, 1 action of 1 frame with
        // 1 part = region 0 at dx 4, dy -6
        out = new DataOutputStream(new FileOutputStream(new File(dir, "res/ani.bin")));
        out.writeInt(1);
        out.writeInt(0);
        out.writeShort(-1);
        out.writeShort(-10);
        out.writeShort(-6);
        out.writeShort(10);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(-6);
        out.writeShort(-2);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(4);
        out.writeShort(-6);
        out.close();
        Host.start(null, dir);
    }

    @Test
    public void drawsThePartWhereTheFramePlacesItAndMirroredWithBit31() throws Exception {
        Host.call(Host.type("module.ekernel.sptset.midp2image.Sprite"), "initCache", 100);
        Class<?> animations = Host.type("module.ekernel.animation.Animation");
        Host.call(animations, "initCache", 10);
        Object animation = Host.call(animations, "loadAnimation", "/res/ani.bin", 0, 0);
        assertNotNull(animation);
        Class<?> images = Host.type("javax.microedition.lcdui.Image");
        // drawn at (20,20): the 6x4 part covers x 24..29, y 14..17; with bit 31 x 10..15 (20-4-6 .. 20-4-1)
        int[][] cases = { { 0, 24 }, { 0x80000000, 10 } };
        for (int[] c : cases) {
            Object image = Host.call(images, "createImage", 40, 40);
            Object graphics = Host.call(image, "getGraphics");
            Host.call(graphics, "setColor", 0);
            Host.call(graphics, "fillRect", 0, 0, 40, 40);
            Host.call(animation, "draw", graphics, 20, 20, c[0], 0, 0);
            int[] pixels = new int[40 * 40];
            Host.call(image, "getRGB", pixels, 0, 40, 0, 0, 40, 40);
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    boolean inPart = x >= c[1] && x < c[1] + 6 && y >= 14 && y < 18;
                    assertEquals("action " + Integer.toHexString(c[0]) + " pixel " + x + "," + y,
                            inPart ? RED : 0, pixels[y * 40 + x] & 0xffffff);
                }
            }
        }
    }
}
