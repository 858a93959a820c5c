package game.basic.puzzle;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PuzzleText {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Holds the last result of splitLines and is shared by every caller.
	 */
	public static String[] lines;
	
	// splits the text at full-width commas (U+FF0C)
	public static String[] splitLines(String text){		
		// The line count is the number of commas plus 1. Example:
		// with commas at 1 and 3, 2 + 1 = 3 lines. With no comma the single entry holds the
		// whole text.
		int length = 1;
		for (int c = text.indexOf(0xff0c); c != -1; c = text.indexOf(0xff0c, c + 1))
			length++;
		int index = 0;
		lines = new String[length];
		
		int spliter = 0;		
		for (int i = 0; i < length; i++) {
			spliter = text.indexOf(0xff0c, index);
			if (spliter == -1) {
				lines[i] = text.substring(index);
			} else {
				lines[i] = text.substring(index, spliter);
			}
			index = spliter + 1;
		}
		return lines;
	}	
	
	public static void drawOutlined(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
		// An outline color of 0 skips the outline entirely.
		if( outlineColor != 0 ) {
			g.setColor(outlineColor);
			g.drawString(text, x, y-1, anchor);
			g.drawString(text, x+1, y, anchor);
			g.drawString(text, x, y+1, anchor);
			g.drawString(text, x-1, y, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
	public static void drawShadowed(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {		
			g.setColor(outlineColor);
			// Unlike drawOutlined, this sets the font and always draws the outline.
			g.setFont(font);
			g.drawString(text, x, y-1, anchor);
			g.drawString(text, x+1, y, anchor);
			g.drawString(text, x, y+1, anchor);
			g.drawString(text, x-1, y, anchor);		
		
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}	
	
    public static String[] wrapText(String text, int width) {
        // Null text returns null.
        if (text == null)
            return null;
        else {
            int left = 0;
            int right = 0;
            int wrapWidth = width;
            int strLen;
            int curIndex = 0;
            strLen = text.length();
            // Slots are sized as the character count + 1, since every line holds at least one
            // character.
            String lineText[] = new String[strLen + 1];
            while (right <= strLen) {
                int predisplay;
                // Extends the line until its measured width reaches wrapWidth. A character that
                // pushes the line past wrapWidth starts the next line instead.
                do {
                    predisplay = font.substringWidth(text, left, right - left);
                    right++;
                } while (predisplay < wrapWidth && right <= strLen);
                if (predisplay > wrapWidth && right - 1 > left + 1)
                    right--;
                lineText[curIndex] = text.substring(left, right - 1);
                curIndex++;
                left = right - 1;
            }
            String rvtText[] = null;
            // Drops the unused trailing slots.
            if (curIndex < lineText.length) {
                rvtText = new String[curIndex];
                for (int i = 0; i < curIndex; i++)
                    rvtText[i] = lineText[i];

            } else {
                rvtText = lineText;
            }
            return rvtText;
        }
    }
}
