package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Border;
import cn.com.albetor.j2me.eric.utils.NodeLayout;

/**
 * A panel with a header and an item list.
 */
public final class ItemListNode extends SelectorNode {

	/** Panel header. */
	protected IconText header;

	/** Layout mode: 0 none, 1 and 2 arrange items in a line, 3 flow. */
	protected int layoutMode = 1;

	/** Spacing used by layout modes 2 and 3. */
	protected int cellSpacing = 12;

	/** Item gap, used by layout modes 1 and 3. */
	protected int cellGap = 4;
	
	/** Panel margin, defaults to 2 pixels. */
	protected int margin = 2;

	/** Reference to all items. */
	protected StyledNode[] items;

	/**
	 * Construct an empty list.
	 */
	public ItemListNode() {
		this.header = new IconText();
		this.container = new Node();
		addChild(this.header);
		addChild(this.container);
	}

	/**
	 * Make use of the underlying panel node.
	 * 
	 * @return header panel
	 */
	public final IconText getHeader() {
		return this.header;
	}

	/**
	 * Set the spacing between items, defaults to 4 pixels.
	 * 
	 * @param gap gap in pixels
	 */
	public final void setCellGap(int gap) {
		this.cellGap = gap;
	}

	/**
	 * Replaces the container's children with the given items. The first item
	 * is set as focused, if present.
	 * 
	 * @param items {@link StyledNode} array
	 */
	public final void setItems(StyledNode[] items) {
		this.container.removeAllChildren();
		this.container.addChildren(items);
		this.items = items;
		if (items.length > 0) {
			// The container keeps the given array, and the first item is focused directly; a null
			// array throws on length.
			this.selected = items[0];
			this.selected.setFocused(true);
		} else {
			this.selected = null;
		}
	}

	/*
	 * Arranges the items according to the layout mode, places header and
	 * container inside the border insets and the margin, then
	 * resizes the panel to fit.
	 */
	public final void layout() {
		Node child;
		int columns;
		int panelWidth, count;
		// Mode 0 leaves both the items and this node's size untouched.
		if (this.layoutMode == 0) {
			return;
		}
		if (this.layoutMode == 1) {
			NodeLayout.arrangeChildren(this.container, this.cellGap, true);
		}
		else if (this.layoutMode == 2) {
			NodeLayout.arrangeChildren(this.container, this.cellSpacing, false);
		}
		else if (this.layoutMode == 3) {
			panelWidth = this.width;
			if (header.isVisible()) {
				panelWidth = header.width;
			}
			// Mode 3 sizes all cells from the first child, so an empty container throws here.
			child = this.container.getChildren()[0];
			count = this.container.getChildren().length;
			columns = panelWidth / (child.getWidth() + this.cellGap);
			if (columns < 1) {
				columns = 1;
			}
			// The row count is count / columns rounded up; for example, 7 or 8 items in 3
			// columns give 3 rows.
			int rows = (count + columns - 1) / columns;
			this.container.setSize(panelWidth, rows * (this.cellSpacing + child.height));
			NodeLayout.flowChildren(this.container, this.cellSpacing, this.cellGap);
		}
		
		Border border;
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		int outerWidth;
		
		// The border's insets: left and top give the offsets, and right and bottom add both
		// insets of their axis.
		border = this.getBorder(); 
		if (border != null) {
			left += border.getLeft();
			top += border.getTop();
			right += border.getLeft() + border.getRight();
			bottom += border.getTop() + border.getBottom();
		}
		if (this.header.isVisible()) {
			// The narrower of header and container is centred under the wider one.
			if (this.header.width > this.container.width) {
				outerWidth = right + this.header.width;
				this.header.setPosition(left, top);
				left += (this.header.width - this.container.width) / 2;
			} else {
				outerWidth = right + this.container.width;
				this.header.setPosition(left + (this.container.width - this.header.width) / 2, top);
			}
			top += this.header.height;
			bottom += this.header.height;
		} else {
			outerWidth = right + this.container.width;
		}
		
		this.container.setPosition(left + this.margin, top + this.margin);
		
		// The margin is applied on both sides of each axis.
		setSize(outerWidth + this.margin + this.margin,
				bottom + this.container.height + this.margin + this.margin);
	}

	/**
	 * Gets all items.
	 * 
	 * @return the items
	 */
	public final StyledNode[] getItems() {
		return this.items;
	}
}
