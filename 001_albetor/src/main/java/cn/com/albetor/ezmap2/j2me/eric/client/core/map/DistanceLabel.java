/*
 * Formats a scale-bar distance from a pixel width and the current zoom, and paints it as
 * right-aligned black text above a 4-pixel grey bar as wide as the icon.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.RenderState;

public final class DistanceLabel extends Icon {
	
    private String text;

    /**
     * Zooms under 10 use a divisor ten times larger, e.g. width 50: zoom 4 gives 0 m, zoom 40
     * gives 20 m. Results above 1000 switch to whole kilometres, e.g. 2600 gives 2.
     */
    public static String formatDistance(int width, int zoomMeters) {
        int metres = 0;
        // A negative zoom gives 0 m.
        if (zoomMeters < 0) {
            metres = 0;
        } else if (zoomMeters < 10) {
            metres = zoomMeters * width / 1000;
        } else {
            metres = zoomMeters * width / 100;
        }
        String value = "";
        if (metres > 1000) {
            // Adding 5 before dividing moves the cut-off, e.g. 1995 gives 2 and 1994 gives 1.
            value = "" + ((metres + 5) / 1000) + "公里";
        } else {
            value = "" + metres + "米";
        }
        return value;
    }

    public final void setText(String aText) {
        text = aText;
    }

    public final void paint(RenderState s) {
        int x = s.origin[0];
        int y = s.origin[1];
        s.painter.setColor(0xFF000000);
        // Right-aligns the text inside the icon's width, leaving a 2-pixel margin on the right.
        s.painter.drawString(text, x + getWidth() - NodeLayout.measureString(TextLabel.defaultFont, text) - 2, y, 0);
        s.painter.setColor(0xFF808080);
        // The bar starts 2 pixels below the text, taking the default font height as the text
        // height.
        s.painter.fillRect(x, y + TextLabel.defaultFont.getHeight() + 2, getWidth(), 4);
    }

}
