/*
 * Part of the stand-in for the map server that can't be had: clipping of the
 * stand-in's roads and areas to a rectangle, and point-to-segment distance.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/** Rectangle clipping of polylines (Liang-Barsky) and polygons (Sutherland-Hodgman). */
final class Geometry {
	private Geometry() {
	}

	/** The parts of a polyline inside r {minX, minY, maxX, maxY}; each part keeps the name and kind. */
	static List<Shape> clipPolyline(Shape sh, int[] r) {
		List<Shape> out = new ArrayList<>();
		List<int[]> part = new ArrayList<>();
		for (int i = 1; i < sh.xs.length; i++) {
			double[] seg = clipSegment(sh.xs[i - 1], sh.ys[i - 1], sh.xs[i], sh.ys[i], r);
			if (seg == null) {
				flush(sh, part, out);
				continue;
			}
			int[] p0 = { (int) Math.round(seg[0]), (int) Math.round(seg[1]) };
			int[] p1 = { (int) Math.round(seg[2]), (int) Math.round(seg[3]) };
			if (!part.isEmpty()) {
				int[] last = part.get(part.size() - 1);
				if (last[0] != p0[0] || last[1] != p0[1]) {
					flush(sh, part, out);
				}
			}
			if (part.isEmpty()) {
				part.add(p0);
			}
			part.add(p1);
		}
		flush(sh, part, out);
		return out;
	}

	private static void flush(Shape sh, List<int[]> part, List<Shape> out) {
		if (part.size() >= 2) {
			int[] xs = new int[part.size()], ys = new int[part.size()];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = part.get(i)[0];
				ys[i] = part.get(i)[1];
			}
			out.add(new Shape(sh.kind, sh.name, xs, ys, false));
		}
		part.clear();
	}

	/** Liang-Barsky: the part of a segment inside r as {x0, y0, x1, y1}, or null. */
	static double[] clipSegment(double x0, double y0, double x1, double y1, int[] r) {
		double t0 = 0, t1 = 1, dx = x1 - x0, dy = y1 - y0;
		double[] p = { -dx, dx, -dy, dy };
		double[] q = { x0 - r[0], r[2] - x0, y0 - r[1], r[3] - y0 };
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0) {
					return null;
				}
			} else {
				double t = q[i] / p[i];
				if (p[i] < 0) {
					if (t > t1) {
						return null;
					}
					t0 = Math.max(t0, t);
				} else {
					if (t < t0) {
						return null;
					}
					t1 = Math.min(t1, t);
				}
			}
		}
		return new double[] { x0 + t0 * dx, y0 + t0 * dy, x0 + t1 * dx, y0 + t1 * dy };
	}

	/** Sutherland-Hodgman: the polygon cut to r, or null when nothing is left. */
	static Shape clipPolygon(Shape sh, int[] r) {
		List<double[]> pts = new ArrayList<>();
		for (int i = 0; i < sh.xs.length; i++) {
			pts.add(new double[] { sh.xs[i], sh.ys[i] });
		}
		for (int edge = 0; edge < 4 && !pts.isEmpty(); edge++) {
			List<double[]> in = pts;
			pts = new ArrayList<>();
			for (int i = 0; i < in.size(); i++) {
				double[] cur = in.get(i), prev = in.get((i + in.size() - 1) % in.size());
				boolean curIn = inside(cur, edge, r), prevIn = inside(prev, edge, r);
				if (curIn) {
					if (!prevIn) {
						pts.add(cross(prev, cur, edge, r));
					}
					pts.add(cur);
				} else if (prevIn) {
					pts.add(cross(prev, cur, edge, r));
				}
			}
		}
		if (pts.size() < 3) {
			return null;
		}
		int[] xs = new int[pts.size()], ys = new int[pts.size()];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = (int) Math.round(pts.get(i)[0]);
			ys[i] = (int) Math.round(pts.get(i)[1]);
		}
		return new Shape(sh.kind, sh.name, xs, ys, true);
	}

	private static boolean inside(double[] p, int edge, int[] r) {
		switch (edge) {
		case 0:
			return p[0] >= r[0];
		case 1:
			return p[0] <= r[2];
		case 2:
			return p[1] >= r[1];
		default:
			return p[1] <= r[3];
		}
	}

	private static double[] cross(double[] a, double[] b, int edge, int[] r) {
		if (edge < 2) {
			double x = edge == 0 ? r[0] : r[2];
			double t = (x - a[0]) / (b[0] - a[0]);
			return new double[] { x, a[1] + t * (b[1] - a[1]) };
		}
		double y = edge == 2 ? r[1] : r[3];
		double t = (y - a[1]) / (b[1] - a[1]);
		return new double[] { a[0] + t * (b[0] - a[0]), y };
	}

	/** Distance from (px, py) to the segment (x0, y0)-(x1, y1). */
	static double segmentDistance(double px, double py, double x0, double y0, double x1, double y1) {
		double dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x0) * dx + (py - y0) * dy) / len2));
		return Math.hypot(px - (x0 + t * dx), py - (y0 + t * dy));
	}
}
