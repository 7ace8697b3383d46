/*
 * Common contract for anything painted from a RenderState.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.RenderState;

public abstract interface Drawable
{
	/**
	 * render object
	 */
	public abstract void paint(RenderState renderState);
}
