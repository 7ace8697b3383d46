/*
 * Draws a bevelled frame around a node at the render origin, using the node's width and height:
 * one color on the top and left edges and another on the bottom and right. Style 1 swaps which
 * color goes to which pair of edges; any other style uses the plain order. An inner ring one pixel
 * further in is drawn, in the inner colors, only when borderWidth is 2. A color of 0 skips its
 * pair of edges.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

public final class BevelBox
		extends Border
{
	protected int style;
	protected int topLeftColor;
	protected int innerTopLeftColor;
	protected int bottomRightColor;
	protected int innerBottomRightColor;
	/**
	 * Only 2 enables the inner ring; with this default of 1, paint draws just the outer one-pixel
	 * ring.
	 */
	protected int borderWidth = 1;

	public BevelBox()
	{
		this(0);
	}

	public BevelBox(int style)
	{
		// Defaults are a white (-1) top-left and a dark grey bottom-right; each inner color is a
		// lightened copy.
		this(style, -1, -12566464);
	}

	private BevelBox(int style, int topLeftColor, int bottomRightColor)
	{
		this(style, topLeftColor, NodeLayout.lighten(topLeftColor), bottomRightColor, NodeLayout.lighten(bottomRightColor));
	}

	private BevelBox(int style, int topLeftColor, int innerTopLeftColor, int bottomRightColor, int innerBottomRightColor)
	{
		this.style = style;
		this.topLeftColor = topLeftColor;
		this.innerTopLeftColor = innerTopLeftColor;
		this.bottomRightColor = bottomRightColor;
		this.innerBottomRightColor = innerBottomRightColor;

		// Each inset is 1, matching the one-pixel outer ring.
		this.insetLeft = (this.insetRight = this.insetTop = this.insetBottom = 1);
	}

	public final void paint(RenderState renderState)
	{
		if (this.style == 1) {
			paintAlternate(renderState);
		} else {
			paintDefault(renderState);
		}
	}

	/**
	 * For a 10x6 node at (0,0), the left column runs (0,0)-(0,5), the top row (1,0)-(9,0), the
	 * bottom row (1,5)-(9,5) and the right column (9,1)-(9,4). Each ring pixel is drawn once, and
	 * the top-right and bottom-left corners take the top-left color.
	 */
	private void paintDefault(RenderState renderState)
	{
		int x = renderState.origin[0];
		int y = renderState.origin[1];

		Node node = renderState.node;
		int width = node.getWidth();
		int height = node.getHeight();

		Painter g = renderState.painter;
		if (this.topLeftColor != 0)
		{
			g.setColor(this.topLeftColor);
			g.drawLine(x, y, x, y + height - 1);
			g.drawLine(x + 1, y, x + width - 1, y);
			if ((this.borderWidth == 2) && (this.innerTopLeftColor != 0))
			{
				g.setColor(this.innerTopLeftColor);
				g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
				g.drawLine(x + 2, y + 1, x + width - 2, y + 1);
			}
		}
		if (this.bottomRightColor != 0)
		{
			g.setColor(this.bottomRightColor);
			g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
			g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
			if ((this.borderWidth == 2) && (this.innerBottomRightColor != 0))
			{
				g.setColor(this.innerBottomRightColor);
				g.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
				g.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 3);
			}
		}
	}

	/**
	 * Same geometry as paintDefault with the colors exchanged: bottomRightColor goes on the left
	 * and top edges, and topLeftColor on the bottom and right.
	 */
	private void paintAlternate(RenderState renderState)
	{
		int x = renderState.origin[0];
		int y = renderState.origin[1];

		Node node = renderState.node;
		int width = node.getWidth();
		int height = node.getHeight();

		Painter g = renderState.painter;
		if (this.bottomRightColor != 0)
		{
			g.setColor(this.bottomRightColor);
			g.drawLine(x, y, x, y + height - 1);
			g.drawLine(x + 1, y, x + width - 1, y);
			if ((this.borderWidth == 2) && (this.innerBottomRightColor != 0))
			{
				g.setColor(this.innerBottomRightColor);
				g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
				g.drawLine(x + 2, y + 1, x + width - 2, y + 1);
			}
		}
		if (this.topLeftColor != 0)
		{
			g.setColor(this.topLeftColor);
			g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
			g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
			if ((this.borderWidth == 2) && (this.innerTopLeftColor != 0))
			{
				g.setColor(this.innerTopLeftColor);
				g.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
				g.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 3);
			}
		}
	}
}
