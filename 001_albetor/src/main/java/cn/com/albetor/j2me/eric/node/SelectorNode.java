package cn.com.albetor.j2me.eric.node;

/**
 * Base class for nodes holding a container of selectable items.
 */
public abstract class SelectorNode extends Node {

	/** Current selected node. */
	protected StyledNode selected;

	/** List container. */
	protected Node container;

	/**
	 * Sets the given {@link StyledNode} focused, and unsets the prior
	 * selected item.
	 * 
	 * @param selected the new selected item, may be <code>null</code>
	 */
	public final void setSelected(StyledNode selected) {
		// The old item is unfocused first, so at most one item is focused at a time.
		if (this.selected != null) {
			this.selected.setFocused(false);
		}
		this.selected = selected;
		if (selected != null) {
			this.selected.setFocused(true);
		}
	}

	/*
	 * Arranges the child nodes and sizes this node.
	 */
	public abstract void layout();
}
