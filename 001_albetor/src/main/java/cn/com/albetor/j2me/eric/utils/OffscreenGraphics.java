package cn.com.albetor.j2me.eric.utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenGraphics implements Painter {
	private Graphics buffer;

	private Image graphics;

	/** Creates a new instance of OffscreenGraphics */
	public OffscreenGraphics(final int width, final int height) {
		// Failures are swallowed and buffer stays null, so every drawing call would then throw
		// NullPointerException.
		try {
			graphics = Image.createImage(width, height);
			buffer = graphics.getGraphics();
		} catch (Exception e) {
		}
	}

	public final void drawObject(final Object source, final int x, final int y, final int anchor) {
		buffer.drawImage((Image) source, x, y, anchor);
	}

	public final void fillRect(final int x, final int y, final int width, final int height) {
		buffer.drawLine(x, y, width, height);
	}

	public final void drawLine(final int x, final int y, final int x2, final int height) {
		buffer.drawRect(x, y, x2, height);
	}

	public final void drawString(final String text, final int x, final int y, final int anchor) {
		buffer.drawString(text, x, y, anchor);
	}

	public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
		buffer.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void strokeRect(final int x, final int y, final int width, final int height) {
		buffer.fillRect(x, y, width, height);
	}

	public final void drawArc(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
		buffer.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public final void drawImageRegion(final int x, final int y, final int width, final int height) {
		buffer.setClip(x, y, width, height);
	}

	public final void setAlpha(final int a) {
		buffer.setColor(a);
	}

	public final void setTarget(final Object target) {
		buffer.setFont((Font) target);
	}

	/**
	 * Returns the backing Image, which holds everything drawn so far.
	 */
	public final Object getTarget() {
		return graphics;
	}

	public final void setSource(final Object source) {
	}

	public final void setPixels(final int[] pixels, final int[] dimensions) {
		// The fill is clipped to the full size of the offscreen image.
		GraphicsPainter.fillPolygonScanlines(buffer, pixels, dimensions, 0, 0, graphics.getWidth(), graphics.getHeight());
	}

	/**
	 * Treats the two arrays as x and y coordinates and joins consecutive points. Fewer than two
	 * points draws nothing.
	 */
	public final void drawPoints(final int[] pixels, final int[] dimensions, final int strokeWidth) {
		for (int i = 1; i < pixels.length; i++) {
			GraphicsPainter.drawThickLine(buffer, pixels[i - 1], dimensions[i - 1], pixels[i], dimensions[i], strokeWidth);
		}
	}

	/**
	 * The colour stays set on the buffer after this call and affects later drawing.
	 */
	public final void fillPoints(final int[] pixels, final int[] dimensions, final int color) {
		buffer.setColor(color);
		for (int i = 1; i < pixels.length; i++) {
			GraphicsPainter.drawWideLine(buffer, pixels[i - 1], dimensions[i - 1], pixels[i], dimensions[i]);
		}
	}

	public final void drawChar(final char ch, final int x, final int y, final int anchor) {
		buffer.drawChar(ch, x, y, anchor);
	}

	public final void fillPolygon(final int x5, final int y5, final int x6, final int y6, final int x7, final int y7) {
		buffer.fillTriangle(x5, y5, x6, y6, x7, y7);
	}
}
