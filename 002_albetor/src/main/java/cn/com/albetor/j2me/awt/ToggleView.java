package cn.com.albetor.j2me.awt;

import javax.microedition.lcdui.Font;

public class ToggleView extends IconText
{
    Icon normalIcon;

    Icon activeIcon;

    boolean selected;

    Callback listener;

    public ToggleView()
    {
        this(null, null, 8);
    }

    public ToggleView(String text)
    {
        this(text, null, 8);
    }

    public ToggleView(String text, Icon icon, int alignment)
    {
        super(text, icon, alignment);
        this.normalIcon = icon;
    }

    /**
     * Repeat calls with the same state do nothing and do not notify the listener. When selected
     * without an active icon, the normal icon stays on show.
     */
    public final void setSelected(boolean selected)
    {
        if (this.selected == selected)
            return;
        this.selected = selected;
        Icon icon = normalIcon;
        if (selected && this.activeIcon != null)
            icon = this.activeIcon;
        setDisplayedIcon(icon);
        if (this.listener != null)
            this.listener.onUpdate(this);
    }

    /**
     * Sets the normal icon. While selected, the active icon stays on show until deselection.
     */
    public final void setIcon(Icon icon)
    {
        this.normalIcon = icon;
        if (!selected)
            super.setIcon(icon);
    }

    /**
     * Swaps the icon on show without touching the stored normal icon.
     */
    public final void setDisplayedIcon(Icon icon)
    {
        super.setIcon(icon);
    }

    /**
     * Sets the label's font, keeping its face: size holds Font's size bits (SIZE_SMALL 8,
     * SIZE_LARGE 16, neither is SIZE_MEDIUM) and style bits (STYLE_BOLD 1, ITALIC 2, UNDERLINED 4),
     * so the menus' 8 gives small plain text and MapScreen's 1 medium bold text.
     */
    public final void setFontSize(int size)
    {
        TextLabel label = getLabel();
        label.setFont(Font.getFont(label.font.getFace(), size & 7, size & 24));
        this.iconPos = -2147450880;
    }

    public final void setListener(Callback listener)
    {
        this.listener = listener;
    }
}
