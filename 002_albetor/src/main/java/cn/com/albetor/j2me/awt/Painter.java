/*
 * Single-method interface for anything drawn through a PaintContext.
 */
package cn.com.albetor.j2me.awt;

public interface Painter
{
    public abstract void paint(PaintContext pc);
}
