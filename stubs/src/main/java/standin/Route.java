/*
 * Part of the stand-in for the map server that can't be had: a shortest path
 * over the roads of the stand-in's data.
 */
package standin;

import java.util.List;

/** A route: its line (kind Shape.ROUTE, metres), length in metres and the roads taken in order. */
public final class Route {
	public final Shape line;
	public final int length;
	public final List<String> roads;

	Route(Shape line, int length, List<String> roads) {
		this.line = line;
		this.length = length;
		this.roads = roads;
	}

	/** Bounding box {minX, minY, maxX, maxY}. */
	public int[] bounds() {
		return line.bounds();
	}
}
