package app.resource;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    /**
     * System face, plain style, small size. wrap measures with this font and drawOutlinedFont
     * draws with it.
     */
    private static Font font = Font.getFont(0, 0, 8);
    private static String[] parts;

    public static String[] split(String text) {
        // Split a full-width comma-delimited string into pieces.
        int leadingComma = text.indexOf('，');
        // Example: "a，b，c" has two commas, giving 2 + 1 = 3 pieces.
        int pieceCount = 1;
        for (int commaAt = leadingComma; commaAt != -1; commaAt = text.indexOf('，', commaAt + 1)) {
            pieceCount++;
        }
        parts = new String[pieceCount];
        int tokenIndex = 0;
        int searchOffset = 0;
        for (tokenIndex = 0; tokenIndex < pieceCount; tokenIndex++) {
            int nextComma = text.indexOf('，', searchOffset);
            if (nextComma == -1) {
                parts[tokenIndex] = text.substring(searchOffset);
            } else {
                parts[tokenIndex] = text.substring(searchOffset, nextComma);
            }
            searchOffset = nextComma + 1;
        }
        return parts;
    }

    /**
     * An outlineColor of 0 skips the outline. Otherwise four one-pixel offset copies form the
     * outline, and the fill is drawn last on top.
     */
    public static void drawOutlined(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        if (outlineColor != 0) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
        }
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Always draws the outline, always anchors at 20 (TOP | LEFT), and leaves the small font set
     * on graphics.
     */
    public static void drawOutlinedFont(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.setFont(font);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Null text returns null. maxWidth must be positive.
     */
    public static String[] wrap(String text, int maxWidth) {
        if (text == null) {
            return null;
        }
        int totalLength = text.length();
        // Upper bound on the line count, trimmed at the end: every line holds at least one
        // character.
        String[] wrappedLines = new String[totalLength + 1];
        int lineIndex = 0;
        int lineStart = 0;
        int cursor = 0;
        while (cursor <= totalLength) {
            // Grow the line until it reaches the width or the text ends.
            int lineWidth;
            // A line ends at the first prefix whose width reaches maxWidth. A character that
            // pushes it past maxWidth starts the next line instead.
            do {
                lineWidth = font.substringWidth(text, lineStart, cursor - lineStart);
                cursor++;
            } while (lineWidth < maxWidth && cursor <= totalLength);
            if (lineWidth > maxWidth && cursor - 1 > lineStart + 1)
                cursor--;
            wrappedLines[lineIndex] = text.substring(lineStart, cursor - 1);
            lineStart = cursor - 1;
            lineIndex++;
        }
        // Returns only the lines that were produced.
        if (lineIndex < wrappedLines.length) {
            String[] trimmedLines = new String[lineIndex];
            for (cursor = 0; cursor < lineIndex; cursor++) {
                trimmedLines[cursor] = wrappedLines[cursor];
            }
            return trimmedLines;
        }
        return wrappedLines;
    }
}
