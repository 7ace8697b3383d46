package cn.com.albetor.j2me.eric.draw;

/**
 * Base of the borders a node paints over itself (BevelBox, RectFrameIcon). Each side's inset is
 * the room the border takes inside the node, so content is laid out clear of it.
 */
public abstract class Border
		implements Drawable
{
	protected int insetLeft;
	protected int insetTop;
	protected int insetRight;
	protected int insetBottom;

	/**
	 * No insets, so the border takes no room from the content and only paints.
	 */
	public Border()
	{
		this(0);
	}

	/**
	 * The same inset on all four sides, e.g. the line thickness of a frame.
	 */
	public Border(int inset)
	{
		// Subclasses may set each side apart; the final getters always read these fields.
		this.insetLeft = (this.insetTop = this.insetRight = this.insetBottom = inset);
	}

	public final int getLeft()
	{
		return this.insetLeft;
	}

	public final int getTop()
	{
		return this.insetTop;
	}

	public final int getRight()
	{
		return this.insetRight;
	}

	public final int getBottom()
	{
		return this.insetBottom;
	}
}
