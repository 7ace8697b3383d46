package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

import javax.microedition.lcdui.Image;

/**
 * Clipped image icon that can also outline the rectangle it draws.
 */
public final class BorderedImageIcon
		extends ImageIcon
{
	private int offsetX;
	private int offsetY;

	boolean borderVisible;

	public BorderedImageIcon(Image image, int left, int top, int w, int h)
	{
		super(image);
		this.offsetX = left;
		this.offsetY = top;
		this.width = w;
		this.height = h;
	}

	private void drawBorder(RenderState renderState, int x, int y, int w, int h)
	{
		if (this.borderVisible)
		{
			Painter g = renderState.painter;
			// The border is always opaque black.
			g.setColor(-16777216);

			g.drawLine(x, y, x + w, y);
			g.drawLine(x + w, y, x + w, y + h);
			g.drawLine(x + w, y + h, x, y + h);
			g.drawLine(x, y + h, x, y);
		}
	}

	public final void paint(RenderState renderState)
	{
		Image localImage = this.image;
		if (localImage == null) {
			return;
		}
		int i = this.width;
		int j = this.height;

		int k = renderState.origin[0];
		int m = renderState.origin[1];

		int[] arrayOfInt = renderState.clip;
		int n = arrayOfInt[0];
		int i1 = arrayOfInt[1];
		int i2 = arrayOfInt[2];
		int i3 = arrayOfInt[3];

		Painter g = renderState.painter;

		if (NodeLayout.relateRects(n, i1, i2, i3, k, m, i, j) < 2)
		{
			NodeLayout.clipRect(arrayOfInt, k, m, i, j);

			g.setClip(arrayOfInt[0], arrayOfInt[1], arrayOfInt[2], arrayOfInt[3]);

			g.drawImage(localImage, k - this.offsetX, m - this.offsetY, 20);

			// The border traces the clipped area, inset by one so its right and bottom edges stay
			// within the clip.
			drawBorder(renderState, arrayOfInt[0], arrayOfInt[1], arrayOfInt[2] - 1, arrayOfInt[3] - 1);

			g.setClip(n, i1, i2, i3);
			arrayOfInt[0] = n;
			arrayOfInt[1] = i1;
			arrayOfInt[2] = i2;
			arrayOfInt[3] = i3;
		}
		else
		{
			g.drawImage(localImage, k - this.offsetX, m - this.offsetY, 20);
			// When unclipped, the border traces the icon, inset by one like the clipped one.
			drawBorder(renderState, k, m, this.width - 1, this.height - 1);
		}
	}

	public final void setBorderVisible(boolean v)
	{
		this.borderVisible = v;
	}
}
