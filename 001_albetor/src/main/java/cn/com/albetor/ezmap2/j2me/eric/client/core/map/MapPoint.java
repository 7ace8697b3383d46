/*
 * A coloured map marker with a label. It paints as a 6-pixel filled circle at the render origin,
 * and a zero colour hides it. A red colour makes it blink, skipping one frame each second as timed
 * from the RenderState stamp.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.draw.Drawable;
import cn.com.albetor.j2me.eric.utils.RenderState;

public final class MapPoint implements Drawable {

    private int posX;
    private int posY;
    private int color;
    public String label;
    private long blinkStart; // time the current blink phase started
    public boolean blink; // set for red points
    /**
     * Ordering key read by MapPointComparator; nothing in this class sets it.
     */
    public int sortKey;

    public final void setPos(int aX, int aY) {
        posX = aX;
        posY = aY;
    }

    public final String toString() {
        return posX + " , " + posY + " , " + color + " , " + label;
    }

    public final void paint(RenderState aState) {
        if (color == 0) {
            return;
        }
        if (blink) {
            if (blinkStart == 0L) {// start a new blink phase
                blinkStart = aState.stamp;
            }
            if (aState.stamp - blinkStart > 1000L) {// after one second skip one frame
                blinkStart = 0L;
                return;
            }
        }
        aState.painter.setColor(color);
        aState.painter.fillArc(aState.origin[0], aState.origin[1], 6, 6, 0, 360);
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final void setColor(
            final int aColor) {
        color = aColor;
        // Both the 24-bit value and the value with full alpha count as red (-0x10000 is
        // 0xFFFF0000). blink is never cleared here, so a point that was once red keeps blinking
        // after a later colour change.
        if (color == 0xFF0000 || color == -0x10000) { // red
            blink = true;
        }
    }
}
