/*
 * A menu made of a title IconText above a container of ToggleView items, with one item marked
 * selected and optionally painted over a highlight box. setItems fills the container and selects
 * its first entry, setSelected moves the selected flag between items, and layoutItems arranges the
 * items according to mode and then sizes the menu around title and items. Screen reads items and
 * selected directly to move and fire the selection.
 */
package cn.com.albetor.j2me.awt;

public final class Menu extends Component {
    protected IconText title;
    protected Component items;
    protected ToggleView selected;
    /**
     * 0 leaves items where they are, 1 and 2 call layoutLinear with padding or itemSpacing as
     * spacing, 3 arranges a grid of equal cells.
     */
    protected int mode = 1;
    protected int itemSpacing = 12;
    protected int padding = 4;
    protected int highlightColor;

    public Menu() {
        this.title = new IconText();
        this.items = new Component();
        this.add(this.title);
        this.add(this.items);
    }

    public final IconText getTitle() {
        return this.title;
    }

    public final void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Colour of the box painted behind the selected item; 0 paints none.
     */
    public final void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    /**
     * The selected item sits in the items container, so its box is offset by both positions.
     */
    protected final void paintSelf(PaintContext pc) {
        if (this.highlightColor == 0 || this.selected == null) {
            return;
        }
        pc.graphics.setColor(this.highlightColor);
        pc.graphics.fillRect(pc.offset[0] + this.items.x + this.selected.x, pc.offset[1] + this.items.y
                + this.selected.y, this.selected.width, this.selected.height);
    }

    /**
     * The first entry becomes selected; an empty array leaves no selection, so paintSelf draws no
     * highlight.
     */
    public final void setItems(ToggleView[] entries) {
        this.items.removeAll();
        this.items.addAll(entries);
        if (entries.length > 0) {
            this.selected = entries[0];
            entries[0].setSelected(true);
        } else {
            this.selected = null;
        }
    }

    /**
     * Clears the flag on the old item before setting it on the new one; null just clears the
     * selection.
     */
    public final void setSelected(ToggleView toggleView) {
        if (this.selected != null) {
            this.selected.setSelected(false);
        }
        this.selected = toggleView;
        if (toggleView != null) {
            toggleView.setSelected(true);
        }
    }

    public final void layoutItems() {
        int totalWidth;
        int itemsY;
        if (this.mode == 0) {
            return;
        }
        if (this.mode == 1) {
            UiUtils.layoutLinear(this.items, this.padding, true);
        } else if (this.mode == 2) {
            UiUtils.layoutLinear(this.items, this.itemSpacing, false);
        } else if (this.mode == 3) {
            // A visible title sets the grid width, so the item rows line up under it.
            int availableWidth = this.width;
            if (this.title.isVisible()) {
                availableWidth = this.title.width;
            }
            // Every cell is sized from the first child, so mode 3 needs at least one item of
            // uniform size.
            Component item = this.items.getChildren()[0];
            int count = this.items.getChildren().length;
            // Width 100, items 28 wide and padding 4 give 100 / 32 = 3 items per row; a narrower
            // menu still gets at least one.
            int perRow = availableWidth / (item.getWidth() + this.padding);
            if (perRow < 1) {
                perRow = 1;
            }
            // The row count rounds up: 7 or 8 items at 3 per row give 3 rows.
            int rows = (count + perRow - 1) / perRow;
            this.items.setSize(availableWidth, (this.itemSpacing + item.height) * rows);
            UiUtils.layoutWrap(this.items, this.itemSpacing, this.padding);
        }
        int x = 0;
        int y = 0;
        int extraWidth = 0;
        int extraHeight = 0;
        Border border;
        if ((border = this.getBorder()) != null) {
            x = border.getLeft();
            y = border.getTop();
            extraWidth = border.getLeft() + border.getRight();
            extraHeight = border.getTop() + border.getBottom();
        }
        if (this.title.isVisible()) {
            // The wider of title and items sets the menu width and the narrower one is centred;
            // title 80 over items 60 shifts the items right by 10.
            if (this.title.width > this.items.width) {
                totalWidth = extraWidth + this.title.width;
                this.title.setPosition(x, y);
                x += (this.title.width - this.items.width) / 2;
            } else {
                totalWidth = extraWidth + this.items.width;
                this.title.setPosition(x + (this.items.width - this.title.width) / 2, y);
            }
            itemsY = y + this.title.height;
            extraHeight += this.title.height;
        } else {
            totalWidth = extraWidth + this.items.width;
            itemsY = y;
        }
        // Items are inset by 2 from the left and top, and the 4 added to both sizes leaves the
        // same margin on the far sides.
        this.items.setPosition(x + 2, itemsY + 2);
        this.setSize(totalWidth + 4, extraHeight + this.items.height + 4);
    }
}
