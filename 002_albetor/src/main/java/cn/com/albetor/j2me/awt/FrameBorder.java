/*
 * Draws a rectangular frame made of lineWidth one-pixel rectangles around the component, each one
 * pixel further inside. A color of 0 draws nothing, so the default constructor gives an invisible
 * border.
 */
package cn.com.albetor.j2me.awt;

public final class FrameBorder extends Border
{
    protected int color;

    protected int lineWidth;

    public FrameBorder()
    {
        this(0, 1);
    }

    public FrameBorder(int color)
    {
        this(color, 1);
    }

    public FrameBorder(int color, int lineWidth)
    {
        super(lineWidth);
        this.color = color;
        this.lineWidth = lineWidth;
    }

    public final void paint(PaintContext pc)
    {
        if (color == 0)
            return;

        int x = pc.offset[0];
        int y = pc.offset[1];
        Component component = pc.component;
        int width = component.getWidth();
        int height = component.getHeight();
        pc.graphics.setColor(color);
        for (int i = 0; i < lineWidth; ++i)
        {
            // drawRect covers width + 1 pixels, hence the -1. Example: with i = 1 and width 50,
            // the rectangle starts at x + 1 and ends at x + 48, one pixel inside the outer ring.
            pc.graphics.drawRect(x + i, y + i, width - i - i - 1, height - i
                    - i - 1);
        }
    }
}
