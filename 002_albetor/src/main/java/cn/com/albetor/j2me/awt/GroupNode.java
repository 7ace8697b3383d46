/*
 * A border made of other borders, each painted with the same context in the order it was added.
 */
package cn.com.albetor.j2me.awt;

import java.util.Vector;

public final class GroupNode extends Border
{
    Vector children;

    public GroupNode()
    {
        children = new Vector();
    }

    public final void add(Border border)
    {
        children.addElement(border);
    }

    public final void paint(PaintContext pc)
    {
        int size = children.size();
        for (int i = 0; i < size; ++i)
        {
            ((Border) children.elementAt(i)).paint(pc);
        }
    }
}
