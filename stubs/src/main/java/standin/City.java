/*
 * Part of the stand-in for the map server that can't be had: one city of the
 * stand-in's own data (standin/mapdata.txt).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/** A city with its province, centre (metres) and the features of its block in the data file. */
public final class City {
	public final String province;
	public final String name;
	/** Centre in metres (national frame: x east, y north). */
	public final int x;
	public final int y;
	/** Default scale of a city map, metres per 100 pixels. */
	public final int zoom;
	public final String areaCode;
	public final String postCode;
	public final List<Place> places = new ArrayList<>();
	/** Roads (open) and areas (closed) of this city. */
	public final List<Shape> shapes = new ArrayList<>();
	/** Guide entries in file order; paths start with the city name. */
	public final List<Guide> guides = new ArrayList<>();

	City(String province, String name, int x, int y, int zoom, String areaCode, String postCode) {
		this.province = province;
		this.name = name;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.areaCode = areaCode;
		this.postCode = postCode;
	}

	public String toString() {
		return province + "/" + name;
	}
}
