/*
 * Part of the stand-in for the map server that can't be had: the features of
 * the stand-in's data that fall inside one requested view (metres, no wire format).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/** What MapService.select found inside a view: places, clipped shapes and city labels, in metres. */
public final class Selection {
	/** The view in metres {minX, minY, maxX, maxY}. */
	public final int[] view;
	public final List<Place> places = new ArrayList<>();
	/** Areas first, then roads; each already clipped to the view plus a margin. */
	public final List<Shape> shapes = new ArrayList<>();
	/** Cities whose centre is in the view, when the scale is too large for places. */
	public final List<City> cities = new ArrayList<>();

	Selection(int[] view) {
		this.view = view;
	}
}
