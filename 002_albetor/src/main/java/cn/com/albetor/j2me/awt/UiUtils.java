/*
 * Static helpers for the component tree: colour packing, font-based text wrapping, range and
 * rectangle overlap, clipping, hit-testing, focus search, scrolling and two layouts. The focus
 * searches walk the tree iteratively through the shared static searchStack and searchIndexes
 * rather than by recursion: searchNext uses one index slot per level, searchNearest three (next
 * child index, x offset, y offset), which is why searchIndexes holds three slots per stack level.
 * Both clear the stack slots they filled before returning, and the stack length bounds how deep a
 * search descends.
 */
package cn.com.albetor.j2me.awt;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class UiUtils {

	final static Component[][] searchStack = new Component[32][];
	final static int[] searchIndexes = new int[searchStack.length * 3];

	/**
	 * Always fully opaque, and each channel is masked to 8 bits, so rgb(255, 128, 0) gives
	 * 0xFFFF8000.
	 */
	public static int rgb(int r, int g, int b) {
		return argb(r, g, b, 0xff);
	}

	private static int argb(int r, int g, int b, int a) {
		return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
	}

	public static int charWidth(Font font, char c) {
		return font.charWidth(c);
	}

	private static int substringWidth(Font font, String str, int offset, int len) {
		return font.substringWidth(str, offset, len);
	}

	public static int stringWidth(Font font, String s) {
		return substringWidth(font, s, 0, s.length());
	}

	/**
	 * Returns the index where the next line starts, or srcLen when the rest fits. Character widths
	 * are summed until the total reaches width; then a blank after start ends the line (with
	 * byWords, that blank begins the next line), a last character overshooting by less than half
	 * its width is kept (with round), and otherwise the line stops before it. Null or empty text,
	 * or start past the end, gives 0.
	 */
	private static int wrapIndex(Font font, String src, int start, int width, boolean round, boolean byWords) {
		if (src == null) {
			return 0;
		}
		int srcLen = src.length();
		if (srcLen == 0) {
			return 0;
		}
		start = (start < 0) ? 0 : start;
		if (start >= srcLen) {
			return 0;
		}
		int nextStart = srcLen, lineWidth = 0, lastBlank = 0;
		for (int i = start; i < srcLen;) {
			char ch = src.charAt(i);
			int charWidth = charWidth(font, ch);
			lineWidth += charWidth;
			if (ch == ' ') {
				lastBlank = i;
			}
			if (width > lineWidth) {
				i++;
			} else {
				// lastBlank starts at 0 and must exceed start, so a blank at the very start of the
				// line never breaks it.
				if (byWords && lastBlank > start) {
					nextStart = lastBlank;
					break;
				} else if (round && width > lineWidth - charWidth / 2) {
					nextStart = i + 1;
					break;
				} else if (i == start) {
					nextStart = i + 1;
					break;
				} else {
					nextStart = i;
					break;
				}
			}
		}
		return nextStart;
	}

	private static String wrapLine(Font font, String src, int start, int width, boolean round, boolean byWords) {
		int endAt = wrapIndex(font, src, start, width, round, byWords);
		return src.substring(start, endAt);
	}

	/**
	 * Appends lines to result in order; joined back together they give the source, since each line
	 * starts where the previous one ended. round is always true here, an empty source still adds
	 * one empty line, and every line holds at least one character, so the loop always ends.
	 */
	public static void wrapText(Font font, String source, int lineWidth, int firstLineWidth, Vector result,
			boolean byWords) {
		if (source == null) {
			return;
		}
		int srcOffset = 0, srcLen = source.length();
		String subStr;
		int start;
		// The first line uses firstLineWidth as its width, later lines use lineWidth.
		subStr = wrapLine(font, source, srcOffset, firstLineWidth, true, byWords);
		result.addElement(subStr);
		start = subStr.length();
		while (start < srcLen) {
			subStr = wrapLine(font, source, start, lineWidth, true, byWords);
			result.addElement(subStr);
			start += subStr.length();
		}
	}

	// -1: disjoint, 0: partial overlap, 1: second range inside the first,
	// 2: equal ranges, 3: second range covers the first
	private static int rangeRelation(int begin1, int end1, int begin2, int end2) {
		if (begin2 > begin1) {
			if (begin2 >= end1) {
				return -1;
			} else if (end2 <= end1) {
				return 1;
			} else {
				return 0;
			}
		} else if (begin2 < begin1) {
			if (end2 <= begin1) {
				return -1;
			} else if (end2 >= end1) {
				return 3;
			} else {
				return 0;
			}
		} else if (end2 < end1) {
			return 1;
		} else if (end2 == end1) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * Combines the per-axis results: -1 when either axis is disjoint, 1, 2 or 3 only when both
	 * axes agree, otherwise 0. E.g. B at (10, 10, 20, 20) inside A at (0, 0, 100, 100) gives 1,
	 * while B equal to A in x but inside it in y gives 0.
	 */
	public static int rectRelation(int rax, int ray, int raw, int rah, int rbx, int rby, int rbw, int rbh) {
		int x = rangeRelation(rax, rax + raw, rbx, rbx + rbw);
		int y = rangeRelation(ray, ray + rah, rby, rby + rbh);
		if (x < 0 || y < 0) {
			return -1;
		} else if (x == 1 && y == 1) {
			return 1;
		} else if (x == 2 && y == 2) {
			return 2;
		} else if (x == 3 && y == 3) {
			return 3;
		} else {
			return 0;
		}
	}

	/**
	 * Intersects rect {x, y, width, height} in place: each origin moves to the larger start and
	 * each size becomes the smaller end minus that origin. E.g. {0, 0, 100, 50} clipped by (20,
	 * 10, 200, 20) becomes {20, 10, 80, 20}; rectangles that only touch or do not overlap leave a
	 * zero or negative size.
	 */
	public static void clipRect(int[] rect, int x, int y, int width, int height) {
		int x1 = rect[0] + rect[2];
		int x2 = x + width;
		int rightBound = x1 <= x2 ? x1 : x2;
		if (x > rect[0]) {
			rect[0] = x;
		}
		rect[2] = rightBound - rect[0];

		x1 = rect[1] + rect[3];
		x2 = y + height;
		rightBound = x1 <= x2 ? x1 : x2;
		if (y > rect[1]) {
			rect[1] = y;
		}
		rect[3] = rightBound - rect[1];
	}

	/**
	 * x and y are in root's coordinates and are shifted into each child's as the search descends.
	 * Children are tested in array order and the first hit wins; disabled or hidden children are
	 * skipped with their subtrees. Without strict the hit child is returned as is; with strict
	 * only a focusable one counts, so a non-focusable hit is searched inside and, if nothing
	 * matches there, later siblings are tried.
	 */
	public static Component findComponentAt(Component root, int x, int y, boolean strict) {
		Component[] children = root.getChildren();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			if (!child.isEnabled() || !child.isVisible()) {
				continue;
			}
			int cx = x - child.x;
			int cy = y - child.y;
			if (child.containsPoint(cx, cy)) {
				if (!strict) {
					return child;
				} else if (child.isFocusable()) {
					return child;
				} else if ((child = findComponentAt(child, cx, cy, strict)) != null) {
					return child;
				}
			}
		}
		return null;
	}

	public static Component findNextComponent(Component component, Component current) {
		return searchNext(component, current, true);
	}

	/**
	 * Pre-order walk (each component before its children) returning the first visible focusable
	 * component after current; skipped is set before current's children are scanned, so a
	 * focusable descendant of current can be the answer. A null or disabled current returns the
	 * first focusable at once. Hidden components are skipped with their subtrees, and candidates'
	 * enabled state is not checked. If current is not found or nothing follows it, wrap returns
	 * the first focusable in the tree, which may be current itself.
	 */
	private static Component searchNext(Component component, Component current, boolean wrap) {
		Component first = null;
		Component[] siblings = component.getChildren();
		searchStack[0] = siblings;
		searchIndexes[0] = 0;
		boolean skipped = false;
		int level = 0;
		loop: while ((level >= 0) && (level != searchStack.length - 1)) {
			siblings = searchStack[level];
			int nextIndex = searchIndexes[level];
			for (int i = nextIndex; i < siblings.length; i++) {
				Component next = siblings[i];
				if (!next.isVisible()) {
					continue;
				} else if (next.isFocusable()) {
					if (skipped) { // current was already passed
						for (int j = 0; j < level; j++) {
							searchStack[j] = null;
						}
						return next;
					} else if (first == null) {
						if (current == null || !current.isEnabled() || !next.isVisible()) {
							for (int j = 0; j < level; j++) {
								searchStack[j] = null;
							}
							return next;
						}
						first = next;
					}
				}
				if (next == current) {
					skipped = true;
				}
				Component[] children = next.getChildren();
				if (children.length != 0) {
					// Saves where this level resumes, then descends; the labelled continue
					// restarts the outer loop on the child level.
					searchIndexes[level] = i + 1;
					level++;
					searchStack[level] = children;
					searchIndexes[level] = 0;
					continue loop;
				}
			}
			searchStack[level] = null;
			level--;
		}
		return wrap ? first : null;
	}

	public static Component findNearestComponent(Component component, Component current, int direction) {
		return searchNearest(component, current, direction, true);
	}

	/**
	 * Picks the visible focusable component nearest the reference point in the given direction; a
	 * code other than 2, 4, 8 or 16 returns null. The default reference lies far outside component
	 * on the direction's axis and at component's middle on the other axis. A candidate ahead of
	 * the reference beats any behind it, and one behind is kept only as the wrap fallback.
	 */
	private static Component searchNearest(Component component, Component current, int direction, boolean wrap) {
		Component aheadCandidate = null;
		Component behindCandidate = null;
		int refX = component.width / 2;
		int refY = component.height / 2;
		switch (direction) {
		case 2:
			refY = Integer.MAX_VALUE / 8;
			break;
		case 4:
			refY = -(Integer.MAX_VALUE / 8);
			break;
		case 8:
			refX = Integer.MAX_VALUE / 8;
			break;
		case 16:
			refX = -(Integer.MAX_VALUE / 8);
			break;
		default:
			return null;
		}
		// Adds up offsets from current through its parents up to component, so the reference
		// becomes current's top-left in component's coordinates; reaching null means current is
		// not inside component, and the default point is kept.
		locate: if (current != null && current.isEnabled() && current.isVisible()) {
			int absoluteX = 0, absoluteY = 0;
			Component target = current;
			do {
				if (target == null) {
					// not a descendant: keep the default reference point
					break locate;
				}
				absoluteX += target.x;
				absoluteY += target.y;
			} while ((target = target.parent) != component);
			refX = absoluteX;
			refY = absoluteY;
		}
		Component[] siblings = component.getChildren();
		searchStack[0] = siblings;
		searchIndexes[0] = 0;
		searchIndexes[1] = 0; // offset x
		searchIndexes[2] = 0; // offset y
		// best[0] and best[1] hold the winning ahead candidate's main-axis and cross-axis
		// distances; best[2] and best[3] hold the same for the winning candidate behind.
		int[] best = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
		int level = 0;
		loop: while ((level >= 0) && (level != searchStack.length - 1)) {
			siblings = searchStack[level];
			int nextIndex = searchIndexes[level * 3];
			int offsetX = searchIndexes[level * 3 + 1];
			int offsetY = searchIndexes[level * 3 + 2];
			for (int i = nextIndex; i < siblings.length; i++) {
				Component next = siblings[i];
				if (!next.isVisible()) {
					continue;
				} else if (next.isFocusable()) {
					int score = scoreCandidate(refX - (next.x + offsetX), refY - (next.y + offsetY), best,
							direction, wrap);
					if (score == 1) {
						aheadCandidate = next;
					} else if (score == 2) {
						behindCandidate = next;
					}
				}
				Component[] children = next.getChildren();
				if (children.length != 0) {
					searchIndexes[level * 3] = i + 1;
					level++;
					searchStack[level] = children;
					searchIndexes[level * 3] = 0;
					// Accumulated offsets turn each descendant's x and y into component's
					// coordinates so it can be compared with the reference.
					searchIndexes[level * 3 + 1] = offsetX + next.x; // offset x
					searchIndexes[level * 3 + 2] = offsetY + next.y; // offset y
					continue loop;
				}
			}
			searchStack[level] = null;
			level--;
		}
		if (aheadCandidate != null) {
			return aheadCandidate;
		} else {
			return behindCandidate;
		}
	}

	/**
	 * Turns dx and dy so that a positive main-axis value means the candidate lies ahead: 2 keeps
	 * dy = refY - y (ahead has smaller y), 4 negates it, 8 keeps dx, 16 negates it, and the
	 * cross-axis distance is made absolute. Ahead candidates win by smallest main distance, then
	 * smallest cross distance, and return 1. With wrap, others return 2, winning by the most
	 * negative main value, which is the farthest behind. Returns 0 when best does not improve.
	 */
	private static int scoreCandidate(int dx, int dy, int best[], int direction, boolean wrap) {
		switch (direction) {
		case 2:
			break;
		case 4:
			dy = -dy;
			break;
		case 16:
			dx = -dx;
			// falls through
		case 8:
			if (dy < 0) {
				dy = -dy;
			}
			if (dx <= 0) {
				if (!wrap) {
					return 0;
				} else if (dx > best[2]) {
					return 0;
				} else if (dx == best[2]) {
					if (dy >= best[3]) {
						return 0;
					} else {
						best[3] = dy;
						return 2;
					}
				} else {
					best[2] = dx;
					best[3] = dy;
					return 2;
				}
			} else if (dx > best[0]) {
				return 0;
			} else if (dx == best[0]) {
				if (dy >= best[1]) {
					return 0;
				} else {
					best[1] = dy;
					return 1;
				}
			} else {
				best[0] = dx;
				best[1] = dy;
				return 1;
			}

		default:
			return 0;
		}
		if (dx < 0) {
			dx = -dx;
		}
		// E.g. direction 4 with refY 50: candidates at y 80, 120 and 10 score 30, 70 and -40, so y
		// 80 wins ahead, and y 10 would be picked only if nothing lay ahead.
		if (dy <= 0) {
			if (!wrap) {
				return 0;
			} else if (dy > best[3]) {
				return 0;
			} else if (dy == best[3]) {
				if (dx >= best[2]) {
					return 0;
				} else {
					best[2] = dx;
					return 2;
				}
			} else {
				best[2] = dx;
				best[3] = dy;
				return 2;
			}
		} else if (dy > best[1]) {
			return 0;
		} else if (dy == best[1]) {
			if (dx >= best[0]) {
				return 0;
			} else {
				best[0] = dx;
				return 1;
			}
		} else {
			best[0] = dx;
			best[1] = dy;
			return 1;
		}
	}

	/**
	 * Positions component in its parent so that (refX, refY), in component coordinates, sits at
	 * the parent's centre, clamped against the content's width and height. E.g. parent width 100
	 * and content width 300: refX 150 gives x -100, refX 20 gives 0, refX 280 gives -200.
	 */
	public static void scrollIntoView(Component component, int refX, int refY) {
		Component parent = component.parent;
		if (parent == null) {
			return;
		}
		int halfWidth = parent.width / 2;
		int halfHeight = parent.height / 2;
		int contentWidth = component.width;
		int contentHeight = component.height;
		int targetX = refX;
		int targetY = refY;
		if (targetX < halfWidth) {
			targetX = halfWidth;
		} else if (targetX + halfWidth > contentWidth) {
			targetX = contentWidth - halfWidth;
		}
		int diffX = targetX - halfWidth;
		if (targetY < halfHeight) {
			targetY = halfHeight;
		} else if (targetY + halfHeight > contentHeight) {
			targetY = contentHeight - halfHeight;
		}
		int diffY = targetY - halfHeight;
		component.setPosition(-diffX, -diffY);
	}

	/**
	 * The parent's view starts at -component.x in component coordinates: a point already inside
	 * leaves the component where it is, one past the far edge is brought to that edge, and one
	 * before the near edge becomes the new near edge. E.g. parent width 100 and x -50 (view 50 to
	 * 150): refX 120 keeps x -50, 200 gives x -100, 30 gives x -30.
	 */
	public static void keepInside(Component component, int refX, int refY) {
		Component parent = component.parent;
		if (parent == null) {
			return;
		}
		int pw = parent.width;
		int ph = parent.height;
		int targetX = refX;
		int targetY = refY;
		int rx = -component.x;
		int ry = -component.y;
		if (targetX > rx) {
			if (targetX < rx + pw) {
				targetX = rx;
			} else {
				targetX -= pw;
			}
		}
		if (targetY > ry) {
			if (targetY < ry + ph) {
				targetY = ry;
			} else {
				targetY -= ph;
			}
		}
		component.setPosition(-targetX, -targetY);
	}

	/**
	 * Places visible children one after another along the axis, gap apart, starting inside the
	 * border, then centres every child across the axis (hidden ones too) and sizes root to the
	 * content plus the border, minus the trailing gap. E.g. vertical, gap 2, no border, children
	 * 30x10 and 50x20: they go to y 0 and 12 and x 10 and 0, and root becomes 50x32.
	 */
	public static void layoutLinear(Component root, int gap, boolean vertical) {
		int envMinX = 0;
		int envMinY = 0;
		int minWidth = 0;
		int minHeight = 0;
		int decorationHeight = 0;
		int decorationWidth = 0;
		Border border = root.getBorder();
		if (border != null) {
			envMinX += border.getLeft();
			envMinY += border.getTop();
			decorationWidth += border.getLeft() + border.getRight();
			decorationHeight += border.getTop() + border.getBottom();
		}
		Component[] children = root.getChildren();
		int x = envMinX;
		int y = envMinY;
		for (int index = 0; index < children.length; index++) {
			Component child = children[index];
			if (!child.isVisible()) {
				continue;
			}
			child.setPosition(x, y);
			if (vertical) {
				if (minWidth < child.width) {
					minWidth = child.width;
				}
				y += child.height + gap;
				minHeight += child.height + gap;
			} else {
				if (minHeight < child.height) {
					minHeight = child.height;
				}
				x += child.width + gap;
				minWidth += child.width + gap;
			}
		}
		if (vertical) {
			for (int index = 0; index < children.length; index++) {
				int nx = envMinX + (minWidth - children[index].getWidth()) / 2;
				children[index].setPosition(nx, children[index].y);
			}
			if (minHeight > 0) {
				minHeight -= gap;
			}
		} else {
			for (int index = 0; index < children.length; index++) {
				int ny = envMinY + (minHeight - children[index].getHeight()) / 2;
				children[index].setPosition(children[index].x, ny);
			}
			if (minWidth > 0) {
				minWidth -= gap;
			}
		}
		root.setSize(minWidth + decorationWidth, minHeight + decorationHeight);
	}

	/**
	 * Flows visible children into rows within root's width minus the left and right border,
	 * starting a new row when the row so far plus the child reaches that width; a child wider than
	 * the whole width gets a row to itself, and root's size is not changed. E.g. width 100, column
	 * gap 5, children 40 wide: the first two take row offsets 0 and 45, and the third (90 + 40 >=
	 * 100) starts the next row.
	 */
	public static void layoutWrap(Component root, int columnGap, int rowGap) {
		int x = 0;
		int y = 0;
		int currentRowWidth = 0;
		int currentRowHeight = 0;
		int decorationWidth = 0;
		int decorationHeight = 0;
		int currentTotalHeight = 0;
		int allowedWidth;
		Border border = root.getBorder();
		if (border != null) {
			x += border.getLeft();
			y += border.getTop();
			decorationWidth += border.getLeft() + border.getRight();
		}
		allowedWidth = root.getWidth() - decorationWidth;
		Component[] children = root.getChildren();
		for (int index = 0; index < children.length; index++) {
			Component child = children[index];
			if (!child.isVisible()) {
				continue;
			}
			int childX;
			int childY;
			if (currentRowWidth + child.width >= allowedWidth) {
				if (currentRowHeight > 0) {
					currentTotalHeight += currentRowHeight + rowGap;
				}
				childY = y + currentTotalHeight;
				currentRowWidth = child.width + columnGap;
				currentRowHeight = child.height;
				if (child.width > allowedWidth) {
					currentTotalHeight += child.height + rowGap;
					currentRowWidth = 0;
					currentRowHeight = 0;
				}
				childX = x;
			} else {
				childX = x + currentRowWidth;
				childY = y + currentTotalHeight;
				if (currentRowHeight < child.height) {
					currentRowHeight = child.height;
				}
				currentRowWidth += child.width + columnGap;
			}
			child.setPosition(childX + 3, childY);
		}
	}

	private UiUtils() {
	}
}
