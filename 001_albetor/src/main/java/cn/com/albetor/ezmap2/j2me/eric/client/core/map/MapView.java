/*
 * Renders a map frame into one of two off-screen buffers while the other is shown, then swaps
 * them. A frame starts with clear, which empties the label grid and the marker queue. Fill and
 * polyline calls then draw into the current buffer, while polylines and markers reserve label text
 * in a character grid. render ends the frame by drawing queued line fills and grid labels,
 * snapshotting the markers and advancing frameCounter, so that paint shows the finished buffer.
 * Labels are placed first come, first served.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.BasePage;
import cn.com.albetor.j2me.eric.draw.Drawable;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.OffscreenGraphics;
import cn.com.albetor.j2me.eric.utils.Painter;
import cn.com.albetor.j2me.eric.utils.RenderState;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MapView implements Drawable {

    /**
     * Zoom steps in ascending order; zoomIn and zoomOut act only when zoomMeters equals one of
     * these exactly.
     */
    public static int[] zoomLevels = {
        100, 200, 400, 800,
        1600, 6400, 25600, 102400,
        409600, 1638400
    };
    public static Icon[] icons;
    private Painter bufferA;
    private Painter bufferB;
    private int centerX;
    private int centerY;
    private int zoomMeters;
    private int scale;
    private int touchX; // touch point;
    private int touchY; // touch point
    /**
     * Markers added since the last clear or render; render moves them into markerArray, which
     * findLabelsAt and getMarkerArray read.
     */
    private Vector markers;
    private MapPoint[] markerArray;
    private boolean ready; // flag indicating that buffers are ready
    private int cellCols; // cell columns
    private char[] grid; // label characters per grid cell
    /**
     * Line fills queued by drawPolylineWithLabel, drawn and then emptied in render.
     */
    private Vector strokes;
    private int offsetX; // transformation offset
    private int offsetY; // transformation offset
    private int canvasWidth;
    private int canvasHeight;
    public int cellSize; // grid cell size
    private int frameCounter; // parity selects the buffer being drawn
    public MapPointComparator comparator;

    /**
     * Creates the 11-icon table on the first call. It then tests key for substrings in the order
     * written and returns the icon of the first match, or null if none match. key must not be
     * null, since indexOf is called on it.
     */
    public static Icon iconFor(String key) {
        if (icons == null) {
            icons = new Icon[11];
            icons[0] = Screen2.createAnimation("/point", 0, 0, 12, 12, 2, 500);
            icons[1] = Screen2.createAnimation("/point", 24, 0, 12, 12, 2, 500);
            icons[2] = Screen2.createAnimation("/point", 0, 12, 12, 12, 2, 500);
            icons[3] = Screen2.createAnimation("/point", 24, 12, 12, 12, 2, 500);
            icons[4] = Screen2.createAnimation("/point", 0, 24, 12, 12, 2, 500);
            icons[5] = Screen2.createAnimation("/point", 24, 24, 12, 12, 2, 500);
            icons[6] = Screen2.createAnimation("/point", 0, 36, 12, 12, 2, 500);
            icons[7] = Screen2.createAnimation("/point", 24, 36, 12, 12, 2, 500);
            icons[8] = Screen2.createAnimation("/point", 0, 48, 12, 12, 2, 500);
            icons[9] = Screen2.createAnimation("/point", 24, 48, 12, 12, 2, 500);
            icons[10] = Screen2.createAnimation("/point", 0, 60, 12, 12, 2, 500);
        }
        if (key.indexOf("停车") != -1) {
            return icons[0];
        }
        if (key.indexOf("肯德基") != -1) {
            return icons[1];
        }
        if (key.indexOf("加油") != -1) {
            return icons[2];
        }
        if (key.indexOf("厕所") != -1) {
            return icons[3];
        }
        if (key.indexOf("医院") != -1 || key.indexOf("诊所") != -1 || key.indexOf("药店") != -1) {
            return icons[4];
        }
        if (key.indexOf("麦当劳") != -1) {
            return icons[5];
        }
        if (key.indexOf("饭馆") != -1 || key.indexOf("饭店") != -1) {
            return icons[6];
        }
        if (key.indexOf("咖啡") != -1 || key.indexOf("茶馆") != -1) {
            return icons[7];
        }
        if (key.indexOf("学校") != -1 || key.indexOf("书店") != -1) {
            return icons[8];
        }
        if (key.indexOf("银行") != -1) {
            return icons[9];
        }
        if (key.indexOf("酒店") != -1 || key.indexOf("饭店") != -1 || key.indexOf("宾馆") != -1) {
            return icons[10];
        }
        return null;
    }

    public final boolean init(final BasePage aContainer) {
        try {
            // One grid cell is the width of a wide character plus one pixel, so each cell holds
            // one label character.
            cellSize = TextLabel.defaultFont.charWidth('我') + 1;
            canvasWidth = aContainer.contentPanel.getWidth();
            canvasHeight = aContainer.contentPanel.getHeight();
            int bufferWidth = aContainer.contentPanel.getWidth() * 3 / 2;
            int bufferHeight = aContainer.contentPanel.getHeight() * 3 / 2;
            bufferA = new OffscreenGraphics(bufferWidth, bufferHeight);
            bufferB = new OffscreenGraphics(bufferWidth, bufferHeight);
            markers = new Vector();
            // E.g. a 240x320 panel gives 360x480 buffers; with a 13-pixel cell that is 27 columns,
            // 36 rows and a 972-entry grid, since integer division drops partial cells.
            cellCols = bufferWidth / cellSize;
            int totalRows = bufferHeight / cellSize;
            grid = new char[cellCols * totalRows];
            strokes = new Vector();
            comparator = new MapPointComparator();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void fillPolygon(int color, int[] xs, int[] ys) {
        // An even frameCounter draws into bufferA and an odd one into bufferB; paint shows the
        // other buffer.
        Painter drawBuffer = frameCounter % 2 == 0 ? bufferA : bufferB;
        drawBuffer.setColor(color);
        drawBuffer.fillPolygon(xs, ys);
    }

    public final void drawPolylineWithLabel(int color, String text, int[] xs, int[] ys) {
        Painter targetBuffer = frameCounter % 2 == 0 ? bufferA : bufferB;
        // Magenta is a sentinel for a wide hatched line rather than a line color.
        if (color == 0xFFFF00FF) { // magenta: wide hatched line
            targetBuffer.drawWidePolyline(xs, ys, 0xFF404040);
        } else {
            int outlineColor = 0x000000;
            int lineWidth = 0;
            int outlineWidth = 0;
            // Below 400, lines are 4 pixels over a 6-pixel grey outline; below 6400, 3 over 4 in
            // grey; below 102400, 3 over 4 in dark grey; from 102400 up, a 1-pixel line with no
            // outline. E.g. zoom 1600 gives 3 over 4 in grey.
            if (zoomMeters < 100) {
                outlineColor = 0xFF808080;
                lineWidth = 4;
                outlineWidth = 6;
            } else if (zoomMeters < 200) {
                outlineColor = 0xFF808080;
                lineWidth = 4;
                outlineWidth = 6;
            } else if (zoomMeters < 400) {
                outlineColor = 0xFF808080;
                lineWidth = 4;
                outlineWidth = 6;
            } else if (zoomMeters < 800) {
                outlineColor = 0xFF808080;
                lineWidth = 3;
                outlineWidth = 4;
            } else if (zoomMeters < 1600) {
                outlineColor = 0xFF808080;
                lineWidth = 3;
                outlineWidth = 4;
            } else if (zoomMeters < 6400) {
                outlineColor = 0xFF808080;
                lineWidth = 3;
                outlineWidth = 4;
            } else if (zoomMeters < 25600) {
                outlineColor = 0xFF404040;
                lineWidth = 3;
                outlineWidth = 4;
            } else if (zoomMeters < 102400) {
                outlineColor = 0xFF404040;
                lineWidth = 3;
                outlineWidth = 4;
            } else {
                lineWidth = 1;
            }
            if (outlineColor != 0x000000) { // 加边
                // Only the outline is drawn now. The line itself is queued and drawn in render
                // after every outline of the frame, so a later line's outline cannot cover an
                // earlier line's fill where they cross.
                Polyline stroke = new Polyline();
                stroke.xs = xs;
                stroke.ys = ys;
                stroke.color = color;
                stroke.width = lineWidth;
                strokes.addElement(stroke);
                targetBuffer.setColor(outlineColor);
                targetBuffer.drawThickPolyline(xs, ys, outlineWidth);
            } else {
                // An outlineColor left at 0x000000 means no outline, so the line is drawn directly
                // at width 1.
                targetBuffer.setColor(color);
                targetBuffer.drawThickPolyline(xs, ys, lineWidth);
            }
        }
        if (text != null) {
            // Searches for a label anchor by alternating between the first half and the second
            // half of the points; e.g. with 5 points the order is 0, 2, 1, 3, 2, 4. The first
            // point strictly inside the buffer, with a cell of room below it, gets the label.
            int idx = xs.length / 2;
            int jdx = idx;
            for (int i = 0; i < idx || jdx < xs.length; i++, jdx++) {
                int px = xs[i];
                int py = ys[i];
                if (px > 0 && py > 0 && px < getBufferWidth() && py + cellSize < getBufferHeight()) {
                    drawLabel(text, px, py);
                    // A polyline gets at most one label, at the first point that fits, even when
                    // drawLabel drops it for lack of grid room.
                    return;
                }
                px = xs[jdx];
                py = ys[jdx];
                if (px > 0 && py > 0 && px < getBufferWidth() && py + cellSize < getBufferHeight()) {
                    drawLabel(text, px, py);
                    return;
                }
            }
        }
    }

    public final void addMarker(int color, int x, int y, final String label) {
        // A marker is dropped entirely if it has no label, has negative coordinates, or lies past
        // the buffer edge (counting a cell's height below it).
        if (label == null || label.length() == 0) {
            return;
        }
        if (x < 0 || y < 0) {
            return;
        }
        if (x > getBufferWidth() || y + cellSize > getBufferHeight()) {
            return;
        }
        MapPoint point = new MapPoint();
        point.setPos(x, y);
        point.setColor(color);
        point.label = label;
        // The point is only queued; findLabelsAt sees it after the next render.
        markers.addElement(point);
        drawLabel(label, x, y);
    }

    public final void fillBackground(int color) {
        Painter src = frameCounter % 2 == 0 ? bufferA : bufferB;
        src.setColor(color);
        src.fillRect(0, 0, getBufferWidth(), getBufferHeight());
    }

    /**
     * Zooms out: moves to the next larger zoomLevels entry (more metres per pixel); nothing
     * happens at the last entry or when the current zoom is not listed.
     */
    public final void zoomOut() {
        int i;
        int index = -1;
        for (i = 0; i < zoomLevels.length; i++) {
            if (zoomLevels[i] == zoomMeters) {
                index = i;
            }
        }
        if (index == -1) {
            return;
        }
        if (index == zoomLevels.length - 1) {
            return;
        }
        // E.g. zoom 1600 is entry 4 and requests 6400; zoomMeters itself is not changed here.
        MapController.instance.requestMapNew(zoomLevels[index + 1]);
    }

    /**
     * Zooms in: moves to the next smaller entry; nothing happens at the first entry.
     */
    public final void zoomIn() {
        int i;
        int index = -1;
        for (i = 0; i < zoomLevels.length; i++) {
            if (zoomLevels[i] == zoomMeters) {
                index = i;
            }
        }
        if (index == -1) {
            return;
        }
        if (index == 0) {
            return;
        }
        MapController.instance.requestMapNew(zoomLevels[index - 1]);
    }

    public final void render() {
        int y;
        int x;
        Painter curBuffer = frameCounter % 2 == 0 ? bufferA : bufferB;
        // Snapshots this frame's markers, so touch lookups work on the shown frame while markers
        // fills up again for the next one.
        markerArray = new MapPoint[markers.size()];
        for (int i = 0; i < markerArray.length; i++) {
            markerArray[i] = (MapPoint) markers.elementAt(i);
        }
        markers.removeAllElements();
        // Line fills are drawn after all outlines from earlier in the frame and before the labels,
        // which keeps the text on top.
        for (int i = 0, size = strokes.size(); i < size; i++) {
            Polyline stroke = (Polyline) strokes.elementAt(i);
            curBuffer.setColor(stroke.color);
            curBuffer.drawThickPolyline(stroke.xs, stroke.ys, stroke.width);
        }
        strokes.removeAllElements();
        // Cell index i maps to row i / cellCols and column i % cellCols; e.g. with 27 columns and
        // a 13-pixel cell, i = 58 is row 2, column 4, drawn at x 52, y 26.
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] != 0) {
                y = (i / cellCols) * cellSize;
                x = i % cellCols * cellSize;
                // With mapFontBorder set, the eight neighbour offsets draw a dark halo and the
                // character is drawn white on top; otherwise it is drawn dark with no halo.
                if (MapController.instance.getSettings().mapFontBorder) {
                    curBuffer.setColor(0xFF404040);
                    curBuffer.drawChar(grid[i], x - 1, y, 0);
                    curBuffer.drawChar(grid[i], x + 1, y, 0);
                    curBuffer.drawChar(grid[i], x, y - 1, 0);
                    curBuffer.drawChar(grid[i], x, y + 1, 0);
                    curBuffer.drawChar(grid[i], x - 1, y - 1, 0);
                    curBuffer.drawChar(grid[i], x + 1, y - 1, 0);
                    curBuffer.drawChar(grid[i], x - 1, y + 1, 0);
                    curBuffer.drawChar(grid[i], x + 1, y + 1, 0);
                    curBuffer.setColor(0xFFFFFFFF);
                } else {
                    curBuffer.setColor(0xFF404040);
                }
                curBuffer.drawChar(grid[i], x, y, 0);
            }
        }
        ready = true;
        System.gc();
        // swap buffers
        frameCounter++;
    }

    public final void clear() {
        Painter curBuffer = frameCounter % 2 == 0 ? bufferA : bufferB;
        // Only markers and the grid are reset here; render empties the queued strokes.
        markers.removeAllElements();
        for (int i = 0; i < grid.length; i++) {
            grid[i] = 0;
        }
        ready = false;
        // Sets the font on the buffer about to be drawn, because each buffer is a separate
        // painter.
        curBuffer.setFont(TextLabel.defaultFont);
    }

    public final void setTouchPoint(int viewX, int viewY) {
        // Shifts view coordinates by the stored offset into buffer coordinates, which is the space
        // markers use.
        touchX = viewX + offsetX;
        touchY = viewY + offsetY;
    }

    /**
     * Returns the labels of markers from the last render that lie inside a box of twice the half
     * sizes centred on the touch point. Labels are comma-separated and followed by '$' and the
     * index of the last hit; e.g. hits "A" at 1 and "B" at 3 give "A,B$3", and no hit gives null.
     * render must have run first, because it builds markerArray.
     */
    public final String findLabelsAt(int halfWidth, int halfHeight) {
        int i;
        int left = touchX - halfWidth;
        int top = touchY - halfHeight;
        int spanX = halfWidth + halfWidth;
        int spanY = halfHeight + halfHeight;
        StringBuffer captions = null;
        int lastHit = 0;
        for (i = 0; i < markerArray.length; i++) {
            if (NodeLayout.contains(left, top, spanX, spanY, markerArray[i].getPosX(), markerArray[i].getPosY())) {
                lastHit = i;
                if (captions == null) {
                    captions = new StringBuffer();
                }
                captions.append(markerArray[i].label);
                captions.append(',');
            }
        }
        if (captions == null) {
            return null;
        }
        String value = captions.toString();
        return value.substring(0, value.length() - 1) + "$" + lastHit;
    }

    private void drawLabel(final String label, int x, int y) {
        if (label == null || label.length() == 0) {
            return;
        }
        int labelWidth = NodeLayout.measureString(TextLabel.defaultFont, label);
        // Centres the label on x; e.g. a width of 36 at x 20 spans 2 to 38, which with a 13-pixel
        // cell is columns 0 to 2.
        x = x - labelWidth / 2;
        int right = x + labelWidth;
        int cellCol1 = x / cellSize;
        int cellCol2 = right / cellSize;
        String text = label;
        // Drops one leading character per column left of 0; e.g. x -30 with a 13-pixel cell gives
        // column -2 and drops the first two characters.
        if (cellCol1 < 0) {
            text = text.substring(-cellCol1, text.length());
            cellCol1 = 0;
        }
        // Likewise trims one trailing character for each column past the right edge.
        if (cellCol2 > cellCols) {
            text = text.substring(0, text.length() - (cellCol2 - cellCols));
        }
        // The row is y / cellSize, and characters fill consecutive cells from the first column.
        int startOffset = cellCol1 + y / cellSize * cellCols;
        boolean free = true;
        // All-or-nothing: if any needed cell already holds a character, the whole label is
        // skipped, so earlier labels win.
        for (int i = 0; i < text.length(); i++) {
            if (grid[startOffset + i] != '\0') {
                free = false;
                break;
            }
        }
        if (free) {
            for (int i = 0; i < text.length(); i++) {
                grid[startOffset + i] = text.charAt(i);
            }
        }
    }

    /**
     * Converts a coordinate to pixels relative to the current map centre, adding a fixed 30000
     * before handing it to MapController.
     */
    public static int projectX(int x) {
        return MapController.longitudeToPixel(x - MapController.instance.map.getCenterX() + 30000, MapController.instance.map);
    }

    public static int projectY(int y) {
        return MapController.latitudeToPixel(y - MapController.instance.map.getCenterY() + 30000, MapController.instance.map);
    }

    public final void paint(RenderState aState) {
        // Shows the buffer render finished last, which is the one not being drawn into, shifted by
        // the offset and clipped to the node's size.
        Painter workingBuffer = frameCounter % 2 != 0 ? bufferA : bufferB;
        aState.painter.setClip(aState.origin[0] - offsetX, aState.origin[1] - offsetY, aState.node.getWidth(), aState.node.getHeight());
        aState.painter.drawImage(workingBuffer.getImage(), aState.origin[0] - offsetX, aState.origin[1] - offsetY, 0);
    }

    public final void setCenterX(int aCenterX) {
        centerX = aCenterX;
    }

    public final void setCenterY(int aCenterY) {
        centerY = aCenterY;
    }

    public final int getCenterX() {
        return centerX;
    }

    public final int getCenterY() {
        return centerY;
    }

    public final void setZoomMeters(int aZoom) {
        zoomMeters = aZoom;
    }

    public final int getZoomMeters() {
        return zoomMeters;
    }

    public final int getScale() {
        return scale;
    }

    public final void setScale(int aScale) {
        scale = aScale;
    }

    public final int getTouchX() {
        return touchX;
    }

    public final int getTouchY() {
        return touchY;
    }

    public final boolean isReady() {
        return ready;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final MapPoint[] getMarkerArray() {
        return markerArray;
    }

    public final int getBufferWidth() {
        // Both buffers are the same size, so either one gives the same value.
        Painter drawBuffer = frameCounter % 2 == 0 ? bufferA : bufferB;
        return ((Image) drawBuffer.getImage()).getWidth();
    }

    public final int getBufferHeight() {
        Painter drawBuffer = frameCounter % 2 == 0 ? bufferA : bufferB;
        return ((Image) drawBuffer.getImage()).getHeight();
    }

    public final int getCanvasWidth() {
        return canvasWidth;
    }

    public final int getCanvasHeight() {
        return canvasHeight;
    }

}
