/*
 * Full-screen MIDP canvas that paints a coloured rectangle with a centred image, a title and
 * subtitle at its top left, and a percentage bar near its bottom. The setters only store values
 * and do not repaint, so callers must request a repaint to show changes. The rectangle's size is
 * taken from the canvas size when setImage runs. A key press exits through Screen2.app, but only
 * after setDismissable(true).
 */
package cn.com.albetor.j2me.eric.node;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 显示图片、标题和进度条的全屏画布
 */
public final class ProgressCanvas extends Canvas implements ProgressListener
{
	
	boolean dismissable;
	
	String title, subtitle;
	
	int progress, backgroundColor, borderColor, barColor, lineHeight;
	
	Image image;
	
	int canvasWidth, canvasHeight;
	
	int originX, originY;
	
	public ProgressCanvas(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		setFullScreenMode(true);
	}
	
	public ProgressCanvas(int backgroundColor, Image image)
	{
		this(backgroundColor);
		setImage(image);
	}
	
	public final void setImage(Image image)
	{
		this.image = image;
		// The rectangle's size is captured here rather than in paint, so it reflects the canvas
		// size at the moment setImage is called.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}
	
	public final void paint(Graphics g)
	{
		if (this.lineHeight == 0) 
		{
			// Computed once, from the font used in the first paint: the font height plus 3 pixels
			// spaces the title and subtitle rows apart.
			this.lineHeight = g.getFont().getHeight() + 3;
		}
		g.setColor(-1);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(this.backgroundColor);
		g.fillRect(this.originX, this.originY, this.canvasWidth, this.canvasHeight);
		if (this.image != null) {
			g.drawImage(this.image, 
						this.originX + this.canvasWidth / 2, 
						this.originY + this.canvasHeight / 2, 
						Graphics.HCENTER | Graphics.VCENTER);
		}
		if (this.title != null) 
		{
			// On screens under 150 pixels tall, a band the full canvas width, starting at originX,
			// is filled behind the title row.
			if (getHeight() < 150) 
			{
				g.setColor(-10066330);
				g.fillRect(this.originX, this.originY, getWidth(), this.lineHeight);
			}
			// The text colour is the bitwise complement of the background. setColor ignores the
			// top byte, so a background of 0x000000 gives text of 0xFFFFFF.
			g.setColor(0xFF000000 | ~this.backgroundColor);
			g.drawString(this.title, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.subtitle != null) 
		{
			if (getHeight() < 150) 
			{
				g.setColor(-10066330);
				// The subtitle band is a fixed 20 pixels tall, not lineHeight.
				g.fillRect(this.originX, this.lineHeight + this.originY, getWidth(), 20);
			}
			g.setColor(0xFF000000 | ~this.backgroundColor);
			g.drawString(this.subtitle, this.originX, this.lineHeight + this.originY, Graphics.TOP | Graphics.LEFT);
		}
		// Only 1 to 100 shows a bar. Example: canvas 240 wide gives barWidth 220, so 50% fills 110
		// pixels.
		if ((this.progress > 0) && (this.progress <= 100)) 
		{
			int barY = this.canvasHeight - 30;
			int barWidth = this.canvasWidth - 20;
			g.setColor(this.barColor);
			g.fillRect(10 + this.originX, barY + this.originY, this.progress * barWidth / 100, 10);
			g.setColor(this.borderColor);
			// The outline sits one pixel left of and above the fill, and keeps the full barWidth
			// whatever the percent.
			g.drawRect(9 + this.originX, barY - 1 + this.originY, barWidth, 10);
			// MIDP treats anchor 0 as top-left, so the percent label sits just under the bar at
			// its left end.
			g.drawString(this.progress + "%", 
							10 + this.originX, 
							barY + this.originY + 10, 
							0);
		}
	}
	
	public final void keyPressed(int key)
	{
		if (this.dismissable) 
		{
			Screen2.app.exit();
		}
	}
	
	public final void setTitle(String title)
	{
		this.title = title;
	}
	
	public final String getTitle()
	{
		return this.title;
	}
	
	public final void setProgress(int percent)
	{
		this.progress = percent;
	}
	
	public final void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}
	
	public final void setDismissable(boolean yes)
	{
		this.dismissable = yes;
	}
	
	public final void setBarColor(int color)
	{
		this.barColor = color;
	}
	
	public final void setBorderColor(int color)
	{
		this.borderColor = color;
	}

	public final void setBackgroundColor(int color)
	{
		this.backgroundColor = color;
	}

}
