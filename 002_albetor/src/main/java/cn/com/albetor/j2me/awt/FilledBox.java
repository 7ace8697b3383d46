/*
 * Lets the superclass decoration paint, then fills the component's area inset by border on every
 * side, with rounded corners when arcs is set.
 */
package cn.com.albetor.j2me.awt;

public final class FilledBox extends Decoration
{
    protected int color;

    protected int border;

    public FilledBox()
    {}

    public FilledBox(int lineColor, int[] arcs, int color, int border)
    {
        super(lineColor, arcs);
        this.color = color;
        this.border = border;
    }

    public final void paint(PaintContext pc)
    {
        super.paint(pc);
        // A color of exactly 0 means no fill.
        if (color == 0)
            return;

        Component component = pc.component;
        pc.graphics.setColor(color);
        if (arcs != null)
        {
            // Example: a width of 100 with a border of 2 fills 96 pixels starting 2 pixels in;
            // arcs[0] and arcs[1] are the arc width and arc height.
            pc.graphics.fillRoundRect(pc.offset[0] + border, pc.offset[1]
                    + border, component.getWidth() - border - border, component
                    .getHeight()
                    - border - border, arcs[0], arcs[1]);
        }
        else
        {
            pc.graphics.fillRect(pc.offset[0] + border, pc.offset[1] + border,
                    component.getWidth() - border - border, component
                            .getHeight()
                            - border - border);
        }
    }
}
