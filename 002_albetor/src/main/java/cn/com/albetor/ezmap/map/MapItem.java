/*
 * Plain holder of a map item's name, bounds and two colors. It implements Painter with an empty
 * paint that subclasses override, and their drawing reads bounds and colors back through these
 * getters.
 */
package cn.com.albetor.ezmap.map;

import cn.com.albetor.j2me.awt.PaintContext;
import cn.com.albetor.j2me.awt.Painter;

public class MapItem implements Painter {
	public String toString() {
		return super.toString()+","+name+","+left+","+top+","+width+","+height+",0x"+color;
	}
	public final int getBackColor() {
		return backColor;
	}
	/**
	 * Horizontal middle by integer division; for example, left 10 with width 5 gives 12.
	 */
	public final int getCenterX() {
		return left + width / 2;
	}
	public int getColor() {
		return color;
	}
	public final String getName() {
		return name;
	}
	public final int getWidth() {
		return width;
	}
	public final int getHeight() {
		return height;
	}
	public final int getLeft() {
		return left;
	}
	public final int getTop() {
		return top;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public final void setBackColor(int backColor) {
		this.backColor = backColor;
	}
	public final void setWidth(int width) {
		this.width = width;
	}
	public final void setHeight(int height) {
		this.height = height;
	}
	public final void setLeft(int left) {
		this.left = left;
	}
	public final void setTop(int top) {
		this.top = top;
	}
	private String name;
	private int backColor;
	private int color;
	private int width, height, left, top;

	public void paint(PaintContext context) {
	}
}
