/*
 * Part of the stand-in for the map server that can't be had: the map, search
 * and route logic over the stand-in's own data, kept apart from any wire format
 * (Ezmap2Protocol answers part 001 with it, EzmapServer part 002).
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/** Selects features in a view, searches places, routes over the roads, finds what is near. */
public final class MapService {
	/** Largest zoom (metres per 100 px) at which places and minor roads are given. */
	public static final int DETAIL_ZOOM = 6400;
	/** Largest zoom at which main roads, railways and areas are given; above it, city labels. */
	public static final int ROAD_ZOOM = 25600;

	private final MapData data;
	/** Road graph, built on first use: node positions, edges per node, the roads by index. */
	private List<Integer> nodeX;
	private List<Integer> nodeY;
	private List<List<Edge>> edges;
	private List<Shape> roads;

	public MapService(MapData data) {
		this.data = data;
	}

	public MapData data() {
		return data;
	}

	// ---------------------------------------------------------------- views

	/**
	 * The features inside the view {minX, minY, maxX, maxY} (metres) at a zoom (metres per 100
	 * px): places inside it (zoom &lt;= DETAIL_ZOOM), areas and roads that cross it, clipped to the
	 * view widened by its own size on each side (so pixels stay small), and the cities whose
	 * centre is inside it (zoom &gt;= ROAD_ZOOM).
	 */
	public Selection select(int[] view, int zoom) {
		Selection s = new Selection(view);
		int w = view[2] - view[0], h = view[3] - view[1];
		int[] clip = { view[0] - w, view[1] - h, view[2] + w, view[3] + h };
		List<Shape> areas = new ArrayList<>(), lines = new ArrayList<>();
		for (Shape sh : data.shapes()) {
			boolean wanted = Shape.MINOR.equals(sh.kind) ? zoom <= DETAIL_ZOOM : zoom <= ROAD_ZOOM;
			if (!wanted || !intersects(sh.bounds(), view)) {
				continue;
			}
			if (sh.closed) {
				Shape c = Geometry.clipPolygon(sh, clip);
				if (c != null) {
					areas.add(c);
				}
			} else {
				lines.addAll(Geometry.clipPolyline(sh, clip));
			}
		}
		s.shapes.addAll(areas);
		s.shapes.addAll(lines);
		if (zoom <= DETAIL_ZOOM) {
			for (Place p : data.places()) {
				if (inside(p.x, p.y, view)) {
					s.places.add(p);
				}
			}
		}
		if (zoom >= ROAD_ZOOM) {
			for (City c : data.cities()) {
				if (inside(c.x, c.y, view)) {
					s.cities.add(c);
				}
			}
		}
		return s;
	}

	/** A shape (e.g. a route) clipped to the view widened by its size on each side; may be empty. */
	public List<Shape> clip(Shape sh, int[] view) {
		int w = view[2] - view[0], h = view[3] - view[1];
		int[] clip = { view[0] - w, view[1] - h, view[2] + w, view[3] + h };
		if (sh.closed) {
			Shape c = Geometry.clipPolygon(sh, clip);
			return c == null ? Collections.<Shape>emptyList() : Collections.singletonList(c);
		}
		return Geometry.clipPolyline(sh, clip);
	}

	public static boolean inside(int x, int y, int[] r) {
		return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	public static boolean intersects(int[] a, int[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** The level nearest to z (by ratio). */
	public static int snapZoom(int z, int[] levels) {
		int best = levels[0];
		for (int l : levels) {
			if (Math.abs(Math.log((double) l / Math.max(z, 1))) < Math.abs(Math.log((double) best / Math.max(z, 1)))) {
				best = l;
			}
		}
		return best;
	}

	/**
	 * The smallest level, not below min, at which a span of spanX x spanY metres fits in pxW x pxH
	 * pixels; the largest level when none does.
	 */
	public static int fitZoom(int spanX, int spanY, int pxW, int pxH, int[] levels, int min) {
		for (int l : levels) {
			if (l >= min && (long) spanX * 100 <= (long) pxW * l && (long) spanY * 100 <= (long) pxH * l) {
				return l;
			}
		}
		return levels[levels.length - 1];
	}

	// ---------------------------------------------------------------- places

	/**
	 * Places of a city (all cities when null) whose name, category or address holds the keyword;
	 * name hits first, then category, then address hits. An empty keyword finds nothing.
	 */
	public List<Place> search(City city, String keyword) {
		List<Place> out = new ArrayList<>();
		if (keyword == null || keyword.trim().isEmpty()) {
			return out;
		}
		String k = keyword.trim();
		List<Place> all = city != null ? city.places : data.places();
		for (int pass = 0; pass < 3; pass++) {
			for (Place p : all) {
				String field = pass == 0 ? p.name : pass == 1 ? p.category : p.address;
				if (field.contains(k) && !out.contains(p)) {
					out.add(p);
				}
			}
		}
		return out;
	}

	/** The place of exactly that name in the city (all when null), else the first search hit, else null. */
	public Place findPlace(City city, String name) {
		if (name == null) {
			return null;
		}
		for (Place p : city != null ? city.places : data.places()) {
			if (p.name.equals(name.trim())) {
				return p;
			}
		}
		List<Place> hits = search(city, name);
		return hits.isEmpty() ? null : hits.get(0);
	}

	/** Categories of the city's places (all cities when null), each once, in data order. */
	public List<String> categories(City city) {
		LinkedHashSet<String> out = new LinkedHashSet<>();
		for (Place p : city != null ? city.places : data.places()) {
			out.add(p.category);
		}
		return new ArrayList<>(out);
	}

	/**
	 * Up to n places nearest to (x, y), nearest first, within maxDist metres (0: no limit), of a
	 * category (null: any; matched as a part of the category or the name).
	 */
	public List<Place> nearest(int x, int y, int n, int maxDist, String category) {
		List<Place> out = new ArrayList<>();
		for (Place p : data.places()) {
			if (maxDist > 0 && p.distanceTo(x, y) > maxDist) {
				continue;
			}
			if (category != null && !p.category.contains(category) && !category.contains(p.category)
					&& !p.name.contains(category)) {
				continue;
			}
			out.add(p);
		}
		out.sort(Comparator.comparingInt(p -> p.distanceTo(x, y)));
		return out.size() > n ? new ArrayList<>(out.subList(0, n)) : out;
	}

	/** The city whose centre is nearest to (x, y). */
	public City nearestCity(int x, int y) {
		City best = null;
		double d = Double.MAX_VALUE;
		for (City c : data.cities()) {
			double dc = Math.hypot(c.x - x, c.y - y);
			if (dc < d) {
				d = dc;
				best = c;
			}
		}
		return best;
	}

	/** The road (main or minor) nearest to (x, y), or null; dist[0] gets its distance in metres. */
	public Shape nearestRoad(int x, int y, int[] dist) {
		Shape best = null;
		double d = Double.MAX_VALUE;
		for (Shape sh : data.shapes()) {
			if (!sh.isRoad()) {
				continue;
			}
			for (int i = 1; i < sh.xs.length; i++) {
				double di = Geometry.segmentDistance(x, y, sh.xs[i - 1], sh.ys[i - 1], sh.xs[i], sh.ys[i]);
				if (di < d) {
					d = di;
					best = sh;
				}
			}
		}
		if (dist != null && dist.length > 0) {
			dist[0] = (int) Math.round(d);
		}
		return best;
	}

	/** Compass word (东, 东北, 北...) for the direction from (x0, y0) to (x1, y1). */
	public static String direction(int x0, int y0, int x1, int y1) {
		if (x0 == x1 && y0 == y1) {
			return "";
		}
		String[] names = { "东", "东北", "北", "西北", "西", "西南", "南", "东南" };
		double a = Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
		int i = (int) Math.floor(((a + 360 + 22.5) % 360) / 45);
		return names[i % 8];
	}

	// ---------------------------------------------------------------- routes

	/** Shortest path over the roads from one place to another; null when none joins them. */
	public Route route(Place from, Place to) {
		return route(from.x, from.y, to.x, to.y);
	}

	/**
	 * Shortest path (Dijkstra) over the main and minor roads between the road points nearest to
	 * (x1, y1) and (x2, y2); the line runs from (x1, y1) to (x2, y2). Roads join where they share a
	 * point. Null when no road path joins the two.
	 */
	public synchronized Route route(int x1, int y1, int x2, int y2) {
		buildGraph();
		int a = nearestNode(x1, y1), b = nearestNode(x2, y2);
		if (a < 0 || b < 0) {
			return null;
		}
		int n = nodeX.size();
		double[] dist = new double[n];
		int[] prev = new int[n];
		int[] prevRoad = new int[n];
		java.util.Arrays.fill(dist, Double.MAX_VALUE);
		java.util.Arrays.fill(prev, -1);
		dist[a] = 0;
		PriorityQueue<double[]> queue = new PriorityQueue<>(Comparator.comparingDouble(e -> e[0]));
		queue.add(new double[] { 0, a });
		while (!queue.isEmpty()) {
			double[] e = queue.poll();
			int u = (int) e[1];
			if (e[0] > dist[u]) {
				continue;
			}
			if (u == b) {
				break;
			}
			for (Edge edge : edges.get(u)) {
				double nd = dist[u] + edge.length;
				if (nd < dist[edge.to]) {
					dist[edge.to] = nd;
					prev[edge.to] = u;
					prevRoad[edge.to] = edge.road;
					queue.add(new double[] { nd, edge.to });
				}
			}
		}
		if (dist[b] == Double.MAX_VALUE) {
			return null;
		}
		List<Integer> path = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int v = b; v >= 0; v = prev[v]) {
			path.add(0, v);
			if (prev[v] >= 0) {
				String name = roads.get(prevRoad[v]).name;
				if (names.isEmpty() || !names.get(0).equals(name)) {
					names.add(0, name);
				}
			}
		}
		int m = path.size() + 2;
		int[] xs = new int[m], ys = new int[m];
		xs[0] = x1;
		ys[0] = y1;
		for (int i = 0; i < path.size(); i++) {
			xs[i + 1] = nodeX.get(path.get(i));
			ys[i + 1] = nodeY.get(path.get(i));
		}
		xs[m - 1] = x2;
		ys[m - 1] = y2;
		double length = 0;
		for (int i = 1; i < m; i++) {
			length += Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
		}
		return new Route(new Shape(Shape.ROUTE, null, xs, ys, false), (int) Math.round(length), names);
	}

	/** A road segment leaving a graph node. */
	private static final class Edge {
		final int to;
		final double length;
		final int road;

		Edge(int to, double length, int road) {
			this.to = to;
			this.length = length;
			this.road = road;
		}
	}

	private void buildGraph() {
		if (edges != null) {
			return;
		}
		Map<Long, Integer> index = new HashMap<>();
		nodeX = new ArrayList<>();
		nodeY = new ArrayList<>();
		edges = new ArrayList<>();
		roads = new ArrayList<>();
		for (Shape sh : data.shapes()) {
			if (!sh.isRoad()) {
				continue;
			}
			roads.add(sh);
			int[] ids = new int[sh.xs.length];
			for (int i = 0; i < sh.xs.length; i++) {
				long k = ((long) sh.xs[i] << 32) | (sh.ys[i] & 0xFFFFFFFFL);
				Integer id = index.get(k);
				if (id == null) {
					id = nodeX.size();
					index.put(k, id);
					nodeX.add(sh.xs[i]);
					nodeY.add(sh.ys[i]);
					edges.add(new ArrayList<Edge>());
				}
				ids[i] = id;
			}
			for (int i = 1; i < ids.length; i++) {
				double len = Math.hypot(sh.xs[i] - sh.xs[i - 1], sh.ys[i] - sh.ys[i - 1]);
				edges.get(ids[i - 1]).add(new Edge(ids[i], len, roads.size() - 1));
				edges.get(ids[i]).add(new Edge(ids[i - 1], len, roads.size() - 1));
			}
		}
	}

	private int nearestNode(int x, int y) {
		int best = -1;
		double d = Double.MAX_VALUE;
		for (int i = 0; i < nodeX.size(); i++) {
			double di = Math.hypot(nodeX.get(i) - x, nodeY.get(i) - y);
			if (di < d) {
				d = di;
				best = i;
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- guide

	/** The guide entry of that path, or null. */
	public Guide guide(String path) {
		for (City c : data.cities()) {
			for (Guide g : c.guides) {
				if (g.path.equals(path)) {
					return g;
				}
			}
		}
		return null;
	}

	/** The entries right under a path (a city name gives the city's top entries). */
	public List<Guide> guideChildren(String path) {
		List<Guide> out = new ArrayList<>();
		for (City c : data.cities()) {
			for (Guide g : c.guides) {
				if (g.parent().equals(path)) {
					out.add(g);
				}
			}
		}
		return out;
	}
}
