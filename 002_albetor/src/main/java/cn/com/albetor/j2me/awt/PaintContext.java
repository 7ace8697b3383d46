/*
 * Mutable state for one paint pass: graphics, component, origin, clip as x, y, width, height, and
 * the frame time.
 */
package cn.com.albetor.j2me.awt;

import javax.microedition.lcdui.Graphics;

public final class PaintContext
{
    public Component component;

    public Graphics graphics;

    public int[] offset = new int[2];

    public int[] clip = new int[4];

    public long time;
}
