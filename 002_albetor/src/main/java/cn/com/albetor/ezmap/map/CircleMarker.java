/*
 * A filled circle on the map whose bounds are computed at construction from a centre point and a
 * diameter, with an optional second fill in the back color beneath it. Setting the color to opaque
 * pure red turns on blinking: paint records when it first drew and, once more than a second has
 * passed, skips one frame and restarts the cycle.
 */
package cn.com.albetor.ezmap.map;

import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.PaintContext;

public final class CircleMarker extends MapItem {
	
	private int centerX, centerY, diameter, left, top;
	private boolean highlighted;

	public CircleMarker(int centerX, int centerY, int diameter) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.diameter = diameter;

		// Integer halving puts the corner at the centre minus half the diameter; for example,
		// centre (50, 40) with diameter 9 gives left 46 and top 36.
		left = this.centerX - this.diameter / 2;
		top = this.centerY - this.diameter / 2;
		
		this.setLeft(left);
		this.setTop(top);
		this.setWidth(diameter);
		this.setHeight(diameter);
	}

	public final boolean isHighlighted() {
		return highlighted;
	}

	private long blinkStart;

	public final void setColor(int color) {
		super.setColor(color);
		// Once set, highlighted is never cleared here, even if a different color is set later.
		if (color == 0xFFFF0000)
			highlighted = true;
	}

	public final void paint(PaintContext pc) {

		// A color of zero draws nothing at all.
		if (this.getColor() == 0)
			return;

		if (highlighted) {
			if (blinkStart == 0L)
				blinkStart = pc.time;
			if (pc.time - blinkStart > 1000L) {
				blinkStart = 0L;
				return;
			}
		}

		// Positions are shifted by the paint offset and taken relative to the component being
		// painted.
		Component comp = pc.component;
		int x = pc.offset[0];
		int y = pc.offset[1];

		// The inherited backColor field is used as a second fill color behind the main circle; zero
		// for it or for centerX skips that fill.
		if (this.getCenterX() == 0 || this.getBackColor() == 0) {
		} else {
			pc.graphics.setColor(this.getBackColor());
			pc.graphics.fillArc(this.getLeft() + x - comp.getX(), this.getTop()
					+ y - comp.getY(), this.getWidth(), this.getHeight(), 0, 360);
		}

		pc.graphics.setColor(this.getColor());
		pc.graphics.fillArc(left + x - comp.getX(), top + y - comp.getY(),
				diameter, diameter, 0, 360);
	}

}
