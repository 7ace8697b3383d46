/*
 * Paints a whole image with its top-left corner at the render origin, taking its size from the
 * image.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageIcon
		extends Icon
{
	Image image;

	public ImageIcon(Image image)
	{
		this.image = image;
		// A null image leaves width and height at 0, and paint then draws nothing.
		if (image != null)
		{
			this.width = image.getWidth();
			this.height = image.getHeight();
		}
	}

	/**
	 * Draws at the render origin, which is the image's top-left corner.
	 */
	public void paint(RenderState renderState)
	{
		Image img = this.image;
		if (img == null) {
			return;
		}
		int x = renderState.origin[0];
		int y = renderState.origin[1];
		Painter g = renderState.painter;
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
