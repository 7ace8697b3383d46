/*
 * Paints a full-screen progress display. It fills the background color, centers an optional image,
 * draws the text in the top-left corner, and draws a bar with a percentage only while progress is
 * between 1 and 100. Callers change the public progress, text and keyEnabled fields.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.TextLabel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 进度条Canvas,用下载的进度显示
 */

public final class ProgressCanvas extends Canvas {
	/**
	 * 进度
	 */
	public int progress;

	/**
	 * 说明文字
	 */
	public String text;

	/**
	 * 背景颜色
	 */
	private int bgColor;

	/**
	 * 背景图像
	 */
	private Image bgImage;

	/**
	 * 是否能响应键盘事件
	 */
	public boolean keyEnabled;

	/**
	 * 生成一个进度条Canvas 进度为0
	 * 
	 * @param color
	 *            表示背景颜色
	 * @param image
	 *            表示背景图像, 可以为null
	 */
	public ProgressCanvas(int color, Image image) {
		super();

		this.bgColor = color;
		this.bgImage = image;
	}

	protected final void paint(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (bgImage != null)
			g.drawImage(bgImage, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		// The text color is the bitwise inverse of the background with alpha forced on, so a
		// background of 0xff000000 gives white.
		if (text != null) {
			// 文字颜色取背景色的反色
			g.setColor(0xFF000000 | ~bgColor);
			g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// The bar is progress × (width − 3 × fontHeight − 10) / 100. For example, a width of 240
		// and a font height of 16 give a track of 182, so 50% gives 91.
		if (progress > 0 && progress <= 100) {
			g.setColor(0xffffc800);
			g.fillRect(
					10,
					getHeight() - 20,
					progress
							* (getWidth() - TextLabel.defaultFont.getHeight() * 3 - 10)
							/ 100, 10);
			g.setColor(0xffffffff);
			g.drawRect(9, getHeight() - 21, getWidth()
					- TextLabel.defaultFont.getHeight() * 3 - 10, 10);
			g
					.drawString(
							progress + "%",
							getWidth() - 3 * TextLabel.defaultFont.getHeight()
									+ 5, getHeight()
									- TextLabel.defaultFont.getHeight(),
							0);
		}
	}

	/**
	 * While keyEnabled is set, any key quits the application.
	 */
	public final void keyPressed(int keyCode) {
		if (this.keyEnabled)
			MapBaseScreen.desktop.quit();
	}
}
