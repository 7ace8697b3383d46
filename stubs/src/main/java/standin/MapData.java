/*
 * Part of the stand-in for the map server that can't be had: reads and holds
 * the stand-in's own small data file (resource standin/mapdata.txt; the format
 * is described at the top of that file). No wire format here.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The cities with their features, and the plain rows (weather, flight, online, help, pay...). */
public final class MapData {
	public static final String RESOURCE = "/standin/mapdata.txt";

	private final List<City> cities = new ArrayList<>();
	private final List<Row> rows = new ArrayList<>();

	/** Reads the data file shipped as the resource standin/mapdata.txt. */
	public static MapData load() throws IOException {
		InputStream in = MapData.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			throw new IOException("resource " + RESOURCE + " not found");
		}
		return load(in);
	}

	/** Reads a data file in the mapdata.txt format (UTF-8); closes the stream. */
	public static MapData load(InputStream in) throws IOException {
		MapData data = new MapData();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			City city = null;
			String line;
			int n = 0;
			while ((line = r.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] p = line.split("\\|", -1);
				try {
					city = data.add(city, p);
				} catch (RuntimeException e) {
					throw new IOException("mapdata line " + n + ": " + e.getMessage() + ": " + line, e);
				}
			}
		}
		return data;
	}

	private City add(City city, String[] p) {
		String type = p[0];
		if (type.equals("city")) {
			City c = new City(p[1], p[2], num(p[3]), num(p[4]), num(p[5]), p[6], p[7]);
			cities.add(c);
			return c;
		}
		if (type.equals("area") || type.equals("road") || type.equals("place") || type.equals("guide")) {
			if (city == null) {
				throw new IllegalArgumentException(type + " before any city line");
			}
		}
		if (type.equals("area") || type.equals("road")) {
			String[] pts = p[3].trim().split("\\s+");
			int[] xs = new int[pts.length];
			int[] ys = new int[pts.length];
			for (int i = 0; i < pts.length; i++) {
				int[] xy = point(pts[i]);
				xs[i] = city.x + xy[0];
				ys[i] = city.y + xy[1];
			}
			city.shapes.add(new Shape(p[1], p[2], xs, ys, type.equals("area")));
		} else if (type.equals("place")) {
			int[] xy = point(p[3]);
			city.places.add(new Place(city, p[1], p[2], city.x + xy[0], city.y + xy[1], p[4], p[5]));
		} else if (type.equals("guide")) {
			int gx = 0, gy = 0;
			if (!p[2].equals("-")) {
				int[] xy = point(p[2]);
				gx = city.x + xy[0];
				gy = city.y + xy[1];
			}
			city.guides.add(new Guide(city.name + "/" + p[1], gx, gy, p[3].replace("\\n", "\n")));
		} else {
			String[] f = new String[p.length - 1];
			System.arraycopy(p, 1, f, 0, f.length);
			rows.add(new Row(type, f));
		}
		return city;
	}

	private static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	private static int[] point(String s) {
		String[] xy = s.split(",");
		return new int[] { num(xy[0]), num(xy[1]) };
	}

	/** Strips a trailing 市/省 so that "成都", "成都市" compare equal. */
	static String stem(String name) {
		if (name == null) {
			return "";
		}
		String s = name.trim();
		if (s.length() > 1 && (s.endsWith("市") || s.endsWith("省"))) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** True when a and b name the same city or province, with or without 市/省. */
	public static boolean sameName(String a, String b) {
		return a != null && b != null && stem(a).length() > 0 && stem(a).equals(stem(b));
	}

	public List<City> cities() {
		return Collections.unmodifiableList(cities);
	}

	/** The city of that name (with or without 市), or null. */
	public City city(String name) {
		for (City c : cities) {
			if (sameName(c.name, name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The city a request means: the first of the names that names a city; else the first city of
	 * the first name that names a province; else null.
	 */
	public City findCity(String... names) {
		for (String n : names) {
			City c = city(n);
			if (c != null) {
				return c;
			}
		}
		for (String n : names) {
			List<City> in = citiesOf(n);
			if (!in.isEmpty()) {
				return in.get(0);
			}
		}
		return null;
	}

	/** Province names in data order, each once. */
	public List<String> provinces() {
		List<String> out = new ArrayList<>();
		for (City c : cities) {
			if (!out.contains(c.province)) {
				out.add(c.province);
			}
		}
		return out;
	}

	/** The cities of a province (with or without 省), in data order. */
	public List<City> citiesOf(String province) {
		List<City> out = new ArrayList<>();
		for (City c : cities) {
			if (sameName(c.province, province)) {
				out.add(c);
			}
		}
		return out;
	}

	/** All places of all cities. */
	public List<Place> places() {
		List<Place> out = new ArrayList<>();
		for (City c : cities) {
			out.addAll(c.places);
		}
		return out;
	}

	/** All roads and areas of all cities. */
	public List<Shape> shapes() {
		List<Shape> out = new ArrayList<>();
		for (City c : cities) {
			out.addAll(c.shapes);
		}
		return out;
	}

	/** The plain rows of one type ("weather", "flight", "online", "help", "pay", "paytext", "update"). */
	public List<Row> rows(String type) {
		List<Row> out = new ArrayList<>();
		for (Row r : rows) {
			if (r.type.equals(type)) {
				out.add(r);
			}
		}
		return out;
	}

	/** The rows of one type whose first field names the city (weather, flight by departure city). */
	public List<Row> rows(String type, String city) {
		List<Row> out = new ArrayList<>();
		for (Row r : rows(type)) {
			if (sameName(r.get(0), city)) {
				out.add(r);
			}
		}
		return out;
	}

	/** The first row of a type, or null. */
	public Row row(String type) {
		List<Row> r = rows(type);
		return r.isEmpty() ? null : r.get(0);
	}
}
