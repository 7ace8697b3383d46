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

    public ScrollNode(String text) {
        super(text, null, 8);
    }

    /**
     * scrollable is worked out only here, so a later change of icon, insets or width leaves it
     * stale until setText is called again.
     */
    public final void setText(String text) {
        super.setText(text);
        int width = this.getWidth();
        if (icon != null) {
            width -= icon.getWidth();
        }
        if (this.margin != null) {
            width -= margin[0];
        }

        scrollable = this.text.getWidth() > width;
    }

    /**
     * The icon is stored in backup and hidden only for scrollable text, which gives the scrolling
     * label the icon's room. It is put back and the scroll reset on blur, also when the text has
     * become short enough meanwhile.
     */
    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused && scrollable && icon != null) {
            backup = icon;
            icon = null;
        }
        if (!focused && (scrollable || backup != null)) {
            text.scroll(0, 0);
            icon = backup;
            backup = null;
        }
    }

    public final void scrollText(RenderState state) {
        if (this.autoScroll && scrollable) {
            // The scroll range is the text overflow plus a 30 px margin. With content 100 and text
            // 150, width = 100 - 150 - 30 = -80, before the left inset is subtracted.
            int width = this.getWidth() - text.getWidth() - 30;
            if (this.margin != null) {
                width -= margin[0];
            }
            text.scroll(8, width);
        } else if (this.focused && scrollable) {
            int width = this.getWidth() - text.getWidth() - 30;
            if (this.margin != null) {
                width -= margin[0];
            }
            text.scroll(8, width);
        }
    }

    protected final void paintSelf(RenderState state) {
        // each frame moves the scrolling text one step
        scrollText(state);
        // offsets are not computed yet
        if (iconPos == -2147450880) {
            layoutContent();
        }
        int[] origin = state.origin;
        int x = origin[0];
        int y = origin[1];

        Icon drawable = icon;

        if (text.getText().length() > 0) {
            // The offsets are packed as x in the low 16 bits and y in the high 16 bits. The
            // (short) cast sign-extends x, so negative offsets survive.
            origin[0] = x + (short) ((int) textPos);
            origin[1] = y + (short) ((int) (textPos >>> 16));
            text.paint(state);
        }

        if (drawable != null) {
            origin[0] = x + (short) ((int) iconPos);
            origin[1] = y + (short) ((int) (iconPos >>> 16));

            drawable.paint(state);
        }

        // The origin is put back so that painting this node does not move its siblings.
        origin[0] = x;
        origin[1] = y;
    }
}
