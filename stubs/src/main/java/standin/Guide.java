/*
 * Part of the stand-in for the map server that can't be had: a city-guide row
 * of the stand-in's own data.
 */
package standin;

/** A city-guide entry. A heading has no text; an entry may have a position (x, y &gt; 0). */
public final class Guide {
	/** Full path, "城市/part/part", e.g. "成都市/景点/武侯祠". */
	public final String path;
	/** Last part of the path, shown in lists. */
	public final String label;
	/** Position in metres, 0 when the entry has none. */
	public final int x;
	public final int y;
	/** Text with real newlines, or "" for a heading. */
	public final String text;

	Guide(String path, int x, int y, String text) {
		this.path = path;
		this.label = path.substring(path.lastIndexOf('/') + 1);
		this.x = x;
		this.y = y;
		this.text = text;
	}

	/** Path of the parent entry (for a top entry: the city name). */
	public String parent() {
		return path.substring(0, path.lastIndexOf('/'));
	}

	public String toString() {
		return path;
	}
}
