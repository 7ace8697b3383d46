package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.utils.RenderState;

/**
 * 滚动条：轨道高度等于视图高度，滑块(bar)的位置跟随内容的偏移
 */
public final class ScrollBar extends Node {
	/** 滑块，大小由调用者设置 */
	Node bar;

	/** Height of the scrolled content; the track stands for all of it. */
	int contentHeight;

	/**
	 * After each offset change the bar shows this many milliseconds, then hides until the next
	 * change; 0 keeps it shown.
	 */
	int duration;

	/** Time of the last offset change, compared with the render stamp. */
	long shownAt;

	/**
	 * @param width track width
	 * @param viewHeight track height, the height of the visible part of the content
	 * @param contentHeight height of the whole content
	 */
	public ScrollBar(int width, int viewHeight, int contentHeight) {
		setSize(width, viewHeight);
		this.contentHeight = contentHeight;
		this.bar = new Node();
		addChild(this.bar);
		// With a duration set, the bar first hides that many milliseconds after construction.
		this.shownAt = System.currentTimeMillis();
	}

	public final Node getBar() {
		return this.bar;
	}

	public final void setDuration(int millis) {
		this.duration = millis;
	}

	/**
	 * Places the bar for content whose y position is contentY (0 at the top, negative when
	 * scrolled down). Example: track 100, content 400, contentY -200 puts the bar at 50. The bar
	 * is kept inside the track.
	 */
	public final void setOffset(int contentY) {
		// contentHeight must not be 0, or the division throws ArithmeticException.
		int y = -contentY * this.height / this.contentHeight;
		// The bottom is clamped before the top, so a bar taller than the track ends up at 0.
		if (y > this.height - this.bar.height) {
			y = this.height - this.bar.height;
		}
		if (y < 0) {
			y = 0;
		}
		this.bar.setPosition(this.bar.x, y);
		this.bar.setVisible(true);
		this.shownAt = System.currentTimeMillis();
	}

	public void paint(RenderState d) {
		// The bar hides only when a duration is set, and it stays hidden until the next setOffset.
		if ((this.duration > 0) && (d.stamp - this.shownAt > this.duration)) {
			this.bar.setVisible(false);
		}
		super.paint(d);
	}
}
