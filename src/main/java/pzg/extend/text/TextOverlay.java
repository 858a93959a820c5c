/*
 * Static drawing helpers for on-screen text layers, with all state shared through static fields.
 * setOverlayColor fills one of two ARGB pixel buffers; fillOverlay and the band painters blit that
 * buffer through drawRGB, repeating it in strips for areas taller than the buffer. parseMarkup
 * strips bracket marks from a whole text and records which output positions are coloured, and
 * drawMarkedText later reads those records page by page, so parsing must precede drawing and each
 * parse replaces the previous marks. loadText decodes a little-endian header and UTF-16 text from
 * a resource, and drawTime and drawClock lay out minute and second digits at fixed steps.
 */
package pzg.extend.text;

import detective.engine.Screen;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.resource.TextUtil;
import app.extend.game.GameScreen;
import module.utils.ResourceUtils;

public final class TextOverlay {
    /**
     * Rows held by the overlay buffer; taller areas are drawn as strips of this many rows.
     */
    private static int overlayRows = 30;

    private static int bandRows = 10;

    /**
     * Each buffer row is 240 pixels, matching the scan length of 240 passed to every drawRGB call.
     */
    private static int[] overlayPixels = new int[240 * overlayRows];

    private static int[] bandPixels = new int[240 * bandRows];

    /**
     * Colour, alpha and target from the last setOverlayColor call; a repeat of all three skips the
     * refill.
     */
    private static int overlayColor;

    private static int overlayAlpha;

    private static int overlayTarget;

    private static int reserved = 0;

    private static final String[] arrows = {"<", ">"};

    /**
     * Kept between parseMarkup calls, so an opening mark without its closer also marks the start
     * of the next text parsed.
     */
    private static boolean inMarkup = false;

    /**
     * Parallel to markedStyles: entry i of each holds, as strings, a character position in the
     * last parsed text and its style.
     */
    public static Vector markedPositions = new Vector();

    public static Vector markedStyles = new Vector();

    private static int markupStyle;

    public static int fractionIndex;

    public static String[] fractionDigits = {"51", "39", "24", "17", "00"};

    // Fills the pixel buffer of the target (1 = overlay, 2 = band) with the color; alpha is a percentage.
    public static void setOverlayColor(int color, int alpha, int target) {
        if ((overlayColor != color) || (overlayAlpha != alpha) || (overlayTarget != target)) {
            overlayTarget = target;
            overlayColor = color;
            overlayAlpha = alpha;
            // 261120 is 255 * 1024, so this is alpha * 255 / 100 rounded down, moved into the top
            // byte: 50 gives 130560 >> 10 = 127. The colour must fit in 24 bits, or it spills into
            // the alpha byte.
            int argb = (alpha * 261120 / 100 >> 10 << 24 | color);
            int index;
            int slot;
            // Only the buffer named by the target is filled, and since a fill writes every pixel,
            // a matching first pixel means the buffer already holds this value. A target other
            // than 1 or 2 updates the cache but fills nothing.
            if ((overlayPixels[0] != argb) && (overlayTarget == 1)) {
                index = 0;
                for (int length = overlayPixels.length; index < length; index++) {
                    slot = index;
                    overlayPixels[slot] = argb;
                }
            }
            if ((bandPixels[0] != argb) && (overlayTarget == 2)) {
                index = 0;
                for (int length = bandPixels.length; index < length; index++) {
                    slot = index;
                    bandPixels[slot] = argb;
                }
            }
        }
    }

    /**
     * Leaves the clip set to this rectangle; the overlay buffer must first have been filled with
     * target 1.
     */
    public static void fillOverlay(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        drawClipped(graphics, 0, 240, x, y, width, height, true, 1);
    }

    /**
     * The band always spans x 0 to 240, whatever x and width are passed.
     */
    private static void fillBand(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, y, 240, height);
        drawClipped(graphics, 0, 240, 0, y, 240, height, true, 2);
    }

    /**
     * Returns early for empty areas or areas wholly above or left of the origin; negative starts
     * are trimmed, so x = -10 with width 50 becomes x = 0 with width 40. Any target other than 1
     * or 2 draws nothing.
     */
    private static void drawClipped(Graphics graphics, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, int target) {
        if ((width <= 0) || (height <= 0) || (x + width <= 0) || (y + height <= 0)) {
            return;
        }
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (target == 1) {
            drawTiled(graphics, 0, 240, x, y, width, height, true, overlayRows, overlayPixels);
        } else if (target == 2) {
            drawTiled(graphics, 0, 240, x, y, width, height, true, bandRows, bandPixels);
        }
    }

    // Draws the area in strips no taller than the buffer holds.
    private static void drawTiled(Graphics graphics, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, int tileRows, int[] pixels) {
        // Reusing the same rows is enough because every buffer row holds identical pixels. Height
        // 25 with 10-row tiles draws rows 0 and 10 in full, then 5 rows at 20.
        if (height < tileRows) {
            graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, processAlpha);
            return;
        }
        for (int row = 0; row < height; row += tileRows) {
            if (row + tileRows > height) {
                graphics.drawRGB(pixels, offset, scanLength, x, y + row, width, height - row, processAlpha);
            } else {
                graphics.drawRGB(pixels, offset, scanLength, x, y + row, width, tileRows, processAlpha);
            }
        }
    }

    public static void resetOverlay() {
        // Fills the overlay buffer at 50 percent, an alpha byte of 127.
        setOverlayColor(1718809, 50, 1);
    }

    /**
     * The band's tint is whatever setOverlayColor last put in with target 2; before that the
     * buffer is all zero, which drawRGB with alpha processing leaves transparent.
     */
    public static void drawWhiteBand(Graphics graphics, int y, int height) {
        fillBand(graphics, 0, y, 240, height);
        graphics.setColor(16777215);
        graphics.drawLine(0, y, 240, y);
        graphics.setColor(16777215);
        graphics.drawLine(0, y + height - 1, 240, y + height - 1);
    }

    /**
     * Items are centred on x = 120. The cursor is drawn 15 pixels left of where the centred text
     * is estimated to start, from length times charWidth: 4 characters at width 12 give (240 - 48)
     * / 2 - 15 = 81.
     */
    public static void drawMenu(Graphics graphics, int x, int y, String[] items, int lineHeight, int selected, int options) {
        for (int index = 0; index < items.length; index++) {
            if (index == selected) {
                graphics.setColor(16771200);
                GameScreen.cursorSprite.drawFrame(graphics, (240 - items[index].length() * Screen.charWidth) / 2 - 15, y + 2 + index * lineHeight, 66, 0, 20);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(items[index], 120, y + index * lineHeight, 17);
        }
    }

    public static void drawGrayBand(Graphics graphics, int y, int height) {
        fillBand(graphics, 0, y, 240, height);
        graphics.setColor(10785944);
        graphics.drawLine(0, y, 240, y);
        graphics.setColor(10785944);
        graphics.drawLine(0, y + height - 1, 240, y + height - 1);
    }

    // Strips the bracket marks and records the position and style of every marked character.
    public static String parseMarkup(String text) {
        StringBuffer buffer = new StringBuffer();
        int skipped = 0;
        // Cleared first, so only the latest text's marks remain for drawMarkedText.
        markedPositions.removeAllElements();
        markedStyles.removeAllElements();
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if ("‘".equals(String.valueOf(current))) {
                // Every removed character is a mark, so index - skipped is the position in the
                // returned string: "a‘bc’d" returns "abcd" with positions 1 and 2 in style 0.
                skipped++;
                inMarkup = true;
                markupStyle = 0;
            } else if ("’".equals(String.valueOf(current))) {
                skipped++;
                inMarkup = false;
            } else if ("（".equals(String.valueOf(current))) {
                skipped++;
                inMarkup = true;
                markupStyle = 1;
            } else if ("）".equals(String.valueOf(current))) {
                skipped++;
                inMarkup = false;
            } else if ("《".equals(String.valueOf(current))) {
                skipped++;
                inMarkup = true;
                markupStyle = 2;
            } else if ("》".equals(String.valueOf(current))) {
                skipped++;
                inMarkup = false;
            } else if ("“".equals(String.valueOf(current))) {
                skipped++;
                inMarkup = true;
                markupStyle = 3;
            } else if ("”".equals(String.valueOf(current))) {
                skipped++;
                inMarkup = false;
                // Only this closing mark resets the style; the other closers just end the marked
                // span.
                markupStyle = -1;
            } else {
                buffer.append(current);
                if (inMarkup) {
                    markedPositions.addElement(String.valueOf(index - skipped));
                    markedStyles.addElement(markupStyle + "");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Bytes 0 to 1 fill header[0] and bytes 2 to 5 fill header[1] to header[4], so header needs at
     * least five slots. Bytes 6 to 7 give the text length in bytes, and the UTF-16 code units
     * start at byte 8. Returns null when the read fails.
     */
    public static String loadText(String path, int index, int[] header) {
        byte[] data = null;
        try {
            data = ResourceUtils.readBytes(path, index);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (data != null) {
            // One-byte fields are sign-extended, so they come back between -128 and 127.
            header[0] = readInt(data, 0, 2);
            header[1] = readInt(data, 2, 1);
            header[2] = readInt(data, 3, 1);
            header[3] = readInt(data, 4, 1);
            header[4] = readInt(data, 5, 1);
            int length = readInt(data, 6, 2);
            // Bytes to chars: a length of 10 gives 5 chars, and an odd length drops its last byte.
            length = length / 2;
            char[] chars = new char[length];
            for (int position = 0; position < length; position++) {
                int code = readInt(data, 8 + (position << 1), 2);
                chars[position] = ((char) code);
            }
            return new String(chars);
        }
        return null;
    }

    // Little-endian; the highest byte keeps its sign.
    private static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        // Starts from the highest byte so each shift moves earlier bytes up: {0x34, 0x12} gives
        // 0x12, then 0x1234; {0x00, 0xFF} gives -1, then -256.
        for (int position = length - 1; position >= 0; position--) {
            value <<= 8;
            if (position == length - 1) {
                value |= data[(position + offset)];
            } else {
                value |= data[(position + offset)] & 0xFF;
            }
        }
        return value;
    }

    /**
     * The text holds one page while the marks hold positions in the full parsed text, so the
     * offset assumes two lines per page: page 1 at 10 per line gives offset 20, and character 3 is
     * looked up as "23". Returns true once every character of the page is visible.
     */
    public static final boolean drawMarkedText(Graphics graphics, int x, int y, int cellWidth, int lineHeight, String text, int visibleChars, int charsPerLine, int color, int page) {
        int offset = page * charsPerLine * 2;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        int length = text.length();
        int limit = Math.min(length, visibleChars);
        int count = 0;
        int drawX = x;
        int drawY = y;
        while (count < limit) {
            char current;
            // Unmarked characters get the base colour; a mark whose style is not 0 to 3 keeps the
            // previous character's colour.
            if (markedPositions.contains(String.valueOf(count + offset))) {
                if (markedStyles.elementAt(markedPositions.indexOf(String.valueOf(count + offset))).equals("0")) {
                    graphics.setColor(65535);
                } else if (markedStyles.elementAt(markedPositions.indexOf(String.valueOf(count + offset))).equals("1")) {
                    graphics.setColor(8173784);
                } else if (markedStyles.elementAt(markedPositions.indexOf(String.valueOf(count + offset))).equals("2")) {
                    graphics.setColor(8331);
                } else if (markedStyles.elementAt(markedPositions.indexOf(String.valueOf(count + offset))).equals("3")) {
                    graphics.setColor(6288493);
                }
            } else {
                graphics.setColor(color);
            }
            current = text.charAt(count);
            // Centres each glyph in its cell: a 12-pixel glyph in a 16-pixel cell shifts right by
            // 2.
            graphics.drawChar(current, drawX + (cellWidth - graphics.getFont().charWidth(current) >> 1), drawY, 20);
            count++;
            // Wraps to a new line after every charsPerLine characters.
            if (count % charsPerLine == 0) {
                drawX = x;
                drawY += lineHeight;
            } else {
                drawX += cellWidth;
            }
        }
        return limit >= length;
    }

    /**
     * With charWidth 12 the step is 8, so 5 minutes 7 seconds draws "0", "5", " :", "0", "7" at x,
     * x + 8, x + 16, x + 24 and x + 32.
     */
    public static void drawTime(Graphics graphics, int minutes, int seconds, int x, int y) {
        int secondOnes = seconds % 10;
        int secondTens = seconds / 10;
        int minuteOnes = minutes % 10;
        int minuteTens = minutes / 10;
        int step = Screen.charWidth / 2 + 2;
        graphics.drawString(Integer.toString(minuteTens), x, y, 20);
        graphics.drawString(Integer.toString(minuteOnes), x + step, y, 20);
        graphics.drawString(" :", x + (step << 1), y, 20);
        graphics.drawString(Integer.toString(secondTens), x + step * 3, y, 20);
        graphics.drawString(Integer.toString(secondOnes), x + (step << 2), y, 20);
    }

    // Always drawn from x = 70; the last field cycles through fractionDigits.
    public static void drawClock(Graphics graphics, int minutes, int seconds, int x, int y, int shadowColor, int textColor) {
        int secondOnes = seconds % 10;
        int secondTens = seconds / 10;
        int minuteOnes = minutes % 10;
        int minuteTens = minutes / 10;
        // Advances once per call before drawing and wraps after the last entry, independent of the
        // time passed in; starting from 0, the first call shows fractionDigits[1].
        fractionIndex += 1;
        if (fractionIndex > fractionDigits.length - 1) {
            fractionIndex = 0;
        }
        // Uses the large character width; the fraction field sits five steps right of x = 70.
        int step = Screen.largeCharWidth / 2 + 2;
        TextUtil.drawOutlined(graphics, Integer.toString(minuteTens), 70, y, textColor, shadowColor, 20);
        TextUtil.drawOutlined(graphics, Integer.toString(minuteOnes), step + 70, y, textColor, shadowColor, 20);
        TextUtil.drawOutlined(graphics, " : ", 70 + (step << 1), y, textColor, shadowColor, 20);
        TextUtil.drawOutlined(graphics, Integer.toString(secondTens), 70 + step * 3, y, textColor, shadowColor, 20);
        TextUtil.drawOutlined(graphics, Integer.toString(secondOnes), 70 + (step << 2), y, textColor, shadowColor, 20);
        TextUtil.drawOutlined(graphics, " : " + fractionDigits[fractionIndex], 70 + step * 5, y, textColor, shadowColor, 20);
    }
}
