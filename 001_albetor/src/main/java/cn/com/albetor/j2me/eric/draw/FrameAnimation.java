/*
 * Icon that picks one of its frame icons from the RenderState time stamp and paints it.
 * intervalTime is the length of one whole cycle, split evenly among the frames and measured from
 * startTime. setFrames and restart set startTime to the current time. The size comes from the
 * first frame.
 */
package cn.com.albetor.j2me.eric.draw;

import cn.com.albetor.j2me.eric.utils.RenderState;

public final class FrameAnimation
		extends Icon
{
	/**
	 * One null slot, so a default-built animation paints nothing: frameIndex returns 0, and the
	 * null frame is skipped.
	 */
	public static final Icon[] EMPTY_FRAMES = new Icon[1];
	private Icon[] frames = EMPTY_FRAMES;

	private int intervalTime = 1;

	private long startTime;

	public FrameAnimation() {}

	public FrameAnimation(Icon[] frames, int intervalTime)
	{
		setFrames(frames, intervalTime);
	}

	private void setFrames(Icon[] frames, int intervalTime)
	{
		if ((frames == null) || (frames.length == 0)) {
			throw new IllegalArgumentException(this + " setAni, invalid icons");
		}
		if (intervalTime < 1) {
			throw new IllegalArgumentException(this + " setAni, invalid intervalTime");
		}
		this.frames = frames;
		this.intervalTime = intervalTime;
		this.startTime = System.currentTimeMillis();

		if (frames[0] == null) {
			return;
		}
		this.width = frames[0].getWidth();
		this.height = frames[0].getHeight();
	}

	public final void restart()
	{
		this.startTime = System.currentTimeMillis();
	}

	public final void paint(RenderState renderState)
	{
		long stamp = renderState.stamp;
		int index = frameIndex(stamp);

		Icon frame = this.frames[index];
		if (frame == null) {
			return;
		}
		frame.paint(renderState);
	}

	private int frameIndex(long stamp)
	{
		if (stamp >= this.startTime) {
			// With 3 frames, intervalTime 300 and 700 elapsed: 700 % 300 = 100, and 100 * 3 / 300
			// gives frame 1.
			return (int) ((stamp - this.startTime) % this.intervalTime) * this.frames.length / this.intervalTime;
		}
		// Stamps before startTime count backward: 50 before start gives (300 - 50 - 1) * 3 / 300 =
		// 2, so the index stays within 0 to frames.length - 1.
		return (this.intervalTime - (int) ((this.startTime - stamp) % this.intervalTime) - 1) * this.frames.length / this.intervalTime;
	}
}
