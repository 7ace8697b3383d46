package cn.com.albetor.j2me.awt;

/**
 * The look of a selected button: a box of color behind the button's icon and text. ToggleState
 * sets it as the button's background; it fills up to boxWidth by boxHeight of the button's
 * visible area from its top-left corner.
 */
public final class ButtonStyle implements Painter
{
    private int color;

    private int boxWidth;

    private int boxHeight;

    public ButtonStyle(int color, int boxWidth, int boxHeight)
    {
        this.color = color;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

    /**
     * pc.clip holds the visible rectangle of the button being painted.
     */
    public final void paint(PaintContext pc)
    {
        pc.graphics.setColor(color);
        // The box size is fixed and ignores the clip width, so it can reach past the visible area;
        // the graphics clip set in Component.paint cuts it.
        pc.graphics.fillRect(pc.clip[0], pc.clip[1], boxWidth, boxHeight);
    }
}
