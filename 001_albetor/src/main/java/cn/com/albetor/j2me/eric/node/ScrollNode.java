package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.utils.RenderState;

/**
 * A text node whose text scrolls when it is too wide to fit.<br>
 * while such a node is focused, its icon is hidden.<br>
 */
public final class ScrollNode extends StyledNode {

    Icon backup;
    private boolean          autoScroll;
    private boolean          scrollable;

    public ScrollNode() {
        super(null, null, 8);
    }

    public ScrollNode(String title) {
        super(title, null, 8);
    }

    /**
     * scrollable is worked out only here, so a later change of icon, insets or width leaves it
     * stale until setText is called again.
     */
    public final void setText(String text) {
        super.setText(text);
        int width = this.getContentWidth();
        if (icon != null) {
            width -= icon.getWidth();
        }
        if (this.insets != null) {
            width -= insets[0];
        }

        scrollable = label.getTextWidth() > width;
    }

    /**
     * The icon is stored in backup and hidden only for scrollable text, which gives the scrolling
     * label the icon's room. It is put back and the scroll reset on blur.
     */
    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused && scrollable) {
            backup = icon;
            icon = null;
        }
        if (!focused && scrollable) {
            label.setScroll(0, 0);
            icon = backup;
        }
    }

    public final void updateLayout(RenderState state) {
        super.updateLayout(state);
        if (this.autoScroll && scrollable) {
            // The scroll range is the text overflow plus a 30 px margin. With content 100 and text
            // 150, width = 100 - 150 - 30 = -80, before the left inset is subtracted.
            int width = this.getContentWidth() - label.getTextWidth() - 30;
            if (this.insets != null) {
                width -= insets[0];
            }
            label.setScroll(8, width);
        } else if (this.focused && scrollable) {
            int width = this.getContentWidth() - label.getTextWidth() - 30;
            if (this.insets != null) {
                width -= insets[0];
            }
            label.setScroll(8, width);
        }
    }

    protected final void paint(RenderState state) {
        // offsets are not computed yet
        if (iconOffset == -2147450880) {
            computeOffsets();
        }
        int[] origin = state.origin;
        int x = origin[0];
        int y = origin[1];

        Icon drawable = icon;

        if (label.getText().length() > 0) {
            // The offsets are packed as x in the low 16 bits and y in the high 16 bits. The
            // (short) cast sign-extends x, so negative offsets survive.
            origin[0] = x + (short) ((int) labelOffset);
            origin[1] = y + (short) ((int) (labelOffset >>> 16));
            label.paint(state);
        }

        if (drawable != null) {
            origin[0] = x + (short) ((int) iconOffset);
            origin[1] = y + (short) ((int) (iconOffset >>> 16));

            drawable.paint(state);
        }

        // The origin is put back so that painting this node does not move its siblings.
        origin[0] = x;
        origin[1] = y;
    }
}
