package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

import javax.microedition.lcdui.Image;

/**
 * Draws a w*h window of a larger image whose top-left is at (left, top) in the image, as for
 * sprite sheets.
 */
public final class ClippedImageIcon
		extends ImageIcon
{
	private int offsetX;
	private int offsetY;

	public ClippedImageIcon(Image image, int left, int top, int w, int h)
	{
		super(image);
		this.offsetX = left;
		this.offsetY = top;
		this.width = w;
		this.height = h;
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

		// Clipping narrows to this icon's rectangle when relateRects returns below 2; otherwise
		// the image is drawn without narrowing.
		if (NodeLayout.relateRects(n, i1, i2, i3, k, m, i, j) < 2)
		{
			// clipRect overwrites renderState.clip in place, so the saved values are written
			// back below for later painters.
			NodeLayout.clipRect(arrayOfInt, k, m, i, j);

			g.setClip(arrayOfInt[0], arrayOfInt[1], arrayOfInt[2], arrayOfInt[3]);

			// Shifting by the offset puts the chosen sub-rectangle at the origin.
			g.drawImage(localImage, k - this.offsetX, m - this.offsetY, 20);

			g.setClip(n, i1, i2, i3);
			arrayOfInt[0] = n;
			arrayOfInt[1] = i1;
			arrayOfInt[2] = i2;
			arrayOfInt[3] = i3;
		}
		else
		{
			g.drawImage(localImage, k - this.offsetX, m - this.offsetY, 20);
		}
	}
}
