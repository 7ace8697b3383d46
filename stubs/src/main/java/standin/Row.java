/*
 * Part of the stand-in for the map server that can't be had: a plain row of
 * the stand-in's own data (weather, flight, online, help, pay, paytext, update).
 */
package standin;

import java.util.Arrays;

/** One data line that is not a map feature: its type and the fields after it. */
public final class Row {
	public final String type;
	/** The fields after the type, e.g. for weather {city, day, sky, low, high, wind}. */
	public final String[] f;

	Row(String type, String[] f) {
		this.type = type;
		this.f = f;
	}

	/** Field i, or "" when the line had fewer fields. */
	public String get(int i) {
		return i < f.length ? f[i] : "";
	}

	public String toString() {
		return type + Arrays.toString(f);
	}
}
