package cn.com.albetor.j2me.awt;

/**
 * A painter drawn around a component, over its content, that also reserves insets on each side
 * for the layouts (IconText, Menu, UiUtils).
 */
public abstract class Border implements Painter
{
    /**
     * Subclasses may set each side apart; the final getters always return these fields.
     */
    protected int left;

    protected int top;

    protected int right;

    protected int bottom;

    /**
     * No insets.
     */
    public Border()
    {
    }

    /**
     * The same inset on every side, for example the line width of a frame.
     */
    public Border(int width)
    {
        this.left = width;
        this.top = width;
        this.right = width;
        this.bottom = width;
    }

    public final int getLeft()
    {
        return left;
    }

    public final int getTop()
    {
        return top;
    }

    public final int getRight()
    {
        return right;
    }

    public final int getBottom()
    {
        return bottom;
    }
}
