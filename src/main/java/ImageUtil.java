/*
 * Static helpers for drawing and small lookups: a default bitmap font, a left-right mirror table
 * for transforms, linear searches, rectangle overlap, digit counting and a highlight outline.
 */
import com.port.midp.ui.BitmapFont;
import com.port.midp.ui.GameGraphics;
import com.port.midp.ui.Image;

public final class ImageUtil {
	public static BitmapFont[] defaultFonts = { new BitmapFont(16) };

	/**
	 * For each transform, the one that also mirrors it left to right. Transforms keep the phone
	 * layer's bits: 1 turns 90 degrees, 2 mirrors, 4 turns 180 degrees.
	 */
	public static final int[] mirrorTransforms = { 2, 3, 0, 1, 6, 7, 4, 5 };

	/**
	 * Width of one CJK ideograph in the font, used as the size of a full-width character cell.
	 */
	public static int measureChar(BitmapFont font) {
		return font.charWidth('\u4e2d');
	}

	/**
	 * Linear search that returns the first matching index, or -1 when the value is absent or the
	 * array is empty.
	 */
	public static int indexOf(int value, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value)
				return i;
		}
		return -1;
	}

	public static int indexOf(char value, char[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value)
				return i;
		}
		return -1;
	}

	public static int indexOf(byte value, byte[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value)
				return i;
		}
		return -1;
	}

	/**
	 * Half-open overlap test, so rectangles that only share an edge do not intersect. For example,
	 * x1=0, w1=10 and x2=10 fail on x2 < x1 + w1.
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static void drawTransformed(GameGraphics g, Image image, int x, int y, int anchor,
			int transform, int sx, int sy, int w, int h) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	/**
	 * Counts decimal digits and ignores the sign; 0 gives 1. For example, -305 divides twice (to
	 * -30, then -3), giving 3.
	 */
	public static int digitCount(int value) {
		int n = 1;
		while (value >= 10 || value <= -10) {
			value /= 10;
			n++;
		}
		return n;
	}

	/**
	 * Returns 10^(n-1), the place value of the leading digit of an n-digit number; n of 1 or less
	 * gives 1. For example, n=3 gives 100.
	 */
	public static int powerOfTen(int n) {
		int p = 1;
		for (int i = 1; i < n; i++)
			p *= 10;
		return p;
	}

	public static void drawHighlight(int x, int y, int size, int color, GameGraphics g) {
		g.setColor(color);
		g.drawRect(x - size / 2, y - size / 2, size + 1, size + 1);
	}
}
