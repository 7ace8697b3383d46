package cn.com.albetor.j2me.eric.utils;

/**
 * Bounds stores the co-ordinates and dimensions of a body.
 */
public final class Bounds {
	/**
	 * Top-left corner and size, in pixels.
	 */
	public int x;

	public int y;

	public int width;

	public int height;

	public boolean visible = true;
}
