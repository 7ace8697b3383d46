/*
 * Part of the stand-in for the map server that can't be had: metres to pixels
 * of a map image centred on (cx, cy).
 */
package standin;

/**
 * Pixels of an image of w x h pixels centred on (cx, cy) metres at zoom metres per 100 pixels:
 * px = w/2 + (x - cx) * 100 / zoom, py = h/2 - (y - cy) * 100 / zoom (y grows down on screen).
 */
public final class Projection {
	public final int cx;
	public final int cy;
	public final int zoom;
	public final int width;
	public final int height;

	public Projection(int cx, int cy, int zoom, int width, int height) {
		this.cx = cx;
		this.cy = cy;
		this.zoom = zoom;
		this.width = width;
		this.height = height;
	}

	public int px(int x) {
		return width / 2 + (int) Math.round((x - (double) cx) * 100 / zoom);
	}

	public int py(int y) {
		return height / 2 - (int) Math.round((y - (double) cy) * 100 / zoom);
	}

	/** Half the image width in metres. */
	public int halfWidthMetres() {
		return (int) ((long) width * zoom / 200);
	}

	public int halfHeightMetres() {
		return (int) ((long) height * zoom / 200);
	}

	/** The image in metres {minX, minY, maxX, maxY}. */
	public int[] view() {
		return new int[] { cx - halfWidthMetres(), cy - halfHeightMetres(), cx + halfWidthMetres(), cy + halfHeightMetres() };
	}
}
