package cn.com.albetor.ezmap.map;

import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.PaintContext;
import cn.com.albetor.j2me.eric.utils.GraphicsPainter;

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
		// Example: thickness 5 gives 4, so x from 10 to 20 gives left 6 and width 19.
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
		// Starts at 1, so fewer than two vertices draw nothing; unlike a polygon, the line is not
		// closed.
		for (int i = 1; i < vertices.length; i++) {
			int x1 = vertices[i - 1][0] + dx;
			int y1 = vertices[i - 1][1] + dy;
			int x2 = vertices[i][0] + dx;
			int y2 = vertices[i][1] + dy;
			// Style 5 and thicknesses up to 1 both fall back to a single-pixel line.
			if (style == 5 || thickness <= 1) {
				g.drawLine(x1, y1, x2, y2);
			} else {
				GraphicsPainter.drawThickLine(g, x1, y1, x2, y2, thickness);
			}
		}
	}
}
