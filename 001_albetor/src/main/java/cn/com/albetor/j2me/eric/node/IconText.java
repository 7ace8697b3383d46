/*
 * Lays out an optional icon and a text label inside a node. measure computes the smallest size
 * that fits the border, margin, icon, text and gap, and layoutContent places the two pieces within
 * the current size according to align and contentAlign. The positions are cached in iconPos and
 * textPos. The setters for icon, text, max lines, align, margin, gap, content alignment and size
 * write the not-laid-out marker to iconPos, and paintSelf reruns layoutContent on the next paint
 * when it sees that marker. These setters do not re-measure, so callers who want the size to
 * follow new content call measure themselves.
 */
package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Border;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.utils.RenderState;

/**
 * 一个Icon和一个TextLabel组成的简单的panel
 */
public class IconText extends Node {

    Icon icon;
    TextLabel text;

    /**
     * Placement of the whole content block: 8 is left, 16 is right, otherwise it is centred
     * horizontally; 4 is bottom, otherwise it is centred vertically. The default 1 sets none of
     * these bits, so the block is centred.
     */
    int align;
    /**
     * Bit flags: 8 puts the icon right of the text, 16 the text right of the icon, 2 the icon
     * below the text, 4 the text below the icon. With no horizontal bit the two are centred on
     * each other horizontally, and likewise vertically; the default 16 gives icon then text on one
     * row.
     */
    int contentAlign = 16;
    int gap = 4;
    /**
     * Left, top, right and bottom insets in that order, added inside the border's insets; null
     * means none.
     */
    int[] margin;
    /** 图标和文字的位置，x、y 各占低/高 16 位；-2147450880 表示尚未布局 */
    int iconPos = -2147450880, textPos = -2147450880;

    public IconText() {
        this(null, null, 1);
    }

    public IconText(String text) {
        this(text, null, 1);
    }

    public IconText(Icon icon) {
        this(null, icon, 1);
    }

    public IconText(String text, Icon icon) {
        this(text, icon, 1);
    }

    /**
     * @param text
     *            文字
     * @param icon
     *            图片
     * @param align
     *            内容在面板中的对齐方式
     */
    public IconText(String text, Icon icon, int align) {
        this.icon = icon;
        this.align = align;
        this.text = new TextLabel(text);
        // Sizes the node to its content at creation; border and margin are still null at this
        // point.
        measure();
    }

    public final Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        iconPos = -2147450880;
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String text) {
        this.text.setText(text);
        iconPos = -2147450880;
    }

    public void setTextStyle(int color) {
        text.setTextColor(color);
    }

    public final TextLabel getTextComponent() {
        return text;
    }

    /** 文字最多显示的行数，0 表示不限 */
    public final void setMaxLines(int lines) {
        text.setMaxLines(lines);
        iconPos = -2147450880;
    }

    public final void setAlign(int align) {
        if (this.align == align) {
            return;
        }
        this.align = align;
        iconPos = -2147450880;
    }

    public final void setMargin(int[] values) {
        this.margin = values;
        iconPos = -2147450880;
    }

    public final void setGap(int gap) {
        this.gap = gap;
        iconPos = -2147450880;
    }

    public final void setContentAlign(int align) {
        if (this.contentAlign == align) {
            return;
        }
        this.contentAlign = align;
        iconPos = -2147450880;
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
        iconPos = -2147450880;
    }

    /*
     * 计算图标和文字相对于本节点的位置，考虑边框、Margin、contentAlign、Gap和align
     */
    final void layoutContent() {
        // When there is nothing to lay out, zero is left here rather than the marker, so paintSelf
        // does not retry on every frame.
        textPos = iconPos = 0;
        Icon icon = this.icon;
        TextLabel text;
        // An empty string counts as no text, so it takes no space and also drops the gap.
        if ((text = getTextComponent()).getText().length() == 0) {
            text = null;
        }
        if (icon == null && text == null) {
            return;
        }
        int minXOffset = 0, minYOffset = 0;
        int width, height;
        width = getWidth();
        height = getHeight();
        Border border;
        if ((border = getBorder()) != null) {
            minXOffset += border.getLeft();
            minYOffset += border.getTop();
            width -= border.getLeft() + border.getRight();
            height -= border.getTop() + border.getBottom();
        }
        if (margin != null) {
            minXOffset += margin[0];
            minYOffset += margin[1];
            width -= margin[0] + margin[2];
            height -= margin[1] + margin[3];
        }
        int gap = this.gap;
        // The gap only separates the two pieces, so it is dropped when either one is missing.
        if (icon == null || text == null) {
            gap = 0;
        }
        int iconWidth = 0, iconHeight = 0;
        if (icon != null) {
            iconWidth = icon.getWidth();
            iconHeight = icon.getHeight();
        }
        int textWidth = 0, textHeight = 0;
        if (text != null) {
            textWidth = text.getWidth();
            textHeight = text.getHeight();
        }
        int textXOffset = 0, textYOffset = 0, iconXOffset = 0, iconYOffset = 0;
        int extentWidth, extentHeight;
        // Worked example: a 100 by 30 node with no border or margin, a 16 by 16 icon, 40 by 12
        // text, gap 4 and the default flags gives extentWidth 60 and textXOffset 20. Vertically it
        // gives extentHeight 16 and textYOffset 2.
        if ((contentAlign & 8) != 0) {
            extentWidth = iconWidth + textWidth + gap;
            iconXOffset = textWidth + gap;
        } else if ((contentAlign & 0x10) != 0) {
            extentWidth = iconWidth + textWidth + gap;
            textXOffset = iconWidth + gap;
        } else {
            if (iconWidth > textWidth) {
                extentWidth = iconWidth;
                textXOffset = (iconWidth - textWidth) / 2;
            } else {
                extentWidth = textWidth;
                iconXOffset = (textWidth - iconWidth) / 2;
            }
        }
        if ((contentAlign & 2) != 0) {
            extentHeight = iconHeight + textHeight + gap;
            iconYOffset = textHeight + gap;
        } else if ((contentAlign & 4) != 0) {
            extentHeight = iconHeight + textHeight + gap;
            textYOffset = iconHeight + gap;
        } else {
            if (iconHeight > textHeight) {
                extentHeight = iconHeight;
                textYOffset = (iconHeight - textHeight) / 2;
            } else {
                extentHeight = textHeight;
                iconYOffset = (textHeight - iconHeight) / 2;
            }
        }
        // Continuing the example, the block is centred: minXOffset becomes 20 and minYOffset 7, so
        // the icon sits at (20, 7) and the text at (40, 9). If the content is larger than the
        // node, these offsets go negative.
        if ((align & 8) == 0) {
            if ((align & 0x10) != 0) {
                minXOffset += width - extentWidth;
            } else {
                minXOffset += (width - extentWidth) / 2;
            }
        }
        if ((align & 4) != 0) {
            minYOffset += height - extentHeight;
        } else {
            minYOffset += (height - extentHeight) / 2;
        }
        // Each coordinate is kept in 16 bits, x in the low half and y in the high half. paintSelf
        // casts each half to short, so a negative offset such as -3, stored as 0xFFFD, comes back
        // as -3.
        textPos = ((minXOffset + textXOffset) & 0xffff) |
                (((minYOffset + textYOffset) & 0xffff) << 16);
        iconPos = ((minXOffset + iconXOffset) & 0xffff) |
                (((minYOffset + iconYOffset) & 0xffff) << 16);
    }

    protected void paintSelf(RenderState d) {
        // Only iconPos is checked, so invalidating the layout means writing the marker to iconPos;
        // layoutContent then rewrites both positions.
        if (iconPos == -2147450880) {
            layoutContent();
        }
        int[] origin;
        // The shared origin array is shifted for each piece and restored at the end, because the
        // icon and text paint at d.origin and the caller goes on using the same RenderState for
        // later nodes.
        int originX = (origin = d.origin)[0], originY = origin[1];
        Icon icon;
        if ((icon = this.icon) != null) {
            origin[0] = originX + (short) (iconPos & 0xffff);
            origin[1] = originY + (short) (iconPos >>> 16 & 0xffff);
            icon.paint(d);
        }
        if ((text).getText().length() > 0) {
            origin[0] = originX + (short) (textPos & 0xffff);
            origin[1] = originY + (short) (textPos >>> 16 & 0xffff);
            text.paint(d);
        }
        origin[0] = originX;
        origin[1] = originY;
    }

    /**
     * The minimum size is the border and margin insets plus the content extent. Pieces on one row
     * add their widths and the gap, while stacked pieces take the larger width; heights follow the
     * vertical bits in the same way.
     */
    public final void measure() {
        int minWidth = 0, minHeight = 0;
        if (border != null) {
            minWidth = border.getLeft() + border.getRight();
            minHeight = border.getTop() + border.getBottom();
        }
        if (margin != null) {
            minWidth += margin[0] + margin[2];
            minHeight += margin[1] + margin[3];
        }
        Icon icon = this.icon;
        TextLabel text;
        if ((text = getTextComponent()).getText().length() == 0) {
            text = null;
        }
        if (icon == null && text == null) {
            setSize(minWidth, minHeight);
            return;
        }
        int gap = this.gap;
        if (icon == null || text == null) {
            gap = 0;
        }
        int iconWidth = 0, iconHeight = 0;
        if (icon != null) {
            iconWidth = icon.getWidth();
            iconHeight = icon.getHeight();
        }
        int textWidth = 0, textHeight = 0;
        if (text != null) {
            textWidth = text.getWidth();
            textHeight = text.getHeight();
        }
        int extentWidth, extentHeight;
        if ((contentAlign & 0x10) != 0 ||
                (contentAlign & 8) != 0) {
            extentWidth = textWidth + iconWidth + gap;
        } else {
            extentWidth = textWidth > iconWidth ? textWidth : iconWidth;
        }
        minWidth += extentWidth;
        if ((contentAlign & 2) != 0 ||
                (contentAlign & 4) != 0) {
            extentHeight = textHeight + iconHeight + gap;
        } else {
            extentHeight = textHeight > iconHeight ? textHeight : iconHeight;
        }
        minHeight += extentHeight;
        // Goes through the overridden setSize, which also marks the layout as stale.
        setSize(minWidth, minHeight);
    }

}
