/*
 * Draws a solid frame, thickness pixels deep, around the node's width and height at the render
 * origin; color 0, the default, draws nothing.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

public final class RectFrameIcon
		extends Border
{
	protected int color;
	protected int thickness;

	public RectFrameIcon()
	{
		this(0, 1);
	}

	public RectFrameIcon(int color, int thickness)
	{
		super(thickness);
		this.color = color;
		this.thickness = thickness;
	}

	public final void paint(RenderState renderState)
	{
		int color = this.color;
		if (color == 0) {
			return;
		}
		int x = renderState.origin[0];
		int y = renderState.origin[1];

		Node node = renderState.node;
		int width = node.getWidth();
		int height = node.getHeight();

		Painter g = renderState.painter;

		g.setColor(color);
		for (int i = 0; i < this.thickness; i++) {
			// Each pass moves in one pixel per side: width 10 with thickness 2 gives drawRect
			// widths 9 and 7, at x and x+1.
			g.drawRect(x + i, y + i, width - i - i - 1, height - i - i - 1);
		}
	}
}
