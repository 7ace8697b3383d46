/*
 * Part of the stand-in for the map server that can't be had: a named place
 * (point) of the stand-in's own data.
 */
package standin;

/** A named place: a point in metres with its category, address and phone. */
public final class Place {
	public final City city;
	public final String name;
	/** E.g. 餐饮, 酒店, 银行, 医院, 景点. */
	public final String category;
	public final int x;
	public final int y;
	public final String address;
	public final String phone;

	Place(City city, String name, String category, int x, int y, String address, String phone) {
		this.city = city;
		this.name = name;
		this.category = category;
		this.x = x;
		this.y = y;
		this.address = address;
		this.phone = phone;
	}

	/** Distance in metres to (px, py). */
	public int distanceTo(int px, int py) {
		return (int) Math.round(Math.hypot(px - x, py - y));
	}

	public String toString() {
		return name + "(" + x + "," + y + ")";
	}
}
