/*
 * Icon that draws one Image with its top-left at the paint offset, sized to the image; a null
 * image keeps the inherited size and paints nothing. The static helpers read an image's pixels
 * through getRGB and pack them into three bytes per pixel.
 */
package cn.com.albetor.j2me.awt;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageComponent extends Icon {

	public static byte[] imageToBytes(Image image) {
		int[] argb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return argbToBytes(argb);
	}

	public static byte[] argbToBytes(int[] data) {
		byte[] bytes = new byte[data.length * 3];
		for (int j = 0; j < data.length; j++) {
			for (int i = 1; i < 4; i++) {
				int real = (data[j] >> (i * 8)) & 0xff;
				bytes[j * 3 + i - 1] = (byte) (real > 127 ? (real - 128) : real);
			}
		}
		return bytes;
	}

	Image image;

	public ImageComponent(Image image) {
		this.image = image;
		if (image != null) {
			width = image.getWidth();
			height = image.getHeight();
		}
	}

	public void paint(PaintContext pc) {
		if (image == null) {
			return;
		}
		pc.graphics.drawImage(image, pc.offset[0], pc.offset[1], Graphics.TOP | Graphics.LEFT);
	}
}
