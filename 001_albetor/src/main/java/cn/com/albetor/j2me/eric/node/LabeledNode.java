package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Border;

/**
 * Compound node aiding simple input forms.
 */
public final class LabeledNode extends StyledNode {

	/** The caption node. */
	StyledNode caption;

	/** The value node. */
	ScrollNode value;

	/**
	 * Build a simple labeled node.
	 * 
	 * @param text caption text
	 * @param valueBorder border for value label
	 * @param valueFocusBorder focus border for value label
	 * @param width node width
	 * @param height node height
	 * @param layout 8 puts the caption left of the value, 16 puts it right
	 *        of the value, any other value stacks caption above value
	 */
	public LabeledNode(String text, Border valueBorder, Border valueFocusBorder, int width,
			int height, int layout) {
		this.value = new ScrollNode();
		this.caption = new StyledNode();
		this.caption.setAlign(8);

		this.caption.setText(text);
		// 0xffffffff is the int -1.
		this.value.setNormalBackColor(0xffffffff);

		this.value.setNormalBorder(valueBorder);
		this.value.setFocusBorder(valueFocusBorder);

		addChild(this.caption);
		addChild(this.value);

		if (layout == 8) {
			// Layout 8 makes the node 1.5 times the given height, with the caption and the value
			// vertically centred in it.
			setSize(width, height + (height / 2));
			this.caption.measure();
			this.caption.setPosition(5, (getHeight() / 2) - (this.caption.getHeight() / 2));
			// The 15 px subtracted are the 5 px left pad, the 5 px gap and a 5 px right pad.
			this.value.setSize((width - this.caption.getWidth()) - 15, height);
			this.value.setPosition(
				this.caption.getX() + this.caption.getWidth() + 5,
				(getHeight() / 2) - (this.value.getHeight() / 2));
		}

		else if (layout == 16) {
			this.caption.measure();
			this.caption.setPosition(
				(width - this.caption.getWidth()) - 5, height / 2);
			this.caption.setSize(this.caption.getWidth(), height + (height / 3));
			this.value.setPosition(5, height / 3);
			this.value.setSize((width - this.caption.getWidth()) - 15, (height + (height / 2)));
			setSize(width, height + height);
		}

		else {
			this.caption.setPosition(5, 0);
			this.caption.setSize(width - 10, height);
			this.value.setPosition(5, height);
			this.value.setSize(width - 10, height);
			setSize(width, height + height + 5);
		}
	}

	/**
	 * Set the text of the value node.
	 * 
	 * @param text value text
	 */
	public final void setText(String text) {
		this.value.setText(text);
	}

	/**
	 * Retrieve the text of the value node.
	 * 
	 * @return value text
	 */
	public final String getText() {
		return this.value.getText();
	}

	/*
	 * Updates focus state and refresh both child nodes.
	 */
	public final void setFocused(boolean flag) {
		// The node's own style is set first, then the value and caption children follow, along
		// with the cursor visibility.
		super.setFocused(flag);
		this.value.setFocused(flag);
		this.caption.setFocused(flag);
		this.value.getTextComponent().setCursorEnabled(flag);
	}

	/**
	 * Gets caption node, use it to set style labeled node.
	 * 
	 * @return caption node
	 */
	public final StyledNode getCaption() {
		return this.caption;
	}

	/**
	 * Gets value node, use it to set style labeled node.
	 * 
	 * @return value node
	 */
	public final StyledNode getValueNode() {
		return this.value;
	}
}
