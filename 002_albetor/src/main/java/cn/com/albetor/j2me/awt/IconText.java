/*
 * Places an optional icon and a text label inside a component's border and padding, both in the
 * size it asks for and in where it draws them. measure sizes the component to fit both parts plus
 * the gap, layout turns the flags and alignment into two packed offsets, and paintSelf draws each
 * part at its offset. Setters that change geometry put the stale marker back in iconPos, so the
 * next paintSelf reruns layout. The constructor calls measure but the setters do not, so later
 * changes keep the old size unless measure is called again.
 */
package cn.com.albetor.j2me.awt;

/**
 * Lays out an optional icon and a text label inside the component's border and padding. Offsets
 * are computed lazily on paint whenever iconPos holds the stale marker.
 */
public class IconText extends Component {
    Icon icon;
    TextLabel label;
    int alignment;
    /**
     * The default bit 16 puts the icon left of the text with gap between them; bits 2 and 4 stack
     * the parts vertically, and bit 8 puts the text first.
     */
    int layoutFlags = 0x10;
    int gap = 4;
    /**
     * Read as left, top, right, bottom at indexes 0 to 3, so a non-null array needs four entries;
     * null means no padding.
     */
    int[] padding;
    // packed (x & 0xffff) | (y << 16) offsets of icon and text; -2147450880 marks them as stale
    int iconPos = -2147450880;
    int textPos = -2147450880;

    public IconText() {
        this(null, null, 1);
    }

    public IconText(String str) {
        this(str, null, 1);
    }

    public IconText(Icon icon) {
        this(null, icon, 1);
    }

    public IconText(String str, Icon icon) {
        this(str, icon, 1);
    }

    /**
     * Alignment 1 sets none of the bits 4, 8 or 16 that layout tests, so the content is centred
     * both ways. The label must exist before measure, which reads its text.
     */
    public IconText(String str, Icon icon, int alignment) {
        this.icon = icon;
        this.alignment = alignment;
        this.label = new TextLabel(str);
        measure();
    }

    public final Icon getIcon() {
        return this.icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        this.iconPos = -2147450880;
    }

    public final String getText() {
        return this.label.getText();
    }

    public final void setText(String str) {
        this.label.setText(str);
        // Only iconPos is reset because paint checks iconPos alone; textPos is rewritten in the same
        // layout pass.
        this.iconPos = -2147450880;
    }

    public final void setTextColor(int color) {
        this.label.setColor(color);
    }

    public final TextLabel getLabel() {
        return this.label;
    }

    public final void setAlignment(int alignment) {
        if (this.alignment == alignment) {
            return;
        }
        this.alignment = alignment;
        this.iconPos = -2147450880;
    }

    public final int[] getPadding() {
        return this.padding;
    }

    public final void setPadding(int[] padding) {
        this.padding = padding;
        this.iconPos = -2147450880;
    }

    public final void setGap(int gap) {
        this.gap = gap;
        this.iconPos = -2147450880;
    }

    public final void setLayoutFlags(int flags) {
        if (this.layoutFlags == flags) {
            return;
        }
        this.layoutFlags = flags;
        this.iconPos = -2147450880;
    }

    /**
     * A new size moves the centred or right-aligned offsets. measure also ends here, so measuring
     * marks the layout stale.
     */
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        this.iconPos = -2147450880;
    }

    /**
     * Builds the inner box from border and padding, sizes the content box from layoutFlags, then
     * shifts that box inside the inner box by alignment.
     */
    final void layout() {
        int contentWidth;
        int contentHeight;
        // Clearing both positions also clears the stale marker, so an empty component does not
        // rerun layout on every paint.
        this.textPos = 0;
        this.iconPos = 0;
        Icon icon = this.icon;
        TextLabel text = this.getLabel();
        // An empty label counts as absent, so it takes no space and adds no gap.
        if (text.getText().length() == 0) {
            text = null;
        }
        if (icon == null && text == null) {
            return;
        }
        int x = 0;
        int y = 0;
        int innerWidth = this.getWidth();
        int innerHeight = this.getHeight();
        Border border;
        if ((border = this.getBorder()) != null) {
            x = border.getLeft();
            y = border.getTop();
            innerWidth -= border.getLeft() + border.getRight();
            innerHeight -= border.getTop() + border.getBottom();
        }
        if (this.padding != null) {
            x += this.padding[0];
            y += this.padding[1];
            innerWidth -= this.padding[0] + this.padding[2];
            innerHeight -= this.padding[1] + this.padding[3];
        }
        int spacing = this.gap;
        // The gap is only added between two parts, never beside a single one.
        if (icon == null || text == null) {
            spacing = 0;
        }
        int iconWidth = 0;
        int iconHeight = 0;
        if (icon != null) {
            iconWidth = icon.getWidth();
            iconHeight = icon.getHeight();
        }
        int textWidth = 0;
        int textHeight = 0;
        if (text != null) {
            textWidth = text.getWidth();
            textHeight = text.getHeight();
        }
        int iconX = 0;
        int iconY = 0;
        int textY = 0;
        int textX = 0;
        // 8: text then icon side by side, 16: icon then text, otherwise both centred horizontally
        if ((this.layoutFlags & 8) != 0) {
            // Example with text 40 wide, icon 16 and gap 4: contentWidth is 60, the text starts at
            // 0 and the icon at 44.
            contentWidth = textWidth + iconWidth + spacing;
            iconX = textWidth + spacing;
        } else if ((this.layoutFlags & 16) != 0) {
            contentWidth = textWidth + iconWidth + spacing;
            textX = iconWidth + spacing;
        } else if (textWidth > iconWidth) {
            contentWidth = textWidth;
            iconX = (textWidth - iconWidth) / 2;
        } else {
            contentWidth = iconWidth;
            textX = (iconWidth - textWidth) / 2;
        }
        // 2: text above icon, 4: icon above text, otherwise both centred vertically
        if ((this.layoutFlags & 2) != 0) {
            contentHeight = textHeight + iconHeight + spacing;
            iconY = textHeight + spacing;
        } else if ((this.layoutFlags & 4) != 0) {
            contentHeight = textHeight + iconHeight + spacing;
            textY = iconHeight + spacing;
        } else if (textHeight > iconHeight) {
            contentHeight = textHeight;
            iconY = (textHeight - iconHeight) / 2;
        } else {
            contentHeight = iconHeight;
            textY = (iconHeight - textHeight) / 2;
        }
        // Bit 8 keeps x at the inner left edge, bit 16 aligns right, otherwise the content is
        // centred; inner width 100 and content 60 add 20 centred or 40 right-aligned.
        if ((this.alignment & 8) == 0) {
            x = x + ((this.alignment & 16) != 0 ? innerWidth - contentWidth : (innerWidth - contentWidth) / 2);
        }
        // Bit 4 aligns to the bottom; no top bit is tested, so otherwise the content is centred
        // vertically.
        y = y + ((this.alignment & 4) != 0 ? innerHeight - contentHeight : (innerHeight - contentHeight) / 2);
        // Each coordinate keeps its low 16 bits; paintSelf casts them back through short, so a
        // negative offset from content larger than the box survives, e.g. -10 is stored as 65526
        // and read back as -10.
        this.iconPos = (x + iconX & 65535) | (y + iconY & 65535) << 16;
        this.textPos = (x + textX & 65535) | (y + textY & 65535) << 16;
    }

    @Override
    protected final void paintSelf(PaintContext context) {
        // Only iconPos is tested for the marker because each setter resets iconPos alone.
        if (this.iconPos == -2147450880) {
            this.layout();
        }
        // The origin is shifted for each part and restored afterwards, so whatever paints next
        // with this context sees the original offset.
        int baseX = context.offset[0];
        int baseY = context.offset[1];
        Icon icon = this.icon;
        if (icon != null) {
            context.offset[0] = baseX + (short) (this.iconPos & 65535);
            context.offset[1] = baseY + (short) (this.iconPos >>> 16 & 65535);
            icon.paint(context);
        }
        // This matches layout, which gives an empty label no space.
        if (this.label.getText().length() > 0) {
            context.offset[0] = baseX + (short) (this.textPos & 65535);
            context.offset[1] = baseY + (short) (this.textPos >>> 16 & 65535);
            this.label.paint(context);
        }
        context.offset[0] = baseX;
        context.offset[1] = baseY;
    }

    /**
     * Adds border and padding to the content extent: side-by-side flags sum the widths plus gap,
     * otherwise the wider part wins. Icon 16x16, text 40x12, flags 16, gap 4 and no border or
     * padding give 60 by 16.
     */
    public void measure() {
        int width = 0;
        int height = 0;
        if (this.border != null) {
            width = this.border.getLeft() + this.border.getRight();
            height = this.border.getTop() + this.border.getBottom();
        }
        if (this.padding != null) {
            width += this.padding[0] + this.padding[2];
            height += this.padding[1] + this.padding[3];
        }
        Icon icon = this.icon;
        TextLabel text = this.getLabel();
        if (text.getText().length() == 0) {
            text = null;
        }
        if (icon == null && text == null) {
            // With nothing to show the component shrinks to its border plus padding.
            this.setSize(width, height);
            return;
        }
        int spacing = this.gap;
        if (icon == null || text == null) {
            spacing = 0;
        }
        int iconWidth = 0;
        int iconHeight = 0;
        if (icon != null) {
            iconWidth = icon.getWidth();
            iconHeight = icon.getHeight();
        }
        int textWidth = 0;
        int textHeight = 0;
        if (text != null) {
            textWidth = text.getWidth();
            textHeight = text.getHeight();
        }
        if ((this.layoutFlags & 16) != 0 || (this.layoutFlags & 8) != 0) {
            width += textWidth + iconWidth + spacing;
        } else {
            width += textWidth > iconWidth ? textWidth : iconWidth;
        }
        if ((this.layoutFlags & 2) != 0 || (this.layoutFlags & 4) != 0) {
            height += textHeight + iconHeight + spacing;
        } else {
            height += textHeight > iconHeight ? textHeight : iconHeight;
        }
        this.setSize(width, height);
    }
}
