package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.RenderState;

public final class DistanceLabel extends Icon {
	
    private String text;

    /**
     * Distances under 10 use a divisor ten times larger, e.g. scaleK 50: distance 4 gives 0 m,
     * distance 40 gives 20 m. Results above 1000 switch to whole kilometres, e.g. 2600 gives 2.
     */
    public static String formatDistance(int scaleK, int distance) {
        int variant = 0;
        if (distance < 0) {
            variant = 0;
        } else if (distance < 10) {
            variant = distance * scaleK / 1000;
        } else {
            variant = distance * scaleK / 100;
        }
        String value = "";
        if (variant > 1000) {
            value = "" + ((variant + 5) / 1000) + "公里";
        } else {
            value = "" + variant + "米";
        }
        return value;
    }

    public final void setText(String aText) {
        text = aText;
    }

    /**
     * Text is right-aligned 2 pixels inside the icon width, with a 4-pixel bar drawn one font
     * height plus 2 below it.
     */
    public final void paint(RenderState s) {
        int x = s.origin[0];
        int y = s.origin[1];
        s.painter.setColor(0xFF000000);
        s.painter.drawString(text, x + getWidth() - NodeLayout.measureString(TextLabel.defaultFont, text) - 2, y, 0);
        s.painter.setColor(0xFF808080);
        s.painter.fillRect(x, y + TextLabel.defaultFont.getHeight() + 2, getWidth(), 4);
    }

}
