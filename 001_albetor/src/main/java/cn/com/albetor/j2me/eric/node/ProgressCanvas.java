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
	
	/**
	 * lineHeight 0 means it is taken from the font on the first paint.
	 */
	int progress, background, borderColor, barColor, lineHeight;
	
	Image image;
	
	int canvasWidth, canvasHeight;
	
	int originX, originY;
	
	public ProgressCanvas(int backgroundColor)
	{
		background = backgroundColor;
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
		// The canvas size is only read here; without setImage the background area and progress bar
		// use width and height 0.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}
	
	public final void paint(Graphics g)
	{
		if (this.lineHeight == 0) 
		{
			// Adds 3 pixels between the title and subtitle rows.
			this.lineHeight = g.getFont().getHeight() + 3;
		}
		g.setColor(-1);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(this.background);
		g.fillRect(this.originX, this.originY, this.canvasWidth, this.canvasHeight);
		if (this.image != null) {
			// Anchor 3 centres the image; 20 below draws text from its top-left corner.
			g.drawImage(this.image, 
						this.originX + this.canvasWidth / 2, 
						this.originY + this.canvasHeight / 2, 
						3);
		}
		if (this.title != null) 
		{
			// Screens under 150 pixels high get a grey band behind the text.
			if (getHeight() < 150) 
			{
				g.setColor(-10066330);
				g.fillRect(this.originX, this.originY, getWidth(), this.lineHeight);
			}
			// Inverts the background RGB for contrast and keeps the alpha byte opaque.
			g.setColor(0xFF000000 | ~this.background);
			g.drawString(this.title, this.originX, this.originY, 20);
		}
		if (this.subtitle != null) 
		{
			if (getHeight() < 150) 
			{
				g.setColor(-10066330);
				g.fillRect(this.originX, this.lineHeight + this.originY, getWidth(), 20);
			}
			g.setColor(0xFF000000 | ~this.background);
			g.drawString(this.subtitle, this.originX, this.lineHeight + this.originY, 20);
		}
		// Only 1 to 100 shows a bar. Example: canvas 240 wide gives bw 220, so 50% fills 110
		// pixels.
		if ((this.progress > 0) && (this.progress <= 100)) 
		{
			int wy = this.canvasHeight - 30;
			int bw = this.canvasWidth - 20;
			g.setColor(this.barColor);
			g.fillRect(10 + this.originX, wy + this.originY, this.progress * bw / 100, 10);
			g.setColor(this.borderColor);
			g.drawRect(9 + this.originX, wy - 1 + this.originY, bw, 10);
			g.drawString(new StringBuffer().append(this.progress).append("%").toString(), 
							10 + this.originX, 
							wy + this.originY + 10, 
							0);
		}
	}
	
	public final void keyPressed(int key)
	{
		// Any key counts; the key code is not checked.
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
	
	public final void setSubtitle(String title2)
	{
		this.subtitle = title2;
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
		this.background = color;
	}

}
