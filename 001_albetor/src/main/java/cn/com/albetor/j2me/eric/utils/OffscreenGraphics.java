/*
 * Implements Painter by drawing into an off-screen mutable Image of fixed size, which the
 * constructor creates together with its Graphics. Each drawing call forwards to that Graphics, and
 * the polygon and polyline calls delegate to GraphicsPainter helpers. getImage returns the image
 * holding everything drawn so far.
 */
package cn.com.albetor.j2me.eric.utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenGraphics implements Painter {
	private Graphics buffer;

	private Image image;

	/** Creates a new instance of OffscreenGraphics */
	public OffscreenGraphics(final int width, final int height) {
		// If the image cannot be created, the exception is swallowed and both fields stay null.
		try {
			image = Image.createImage(width, height);
			buffer = image.getGraphics();
		} catch (Exception e) {
		}
	}

	/**
	 * The Object argument is cast to Image, so any other type throws ClassCastException; setFont
	 * casts to Font the same way.
	 */
	public final void drawImage(final Object image, final int x, final int y, final int anchor) {
		buffer.drawImage((Image) image, x, y, anchor);
	}

	public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
		buffer.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(final int x, final int y, final int width, final int height) {
		buffer.drawRect(x, y, width, height);
	}

	public final void drawString(final String text, final int x, final int y, final int anchor) {
		buffer.drawString(text, x, y, anchor);
	}

	public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
		buffer.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void fillRect(final int x, final int y, final int width, final int height) {
		buffer.fillRect(x, y, width, height);
	}

	public final void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
		buffer.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public final void setClip(final int x, final int y, final int width, final int height) {
		buffer.setClip(x, y, width, height);
	}

	public final void setColor(final int color) {
		buffer.setColor(color);
	}

	public final void setFont(final Object font) {
		buffer.setFont((Font) font);
	}

	public final Object getImage() {
		return image;
	}

	/**
	 * Ignores its argument, since drawing always targets the off-screen buffer.
	 */
	public final void setGraphics(final Object graphics) {
	}

	public final void fillPolygon(final int[] xs, final int[] ys) {
		// The whole image, from 0,0 to its width and height, is passed as the fill bounds.
		GraphicsPainter.fillPolygonScanlines(buffer, xs, ys, 0, 0, image.getWidth(), image.getHeight());
	}

	public final void drawThickPolyline(final int[] xs, final int[] ys, final int thickness) {
		// Joins consecutive points, so n points draw n-1 segments and fewer than two points draw
		// nothing; ys must be at least as long as xs.
		for (int i = 1; i < xs.length; i++) {
			GraphicsPainter.drawThickLine(buffer, xs[i - 1], ys[i - 1], xs[i], ys[i], thickness);
		}
	}

	public final void drawWidePolyline(final int[] xs, final int[] ys, final int color) {
		// The colour is set once for all segments and stays current on the buffer after the call.
		buffer.setColor(color);
		for (int i = 1; i < xs.length; i++) {
			GraphicsPainter.drawWideLine(buffer, xs[i - 1], ys[i - 1], xs[i], ys[i]);
		}
	}

	public final void drawChar(final char ch, final int x, final int y, final int anchor) {
		buffer.drawChar(ch, x, y, anchor);
	}

	public final void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		buffer.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
