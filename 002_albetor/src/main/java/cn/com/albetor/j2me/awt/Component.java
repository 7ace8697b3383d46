package cn.com.albetor.j2me.awt;

import cn.com.albetor.j2me.eric.utils.ObjectComparator;
import cn.com.albetor.j2me.eric.utils.Sorter;

/**
 * Base of the component tree: position relative to the parent, size, depth, flags, children,
 * border, background and the command fired when the component is chosen. The twin of part 001's
 * Node. Index 0 of the children is painted last, so it lies on top, and is hit first.
 */
public class Component {
	/**
	 * Shared by every childless component; children arrays are replaced rather than edited, so
	 * sharing one empty array works.
	 */
	private static final Component[] EMPTY_COMPONENTS = new Component[0];

	/** bit flags: 1 enabled, 2 visible, 4 focusable, 8 children sorted, 16 disposed */
	int flags = 3;

	protected int x, y;

	protected int width, height;

	/** Drawing order among siblings once a comparator is set: the higher depth lies on top. */
	protected int depth;

	/**
	 * Set and read only through setIndex and getIndex; adding or removing children leaves it
	 * unchanged.
	 */
	int index;

	protected Component parent;

	protected Border border;

	Painter background;

	int backgroundColor;

	ObjectComparator comparator;

	/** Command sent to the page when the component is chosen; non-null makes it focusable. */
	protected String commandName;

	/**
	 * add, addAll and remove swap in a new array under the lock on this component, but the sort
	 * reorders it in place.
	 */
	private Component[] children = EMPTY_COMPONENTS;

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setBounds(int x, int y, int width, int height) {
		setPosition(x, y);
		setSize(width, height);
	}

	/** Marks the parent's children as unsorted, so its next paint sorts them again. */
	public final void setDepth(int depth) {
		// An equal depth returns early, so the parent's children are not sorted again.
		if (this.depth == depth) {
			return;
		}
		this.depth = depth;
		if (this.parent != null) {
			// Without a parent there is nothing to mark, because add clears the bit when the
			// component is attached.
			this.parent.flags &= ~8;
		}
	}

	public final int getIndex() {
		return this.index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final boolean isEnabled() {
		return (this.flags & 1) != 0;
	}

	public final void setEnabled(boolean enabled) {
		if (enabled) {
			this.flags |= 1;
		} else {
			this.flags &= ~1;
		}
	}

	public final boolean isVisible() {
		return (this.flags & 2) != 0;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			this.flags |= 2;
		} else {
			this.flags &= ~2;
		}
	}

	public final boolean isFocusable() {
		return (this.flags & 4) != 0;
	}

	public final String getAction() {
		return this.commandName;
	}

	/** A non-null command makes the component focusable; null makes it not focusable. */
	public final void setAction(String command) {
		this.commandName = command;
		if (command != null) {
			// Focusability follows the command alone; no other code shown sets or clears bit 4.
			this.flags |= 4;
		} else {
			this.flags &= ~4;
		}
	}

	public final Component getParent() {
		return this.parent;
	}

	public final Border getBorder() {
		return this.border;
	}

	public void setBorder(Border border) {
		this.border = border;
	}

	public void setBackground(Painter background) {
		this.background = background;
	}

	/** A color of 0 means no fill. */
	public final void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public final int getBackgroundColor() {
		return this.backgroundColor;
	}

	public final void setComparator(ObjectComparator comparator) {
		this.comparator = comparator;
		// With a null comparator, the next paint only marks the children sorted and keeps their
		// order.
		this.flags &= ~8;
	}

	/** Returns the internal array itself, not a copy. */
	public final Component[] getChildren() {
		return this.children;
	}

	/** Coordinates are relative to this component. */
	public final boolean containsPoint(int x, int y) {
		// A component of width or height 0 contains no point.
		return (0 <= x) && (x < this.width) && (0 <= y) && (y < this.height);
	}

	/**
	 * Refuses null, disposed components and components that still have a parent; remove a
	 * component from its old parent first. A disabled component may be added.
	 */
	private static boolean canAttach(Component child) {
		return (child != null) && ((child.flags & 16) == 0) && (child.parent == null);
	}

	public final boolean add(Component child) {
		if (!canAttach(child)) {
			return false;
		}
		// New children go at the end of the array, so they are painted first and lie beneath the
		// others until a sort moves them.
		synchronized (this) {
			Component[] array = new Component[this.children.length + 1];
			System.arraycopy(this.children, 0, array, 0, this.children.length);
			array[this.children.length] = child;
			this.children = array;
		}
		child.parent = this;
		// Cleared so the next paint sorts the new child into depth order.
		this.flags &= ~8;
		return true;
	}

	/**
	 * All components are checked before any is attached, so a failed call changes nothing.
	 */
	public final boolean addAll(Component[] components) {
		if (components == null) {
			return false;
		}
		for (int i = 0; i < components.length; i++) {
			if (!canAttach(components[i])) {
				return false;
			}
		}
		synchronized (this) {
			Component[] array = new Component[this.children.length + components.length];
			System.arraycopy(this.children, 0, array, 0, this.children.length);
			System.arraycopy(components, 0, array, this.children.length, components.length);
			this.children = array;
		}
		for (int i = 0; i < components.length; i++) {
			components[i].parent = this;
		}
		this.flags &= ~8;
		return true;
	}

	public final boolean remove(Component child) {
		// The parent link is checked first, so a child of another component is refused without a
		// search.
		if (child == null || child.parent != this) {
			return false;
		}
		synchronized (this) {
			int ndx = 0;
			while (ndx < this.children.length && this.children[ndx] != child) {
				ndx++;
			}
			// A child whose parent link points here but is absent from the array is refused, and
			// its link is left untouched.
			if (ndx == this.children.length) {
				return false;
			}
			Component[] array = new Component[this.children.length - 1];
			System.arraycopy(this.children, 0, array, 0, ndx);
			// The tail is shifted down by one. Removing index 1 of 4 copies one entry before it
			// and two after it.
			System.arraycopy(this.children, ndx + 1, array, ndx, array.length - ndx);
			this.children = array;
		}
		// Removal keeps the order of the rest, so the sorted bit stays set.
		child.parent = null;
		return true;
	}

	public final Component[] removeAll() {
		Component[] removed;
		synchronized (this) {
			removed = this.children;
			// The old array is returned and unlinked, so the caller can attach these components
			// elsewhere.
			this.children = EMPTY_COMPONENTS;
		}
		for (int i = 0; i < removed.length; i++) {
			removed[i].parent = null;
		}
		return removed;
	}

	/**
	 * Order: clip, fill colour, background, own content, children, border; later layers cover
	 * earlier ones. pc.offset holds this component's absolute origin and pc.clip its visible
	 * rectangle.
	 */
	protected void paint(PaintContext pc) {
		// Set first so every later layer is cut to the visible rectangle.
		pc.graphics.setClip(pc.clip[0], pc.clip[1], pc.clip[2], pc.clip[3]);
		// The fill starts at the absolute origin; the clip above keeps it within the visible area.
		if (this.backgroundColor != 0) {
			pc.graphics.setColor(this.backgroundColor);
			pc.graphics.fillRect(pc.offset[0], pc.offset[1], this.width, this.height);
		}
		if (this.background != null) {
			this.background.paint(pc);
		}
		paintSelf(pc);
		if (this.children.length > 0) {
			paintChildren(pc);
		}
		if (this.border != null) {
			this.border.paint(pc);
		}
	}

	/** Hook for a component's own content, drawn above its background and below its children. */
	protected void paintSelf(PaintContext pc) {
	}

	protected final void paintChildren(PaintContext pc) {
		// Sorting runs only after add, addAll, setDepth or setComparator has cleared the bit.
		if ((this.flags & 8) == 0) {
			synchronized (this) {
				if (this.comparator != null) {
					// Sorted by descending depth, so the highest depth is painted last.
					Sorter.sort(this.children, this.comparator, true);
				}
				// Set even without a comparator, so the check is skipped on later paints.
				this.flags |= 8;
			}
		}
		int[] offset = pc.offset;
		int[] clip = pc.clip;
		int baseX = offset[0], baseY = offset[1];
		int clipX = clip[0], clipY = clip[1], clipW = clip[2], clipH = clip[3];
		Component[] components = this.children;
		// Walks from last to first, so index 0 is painted last and lies on top.
		for (int i = components.length - 1; i >= 0; i--) {
			Component child = components[i];
			// An invisible child is skipped together with its whole subtree.
			if ((child.flags & 2) == 0) {
				continue;
			}
			// Each child starts from this component's clip, cut to its own rectangle at its
			// absolute origin; a child with an empty clip is skipped.
			clip[0] = clipX;
			clip[1] = clipY;
			clip[2] = clipW;
			clip[3] = clipH;
			offset[0] = baseX + child.x;
			offset[1] = baseY + child.y;
			UiUtils.clipRect(clip, offset[0], offset[1], child.width, child.height);
			if (clip[2] >= 1 && clip[3] >= 1) {
				pc.component = child;
				child.paint(pc);
			}
		}
		// Child painting changes clip, origin and the component; all are restored so the border
		// of this component uses its own state.
		pc.graphics.setClip(clipX, clipY, clipW, clipH);
		pc.component = this;
		offset[0] = baseX;
		offset[1] = baseY;
		clip[0] = clipX;
		clip[1] = clipY;
		clip[2] = clipW;
		clip[3] = clipH;
	}

	/**
	 * Runs only once: the disposed bit is set, so the component can no longer be added. It
	 * leaves its parent first, then disposes the whole subtree.
	 */
	public void dispose() {
		if ((this.flags & 16) != 0) {
			return;
		}
		if (this.parent != null) {
			this.parent.remove(this);
		}
		this.flags |= 16;
		Component[] removed = removeAll();
		for (int i = 0; i < removed.length; i++) {
			// removeAll has already cleared each child's parent, so the child's dispose skips
			// calling remove on this component.
			removed[i].dispose();
		}
	}
}
