package cn.com.albetor.j2me.awt;

/**
 * A background painter covering the whole component: an outline in lineColor, with rounded
 * corners when arcs (arc width, arc height) is set. A lineColor of 0 draws no outline, the same
 * rule as FrameBorder and FilledBox.
 */
public class Decoration implements Painter
{
    protected int lineColor;

    protected int[] arcs;

    public Decoration()
    {
    }

    public Decoration(int lineColor, int[] arcs)
    {
        this.lineColor = lineColor;
        this.arcs = arcs;
    }

    public void paint(PaintContext pc)
    {
        // 0 is also pure black, so a black outline can never be drawn.
        if (lineColor == 0)
            return;

        Component component = pc.component;
        pc.graphics.setColor(lineColor);
        // drawRect covers width+1 pixels, hence the -1.
        if (arcs != null)
        {
            // arcs must hold at least two values. A shorter array throws
            // ArrayIndexOutOfBoundsException here.
            pc.graphics.drawRoundRect(pc.offset[0], pc.offset[1],
                    component.getWidth() - 1, component.getHeight() - 1, arcs[0],
                    arcs[1]);
        }
        else
        {
            pc.graphics.drawRect(pc.offset[0], pc.offset[1],
                    component.getWidth() - 1, component.getHeight() - 1);
        }
    }
}
