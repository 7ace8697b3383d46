/*
 * Draws a width by height window of an image at the paint offset. The image is shifted by offsetX
 * and offsetY, and the drawing is clipped to the window when it partly meets the current clip.
 */
package cn.com.albetor.j2me.awt;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageNode extends ImageComponent
{
    private int offsetX;

    private int offsetY;

    public ImageNode(Image image, int offsetX, int offsetY, int width, int height)
    {
        super(image);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }

    public final void paint(PaintContext pc)
    {
        Image image = this.image;
        if (image == null)
        {
            return;
        }

        int width = this.width;
        int height = this.height;
        int x = pc.offset[0];
        int y = pc.offset[1];
        int[] clip = pc.clip;
        int cx = clip[0];
        int cy = clip[1];
        int cw = clip[2];
        int ch = clip[3];

        // When the clip is narrowed, both the Graphics clip and pc.clip are restored from the
        // saved values afterwards, so later painters see the original clip.
        if (UiUtils.rectRelation(cx, cy, cw, ch, x, y, width, height) < 2)
        { // 有部分可见
            UiUtils.clipRect(clip, x, y, width, height);
            pc.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            // Example: with offsetX 32 and x 10, the image is drawn at -22, so image column 32
            // lands at x 10.
            pc.graphics.drawImage(image, x - offsetX, y - offsetY,
                    Graphics.TOP | Graphics.LEFT);
            pc.graphics.setClip(cx, cy, cw, ch);
            clip[0] = cx;
            clip[1] = cy;
            clip[2] = cw;
            clip[3] = ch;
        }
        else
        {
            pc.graphics.drawImage(image, x - offsetX, y - offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
