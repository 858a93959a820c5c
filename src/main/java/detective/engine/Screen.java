package detective.engine;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import module.sound.SoundPlayer;

/**
 * Static utility facade.
 *
 * <p>Holds the shared {@link module.sound.SoundPlayer} and exposes a small set
 * of helpers:</p>
 * <ul>
 *   <li>{@link #init(String[])} creates the {@code SoundPlayer} from an
 *   array of entry names.</li>
 *   <li>Forwarders for {@code select}, {@code show}, {@code stop},
 *   {@code setPaused}, {@code toggle}, and {@code refresh} keep call sites
 *   short.</li>
 *   <li>Wrapping / scrolling text helpers.</li>
 *   <li>{@link #randomInt(int, boolean)} returns non-negative random numbers.</li>
 * </ul>
 */
public final class Screen {

	/** Shared RNG used by {@link #randomInt(int, boolean)}. */
	private static Random random = new Random();

	/**
	 * Field initialisers run in textual order, so both fonts exist before charWidth and lineHeight
	 * are computed. The arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL, with SIZE_LARGE for
	 * 16.
	 */
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static Font largeFont = Font.getFont(0, 0, 16);

	/** Pixel width of a {@code 仙} glyph in the small font (used to size line lengths). */
	public static final int charWidth = smallFont.charWidth('仙');
	/** Pixel width of a {@code 仙} glyph in the large font. */
	public static final int largeCharWidth = largeFont.charWidth('仙');
	/** Line height for the small font plus a 1-pixel leading. */
	public static final int lineHeight = smallFont.getHeight() + 1;

	/** Quarter-wave sine table for 0..90 degrees, scaled to 0..1024. */
	private static final int[] sineTable = {
			0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195,
			212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400,
			416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587,
			601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748,
			760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
			886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968,
			973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016,
			1018, 1020, 1021, 1022, 1023, 1023, 1024 };

	/** Shared manager created by {@link #init(String[])}. */
	private static SoundPlayer manager;

	/** Flag handed to the manager; while set, {@link #select(int, int)} starts the chosen entry. */
	private static boolean paused;
	/** Script index that was most recently passed to {@link #select(int, int)}. */
	private static int currentIndex;
	/** Vertical scroll position of the scrolling text helpers. */
	public static int scrollOffset;
	private static int scrollTick;
	/** Cleared whenever {@link #show(int, int)} starts an entry. */
	public static boolean needsRedraw;

	static {
		currentIndex = 0;
		new StringBuffer();
		// Runs after the field initialisers, so lineHeight is already set.
		scrollOffset = lineHeight;
		scrollTick = 0;
	}

	/** Clips and fills a solid rectangle in the given colour. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** Returns a non-negative random integer in {@code [0, max)}. */
	public static final int randomInt(int max, boolean ignored) {
		int raw = random.nextInt();
		// Masking the sign bit keeps the result non-negative even for Integer.MIN_VALUE, where
		// Math.abs would stay negative. max must be positive, since 0 throws ArithmeticException.
		return (raw & 0x7FFFFFFF) % max;
	}

	private Screen() {
	}

	/** Builds the scene manager from an array of entry names. */
	public static final void init(String[] scriptPaths) {
		manager = SoundPlayer.create(1, scriptPaths);
	}

	/** Stores the flag and passes it on to the manager. */
	public static final void setPaused(boolean wasPaused, int arg2) {
		paused = wasPaused;
		manager.setEnabled(wasPaused, arg2);
	}

	/** Toggles the {@code paused} flag and re-applies it to the manager. */
	public static final void toggle(int arg0) {
		paused = !paused;
		manager.setEnabled(paused, arg0);
		select(currentIndex, -1);
	}

	/** Selects a script entry; if the flag is set it shows that entry, otherwise it stops the manager. */
	public static final void select(int index, int arg1) {
		currentIndex = index;
		if (paused) {
			show(index, arg1);
		} else {
			manager.stop();
		}
	}

	/** Stops the manager and starts the given script entry. Negative indices only stop. */
	public static final void show(int index, int arg1) {
		manager.stop();
		if (index >= 0) {
			needsRedraw = false;
			manager.play(index, arg1);
		}
	}

	/** Delegates {@link SoundPlayer#stop()} for call sites that do not track the active scene. */
	public static final void stop() {
		manager.stop();
	}

	/** Passes the value to the manager, then toggles the flag when value and flag disagree. */
	public static final void transition(int index, int arg1) {
		manager.setVolume(index);
		// Keeps the flag equal to index > 0. For example, index 3 with the flag clear toggles it
		// on, and index 0 with the flag set toggles it off.
		if ((index <= 0 && paused) || (index > 0 && !paused)) {
			toggle(arg1);
		}
	}

	/** Re-selects the current script entry without changing the paused state. */
	public static final void refresh() {
		select(currentIndex, -1);
	}

	/**
	 * Draws text split at carriage-return/line-feed pairs, horizontally centred
	 * at pixel column 120. The first {@code skip} lines are skipped and at most
	 * {@code maxLines} are drawn; the method returns {@code true} when the last
	 * line has been reached.
	 */
	public static boolean drawWrappedText(Graphics g, String text, int skip, int maxLines,
			int x, int y, int lineHeight, int unused) {
		int start = 0;
		int nl;
		do {
			nl = text.indexOf(13, start);
			skip--;
			if (skip < 0) {
				maxLines--;
				if (nl == -1) {
					// Anchor 17 is HCENTER | TOP, and the x argument is ignored.
					g.drawString(text.substring(start), 120, y, 17);
				} else {
					g.drawString(text.substring(start, nl), 120, y, 17);
				}
				y += lineHeight;
			}
			// Skips two characters, assuming every CR is followed by LF. A lone CR drops the
			// character after it.
			start = nl + 2;
			// The check comes after drawing, so once skip is passed at least one line is drawn
			// even when maxLines is 0 or less.
			if (nl < 0 || maxLines <= 0) {
				break;
			}
		} while (true);
		return nl < 0;
	}

	/** Cuts text into chunks of {@code lineWidth} characters. */
	public static String[] splitLines(String text, int lineWidth) {
		int numLines;
		// Ceiling division by character count, not pixels. For example, 25 characters at width 10
		// give 3 lines, the last holding 5. Empty text gives no lines, and lineWidth 0 throws.
		if (text.length() % lineWidth == 0) {
			numLines = text.length() / lineWidth;
		} else {
			numLines = text.length() / lineWidth + 1;
		}

		String lines[] = new String[numLines];
		for (int i = 0; i < lines.length; i++) {
			if ((i + 1) * lineWidth > text.length()) {
				lines[i] = text.substring(i * lineWidth, text.length());
			} else {
				lines[i] = text.substring(i * lineWidth, (i + 1) * lineWidth);
			}
		}
		return lines;
	}

	/**
	 * Draws a one-pixel outline in {@code outlineColor} around {@code text}
	 * before drawing the text in {@code textColor} over the top.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y,
			int anchor, int outlineColor, int textColor) {
		// Resets the clip to the full 240×320 screen so an earlier clip, such as one left by
		// fillRect, does not cut the outline.
		g.setClip(0, 0, 240, 320);
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		// The eight offset copies are drawn first so the centred copy in textColor sits on top.
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws a vertical scrolling block of text rising from the bottom of the
	 * viewport; text that fits the viewport is drawn without scrolling.
	 * Returns {@code true} when the text has fully scrolled off the top and the
	 * scroll is reset.
	 */
	public static boolean drawScrollingUp(Graphics g, String text, int unused0, int unused1,
			int unused2, int textColor) {
		int scrollStep = lineHeight + 1;
		String lines[] = splitLines(text, 180 / charWidth);
		int numLines = lines.length;
		// Number of lines that fit the 160-pixel viewport. Text that fits is pinned at offset 160,
		// which puts line 0 at the viewport top, y=40.
		int lineSpacing = 160 / scrollStep;

		if (numLines <= lineSpacing) {
			scrollOffset = 160;
		}

		g.setClip(25, 40, 190, 160);
		for (int y = 0; y < numLines; y++) {
			g.setColor(textColor);
			// Anchor 20 is LEFT | TOP.
			g.drawString(lines[y], 30, (y * scrollStep + 200) - scrollOffset, 20);
		}

		g.setClip(0, 0, 240, 320);
		if (numLines > lineSpacing) {
			// scrollTick only moves in steps of 3 or resets to 0, so this test passes on every
			// call and the text rises one pixel per call.
			if (scrollTick % 3 == 0) {
				scrollOffset++;
				scrollTick = 0;
			}

			// Line 0 sits at 200 minus scrollOffset, so past this value every line is above y=40.
			// The reset to 1 also affects drawScrollingDown through the shared scrollOffset.
			if (scrollOffset > numLines * scrollStep + 160) {
				scrollOffset = 1;
				return true;
			}

			scrollTick += 3;
		}
		return false;
	}

	/**
	 * Draws a block of text that always scrolls upward inside the lower text
	 * box. Returns {@code true} when the text has fully scrolled past and the
	 * scroll is reset.
	 */
	public static boolean drawScrollingDown(Graphics g, String text, int unused0, int unused1,
			int unused2, int textColor) {
		int scrollStep = lineHeight + 1;
		String lines[] = splitLines(text, 200 / charWidth);
		int numLines = lines.length;

		// Text starts at the bottom of this 106-pixel box (212 minus offset) and rises through it.
		g.setClip(15, 106, 210, 106);
		for (int y = 0; y < numLines; y++) {
			g.setColor(textColor);
			g.drawString(lines[y], 20, (y * scrollStep + 212) - scrollOffset, 20);
		}

		g.setClip(0, 0, 240, 320);
		if (scrollTick % 3 == 0) {
			scrollOffset++;
			scrollTick = 0;
		}

		// Beyond this offset the last line has left the top of the box at y=106.
		if (scrollOffset > numLines * scrollStep + 106) {
			scrollOffset = 1;
			return true;
		}

		scrollTick += 3;
		return false;
	}

}
