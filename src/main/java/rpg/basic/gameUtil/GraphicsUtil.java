/*
 * Static helpers for a 320 by 240 drawing area: two fixed fonts and their metrics, degree-based
 * integer sine and cosine, random integers, music control through one SoundPlayer, and text
 * drawing (outlined, split on line breaks, or scrolling upward in a clipped box). initSounds must
 * run before any sound method, because they all use the player it creates. currentMusic remembers
 * the last requested track even while sound is off, so toggleSound and replayMusic can resume it.
 * textScroll and scrollTick are shared by both scrolling methods, so only one scrolling text can
 * be animated at a time.
 */
package rpg.basic.gameUtil;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import module.sound.SoundPlayer;

public final class GraphicsUtil
{

    private static Random random = new Random();
    /**
     * Font.getFont(0, 0, 8) and (0, 0, 16) ask MIDP for the system face, plain style, in small and
     * large sizes.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font largeFont = Font.getFont(0, 0, 16);
    public static final int smallCharWidth;
    public static final int largeCharWidth;
    public static final int lineHeight;
    public static int counter;
    /**
     * 91 entries, one per degree from 0 to 90, ending at 1024; sinDeg mirrors them to cover all
     * angles, so results run from -1024 to 1024.
     */
    private static final int[] sinTable;
    private static SoundPlayer sound;
    private static boolean soundOn;
    private static int currentMusic = 0;
    public static boolean musicStopped;
    private static StringBuffer textBuffer;
    /**
     * Pixel offset by which scrolling text has moved up from the bottom of its box; it is reset to
     * 1 when a scroll finishes.
     */
    public static int textScroll;
    static int scrollTick = 0;

    static
    {
        // Width of one fixed character, used by the scrolling methods as the width of every
        // character when they work out how many fit on a line.
        smallCharWidth = smallFont.charWidth('\u4ed9');
        largeCharWidth = largeFont.charWidth('\u4ed9');
        lineHeight = smallFont.getHeight() + 1;
        counter = 0;
        sinTable = new int[]
                {
                        0, 17, 35, 53, 71, 89, 107, 124,
                        142, 160, 177, 195, 212, 230, 247, 265,
                        282, 299, 316, 333, 350, 366, 383, 400,
                        416, 432, 448, 464, 480, 496, 511, 527,
                        542, 557, 572, 587, 601, 616, 630, 644,
                        658, 671, 685, 698, 711, 724, 736, 748,
                        760, 772, 784, 795, 806, 817, 828, 838,
                        848, 858, 868, 877, 886, 895, 904, 912,
                        920, 928, 935, 942, 949, 955, 962, 968,
                        973, 979, 984, 989, 993, 997, 1001, 1005,
                        1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022,
                        1023, 1023, 1024
                };
        textBuffer = new StringBuffer();
        textScroll = lineHeight;
    }

    public static void fillClipRect(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * With abs set, the sign bit is masked, so the result is in 0 to limit-1; otherwise Java's
     * remainder keeps the sign and the result lies between -(limit-1) and limit-1. A zero limit
     * throws ArithmeticException.
     */
    public static final int randomInt(int limit, boolean abs)
    {
        int r = random.nextInt();
        if (abs)
        {
            r &= 0x7FFFFFFF;
        }
        return r % limit;
    }

    /**
     * Reduces the angle to 0..359, then reflects it into the table's first quadrant. Example: -30
     * becomes 330, giving -sinTable[30] = -511; 150 gives sinTable[30] = 511.
     */
    public static final int sinDeg(int deg)
    {
        int d = deg % 360;
        if (d < 0)
        {
            d = 360 + d;
        }
        if (d <= 90)
        {
            return sinTable[d];
        }
        if (d <= 180)
        {
            return sinTable[180 - d];
        }
        if (d <= 270)
        {
            return -sinTable[d - 180];
        }
        return -sinTable[360 - d];
    }

    /**
     * Uses cos(a) = sin(a + 90); cosDeg(0) is sinDeg(90) = 1024.
     */
    public static final int cosDeg(int deg)
    {
        return sinDeg(90 + deg);
    }

    private GraphicsUtil() {}

    /**
     * The returned 7 is passed only to SoundPlayer.create.
     */
    public static final int getSoundType()
    {
        return 7;
    }

    public static final void initSounds(String[] resources)
    {
        sound = SoundPlayer.create(getSoundType(), resources);
    }

    public static final boolean isSoundOn()
    {
        return soundOn;
    }

    public static final void setSoundOn(boolean b, int volume)
    {
        soundOn = b;
        sound.setEnabled(b, volume);
    }

    /**
     * Flips the sound state and restarts or stops the remembered track to match it.
     */
    public static final void toggleSound(int volume)
    {
        soundOn = !soundOn;
        sound.setEnabled(soundOn, volume);
        playMusic(currentMusic, -1);
    }

    public static final void playMusic(int index, int loops)
    {
        // The index is stored even when sound is off, so a later toggleSound or replayMusic plays
        // it.
        currentMusic = index;
        if (soundOn)
        {
            startMusic(index, loops);
        }
        else
        {
            stopMusic();
        }
    }

    public static final void startMusic(int index, int loops)
    {
        // Any playing track is stopped first; a negative index therefore just stops music.
        sound.stop();
        if (index >= 0)
        {
            musicStopped = false;
            sound.play(index, loops);
        }
    }

    public static final void stopMusic()
    {
        sound.stop();
    }

    /**
     * The second argument is the volume handed to toggleSound; a zero or negative volume turns
     * sound off if it is on, and a positive one turns it on if it is off.
     */
    public static final void setVolume(int volume, int r1)
    {
        sound.setVolume(volume);
        if ((volume <= 0 && isSoundOn()) || (volume > 0 && !isSoundOn()))
        {
            toggleSound(r1);
        }
    }

    public static final void replayMusic()
    {
        playMusic(currentMusic, -1);
    }

    /**
     * Draws the text one line per line break, skipping the first startLine lines and drawing at
     * most maxLines, each lineSpacing below the last. Returns true once the final line has been
     * reached. Example: "A\r\nB\r\nC" with startLine 1 and maxLines 1 draws only "B" and returns
     * false.
     */
    public static boolean drawWrappedText(Graphics g, String text, int startLine, int maxLines, int x, int y, int lineSpacing, int anchor)
    {
        int pos = 0;
        int idx = 0;
        do
        {
            idx = text.indexOf('\r', pos);
            if (--startLine < 0)
            {
                maxLines--;
                if (idx == -1)
                {
                    g.drawString(text.substring(pos), x, y, anchor);
                }
                else
                {
                    g.drawString(text.substring(pos, idx), x, y, anchor);
                }
                y += lineSpacing;
            }
            // Skips two characters, so each break is expected to be a carriage return plus one
            // more character.
            pos = idx + 2;
        }
        while (idx >= 0 && maxLines > 0);

        return idx < 0;
    }

    /**
     * Cuts the text into segmentLen-character pieces with a shorter last piece; a length of 10
     * with segmentLen 4 gives pieces of 4, 4 and 2. Empty text gives an empty array, and a zero
     * segmentLen throws ArithmeticException.
     */
    public static String[] splitText(String text, int segmentLen)
    {
        String[] result = null;
        int lines = 0;
        if (text.length() % segmentLen == 0)
        {
            lines = text.length() / segmentLen;
        }
        else
        {
            lines = text.length() / segmentLen + 1;
        }
        result = new String[lines];
        for (int i = 0; i < lines; i++)
        {
            if ((i + 1) * segmentLen > text.length())
            {
                result[i] = text.substring(i * segmentLen, text.length());
            }
            else
            {
                result[i] = text.substring(i * segmentLen, (i + 1) * segmentLen);
            }
        }
        return result;
    }

    public static final void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int outlineColor, int textColor)
    {
        // The clip is reset to the full area first so an earlier clip cannot cut off the outline.
        g.setClip(0, 0, 320, 240);
        // The eight one-pixel offsets in outlineColor form a border, and the text is drawn over
        // them in textColor.
        g.setColor(outlineColor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Scrolls the text up through a box of the given height, one line per lineHeight + 1 pixels,
     * and returns true on the call where the last line leaves the top. Text that fits in the box
     * is pinned at its top and never reports completion.
     */
    public static boolean drawScrollingTextTimed(Graphics g, String text, int x, int y, int height, int textColor)
    {
        int lineH = lineHeight + 1;
        // Characters per line are the width left between equal margins of x on both sides, divided
        // by the fixed character width.
        String[] lines = splitText(text, (320 - (x << 1)) / smallCharWidth);
        int lineCount = lines.length;
        int visibleLines = height / lineH;
        if (lineCount <= visibleLines)
        {
            // With textScroll equal to height, the first line is drawn exactly at y.
            textScroll = height;
        }
        g.setClip(x - 5, y, 320 - x * 2 + 10, height);
        for (int i = 0; i < lineCount; i++)
        {
            g.setColor(textColor);
            // Line i sits height + i*lineH below y, moved up by textScroll; anchor 0x10 | 4 is
            // MIDP's TOP | LEFT.
            g.drawString(lines[i], x, y + height + i * lineH - textScroll, 0x10 | 4);
        }
        g.setClip(0, 0, 320, 240);
        if (lineCount > visibleLines)
        {
            // scrollTick is only ever set to 0 here or raised by 3, so this test passes on each
            // call and the text rises one pixel per call.
            if (scrollTick % 3 == 0)
            {
                textScroll++;
                scrollTick = 0;
            }
            // The scroll ends once every line has moved above the box, for example after 200
            // pixels with 10 lines of 14 pixels in a 60-pixel box.
            if (textScroll > lineH * lineCount + height)
            {
                textScroll = 1;
                return true;
            }
            scrollTick += 3;
        }
        return false;
    }

    /**
     * Like drawScrollingTextTimed but scrolls even text that fits in the box, so it always returns
     * true eventually.
     */
    public static boolean drawScrollingText(Graphics g, String text, int x, int y, int height, int textColor)
    {
        int lineH = lineHeight + 1;
        String[] lines = splitText(text, (320 - (x << 1)) / smallCharWidth);
        int lineCount = lines.length;
        g.setClip(x - 5, y, 320 - x * 2 + 10, height);
        for (int i = 0; i < lineCount; i++)
        {
            g.setColor(textColor);
            g.drawString(lines[i], x, y + height + i * lineH - textScroll, 0x10 | 4);
        }
        g.setClip(0, 0, 320, 240);
        if (scrollTick % 3 == 0)
        {
            textScroll++;
            scrollTick = 0;
        }
        if (textScroll > lineH * lineCount + height)
        {
            textScroll = 1;
            return true;
        }
        scrollTick += 3;
        return false;
    }
}
