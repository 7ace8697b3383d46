/*
 * Base painter with a fixed width and height; its paint draws nothing, and subclasses set the
 * size.
 */
package cn.com.albetor.j2me.awt;

public class Icon implements Painter
{
    int width;

    int height;

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public void paint(PaintContext pc)
    {
    }
}
