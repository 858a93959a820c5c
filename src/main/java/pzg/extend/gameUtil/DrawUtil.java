/*
 * Static drawing helpers for a 320-pixel-wide screen. setLayer fills one of two small ARGB strip
 * buffers with a single translucent colour, and drawLayer and sayLayer stamp that strip repeatedly
 * to cover a rectangle of any height; the band and top/bottom layer helpers build on this. parse
 * strips paired quote and bracket markers from text and leaves, in yinhaoIndex and yinhaoRGB, the
 * output positions and style codes that drawStringWithYinhao later reads to colour those
 * characters, so parse must run on the full text before it is drawn. The remaining methods draw
 * menus, pulsing arrows and clock digits, and decode packed text records.
 */
package pzg.extend.gameUtil;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.extend.game.GameScreen;

import game.basic.puzzle.PuzzleText;

import module.utils.ResourceUtils;

import rpg.basic.gameUtil.GraphicsUtil;

public class DrawUtil {
  /**
   * Row counts of the two strip buffers; each row is 320 pixels, so layer1Pixels holds 320*30 ints
   * and layer2Pixels holds 320*10.
   */
  public static int layer1Rows;
  public static int layer2Rows;
  /**
   * color, alpha and mode keep the last setLayer arguments, so a repeated call returns without
   * refilling a buffer.
   */
  public static int color;
  public static int alpha;
  public static int[] layer1Pixels;
  public static int[] layer2Pixels;
  private static int mode;
  /**
   * Call counter for drawSign's pulse.
   */
  private static int cnt;
  private static final String[] sign;
  public static boolean inYinhao;
  /**
   * Parallel vectors filled by parse: entry k of yinhaoIndex is an output position as a decimal
   * string, and entry k of yinhaoRGB is its style code, also as a string.
   */
  public static Vector yinhaoIndex;
  public static Vector yinhaoRGB;
  /**
   * Style code of the marker pair currently open during parse.
   */
  private static int rgb;
  public static int fractionIndex;
  public static String[] fractionDigits;
  
  static {
    DrawUtil.layer1Rows = 30;
    DrawUtil.layer2Rows = 10;
    DrawUtil.layer1Pixels = new int[320 * DrawUtil.layer1Rows];
    DrawUtil.layer2Pixels = new int[320 * DrawUtil.layer2Rows];
    DrawUtil.cnt = 0;
    sign = new String[] { "<", ">" };
    DrawUtil.inYinhao = false;
    DrawUtil.yinhaoIndex = new Vector();
    DrawUtil.yinhaoRGB = new Vector();
    DrawUtil.fractionDigits = new String[] { "51", "39", "24", "17", "00" };
  }
  
  /**
   * Maps a percentage to a 0..255 alpha byte: 261120 is 255*1024, so the product is divided by 100
   * and then shifted down by 10. For n=50, 13056000/100 gives 130560, and >>10 gives 127; n=100
   * gives 255. n must stay small, because 261120*n overflows int above about 8224.
   */
  public static int change(final int n) {
    return 261120 * n / 100 >> 10;
  }
  
  public static void setLayer(final int n, final int n2, final int n3) {
    if (DrawUtil.color == n && DrawUtil.alpha == n2 && DrawUtil.mode == n3) {
      return;
    }
    DrawUtil.mode = n3;
    DrawUtil.color = n;
    DrawUtil.alpha = n2;
    // Puts the 24-bit colour in the low bytes and the scaled alpha in the top byte; alpha 50 puts
    // 127 there.
    final int rgb = n | change(n2) << 24;
    // Only the buffer that matches mode (1 or 2) is refilled, and the first-pixel check skips a
    // fill that would change nothing.
    if (DrawUtil.layer1Pixels[0] != rgb && DrawUtil.mode == 1) {
      for (int i = 0; i < DrawUtil.layer1Pixels.length; ++i) {
        DrawUtil.layer1Pixels[i] = rgb;
      }
    }
    if (DrawUtil.layer2Pixels[0] == rgb) {
      return;
    }
    if (DrawUtil.mode != 2) {
      return;
    }
    for (int j = 0; j < DrawUtil.layer2Pixels.length; ++j) {
      DrawUtil.layer2Pixels[j] = rgb;
    }
  }
  
  /**
   * Draws the layer 1 strip over the rectangle and leaves the clip set to it; the colour is
   * whatever setLayer last filled with mode 1.
   */
  public static void setTopLayer(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
    graphics.setClip(n, n2, n3, n4);
    drawLayer(graphics, 0, 320, n, n2, n3, n4, true, 1);
  }
  
  /**
   * Same as setTopLayer, but uses layer 2, whose contents come from the last setLayer call with
   * mode 2.
   */
  public static void setBottomLayer(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
    graphics.setClip(n, n2, n3, n4);
    drawLayer(graphics, 0, 320, n, n2, n3, n4, true, 2);
  }
  
  /**
   * n is the buffer offset, n2 the scan length, n3 and n4 the target x and y, n5 and n6 the width
   * and height, b turns on alpha processing, and n7 picks layer 1 or 2; any other n7 draws
   * nothing.
   */
  public static void drawLayer(final Graphics graphics, final int n, final int n2, int n3, int n4, int n5, int n6, final boolean b, final int n7) {
    if (n5 <= 0 || n6 <= 0) {
      return;
    }
    if (n3 + n5 <= 0 || n4 + n6 <= 0) {
      return;
    }
    // A rectangle that starts left of or above the screen is trimmed to start at 0: x=-10 with
    // width 50 becomes x=0 with width 40.
    if (n3 < 0) {
      n5 += n3;
      n3 = 0;
    }
    if (n4 < 0) {
      n6 += n4;
      n4 = 0;
    }
    if (n7 == 1) {
      sayLayer(graphics, n, n2, n3, n4, n5, n6, b, DrawUtil.layer1Rows, DrawUtil.layer1Pixels);
    }
    else if (n7 == 2) {
      sayLayer(graphics, n, n2, n3, n4, n5, n6, b, DrawUtil.layer2Rows, DrawUtil.layer2Pixels);
    }
  }
  
  public static void sayLayer(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final int n7, final int[] array) {
    if (n6 < n7) {
      graphics.drawRGB(array, n, n2, n3, n4, n5, n6, b);
      return;
    }
    // The buffer has only n7 rows, so taller areas are drawn as bands of n7 rows that reuse the
    // same pixels, with a shorter final band. Height 75 with 30 rows draws bands at offsets 0, 30
    // and 60, with heights 30, 30 and 15.
    for (int i = 0; i < n6; i += n7) {
      if (i + n7 > n6) {
        graphics.drawRGB(array, n, n2, n3, n4 + i, n5, n6 - i, b);
      }
      else {
        graphics.drawRGB(array, n, n2, n3, n4 + i, n5, n7, b);
      }
    }
  }
  
  public static void setTopLayerUseDefColor() {
    // Fills layer 1 with a fixed colour at 50 percent alpha, which is alpha byte 127.
    setLayer(1718809, 50, 1);
  }
  
  public static void drawWhiteBand(final Graphics graphics, final int n, final int n2) {
    // Fills the band from layer 2, then draws its first and last rows as lines; both lines fall
    // inside the clip that setBottomLayer leaves.
    setBottomLayer(graphics, 0, n, 320, n2);
    graphics.setColor(16777215);
    graphics.drawLine(0, n, 320, n);
    graphics.setColor(16777215);
    graphics.drawLine(0, n + n2 - 1, 320, n + n2 - 1);
  }
  
  /**
   * Draws each entry of array at x=n with anchor n4, in rows n2 pixels apart starting at y; row n3
   * gets the highlight colour and a cursor frame.
   */
  public static void drawText(final Graphics graphics, final int n, final int y, final String[] array, final int n2, final int n3, final int n4) {
    for (int i = 0; i < array.length; ++i) {
      if (i == n3) {
        graphics.setColor(16771200);
        // The cursor x assumes the row is centred on a 320-wide screen: 4 characters of width 12
        // give (320-48)/2-15 = 121.
        GameScreen.cursorSprite.drawFrame(graphics, (320 - array[i].length() * GraphicsUtil.smallCharWidth) / 2 - 15, y + 2 + i * n2, 66, 0, 16 | 0x4);
      }
      else {
        graphics.setColor(16777215);
      }
      graphics.drawString(array[i], n, y + i * n2, n4);
    }
  }
  
  public static void drawGrayBand(final Graphics graphics, final int n, final int n2) {
    // Same layout as drawWhiteBand, with a different line colour.
    setBottomLayer(graphics, 0, n, 320, n2);
    graphics.setColor(10785944);
    graphics.drawLine(0, n, 320, n);
    graphics.setColor(10785944);
    graphics.drawLine(0, n + n2 - 1, 320, n + n2 - 1);
  }
  
  public static void drawSign(final Graphics graphics, final int n, final int n2, int n3) {
    // cnt reaches 5 on every fifth call; that call widens the gap by 4 (2 on each side) and
    // restarts the count, which makes the arrows pulse.
    if (++DrawUtil.cnt / 5 == 1) {
      n3 += 4;
      DrawUtil.cnt = 0;
    }
    graphics.setColor(16777215);
    // The anchors RIGHT|TOP and LEFT|TOP put the left sign's right edge and the right sign's left
    // edge each half the gap away from n.
    graphics.drawString(DrawUtil.sign[0], n - n3 / 2, n2, 8 | 0x10);
    graphics.drawString(DrawUtil.sign[1], n + n3 / 2, n2, 4 | 0x10);
  }
  
  /**
   * Returns s with the markers removed. n counts the markers skipped so far, so i-n is the
   * character's index in the result: for a‘bc’d the result is abcd, with indices 1 and 2 recorded
   * under code 0. Markers do not nest: any closer ends the run, and the latest opener sets the
   * code.
   */
  public static String parse(final String s) {
    int n = 0;
    // Both vectors are cleared first, so drawStringWithYinhao only sees the latest parse.
    DrawUtil.yinhaoIndex.removeAllElements();
    DrawUtil.yinhaoRGB.removeAllElements();
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); ++i) {
      final char char1 = s.charAt(i);
      if ("‘".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = true;
        DrawUtil.rgb = 0;
      }
      else if ("’".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = false;
      }
      else if ("（".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = true;
        DrawUtil.rgb = 1;
      }
      else if ("）".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = false;
      }
      else if ("《".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = true;
        DrawUtil.rgb = 2;
      }
      else if ("》".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = false;
      }
      else if ("“".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = true;
        DrawUtil.rgb = 3;
      }
      else if ("”".equals(String.valueOf(char1))) {
        ++n;
        DrawUtil.inYinhao = false;
        DrawUtil.rgb = -1;
      }
      else {
        sb.append(char1);
        if (DrawUtil.inYinhao) {
          // Positions and codes are stored as decimal strings, and drawStringWithYinhao looks them
          // up in the same string form.
          DrawUtil.yinhaoIndex.addElement(String.valueOf(i - n));
          DrawUtil.yinhaoRGB.addElement(new StringBuffer().append(DrawUtil.rgb).append("").toString());
        }
      }
    }
    return sb.toString();
  }
  
  /**
   * Record layout: a 2-byte value, then four 1-byte values, filling header[0..4]. A 2-byte text
   * length in bytes follows, then that many bytes of little-endian UTF-16. header needs at least
   * five slots. Returns null when the read fails.
   */
  public static String loadText(String path, final int index, final int[] header) {
    byte[] data = null;
    try {
      // A read failure is printed and leaves data null, so the method returns null.
      data = ResourceUtils.readBytes(path, index);
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    String str = null;
    if (data != null) {
      int n = 0;
      header[0] = bytesToInt(data, n, 2);
      int n2 = n + 2;
      header[1] = bytesToInt(data, n2, 1);
      header[2] = bytesToInt(data, ++n2, 1);
      header[3] = bytesToInt(data, ++n2, 1);
      header[4] = bytesToInt(data, ++n2, 1);
      // The stored length counts bytes, so halving it gives the number of characters: a length of
      // 10 gives 5.
      final int charCount = bytesToInt(data, ++n2, 2) / 2;
      n2 += 2;
      final char[] value = new char[charCount];
      for (int i = 0; i < charCount; ++i) {
        // A high byte of 0x80 or more makes bytesToInt negative, but the char cast keeps only the
        // low 16 bits, so such characters still come out right.
        value[i] = (char)bytesToInt(data, i * 2 + n2, 2);
      }
      str = new String(value);
    }
    return str;
  }
  
  // little-endian value of i bytes at offset n; the most significant byte keeps its sign
  public static int bytesToInt(final byte[] array, final int n, final int i) {
    int n2 = 0;
    // Builds the value from the top byte down and masks every byte except the first: the bytes 34
    // 12 (hex) with i=2 give 0x12, then 0x1234.
    for (int j = i - 1; j >= 0; --j) {
      final int n3 = n2 << 8;
      if (j == i - 1) {
        n2 = n3 | array[j + n];
      }
      else {
        n2 = (n3 | (array[j + n] & 0xFF));
      }
    }
    return n2;
  }
  
  public static final boolean drawStringWithYinhao(final Graphics graphics, final int n, final int y, final int n2, final int n3, final String s, final int n4, final int n5, final int n6, final int n7) {
    // Character i of s is looked up at parsed index i + n7*n5*2, so s is treated as the slice of
    // the parsed text that starts there; n7=1 and n5=10 give an offset of 20.
    final int n8 = n7 * n5 * 2;
    // Resets the clip to the full 320x240 area, which undoes any clip left by the layer helpers.
    graphics.setClip(0, 0, 320, 240);
    graphics.setColor(n6);
    int n9 = n;
    int n10 = y;
    final int length = s.length();
    // At most n4 characters are drawn; the method returns true only when that covers the whole
    // string.
    final int min = Math.min(length, n4);
    int i = 0;
    while (i < min) {
      // A recorded position picks one of four fixed colours by its code; every other position uses
      // n6.
      if (DrawUtil.yinhaoIndex.contains(String.valueOf(i + n8))) {
        if (DrawUtil.yinhaoRGB.elementAt(DrawUtil.yinhaoIndex.indexOf(String.valueOf(i + n8))).equals("0")) {
          graphics.setColor(65535);
        }
        else if (DrawUtil.yinhaoRGB.elementAt(DrawUtil.yinhaoIndex.indexOf(String.valueOf(i + n8))).equals("1")) {
          graphics.setColor(8173784);
        }
        else if (DrawUtil.yinhaoRGB.elementAt(DrawUtil.yinhaoIndex.indexOf(String.valueOf(i + n8))).equals("2")) {
          graphics.setColor(8331);
        }
        else if (DrawUtil.yinhaoRGB.elementAt(DrawUtil.yinhaoIndex.indexOf(String.valueOf(i + n8))).equals("3")) {
          graphics.setColor(6288493);
        }
      }
      else {
        graphics.setColor(n6);
      }
      final char char1 = s.charAt(i);
      // Each character is centred in a cell n2 wide; after every n5 characters, x returns to n and
      // y moves down by n3.
      graphics.drawChar(char1, n9 + (n2 - graphics.getFont().charWidth(char1) >> 1), n10, 16 | 0x4);
      if (++i % n5 == 0) {
        n9 = n;
        n10 += n3;
      }
      else {
        n9 += n2;
      }
    }
    return min >= length;
  }
  
  /**
   * Splits each field with %10 and /10, so only 0..99 fits its two slots. The glyph step is half
   * of smallCharWidth plus 2: a width of 12 gives a step of 8, which puts the digits at x and x+8,
   * the colon at x+16, and the next digits at x+24 and x+32.
   */
  public static void drawTime(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
    final int n5 = n2 % 10;
    final int n6 = n2 / 10;
    final int n7 = n % 10;
    final int n8 = n / 10;
    final int n9 = GraphicsUtil.smallCharWidth / 2 + 2;
    graphics.drawString(Integer.toString(n8), n3, n4, 16 | 0x4);
    graphics.drawString(Integer.toString(n7), n3 + n9, n4, 16 | 0x4);
    graphics.drawString(" :", n3 + n9 * 2, n4, 16 | 0x4);
    graphics.drawString(Integer.toString(n6), n3 + n9 * 3, n4, 16 | 0x4);
    graphics.drawString(Integer.toString(n5), n3 + n9 * 4, n4, 16 | 0x4);
  }
  
  public static void drawClock(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    final int n7 = n2 % 10;
    final int n8 = n2 / 10;
    final int n9 = n % 10;
    final int n10 = n / 10;
    // fractionIndex moves one entry per call and wraps to 0, so the trailing field cycles through
    // fractionDigits.
    ++DrawUtil.fractionIndex;
    if (DrawUtil.fractionIndex > DrawUtil.fractionDigits.length - 1) {
      DrawUtil.fractionIndex = 0;
    }
    // Same layout as drawTime, but using largeCharWidth, and a third field from fractionDigits
    // follows a second colon; n5 and n6 are passed straight to drawOutlined.
    final int n11 = GraphicsUtil.largeCharWidth / 2 + 2;
    PuzzleText.drawOutlined(graphics, Integer.toString(n10), n3, n4, n6, n5, 16 | 0x4);
    PuzzleText.drawOutlined(graphics, Integer.toString(n9), n3 + n11, n4, n6, n5, 16 | 0x4);
    PuzzleText.drawOutlined(graphics, " : ", n3 + n11 * 2, n4, n6, n5, 16 | 0x4);
    PuzzleText.drawOutlined(graphics, Integer.toString(n8), n3 + n11 * 3, n4, n6, n5, 16 | 0x4);
    PuzzleText.drawOutlined(graphics, Integer.toString(n7), n3 + n11 * 4, n4, n6, n5, 16 | 0x4);
    PuzzleText.drawOutlined(graphics, new StringBuffer().append(" : ").append(DrawUtil.fractionDigits[DrawUtil.fractionIndex]).toString(), n3 + n11 * 5, n4, n6, n5, 16 | 0x4);
  }
  
}
