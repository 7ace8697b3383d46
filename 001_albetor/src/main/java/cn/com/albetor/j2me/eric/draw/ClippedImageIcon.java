/*
 * Draws a w-by-h window of a larger image by placing the image at the origin minus (left, top).
 * With left 32 and top 0, for example, image pixel (32,0) lands on the origin. On the clipped
 * path, drawing is confined to the clip that NodeLayout.clipRect computes for the icon box. The
 * shared clip is then restored.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
			// clipRect overwrites renderState.clip in place, so the saved values are written
			// back below for later painters.
			NodeLayout.clipRect(clip, x, y, width, height);

			g.setClip(clip[0], clip[1], clip[2], clip[3]);

			g.drawImage(image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);

			g.setClip(clipX, clipY, clipWidth, clipHeight);
			clip[0] = clipX;
			clip[1] = clipY;
			clip[2] = clipWidth;
			clip[3] = clipHeight;
		}
		else
		{
			// Here the whole image is drawn shifted, limited only by the painter's current clip.
			g.drawImage(image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
