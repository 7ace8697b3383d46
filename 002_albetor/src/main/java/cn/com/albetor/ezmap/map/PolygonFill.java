package cn.com.albetor.ezmap.map;

import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.PaintContext;

import javax.microedition.lcdui.Graphics;

/**
 * 多边形: vertices are map-view pixels, [i][0] = x and [i][1] = y. Filled one row at a time in the
 * item colour, with an optional outline.
 */
public final class PolygonFill extends MapItem {

	private int[][] vertices;
	private int outlineColor;
	private boolean outlineEnabled;

	public PolygonFill(int[][] vertices) {
		this.vertices = vertices;

		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < vertices.length; i++) {
			minX = Math.min(minX, vertices[i][0]);
			maxX = Math.max(maxX, vertices[i][0]);
			minY = Math.min(minY, vertices[i][1]);
			maxY = Math.max(maxY, vertices[i][1]);
		}
		setLeft(minX);
		setTop(minY);
		// Bounds are inclusive, hence the + 1: x from 10 to 20 gives width 11.
		setWidth(maxX - minX + 1);
		setHeight(maxY - minY + 1);
	}

	public final void setOutlineColor(int outlineColor) {
		this.outlineColor = outlineColor;
	}

	public final void setOutlineEnabled(boolean outlineEnabled) {
		this.outlineEnabled = outlineEnabled;
	}

	public final void paint(PaintContext pc) {
		// An empty polygon paints nothing, not even an outline.
		if (vertices.length == 0)
			return;
		Component comp = pc.component;
		// Adding the paint offset less the view's position turns map-view pixels into screen
		// pixels.
		int dx = pc.offset[0] - comp.getX();
		int dy = pc.offset[1] - comp.getY();
		Graphics g = pc.graphics;

		g.setColor(getColor());
		// clip[1] is the top row and clip[1] + clip[3] the first row below, so only visible rows
		// are scanned.
		fillScanlines(g, dx, dy, pc.clip[1], pc.clip[1] + pc.clip[3]);

		if (outlineEnabled) {
			g.setColor(outlineColor);
			int n = vertices.length;
			for (int i = 0; i < n; i++) {
				int[] a = vertices[i];
				// The modulo joins the last vertex back to the first, closing the outline.
				int[] b = vertices[(i + 1) % n];
				g.drawLine(a[0] + dx, a[1] + dy, b[0] + dx, b[1] + dy);
			}
		}
	}

	/**
	 * For each row inside the clip, the x values where the edges cross it are sorted and the
	 * spans between pairs are drawn. Each edge counts its lower end but not its upper one, so a
	 * shared vertex is not counted twice, and horizontal edges are skipped.
	 */
	private void fillScanlines(Graphics g, int dx, int dy, int clipTop, int clipBottom) {
		int n = vertices.length;
		int minY = getTop();
		int maxY = getTop() + getHeight() - 1;
		// Rows outside the clip are cut off here, so off-screen rows cost nothing.
		if (minY + dy < clipTop)
			minY = clipTop - dy;
		if (maxY + dy >= clipBottom)
			maxY = clipBottom - 1 - dy;

		// Each edge crosses a row at most once, so n entries are always enough.
		int[] nodes = new int[n];
		for (int y = minY; y <= maxY; y++) {
			int count = 0;
			for (int i = 0; i < n; i++) {
				int[] a = vertices[i];
				int[] b = vertices[(i + 1) % n];
				int aX = a[0], aY = a[1], bX = b[0], bY = b[1];
				if (aY == bY)
					continue;
				if (aY > bY) {
					int t = aY;
					aY = bY;
					bY = t;
					t = aX;
					aX = bX;
					bX = t;
				}
				if (y >= aY && y < bY) {
					// Integer division truncates toward zero; edge (0,0)-(10,10) at row 5 gives x
					// 5.
					nodes[count++] = aX + (y - aY) * (bX - aX) / (bY - aY);
				}
			}
			// insertion sort of the few crossings on this row
			for (int i = 1; i < count; i++) {
				int v = nodes[i];
				int j = i - 1;
				while (j >= 0 && nodes[j] > v) {
					nodes[j + 1] = nodes[j];
					j--;
				}
				nodes[j + 1] = v;
			}
			// Crossings are filled in pairs; an odd last crossing is left unpaired.
			for (int i = 0; i + 1 < count; i += 2) {
				g.drawLine(nodes[i] + dx, y + dy, nodes[i + 1] + dx, y + dy);
			}
		}
	}
}
