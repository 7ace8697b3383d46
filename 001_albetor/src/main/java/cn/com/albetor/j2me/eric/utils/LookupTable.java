package cn.com.albetor.j2me.eric.utils;

/**
 * Integer helpers for drawing and layout: a table of squares and integer distance.
 */
public final class LookupTable {
	/**
	 * table[i] = i * i, so a walk can test x * x + y * y < r * r with two lookups, as the thick
	 * line code in GraphicsPainter does.
	 */
	public static final int[] table = new int[256];

	static {
		// Only 0 to 255 are covered, up to 65025, so lookups must stay within that range.
		for (int i = 0; i < table.length; i++) {
			table[i] = i * i;
		}
	}

	/**
	 * Straight-line distance rounded down, e.g. (3, 4) gives 5.
	 */
	public static int distance(int dx, int dy) {
		// Doubles keep the squares from overflowing int when the differences are large.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	private LookupTable() {
	}
}
