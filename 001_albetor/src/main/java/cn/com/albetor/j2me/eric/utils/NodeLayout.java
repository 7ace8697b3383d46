/*
 * Geometry, text and focus helpers for a tree of Node objects whose positions are relative to
 * their parents. Text is measured with a Font and split into lines, and rectangles are compared
 * and clipped as x, y, width, height ints. Focus moves in depth-first document order (nextNode,
 * prevNode) or toward the nearest focusable node in a direction (nearestNode), and hitTest finds
 * the node under a point. The focus walks share the static nodeStack and indexStack instead of
 * recursing, so one must end before another starts. The rest scroll a content node inside its view
 * and lay out children in a column, row or wrapping flow.
 */
package cn.com.albetor.j2me.eric.utils;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import cn.com.albetor.j2me.eric.draw.Border;
import cn.com.albetor.j2me.eric.node.Node;

public final class NodeLayout {
   /**
    * Child arrays of the levels on the current walk, indexed by depth. A walk ends when depth
    * reaches 31 (length - 1), so nodes below that depth are never visited.
    */
   static final Node[][] nodeStack = new Node[32][];
   /**
    * searchNext and searchPrev keep one resume index per level here. nearestIn keeps three per
    * level (resume index, plus the level's x and y offset from parent), which is why it holds 3 ×
    * 32 entries.
    */
   static final int[] indexStack = new int[96];

   public static int lighten(int color) {
      // Moves each channel about 30% toward white: 255 - (255 - c) * 178 / 256.
      // For c = 0 this gives 255 - 177 = 78.
      int red = 255 - ((255 - ((color >> 16) & 255)) * 178 >> 8) & 255;
      int green = 255 - ((255 - ((color >> 8) & 255)) * 178 >> 8) & 255;
      int blue = 255 - ((255 - ((color & 255))) * 178 >> 8) & 255;
      // -16777216 is 0xFF000000, so the result is always fully opaque, whatever alpha the input
      // had.
      return -16777216 | (red << 16) | (green << 8) | blue;
   }

   private static int measureChar(Font font, char ch) {
      return font.charWidth(ch);
   }

   private static int measureSpan(Font font, String text, int begin,
         int len) {
      return font.substringWidth(text, begin, len);
   }

   public static int measureString(Font font, String text) {
      return measureSpan(font, text, 0, text.length());
   }

   /**
    * Returns the exclusive end index of the longest span from begin that fits width, adding
    * charWidth one char at a time. It returns len when the rest fits, and 0 for null, empty text
    * or begin past the end. Example with 6 px chars, begin 0 and width 20: the totals are 6, 12,
    * 18 and 24, so the overflow is at char 3.
    */
   private static int findBreak(Font font, String text, int begin, int width,
         boolean round, boolean spaceOnly) {
      if (text == null) {
         return 0;
      } else {
         int len = text.length();
         if (len == 0) {
            return 0;
         } else {
            if (begin < 0) {
               begin = 0;
            }

            if (begin >= len) {
               return 0;
            } else {
               int total = 0;
               int lastSpace = 0;

               for (int i = begin; i < len; ++i) {
                  char ch = text.charAt(i);
                  int w = measureChar(font, ch);
                  total += w;
                  if (ch == ' ') {
                     lastSpace = i;
                  }

                  if (width <= total) {
                     // Breaking at the last space leaves that space at the start of the next line.
                     // A space at begin itself is ignored, so the line is never empty.
                     if (spaceOnly && (lastSpace > begin)) {
                        return lastSpace;
                     }

                     // The overflowing char is kept when more than half of it fits. In the example
                     // above, width 20 fails 20 > 24 - 3 and returns 3, while width 22 passes and
                     // returns 4.
                     if (round && (width > (total - (w / 2)))) {
                        return i + 1;
                     } else {
                        // At least one char is taken even when it alone is wider than width, so
                        // wrapText always advances.
                        return (i == begin ? i + 1 : i);
                     }
                  }
               }

               return len;
            }
         }
      }
   }

   private static String cutLine(Font font, String text, int begin, int width,
         boolean round, boolean spaceOnly) {
      int end = findBreak(font, text, begin, width, round, spaceOnly);
      return text.substring(begin, end);
   }

   /**
    * Appends lines to vector. The first line may use a different width (firstWidth) than the rest
    * (maxWidth). Empty text adds one empty string, because the do-while runs once and findBreak
    * returns 0; null text adds nothing. Each line begins where the previous one ended, so the
    * lines joined give back the text exactly.
    */
   public static void wrapText(Font font, String text, int maxWidth,
         int firstWidth, Vector vector, boolean spaceOnly) {
      if (text == null) {
         return;
      } else {
         int len = text.length();
         int begin = 0;
         int width = firstWidth;

         do {
            String line = cutLine(font, text, begin, width, true, spaceOnly);
            vector.addElement(line);
            begin += line.length();
            width = maxWidth;
         } while (begin < len);

      }
   }

   /**
    * Linear interpolation: the value at step on the line from (from, val0) to (to, val1). The
    * fraction is scaled by 10000 to stay in integer math, and the result is val0 when from equals
    * to. Example: lerp(0, 0, 100, 10, 5) gives 100 * 5000 / 10000 = 50. val0 * 10000 and the
    * scaled product must fit an int.
    */
   public static int lerp(int val0, int from, int val1, int to, int step) {
      return (val0 * 10000 + (val1 - val0)
            * (to - from == 0 ? 0 : (step - from) * 10000 / (to - from)))
            / 10000;
   }

   /**
    * True when the point (pointX, pointY) lies inside the rectangle, which is half-open on the
    * right and bottom edges. A negative size never matches.
    */
   public static boolean contains(int x, int y, int width, int height,
         int pointX, int pointY) {
      if (width >= 0 && height >= 0) {
         if (pointX >= x && pointY >= y) {
            return (((x + width) > pointX) && ((y + height) > pointY));
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Classifies the half-open span [begin2, end2) against [begin1, end1): -1 means no overlap, 1
    * the second lies inside the first, 2 equal, 3 the second covers the first, and 0 partial
    * overlap. Against [0, 10), [2, 5) gives 1, [-1, 12) gives 3, [8, 15) gives 0 and [10, 12)
    * gives -1.
    */
   private static int compareSpan(int begin1, int end1, int begin2, int end2) {
      if (begin2 > begin1) {//node begin bigger than parameter begin
         if (begin2 >= end1) {//node begin bigger than parameter end
            return -1;//exclude
         } else {
            return end2 <= end1 ? 1 : 0;
         }
      } else if (begin2 < begin1) {
         return end2 <= begin1 ? -1 : (end2 >= end1 ? 3 : 0);
      } else {
         return end2 < end1 ? 1 : (end2 == end1 ? 2 : 3);
      }
   }

   /**
    * Compares the second rectangle (left, top, width, height) with the first, one axis at a time,
    * through compareSpan. The result is -1 when either axis has no overlap, and 1, 2 or 3 when
    * both axes give that same code. Otherwise it is 0, for example when the second is inside on x
    * but covering on y.
    */
   public static int relateRects(int rectLeft, int rectTop, int rectWidth,
         int rectHeight, int left, int top, int width, int height) {
      int relX = compareSpan(rectLeft, rectLeft + rectWidth, left, left + width);
      int relY = compareSpan(rectTop, rectTop + rectHeight, top, top + height);
      if (relX >= 0 && relY >= 0) {
         return (relX != 1 || relY != 1) ? (relX != 2 || relY != 2) ? (relX != 3 || relY != 3) ? 0 : 3 : 2 : 1;
      } else {
         return -1;
      }
   }

   /**
    * Intersects into, laid out as {x, y, width, height}, with the given rectangle in place.
    * Example: {0, 0, 100, 50} clipped by (20, 10, 200, 20) becomes {20, 10, 80, 20}. With no
    * overlap the width or height comes out zero or negative and is stored as such.
    */
   public static void clipRect(int[] into, int left, int top, int width,
         int height) {
      int right = into[0] + into[2];
      int targetRight = left + width;
      int resRight = (right <= targetRight) ? right : targetRight;
      if (left > into[0]) {
         into[0] = left;
      }
      into[2] = resRight - into[0];

      int bottom = into[1] + into[3];
      int targetBottom = top + height;
      int resBottom = (bottom <= targetBottom) ? bottom : targetBottom;
      if (top > into[1]) {
         into[1] = top;
      }
      into[3] = resBottom - into[1];
   }

   /**
    * Finds the node under (left, top), given in parent's coordinates. Each child gets the point
    * shifted by its own position. Children are tried in array order and the first hit wins;
    * disabled or hidden children and their subtrees are skipped. Without onlyFocusable the hit
    * child is returned with no descent. With it, a focusable hit is returned, and a non-focusable
    * hit is searched inside, moving on to later siblings if that finds nothing. Returns null when
    * nothing matches.
    */
   public static Node hitTest(Node parent, int left, int top,
         boolean onlyFocusable) {
      Node[] children = parent.getChildren();

      for (int i = 0; i < children.length; ++i) {
         Node child = children[i];
         if (child.isEnabled() && child.isVisible()) {
            int x = left - child.getX();
            int y = top - child.getY();
            if (child.contains(x, y)) {
               if (!onlyFocusable) {
                  return child;
               }

               if (child.isFocusable()) {
                  return child;
               }

               Node result = hitTest(child, x, y, onlyFocusable);
               if (result != null) {
                  return result;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the next visible focusable node after seek in depth-first pre-order under parent,
    * wrapping to the first such node. It is null only if there is none.
    */
   public static Node nextNode(Node parent, Node seek) {
      return searchNext(parent, seek, true);
   }

   // Iterative depth-first walk over the tree using the shared stacks.
   private static Node searchNext(Node parent, Node seek,
         boolean wrap) {
      // stack[dp] is the child array at depth dp, and stackPos[dp] is the index to resume it at.
      // Entering a child with children saves pos + 1 and pushes, and continue scan restarts the
      // for at the new level.
      Node[][] stack = nodeStack;
      int[] stackPos = indexStack;
      Node[] flow = parent.getChildren();
      stack[0] = flow;
      stackPos[0] = 0;
      int dp = 0;
      Node mark = null;
      boolean started = false;

      scan: while ((dp >= 0) && (dp != stack.length - 1)) {
         flow = stack[dp];

         for (int pos = stackPos[dp]; pos < flow.length; ++pos) {
            Node child = flow[pos];
            if (child.isVisible()) {
               if (child.isFocusable()) {
                  if (started) {
                     // Clears the outer levels' slots so the static array keeps no references to
                     // this tree's nodes after returning.
                     for (int i = 0; i < dp; ++i) {
                        stack[i] = null;
                     }

                     return child;
                  }

                  // mark keeps the first focusable node as the wrap-around answer. With no seek,
                  // or a disabled one, that first node is returned at once.
                  if (mark == null) {
                     if ((seek != null) && (seek.isEnabled()) && (child.isVisible())) {
                        mark = child;
                     } else {
                        for (int i = 0; i < dp; ++i) {
                           stack[i] = null;
                        }

                        return child;
                     }
                  }
               }

               // started is set only after the focusable check, so seek itself is never returned;
               // the next focusable node after it is. A hidden seek is skipped, so it never sets
               // started.
               if (child == seek) {
                  started = true;
               }

               Node[] children = child.getChildren();
               if (children.length != 0) {
                  stackPos[dp] = pos + 1;
                  stack[++dp] = children;
                  stackPos[dp] = 0;
                  continue scan;
               }
            }
         }

         // The level is done: its slot is cleared and popped, and the outer loop resumes at the
         // saved index.
         stack[dp--] = null;
      }

      // Reached when seek was the last focusable node or was not found, so the first focusable
      // node is returned.
      return wrap ? mark : null;
   }

   /**
    * Returns the visible focusable node just before seek in pre-order, wrapping to the last one.
    */
   private static Node prevNode(Node parent, Node seek) {
      return searchPrev(parent, seek, true);
   }

   private static Node searchPrev(Node parent, Node seek,
         boolean wrap) {
      // Walks in the same order and with the same stacks as searchNext, recording each focusable
      // node in mark.
      Node[][] stack = nodeStack;
      int[] stackPos = indexStack;
      Node[] flow = parent.getChildren();
      stack[0] = flow;
      stackPos[0] = 0;
      int dp = 0;
      Node mark = null;

      scan: while ((dp >= 0) && (dp != stack.length - 1)) {
         flow = stack[dp];

         for (int i = stackPos[dp]; i < flow.length; ++i) {
            Node child = flow[i];
            if (child.isVisible()) {
               // This is tested before mark is updated, so mark is the node before seek, not seek
               // itself. If seek is the first focusable node, mark is still null here and the walk
               // runs to the end, leaving the last focusable node as the answer; a null seek gives
               // that too.
               if ((child == seek) && (mark != null)) {
                  for (int j = 0; j < dp; ++j) {
                     stack[j] = null;
                  }

                  return mark;
               }

               if (child.isFocusable()) {
                  mark = child;
               }

               Node[] children = child.getChildren();
               if (children.length != 0) {
                  stackPos[dp] = i + 1;
                  stack[++dp] = children;
                  stackPos[dp] = 0;
                  continue scan;
               }
            }
         }

         stack[dp--] = null;
      }

      return wrap ? mark : null;
   }

   /**
    * Returns the focusable node nearest to start in direction 2 (up), 4 (down), 8 (left) or 16
    * (right), wrapping to the far side when none lies ahead. Other directions give null.
    */
   public static Node nearestNode(Node parent, Node start,
         int direction, boolean onlyPrevOrNext) {
      return nearestIn(parent, start, direction, true, onlyPrevOrNext);
   }

   private static Node nearestIn(Node parent, Node start,
         int direction, boolean wrapAround, boolean onlyPrevOrNext) {
      // This is the reference point distances are measured from: the center of parent unless
      // changed below.
      int px = parent.getWidth() / 2;
      int py = parent.getHeight() / 2;
      // Without a usable start, the reference moves far past the edge being left. So up picks the
      // lowest node near the center column, down the highest, left the rightmost and right the
      // leftmost.
      switch (direction) {
      case 2: // up
         py = 0xfffffff;
         break;
      case 4: // down
         py = -0xfffffff;
         break;
      case 8: // left
         px = 0xfffffff;
         // Left and right may follow document order instead. The geometric search runs only when
         // prevNode or nextNode returns null.
         if (onlyPrevOrNext) {
            Node node = prevNode(parent, start);
            if (node != null) {
               return node;
            }
         }
         break;
      case 16: // right
         px = -0xfffffff;
         if (onlyPrevOrNext) {
            Node node = nextNode(parent, start);
            if (node != null) {
               return node;
            }
         }
         break;
      default:
         return null;
      }

      // position of the start node relative to parent; a detached start keeps the default
      findStart: if ((start != null) && (start.isEnabled()) && (start.isVisible())) {
         int x = 0;
         int y = 0;

         do {
            if (start == null) {
               break findStart;
            }

            // The point is start's top-left corner, as for every candidate. start itself stays a
            // candidate at distance 0 on both axes, which pickCandidate counts as behind.
            x += start.getX();
            y += start.getY();
         } while ((start = start.getParent()) != parent);

         px = x;
         py = y;
      }

      Node[][] stack = nodeStack;
      int[] stackPos = indexStack;
      Node[] flow = parent.getChildren();
      stack[0] = flow;
      // Level 0's triple: resume index 0 and offset 0, 0.
      stackPos[2] = (stackPos[1] = stackPos[0] = 0);
      // mark[0..1]: x/y distance of the best candidate ahead,
      // mark[2..3]: x/y distance of the best wrap-around candidate
      int[] mark = new int[] { 2147483647, 2147483647, 2147483647,
            2147483647 };
      int dp = 0;
      int offset = 0;
      Node markNode = null;
      Node backNode = null;

      scan: while (dp >= 0 && dp != (stack.length - 1)) {
         flow = stack[dp];

         // i, j and k are the resume index and this level's x and y offset, read from the triple
         // at offset = 3 × dp.
         int i = stackPos[offset];
         int j = stackPos[(offset + 1)];
         int k = stackPos[(offset + 2)];

         for (; i < flow.length; ++i) {
            Node child = flow[i];
            if (child.isVisible()) {
               if (child.isFocusable()) {
                  // dx and dy are the reference point minus the child's position in parent's
                  // coordinates.
                  int dx = px - child.getX() - j;
                  int dy = py - child.getY() - k;
                  int result = pickCandidate(dx, dy, mark, direction,
                        wrapAround);
                  if (result == 1) {
                     markNode = child;
                  } else if (result == 2) {
                     backNode = child;
                  }
               }

               Node[] children = child.getChildren();
               if (children.length != 0) {
                  stack[++dp] = children;
                  stackPos[offset] = i + 1;
                  offset += 3;
                  stackPos[offset] = 0;
                  // The child's array sits at this level's offset plus the child's own position.
                  stackPos[(offset + 1)] = j + child.getX();
                  stackPos[(offset + 2)] = k + child.getY();
                  continue scan;
               }
            }
         }

         stack[dp--] = null;
         offset -= 3;
      }

      // A candidate ahead wins over a wrap-around one.
      return markNode != null ? markNode : backNode;
   }

   /**
    * Scores one candidate and updates mark when it is the best so far. It returns 1 for a new best
    * ahead, 2 for a new best wrap-around candidate, and 0 otherwise. Distances are turned so that
    * positive means ahead along the direction, and the cross axis is made absolute. Ahead, the
    * smallest primary distance wins, with ties going to the smaller cross distance. Behind or
    * level (primary <= 0), a candidate counts only with wrapAround, and the most negative one
    * wins, so focus wraps to the far end.
    */
   private static int pickCandidate(int dx, int dy, int[] mark,
         int direction, boolean wrapAround) {
      switch (direction) {
      case 2:
         break;
      case 4:
         dy = -dy;
         break;
      // Right negates dx and falls through into the left case, which handles both.
      case 16:
         dx = -dx;
      case 8:
         if (dy < 0) {
            dy = -dy;
         }

         if (dx <= 0) {//if new candidate is behind
            if (!wrapAround) {
               return 0;
            }

            if (dx > mark[2]) {
               return 0;
            }

            if (dx == mark[2]) {//same distance, use distanceY as comparing factor
               if (dy >= mark[3]) {
                  return 0;
               }

               mark[3] = dy;
               return 2;
            }

            mark[2] = dx;
            mark[3] = dy;
            return 2;
         }

         if (dx > mark[0]) {
            return 0;
         }

         if (dx == mark[0]) {
            if (dy >= mark[1]) {
               return 0;
            }

            mark[1] = dy;
            return 1;
         }

         mark[0] = dx;
         mark[1] = dy;
         return 1;
      default:
         return 0;
      }

      // Up and down continue here with dy as the primary distance. Example for up from py = 100:
      // nodes at y = 60 and y = 80 give dy 40 and 20, so y = 80 wins.
      if (dx < 0) {
         dx = -dx;
      }

      if (dy <= 0) {//if new candidate is behind
         if (!wrapAround) {
            return 0;
         }

         if (dy > mark[3]) {
            return 0;
         }

         if (dy == mark[3]) {//same distance, use distanceX as comparing factor
            if (dx >= mark[2]) {
               return 0;
            }

            mark[2] = dx;
            return 2;
         }

         mark[2] = dx;
         mark[3] = dy;
         return 2;
      }

      if (dy > mark[1]) {
         return 0;
      }

      if (dy == mark[1]) {
         if (dx >= mark[0]) {
            return 0;
         }

         mark[0] = dx;
         return 1;
      }

      mark[0] = dx;
      mark[1] = dy;
      return 1;
   }

   /**
    * Scrolls parent inside its view (parent's parent) so that (idealX, idealY), in parent's
    * coordinates, sits at the view's center, clamped to the content's edges. Example with view
    * width 100 and content width 300: idealX 150 gives position -100, idealX 20 clamps to 0, and
    * idealX 280 clamps to -200. Does nothing when parent has no parent.
    */
   public static void keepInView(Node parent, int idealX, int idealY) {
      Node view = parent.getParent();
      if (view == null) {
         return;
      } else {
         int x = view.getWidth() / 2;
         int y = view.getHeight() / 2;
         int xMax = parent.getWidth();
         int yMax = parent.getHeight();
         idealX = idealX < x ? x : ((idealX + x > xMax) ? xMax - x : idealX);
         idealX -= x;
         idealY = idealY < y ? y : ((idealY + y > yMax) ? yMax - y : idealY);
         idealY -= y;
         parent.setPosition(0 - idealX, 0 - idealY);
      }
   }

   /**
    * Scrolls parent within its view by the least amount that brings (targetX, targetY) into sight;
    * an axis already in view is left unchanged.
    */
   public static void keepInParent(Node parent, int targetX, int targetY) {
      Node view = parent.getParent();
      if (view == null) {
         return;
      }

      int xMax = view.getWidth();
      int yMax = view.getHeight();
      int x = 0 - parent.getX();
      int y = 0 - parent.getY();
      // Scrolls only as far as needed to bring targetX into the visible window [x, x + xMax).
      targetX = targetX > x ? x + xMax > targetX ? x : targetX - xMax : targetX;
      // Example with view height 100 and parent at y = -200 (window 200 to 300): targetY 250 keeps
      // -200, while targetY 150 moves the parent to -150.
      targetY = targetY > y ? y + yMax > targetY ? y : targetY - yMax : targetY;
      parent.setPosition(0 - targetX, 0 - targetY);
   }

   /**
    * Stacks the visible children in a column (vertical) or a row, starting inside the border with
    * padding between them. It then centers each child across the other axis and sizes parent to
    * the content plus the border. Example, vertical, no border, padding 5, heights 20 and 30: the
    * children get y = 0 and 25, and the height is 20 + 5 + 30 + 5 - 5 = 55.
    */
   public static void arrangeChildren(Node parent, int padding,
         boolean vertical) {
      int xBase = 0;
      int yBase = 0;
      int xMax = 0;
      int yMax = 0;
      int xPad = 0;
      int yPad = 0;
      Border border = parent.getBorder();
      if (border != null) {
         xBase += border.getLeft();
         yBase += border.getTop();
         xPad += border.getLeft() + border.getRight();
         yPad += border.getTop() + border.getBottom();
      }

      Node[] children = parent.getChildren();

      for (int i = 0; i < children.length; ++i) {
         Node child = children[i];
         if (child.isVisible()) {
            child.setPosition(xBase, yBase);
            if (vertical) {
               if (xMax < child.getWidth()) {
                  xMax = child.getWidth();
               }
               yBase += child.getHeight() + padding;
               yMax += child.getHeight() + padding;
            } else {
               if (yMax < child.getHeight()) {
                  yMax = child.getHeight();
               }
               xBase += child.getWidth() + padding;
               xMax += child.getWidth() + padding;
            }
         }
      }

      // The centering pass covers every child, hidden ones included. On the cross axis, xBase or
      // yBase still holds only the border offset here.
      if (vertical) {
         for (int i = 0; i < children.length; ++i) {
            int x = xBase + (xMax - children[i].getWidth()) / 2;
            children[i].setPosition(x, children[i].getY());
         }

         // Drops the padding counted after the last child. With no visible children the size stays
         // 0.
         if (yMax > 0) {
            yMax -= padding;
         }
      } else {
         for (int i = 0; i < children.length; ++i) {
            int y = yBase + (yMax - children[i].getHeight()) / 2;
            children[i].setPosition(children[i].getX(), y);
         }

         if (xMax > 0) {
            xMax -= padding;
         }
      }

      parent.setSize(xMax + xPad, yMax + yPad);
   }

   /**
    * Places visible children left to right in lines within parent's width minus the left and right
    * border. A new line starts when the next child would reach that width. Each line is as tall as
    * its tallest child; lines are separated by padding and items by itemPadding. Example, inner
    * width 100, itemPadding 4, children 40 × 20: the first line has x = 0 and 44, then 88 + 40 >=
    * 100 starts a new line at y = 20 + padding. Only parent's height changes.
    */
   public static void flowChildren(Node parent, int itemPadding,
         int padding) {
      int left = 0;
      int top = 0;
      int maxX = 0;
      int maxY = 0;
      int height = 0;
      int hPad = 0;
      Border border = parent.getBorder();
      if (border != null) {
         left += border.getLeft();
         top += border.getTop();
         hPad += border.getLeft() + border.getRight();
      }

      int width = parent.getWidth() - hPad;
      Node[] children = parent.getChildren();
      int bottom = 0;

      for (int i = 0; i < children.length; ++i) {
         Node child = children[i];
         if (child.isVisible()) {
            int x;
            int y;
            // On the first child height is still 0, so starting a line there does not move maxY.
            if (maxX + child.getWidth() >= width) {
               // start a new line
               if (height > 0) {
                  maxY += height + padding;
               }

               y = top + maxY;
               maxX = child.getWidth() + itemPadding;
               height = child.getHeight();
               if (child.getWidth() > width) {
                  // an item wider than the line keeps the line to itself
                  maxY += child.getHeight() + padding;
                  maxX = 0;
                  height = 0;
               }
               x = left;
            } else {
               x = left + maxX;
               y = top + maxY;
               if (height < child.getHeight()) {
                  height = child.getHeight();
               }
               maxX += child.getWidth() + itemPadding;
            }

            // Each child is placed 3 px right of its computed x, and the line-fit test does not
            // count that shift.
            child.setPosition(x + 3, y);
            bottom = Math.max(bottom, y + child.getHeight());
         }
      }

      // The height reaches the bottom of the lowest visible child.
      parent.setSize(parent.getWidth(), bottom);
   }

   private NodeLayout() {
   }
}
