/*
 * Shows a w-by-h window of an image whose (left, top) pixel lands on the render origin, optionally
 * outlined by a rectangle. When NodeLayout.relateRects returns less than 2, paint narrows the
 * shared clip array in renderState with clipRect, sets it on the painter, then draws the shifted
 * image and the border. It then restores both the painter clip and the array. Otherwise the image
 * and border are drawn under the painter's existing clip.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderedImageIcon
		extends ImageIcon
{
	private int offsetX;
	private int offsetY;

	/**
	 * False by default; setBorderVisible switches the outline on.
	 */
	boolean borderVisible;

	public BorderedImageIcon(Image image, int left, int top, int w, int h)
	{
		super(image);
		this.offsetX = left;
		this.offsetY = top;
		this.width = w;
		this.height = h;
	}

	/**
	 * The four lines join (x,y), (x+w,y), (x+w,y+h) and (x,y+h), so callers pass each size minus
	 * one to keep the outline inside the box.
	 */
	private void drawBorder(RenderState renderState, int x, int y, int w, int h)
	{
		if (this.borderVisible)
		{
			Painter g = renderState.painter;
			g.setColor(-16777216);

			g.drawLine(x, y, x + w, y);
			g.drawLine(x + w, y, x + w, y + h);
			g.drawLine(x + w, y + h, x, y + h);
			g.drawLine(x, y + h, x, y);
		}
	}

	public final void paint(RenderState renderState)
	{
		Image image = this.image;
		if (image == null) {
			return;
		}
		int width = this.width;
		int height = this.height;

		int x = renderState.origin[0];
		int y = renderState.origin[1];

		int[] clip = renderState.clip;
		int clipX = clip[0];
		int clipY = clip[1];
		int clipWidth = clip[2];
		int clipHeight = clip[3];

		Painter g = renderState.painter;

		if (NodeLayout.relateRects(clipX, clipY, clipWidth, clipHeight, x, y, width, height) < 2)
		{
			NodeLayout.clipRect(clip, x, y, width, height);

			g.setClip(clip[0], clip[1], clip[2], clip[3]);

			g.drawImage(image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);

			// The border follows the narrowed clip rectangle and is drawn before the clip is
			// restored, so it is limited to that area too.
			drawBorder(renderState, clip[0], clip[1], clip[2] - 1, clip[3] - 1);

			g.setClip(clipX, clipY, clipWidth, clipHeight);
			clip[0] = clipX;
			clip[1] = clipY;
			clip[2] = clipWidth;
			clip[3] = clipHeight;
		}
		else
		{
			g.drawImage(image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);
			// When unclipped, the border traces the icon, inset by one like the clipped one.
			drawBorder(renderState, x, y, this.width - 1, this.height - 1);
		}
	}

	public final void setBorderVisible(boolean v)
	{
		this.borderVisible = v;
	}
}
