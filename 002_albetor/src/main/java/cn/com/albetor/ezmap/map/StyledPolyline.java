package cn.com.albetor.ezmap.map;

import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.PaintContext;

import javax.microedition.lcdui.Graphics;

/**
 * 折线: vertices are map-view pixels, [i][0] = x and [i][1] = y. Style 5 is a thin line, any other
 * style a line of the given thickness.
 */
public final class StyledPolyline extends MapItem {

	private int[][] vertices;
	private int thickness;
	private int style;

	public StyledPolyline(int[][] vertices, int thickness) {
		this.vertices = vertices;
		this.thickness = thickness;

		// Bounds are the box around all vertices, widened on each side by the reach of
		// drawThickLine (thickness - 2, plus the one-pixel gap fillers).
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < vertices.length; i++) {
			minX = Math.min(minX, vertices[i][0]);
			maxX = Math.max(maxX, vertices[i][0]);
			minY = Math.min(minY, vertices[i][1]);
			maxY = Math.max(maxY, vertices[i][1]);
		}
		int half = thickness > 2 ? thickness - 1 : 1;
		setLeft(minX - half);
		setTop(minY - half);
		setWidth(maxX - minX + half + half + 1);
		setHeight(maxY - minY + half + half + 1);
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	public final void paint(PaintContext pc) {
		// Like CircleMarker, the vertices are shifted by the paint offset less the view's own
		// position.
		Component comp = pc.component;
		int dx = pc.offset[0] - comp.getX();
		int dy = pc.offset[1] - comp.getY();
		Graphics g = pc.graphics;
		g.setColor(getColor());
		for (int i = 1; i < vertices.length; i++) {
			int x1 = vertices[i - 1][0] + dx;
			int y1 = vertices[i - 1][1] + dy;
			int x2 = vertices[i][0] + dx;
			int y2 = vertices[i][1] + dy;
			if (style == 5 || thickness <= 1) {
				g.drawLine(x1, y1, x2, y2);
			} else {
				drawThickLine(g, x1, y1, x2, y2, thickness);
			}
		}
	}

	/**
	 * Draws the line, then widens it with parallel lines offset along the perpendicular until the
	 * offset reaches the thickness, and closes the ends with round caps.
	 */
	static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int thickness) {
		int offset = thickness - 2;
		g.drawLine(x1, y1, x2, y2);
		if (offset < 0)
			return;

		// x1 >= x2 keeps dx non-negative, so the perpendicular walk always steps x by -1.
		if (x1 < x2) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

		int stepX = -1, stepY;
		int offX = 0, offY = 0, xNum = 0, yNum = 0;
		int dx = x1 - x2, dy;
		if (y1 > y2) {
			stepY = 1;
			dy = y1 - y2;
		} else {
			stepY = -1;
			dy = y2 - y1;
		}
		int a, b, c;
		int limit = offset * offset;

		// Bresenham walk along the perpendicular while xNum^2 + yNum^2 stays inside the offset.
		if (dy >= dx) {
			c = dx << 1;
			a = c - (dy << 1);
			b = c - dy;
			while (xNum * xNum + yNum * yNum < limit) {
				if (b > 0) {
					offX += stepX;
					offY += stepY;
					b += a;
					xNum++;
					yNum++;
				} else {
					offX += stepX;
					b += c;
					xNum++;
				}
				drawPair(g, x1, y1, x2, y2, offX, offY);
			}
		} else {
			c = dy << 1;
			a = c - (dx << 1);
			b = c - dx;
			while (xNum * xNum + yNum * yNum < limit) {
				if (b > 0) {
					offX += stepX;
					offY += stepY;
					b += a;
					xNum++;
				} else {
					offY += stepY;
					b += c;
				}
				yNum++;
				drawPair(g, x1, y1, x2, y2, offX, offY);
			}
		}
		// Round caps of radius offset cover the ragged ends of the stacked lines.
		g.fillArc(x1 - offset, y1 - offset, offset + offset, offset + offset, 0, 360);
		g.fillArc(x2 - offset, y2 - offset, offset + offset, offset + offset, 0, 360);
	}

	private static void drawPair(Graphics g, int x1, int y1, int x2, int y2, int offX, int offY) {
		g.drawLine(x1 + offX, y1 + offY, x2 + offX, y2 + offY);
		g.drawLine(x1 - offX, y1 - offY, x2 - offX, y2 - offY);
		// The copies shifted by one pixel fill the gaps the diagonal offsets would leave.
		g.drawLine(x1 + offX + 1, y1 + offY, x2 + offX + 1, y2 + offY);
		g.drawLine(x1 - offX - 1, y1 - offY, x2 - offX - 1, y2 - offY);
	}
}
