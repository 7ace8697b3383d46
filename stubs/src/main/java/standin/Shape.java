/*
 * Part of the stand-in for the map server that can't be had: a road (polyline)
 * or an area (polygon) of the stand-in's own data, or a computed route.
 */
package standin;

/** A polyline (road, route) or a closed polygon (area), points in metres. */
public final class Shape {
	public static final String WATER = "water";
	public static final String GREEN = "green";
	public static final String MAIN = "main";
	public static final String MINOR = "minor";
	public static final String RAIL = "rail";
	public static final String ROUTE = "route";

	/** One of the constants above. */
	public final String kind;
	/** Road or area name; may be null (a route has none). */
	public final String name;
	public final int[] xs;
	public final int[] ys;
	/** True for areas: the last point joins the first. */
	public final boolean closed;

	public Shape(String kind, String name, int[] xs, int[] ys, boolean closed) {
		this.kind = kind;
		this.name = name;
		this.xs = xs;
		this.ys = ys;
		this.closed = closed;
	}

	/** True for main and minor roads, the ones a route may take. */
	public boolean isRoad() {
		return MAIN.equals(kind) || MINOR.equals(kind);
	}

	/** Bounding box {minX, minY, maxX, maxY}. */
	public int[] bounds() {
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int i = 0; i < xs.length; i++) {
			b[0] = Math.min(b[0], xs[i]);
			b[1] = Math.min(b[1], ys[i]);
			b[2] = Math.max(b[2], xs[i]);
			b[3] = Math.max(b[3], ys[i]);
		}
		return b;
	}

	public String toString() {
		return kind + ":" + name + "[" + xs.length + "]";
	}
}
