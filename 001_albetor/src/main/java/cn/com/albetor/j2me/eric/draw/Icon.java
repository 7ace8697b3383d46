/*
 * Base drawable holding a width and height, with an empty paint; subclasses set the size and draw.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.RenderState;

public class Icon
		implements Drawable
{
	int width;
	int height;

	public final int getWidth()
	{
		return this.width;
	}

	public final int getHeight()
	{
		return this.height;
	}

	public final void setWidth(int w)
	{
		this.width = w;
	}

	public final void setHeight(int h)
	{
		this.height = h;
	}

	public void paint(RenderState renderState) {}
}
