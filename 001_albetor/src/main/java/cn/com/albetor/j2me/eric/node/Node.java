/*
 * Base class for a tree of drawable nodes. Each node keeps its position relative to its parent,
 * its size, a z value, decorations and a child array, with enabled, visible, focusable and sorted
 * state packed into flags. addChild and the other attach methods accept only enabled nodes without
 * a parent and set the child's parent link; removal clears that link. Painting walks the tree
 * through paint and paintChildren, which share one RenderState whose origin and clip arrays each
 * child shifts and narrows, and the parent restores them afterwards. Changing z or the comparator
 * clears the sorted bit, so the next paint resorts the children.
 */
package cn.com.albetor.j2me.eric.node;

import cn.com.albetor.j2me.eric.draw.Border;
import cn.com.albetor.j2me.eric.draw.Drawable;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.ObjectComparator;
import cn.com.albetor.j2me.eric.utils.RenderState;
import cn.com.albetor.j2me.eric.utils.Sorter;

/**
 * 节点的基类。
 * NODE是树状组织结构
 * visble,enable,focusable,command
 * 坐标,层级,background,foreground
 */
public class Node implements Drawable {
	private static final Node[] EMPTY_NODES = new Node[0];
	/** 位标志：1 可用，2 可见，4 可获得焦点，8 子节点已排序 */
	int flags = 3;
	String name;
	/**
	 * Position relative to the parent's origin. z is not read while painting here; changing it
	 * makes the parent resort through childOrder.
	 */
	int x, y, z;

	int width, height;

	Node parent;

	Border border;

	Drawable foreground;

	Drawable background;

	int backColor;

	/**
	 * Comparator passed to Sorter.sort for the children. When it is null, no sort runs, but the
	 * sorted bit is still set.
	 */
	ObjectComparator childOrder;

	/**
	 * Never null. Each add or remove replaces it with a new array instead of changing it in place,
	 * so an array already returned by getChildren keeps its old contents after such calls.
	 */
	private Node[] children = EMPTY_NODES;

	String commandName;

	/** 在兄弟节点中的序号，由建立列表的代码设置 */
	int index;

	public final boolean isEnabled() {
		return (flags & 1) != 0;
	}

	/**
	 * Clearing the enabled bit 1 keeps the node out of hitTest and key navigation; canAttach also
	 * refuses a node that is not enabled, so enable it before adding it to a parent.
	 */
	public final void setEnabled(boolean enabled) {
		if (enabled) {
			this.flags |= 1;
		} else {
			this.flags &= 0xFFFFFFFE;
		}
	}

	public final int getIndex() {
		return this.index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final String getName() {
		return this.name;
	}

	/** 只是设置名字标识自己而已 */
	public final void setName(String name) {
		this.name = name;
	}

	/** 方位 */
	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getZ() {
		return this.z;
	}

	public final void setPosition(int x, int y) {
		if ((this.x == x) && (this.y == y)) {
			return;
		}
		this.x = x;
		this.y = y;
	}

	/** 修改层级后标记父节点的子节点需要重新排序 */
	public final void setZ(int z) {
		if (this.z == z) {
			return;
		}
		this.z = z;
		if (this.parent != null) {
			// Clearing bit 8 on the parent makes its next paintChildren call run sortChildren.
			this.parent.flags &= 0xFFFFFFF7;
		}
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public void setSize(int width, int height) {
		if ((this.width == width) && (this.height == height)) {
			return;
		}
		this.width = width;
		this.height = height;
	}

	public final boolean isVisible() {
		return (this.flags & 0x2) != 0;
	}

	public final void setVisible(boolean yes) {
		if ((this.flags & 0x2) != 0) {
			if (yes) {
				return;
			}
			this.flags &= 0xFFFFFFFD;
		} else {
			if (!yes) {
				return;
			}
			this.flags |= 2;
		}
	}

	public final boolean isFocusable() {
		return (this.flags & 0x4) != 0;
	}

	public final void setFocusable(boolean focusable) {
		if (focusable) {
			this.flags |= 4;
		} else {
			this.flags &= 0xFFFFFFFB;
		}
	}

	public final Node getParent() {
		return this.parent;
	}

	public final Border getBorder() {
		return this.border;
	}

	public void setBorder(Border b) {
		if (this.border == b) {
			return;
		}

		this.border = b;
	}

	public final void setForeground(Drawable foreground) {
		if (this.foreground == foreground) {
			return;
		}

		this.foreground = foreground;
	}

	public void setBackground(Drawable background) {
		if (this.background == background) {
			return;
		}

		this.background = background;
	}

	/** 背景色，为0时不填充 */
	public void setBackColor(int backgroundColor) {
		this.backColor = backgroundColor;
	}

	/** 返回内部数组本身，不是拷贝 */
	public final Node[] getChildren() {
		return this.children;
	}

	public final void setChildOrder(ObjectComparator childOrder) {
		if (this.childOrder == childOrder) {
			return;
		}
		this.childOrder = childOrder;
		this.flags &= 0xFFFFFFF7;
	}

	public final String getCommand() {
		return this.commandName;
	}

	public final void setCommand(String command) {
		this.commandName = command;
		// A non-null command makes the node focusable; null makes it not focusable.
		setFocusable(command != null);
	}

	/**
	 * 事件响应区域的判定，坐标相对于本节点
	 */
	public final boolean contains(int x, int y) {
		// The right and bottom edges are exclusive: a 10 by 10 node contains (9, 9) but not (10,
		// 0).
		return (0 <= x) && (x < this.width) && (0 <= y) && (y < this.height);
	}

	public final boolean addChild(Node child) {
		if (!canAttach(child)) {
			return false;
		}
		appendChild(child);
		child.parent = this;
		// A new child may break the current order, so the sorted bit is cleared.
		this.flags &= 0xFFFFFFF7;
		return true;
	}

	public final boolean addChildren(Node[] children) {
		return addChildrenRange(children, 0, children.length);
	}

	public final boolean addChildrenRange(Node[] children, int from, int length) {
		if (children == null) {
			return false;
		}
		// The range and every node are checked before anything changes, so a failure leaves the
		// children as they were. Example: from 2 and length 3 needs an array of at least 5.
		if ((from < 0) || (length <= 0) || (from + length > children.length)) {
			return false;
		}
		for (int i = from; i < from + length; i++) {
			if (!canAttach(children[i])) {
				return false;
			}
		}
		appendChildren(children, from, length);
		for (int i = from; i < from + length; i++) {
			children[i].parent = this;
		}
		this.flags &= 0xFFFFFFF7;
		return true;
	}

	public static boolean canAttach(Node child) {
		// A null, disabled or already parented node is refused; to move a node, remove it from its
		// parent first.
		return (child != null) && ((child.flags & 0x1) != 0)
				&& (child.parent == null);
	}

	/**
	 * The array-replacing methods are synchronized on this node, so two of them cannot interleave
	 * their read and replacement of children.
	 */
	final synchronized void appendChild(Node child) {
		int ndx = this.children.length;
		Node[] array = new Node[ndx + 1];
		if (ndx > 0) {
			System.arraycopy(this.children, 0, array, 0, ndx);
		}
		array[ndx] = child;
		this.children = array;
	}

	final synchronized void appendChildren(Node[] children, int from, int length) {
		int ndx = this.children.length;
		Node[] array = new Node[ndx + length];
		if (ndx > 0) {
			System.arraycopy(this.children, 0, array, 0, ndx);
		}
		System.arraycopy(children, from, array, ndx, length);
		this.children = array;
	}

	public final boolean removeChild(Node child) {
		if ((child == null) || (child.getParent() != this))
			return false;
		boolean r;
		// detachChild matches with equals. If the child is not in the array even though its parent
		// link points here, this returns false and leaves the link unchanged.
		if (!(r = detachChild(child)))
			return r;
		child.parent = null;
		return true;
	}

	public final Node[] removeAllChildren() {
		Node[] removed = this.children;
		clearChildren();
		// Works on the old array, which clearChildren replaced rather than emptied, so every
		// former child has its parent link cleared and is returned.
		for (int i = 0; i < removed.length; i++) {
			removed[i].parent = null;
		}
		return removed;
	}

	final synchronized boolean detachChild(Node child) {
		int ndx = 0;
		while ((ndx < this.children.length)
				&& (!child.equals(this.children[ndx]))) {
			ndx++;
		}
		if (ndx == this.children.length) {
			return false;
		}
		if (this.children.length == 1) {
			this.children = EMPTY_NODES;
			return true;
		}
		Node[] array = new Node[this.children.length - 1];
		if (ndx > 0) {
			System.arraycopy(this.children, 0, array, 0, ndx);
		}
		if (ndx < array.length) {
			// Example: removing index 1 of 4 copies element 0, then elements 2 and 3 into slots 1
			// and 2.
			System.arraycopy(this.children, ndx + 1, array, ndx, array.length
					- ndx);
		}
		this.children = array;
		return true;
	}

	/** 按childOrder排序子节点，并标记为已排序 */
	final synchronized void sortChildren() {
		if (this.childOrder != null) {
			Sorter.sort(this.children, this.childOrder, true);
		}
		// Set even without a comparator, so a node with no childOrder does not try to sort again
		// on each paint.
		this.flags |= 0x8;
	}

	final synchronized void clearChildren() {
		this.children = EMPTY_NODES;
	}

	/**
	 * All children are detached first, so each child's dispose finds no parent and skips
	 * removeChild.
	 */
	public final void disposeChildren() {
		Node[] removed = removeAllChildren();
		for (int i = 0; i < removed.length; i++) {
			removed[i].dispose();
		}
	}

	public void paint(RenderState d) {
		// Applies the clip held in the RenderState, which paintChildren narrows to this child
		// before calling paint.
		d.painter.setClip(d.clip[0], d.clip[1], d.clip[2],
				d.clip[3]);
		// Paints in layers in this order: fill colour, background, own content, children, border,
		// foreground; each later layer draws over the earlier ones.
		if (this.backColor != 0) {
			d.painter.setColor(this.backColor);
			d.painter.fillRect(d.origin[0], d.origin[1], this.width, this.height);
		}
		if (this.background != null) {
			this.background.paint(d);
		}
		paintSelf(d);
		if (getChildren().length > 0) {
			paintChildren(d);
		}
		if (this.border != null) {
			this.border.paint(d);
		}
		if (this.foreground != null) {
			this.foreground.paint(d);
		}
	}

	protected final void paintChildren(RenderState d) {
		if ((this.flags & 0x8) == 0) {
			sortChildren();
		}
		int[] origin = d.origin;
		int[] clip = d.clip;
		int originX = origin[0], originY = origin[1], clipX = clip[0], clipY = clip[1], clipWidth = clip[2], clipHeight = clip[3];
		Node[] nodes = this.children;
		// Walks from the last child to the first, so the child at index 0 is drawn last and
		// appears on top.
		for (int i = nodes.length - 1; i >= 0; i--) {
			Node child = nodes[i];
			if ((child.flags & 0x2) != 0) {
				// The clip is reset to the parent's values for each child, because the previous
				// child's pass left it narrowed.
				clip[0] = clipX;
				clip[1] = clipY;
				clip[2] = clipWidth;
				clip[3] = clipHeight;
				origin[0] = (originX + child.x);
				origin[1] = (originY + child.y);
				NodeLayout.clipRect(clip, origin[0], origin[1],
						child.width, child.height);
				// Children whose clip comes back with zero width or height are skipped and not
				// painted.
				if ((clip[2] >= 1) && (clip[3] >= 1)) {
					// d.node tells the child's drawables which node they are painting; it is set
					// back to this node after the loop.
					d.node = child;
					child.paint(d);
				}
			}
		}
		// Restores the painter's clip and the shared arrays, so the border and foreground that
		// paint draws after the children use this node's own origin and clip.
		d.painter.setClip(clipX, clipY, clipWidth, clipHeight);
		d.node = this;
		origin[0] = originX;
		origin[1] = originY;
		clip[0] = clipX;
		clip[1] = clipY;
		clip[2] = clipWidth;
		clip[3] = clipHeight;
	}

	protected void paintSelf(RenderState d) {
	}

	public void dispose() {
		// Clearing the enabled bit below makes a repeated dispose return here at once.
		if ((this.flags & 0x1) == 0) {
			return;
		}
		if (this.parent != null) {
			this.parent.removeChild(this);
		}
		this.flags &= 0xFFFFFFFE;
		disposeChildren();
	}

	public String toString() {
		return super.toString() + "[name=" + this.name + ", coordinate=("
				+ this.x + "," + this.y + "," + this.z + ")" + ", size="
				+ this.width + "x" + this.height + ", visible="
				+ ((this.flags & 0x2) != 0) + ", enabled="
				+ ((this.flags & 0x1) != 0) + ", nodes="
				+ this.children.length + "] ";
	}
}
