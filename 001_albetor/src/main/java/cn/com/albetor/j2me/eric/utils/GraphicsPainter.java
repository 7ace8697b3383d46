/*
 * Adapts an MIDP Graphics object to the Painter interface and adds line and polygon routines that
 * Graphics does not offer. The instance methods forward to the Graphics stored by setGraphics, so
 * that call must come first. fillPolygon passes the constructor's width and height to
 * fillPolygonScanlines as clip bounds. drawThickPolyline and drawWidePolyline split a point list
 * into consecutive segments for drawThickLine and drawWideLine. Both of those step an error term
 * away from the line until LookupTable entries for the x and y step counts reach the entry for the
 * target offset.
 */
package cn.com.albetor.j2me.eric.utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsPainter implements Painter {
	private Graphics graphics;
	private int width, height;

	// Draws the line, then widens it with parallel offset lines and round end caps.
	public static void drawThickLine(Graphics g, int x1, int y1, int x2,int y2, int thickness) {
		// offset is thickness minus two, and a thickness below 2 draws only the single line.
		// Example: thickness 5 gives offset 3, which produces end caps 6 pixels across.
		int offset = thickness - 2;
		g.drawLine(x1, y1, x2, y2);
		if (offset < 0)
			return;

		// Swaps the endpoints so that x1 >= x2, which keeps dx non-negative and lets stepX stay
		// fixed at -1.
		if (x1 < x2) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

		long stepX, stepY;
		int offX, offY, dx, dy, yMax, yMin, xNum, yNum, a,b,c;
		offX = 0;
		offY = 0;
		yNum = 0;
		xNum = 0;
		stepX = -1;
		dx = x1 - x2;
		// stepY takes the sign of y1 - y2, or -1 when they are equal, and dy is the absolute
		// vertical span.
		if (y1 > y2) {
			stepY = 1;
			yMax = y1;
			yMin = y2;
		} else {
			stepY = -1;
			yMax = y2;
			yMin = y1;
		}
		dy = yMax - yMin;

		// For lines at least as steep as they are wide, offX moves on every pass and offY moves
		// only when b is positive. Example: dx 4 and dy 8 give c 8, a -8 and b 0, so the first
		// pass moves only x and the second moves diagonally.
		if (dy >= dx) {
			c = dx << 1;
			a = c - (dy << 1);
			b = c - dy;
			// The loop runs while table[xNum] + table[yNum] stays below table[offset]. Each index
			// grows by at most one per pass, so the table must be long enough for the largest
			// count reached.
			while (LookupTable.table[xNum] + LookupTable.table[yNum] < LookupTable.table[offset]) {
				if (b > 0) {
					offX = (int) (offX + stepX);
					offY = (int) (offY + stepY);
					b += a;
					xNum++;
					yNum++;
				} else {
					offX = (int) (offX + stepX);
					b += c;
					xNum++;
				}
				// Each pass draws the line shifted by +offset and by -offset, plus copies of both
				// moved one more pixel in x.
				g.drawLine(x1 + offX, y1 + offY, x2 + offX, y2 + offY);
				g.drawLine(x1 - offX, y1 - offY, x2 - offX, y2 - offY);
				g.drawLine(x1 + offX + 1, y1 + offY, x2 + offX + 1, y2 + offY);
				g.drawLine(x1 - offX - 1, y1 - offY, x2 - offX - 1, y2 - offY);
			}

		} else {
			// For shallower lines the roles swap: offY moves on every pass and offX only when b is
			// positive, while yNum counts every pass and xNum counts only diagonal steps.
			c = dy << 1;
			a = c - (dx << 1);
			b = c - dx;
			while (LookupTable.table[xNum] + LookupTable.table[yNum] < LookupTable.table[offset]) {
				if (b > 0) {
					offX = (int) (offX + stepX);
					offY = (int) (offY + stepY);
					b += a;
					xNum++;
				} else {
					offY = (int) (offY + stepY);
					b += c;
				}
				yNum++;
				g.drawLine(x1 + offX, y1 + offY, x2 + offX, y2 + offY);
				g.drawLine(x1 - offX, y1 - offY, x2 - offX, y2 - offY);
				g.drawLine(x1 + offX + 1, y1 + offY, x2 + offX + 1, y2 + offY);
				g.drawLine(x1 - offX - 1, y1 - offY, x2 - offX - 1, y2 - offY);
			}
		}
			// Filled circles of radius offset at both endpoints round off the widened stroke.
			g.fillArc(x1 - offset, y1 - offset, offset + offset,offset + offset, 0, 360);
			g.fillArc(x2 - offset, y2 - offset, offset + offset, offset + offset, 0, 360);
	}
	
	
	// Computes the perpendicular offset for a fixed width, then draws the line with a dashed cross-hatch.
	public static void drawWideLine(Graphics g, int x1, int y1, int x2,int y2){
		if (x1 < x2) 	{
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		// Runs the same error loops as drawThickLine with a fixed offset of 3, but draws nothing
		// while stepping. Only the final offX and offY are kept, and they become the half-length
		// of each cross stroke.
		byte offset = 3;
		long stepX, stepY;
		int offX, offY, dx, dy, yMax, yMin, xNum, yNum, a,b,c;
		offX = 0;
		offY = 0;
		yNum = 0;
		xNum = 0;
		stepX = -1;
		dx = x1 - x2;
		if (y1 > y2){
			stepY = 1;
			yMax = y1;
			yMin = y2;
		} else {
			stepY = -1;
			yMax = y2;
			yMin = y1;
		}
		dy = yMax - yMin;
		if (dy >= dx) {
			c = dx << 1;
			a = c - (dy << 1);
			b = c - dy;
			while (LookupTable.table[xNum] + LookupTable.table[yNum]< LookupTable.table[offset]){
				if (b > 0) {
					offX = (int) (offX + stepX);
					offY = (int) (offY + stepY);
					b += a;
					xNum++;
					yNum++;
				} else {
					offX = (int) (offX + stepX);
					b += c;
					xNum++;
				}
			}

		} else {
			c = dy << 1;
			a = c - (dx << 1);
			b = c - dx;
			while (LookupTable.table[xNum] + LookupTable.table[yNum]< LookupTable.table[offset]) {
				if (b > 0) {
					offX = (int) (offX + stepX);
					offY = (int) (offY + stepY);
					b += a;
					xNum++;
					yNum++;
				} else {
					offY = (int) (offY + stepY);
					b += c;
					yNum++;
				}
			}
		}
		g.drawLine(x1, y1, x2, y2);
		// Pattern 3 masks the low two bits of the step counter, so a cross stroke lands on every
		// fourth step (counts 0, 4, 8 and so on).
		drawPatternedLine(g, x1, y1, x2, y2, 3, offX, offY);
	}

	// Walks the line and draws a cross stroke at every step whose counter has no bits of the pattern set.
	private static void drawPatternedLine(Graphics graphics, int x1, int y1, int x2, int y2, int pattern, int incX, int incY) {
		int maskBit, dx, dy, incrDirX, incrDirY, primaryCounter, xAccumulator, yAccumulator, incrMinor, incrMajor;
		maskBit = 0;

		if (x2 >= x1) {
			dx = x2 - x1;
			incrDirX = 1;
		} else {
			dx = x1 - x2;
			incrDirX = -1;
		}

		if (y2 >= y1) {
			dy = y2 - y1;
			incrDirY = 1;
		} else {
			dy = y1 - y2;
			incrDirY = -1;
		}

		// In both branches primaryCounter holds the x coordinate and yAccumulator the y
		// coordinate, while xAccumulator is the midpoint error term. The loop stops on reaching x2
		// or y2, so the end point itself gets no stroke.
		primaryCounter = x1;
		yAccumulator = y1;
		
		if (dx >= dy) {
			xAccumulator = (dy << 1) - dx;
			incrMinor = dy << 1;
			incrMajor = (dy - dx) << 1;

			while (primaryCounter != x2) {
				if ((maskBit & pattern) == 0) {
					// The stroke runs from (x+incX, y+incY) to (x-incX, y-incY), centred on the
					// current point.
					graphics.drawLine(primaryCounter + incX, yAccumulator + incY, primaryCounter - incX, yAccumulator - incY);
				}
				if (xAccumulator >= 0) {
					yAccumulator += incrDirY;
					xAccumulator += incrMajor;
				} else {
					xAccumulator += incrMinor;
				}
				primaryCounter += incrDirX;
				maskBit++;
			}
		} else {
			xAccumulator = (dx << 1) - dy;
			incrMinor = dx << 1;
			incrMajor = (dx - dy) << 1;

			while (yAccumulator != y2) {
				if ((maskBit & pattern) == 0) {
					graphics.drawLine(primaryCounter + incX, yAccumulator + incY, primaryCounter - incX, yAccumulator - incY);
				}
				if (xAccumulator >= 0) {
					primaryCounter += incrDirX;
					xAccumulator += incrMajor;
				} else {
					xAccumulator += incrMinor;
				}
				yAccumulator += incrDirY;
				maskBit++;
			}
		}
	}

	/**
	 * For each row between the smallest and largest vy, collects the x crossings of the edges
	 * joining consecutive vertices, sorts them and draws spans between pairs. Only the edges from
	 * j-1 to j are used, so the shape is closed only if the first vertex is repeated at the end.
	 */
	public static void fillPolygonScanlines(Graphics graphics, int[] vx, int[] vy, int offsetX, int offsetY, int clipWidth, int clipHeight) {
		int minYPosRel = Integer.MAX_VALUE;
		int maxYPosRel = Integer.MIN_VALUE;
		int[][] validSegments;
		for (int i = 0; i < vy.length; i++) {
			minYPosRel = Math.min(minYPosRel, vy[i]);
			maxYPosRel = Math.max(maxYPosRel, vy[i]);
		}

		int linesLen = (maxYPosRel - minYPosRel) + 1;
		validSegments = new int[linesLen][];
		int[] lines = new int[linesLen];

		for (int i = 0; i < lines.length; i++) {

			lines[i] = minYPosRel + i;

			if (lines[i] >= 0 && lines[i] <= clipHeight) {
				int[] nodesX = new int[vx.length];
				int nodesLen = 0;

				for (int j = 1; j < vx.length; j++) {
					int aX = vx[j - 1];
					int bX = vx[j];
					int aY = vy[j - 1];
					int bY = vy[j];
					// Orders each edge so that aY <= bY, and orders horizontal edges so that aX <=
					// bX.
					if (aY > bY) {
						int temp = bY;
						bY = aY;
						aY = temp;
						temp = bX;
						bX = aX;
						aX = temp;
					}
					if ((aY == bY) && (aX > bX)) {
						int temp = bY;

						bY = aY;
						aY = temp;
						temp = bX;
						bX = aX;
						aX = temp;
					}

					// The row must lie within the edge's y span, and horizontal edges are skipped.
					// The top end aY adds nothing, and the bottom end adds bX exactly. Example:
					// edge (0,0)-(10,10) adds the NodeLayout.lerp x on row 5, adds 10 on row 10
					// and adds nothing on row 0.
					if ((lines[i] >= aY && lines[i] <= bY) && ((lines[i] != aY || lines[i] != bY))) {
						if (lines[i] != aY) {
							if (lines[i] == bY) {
								nodesX[nodesLen++] = bX;
							} else {
								int x = NodeLayout.lerp(aX, aY, bX, bY, lines[i]);
								nodesX[nodesLen++] = x;
							}
						}
					}
				}

				// Trims the crossings to their count and sorts them so that spans pair from left
				// to right.
				if (nodesLen > 0) {
					int[] segmentX = new int[nodesLen];

					System.arraycopy(nodesX, 0, segmentX, 0, segmentX.length);
					nodesX = segmentX;
					Sorter.sort(nodesX);
					validSegments[i] = nodesX;
				}
			}
		}
		for (int i = 0; i < lines.length; i++) {
			if ((validSegments[i] != null) && (validSegments[i].length >= 2)) {
				int start = 0;
				// If the first two crossings are equal and the count is odd, pairing starts at
				// index 1. Example: [3,3,8] gives the span 3..8.
				if ((((validSegments[i][0]) == (validSegments[i][1])))&& (((validSegments[i].length % 2) == 1)))start = 1;
				int y;
				// Pairs crossings 0-1, 2-3 and so on, skipping zero-length spans. A trailing
				// unpaired crossing leaves the loop through the break.
				do {
					int startX = validSegments[i][start];
					start += 1;
					if (start > (validSegments[i].length - 1)) break;
					int endX = validSegments[i][start];
					if (!(startX == (endX))) {
						startX += offsetX;
						endX += offsetX;
						y = lines[i] + offsetY;
						// Drops spans with startX at or beyond clipWidth, spans with endX at or
						// below 0, and rows with y at or outside 0..clipHeight. The spans that
						// remain are clamped to 0..clipWidth.
						if ((startX < clipWidth) && ((endX > 0)) && ((y > 0) && (y < clipHeight))) {
							if (startX < 0)
								startX = 0;
							if (endX > clipWidth)
								endX = clipWidth;
							graphics.drawLine(startX, y, endX, y);
						}
					}
					start += 1;
				} while (start <= (validSegments[i].length - 1));
			}

		}
	}
	    
	/**
	 * In this class, width and height serve only as clip bounds for fillPolygon.
	 */
	public GraphicsPainter(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public final void drawImage(Object image, int x, int y, int anchor) {
		graphics.drawImage((Image) image, x, y, anchor);
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}
	

	public final void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}
	

	public final void drawString(String str, int x, int y, int anchor) {
		graphics.drawString(str, x, y, anchor);
	}
	

	public final void fillArc(int x, int y, int w, int h, int startAngle,int arcAngle) {
		graphics.fillArc(x, y, w, h, startAngle, arcAngle);
	}
	
	public final void fillRect(int x, int y, int w, int h) {
		
		graphics.fillRect(x, y, w, h);
	}

	
	public final void fillRoundRect(int x, int y, int w, int h, int arcWidth,int arcHeight) {
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}
	
	
	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}


	public final void setColor(int color) {
		graphics.setColor(color);
	}

	
	public final void setFont(Object font) {
		graphics.setFont((Font) font);
	}
	
	
	public final Object getImage() {
		return null;
	}
	
	public final void fillPolygon(int[] xs, int[] ys){
		fillPolygonScanlines(graphics, xs, ys, 0, 0, this.width, this.height);
    }
	
	/**
	 * Fewer than two points draws nothing, and yPoints must be at least as long as xPoints.
	 */
	public final void drawThickPolyline(int[] xPoints, int[] yPoints, int thickness) {
		int i = 1;
		for (; i < xPoints.length;) {
			int x1 = xPoints[i - 1];
			int y1 = yPoints[i - 1];
			int x2 = xPoints[i];
			int y2 = yPoints[i];
			drawThickLine(graphics, x1, y1, x2, y2, thickness);
			i++;
		}
	}
	
	/**
	 * Sets the colour once and then draws each consecutive pair of points as a wide line.
	 */
	public final void drawWidePolyline(int[] xPoints, int[] yPoints, int color) {
		graphics.setColor(color);
		int i = 1;
			for (; i < xPoints.length;) {
				int x1 = xPoints[i - 1];
				int y1 = yPoints[i - 1];
				int x2 = xPoints[i];
				int y2 = yPoints[i];
				drawWideLine(graphics, x1, y1, x2, y2);
				i++;
			}
		}

	public final void drawChar( char character, int x, int y, int anchor){
		graphics.drawChar(character, x, y, anchor);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
	
	
	/**
	 * Must be called before any drawing method. The argument is cast to Graphics, so any other
	 * type throws ClassCastException.
	 */
	public final void setGraphics(Object graphics) {
		this.graphics = (Graphics) graphics;
	}


}
