/*
 * A map component that collects areas, lines and point markers as children at fixed depth layers,
 * plus start and end markers. It paints them with a dotted line between the two markers. Each
 * named item also appends a row of its name and centre coordinates to MapManager's result rows, so
 * the rows grow with every add until replaced there. takeScreenshot paints a square around the
 * shared view's end marker into an offscreen image and returns its bytes.
 */
package cn.com.albetor.ezmap.map;

import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.ImageComponent;
import cn.com.albetor.j2me.awt.PaintContext;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends Component {

	public final void addArea(boolean outlined, int color, int width,
			String name, int type, int[][] points) {
		final MapMarker area = MapMarker.createArea(outlined, color, name,
				type, points);

		// 设置地图图层
		area.setDepth(areaLayer);
		this.add(area);

		if (name == null)
			return;

		// The row uses the centre of the area's bounds, with integer halving.
		addResultRow(name, area.getX() + area.getWidth() / 2, area.getY()
				+ area.getHeight() / 2);
	}

	public final void addLine(int color, int width, String name,
			int style, int lineStyle, int thickness, int[][] points) {
		final MapMarker line = MapMarker.createLine(color, width, name,
				style, lineStyle, thickness, points);

		// 设置地图图层
		if (color == 0xFFFF0000)
			line.setDepth(lineLayer + 100);
		else
			line.setDepth(lineLayer);
		// Opaque red lines get depth lineLayer + 100, which is 190 by default and equal to
		// labelLayer; other lines stay at lineLayer.
		this.add(line);

		if (name == null)
			return;

		addResultRow(name, line.getX() + line.getWidth() / 2, line.getY()
				+ line.getHeight() / 2);
	}

	public final void addMarker(int color, int type, int x,
			int y, String name) {
		final MapMarker marker;

		marker = MapMarker.createMarker(color, type, x, y, name, 6);

		// 设置地图图层
		marker.setDepth(MapView.pointLayer);
		this.add(marker);

		if (name == null)
			return;

		// Point markers record the coordinates as given, not the marker's bounds.
		addResultRow(name, x, y);
	}

	public final void setStartMarker(IconText startMarker) {
		// The marker is also added as a child; a previous start marker is not removed here,
		// MapManager.clearMap does that.
		this.startMarker = startMarker;
		this.add(startMarker);
	}

	public final void setEndMarker(IconText endMarker) {
		this.endMarker = endMarker;
		this.add(endMarker);
	}

	/**
	 * Adds a row with a name and its position to the result rows.
	 */
	private static void addResultRow(final String name, int x, int y) {
		// Copies the shared rows into an array one longer and appends name, x and y as strings, so
		// each add costs a full copy.
		final String[][] rows = MapManager.getInstance().getResultRows();
		final String[][] newRows = new String[rows.length + 1][3];
		System.arraycopy(rows, 0, newRows, 0, rows.length);
		newRows[rows.length][0] = name;
		newRows[rows.length][1] = String.valueOf(x);
		newRows[rows.length][2] = String.valueOf(y);
		MapManager.getInstance().setResultRows(newRows);
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Note the argument order: y first, then x.
	 */
	public final void setCenter(int y, int x) {
		this.centerY = y;
		this.centerX = x;
	}

	public final void setPointSize(int pointSize) {
		this.pointSize = pointSize;
	}

	public final int getPointSize() {
		return pointSize;
	}

	public final String getTitle() {
		return title;
	}

	public final int getCenterY() {
		return centerY;
	}

	public final int getCenterX() {
		return centerX;
	}

	public final IconText getEndMarker() {
		return endMarker;
	}

	public final IconText getStartMarker() {
		return startMarker;
	}

	/**
	 * Depths given to children; the start and end markers carry the two largest values.
	 */
	public static int pointLayer = 100;
	public static int lineLayer = 90;
	public static int areaLayer = 80;
	public static int labelLayer = 190;
	public static int startMarkerLayer = 9998;
	public static int endMarkerLayer = 9999;

	private String title;
	private int centerY, centerX;
	private int pointSize;
	private IconText endMarker;
	private IconText startMarker;

	/**
	 * Paints the area around the end marker into an image.
	 * 
	 * @return the image as a byte array
	 */
	public final byte[] takeScreenshot() {

		PaintContext pc = new PaintContext();
		int width = 100, height = 100;

		if (MapManager.displayMode == 2) {
			width = width + 50;
			height = height + 50;
		}

		//取标注点的坐标
		final int markerX = MapManager.getInstance().getMapView()
				.getEndMarker().getX();
		final int markerY = MapManager.getInstance().getMapView()
				.getEndMarker().getY();

		Image canvasImage = Image.createImage(width, height);

		pc.graphics = canvasImage.getGraphics();

		// The offsets make the capture show the view's right or bottom strip when the marker is
		// near that edge, centre it on the marker further in, and stay at zero near the left or
		// top. For example, with view width 240 and image 100, marker x 180 gives offset -140, x
		// 120 gives -70 and x 60 gives 0.
		pc.offset[0] = 0;
		pc.offset[1] = 0;

		pc.clip[0] = 0;
		pc.clip[1] = 0;
		pc.clip[2] = canvasImage.getWidth();
		pc.clip[3] = canvasImage.getHeight();

		//如果标注点接近右边界
		if (markerX > this.getWidth() - canvasImage.getWidth()) {
			pc.offset[0] = -(this.getWidth() - canvasImage.getWidth());
		}
		//否则以标注点为中心
		else if (markerX > canvasImage.getWidth()) {
			pc.offset[0] = -(markerX - canvasImage.getWidth() / 2);
		}
		//如果标注点接近下边界
		if (markerY > this.getHeight() - canvasImage.getHeight()) {
			pc.offset[1] = -(this.getHeight() - canvasImage.getHeight());
		}
		//否则以标注点为中心
		else if (markerY > canvasImage.getHeight()) {
			pc.offset[1] = -(markerY - canvasImage.getHeight() / 2);
		}

		// Painting goes through this view's own paint, so the dotted marker line is included in
		// the image.
		this.paint(pc);

		byte[] bytes = ImageComponent.imageToBytes(canvasImage);
		// MAPSIZE in the request tells the server where the raw MAP bytes end.
		MapManager.mapSize = bytes.length;
		return bytes;
	}

	/**
	 * Paints the children and a line between the start and end markers.
	 * 
	 * @param pc
	 */
	public void paint(PaintContext pc) {

		//draw children
		super.paint(pc);

		//draw line btwen marker
		if (endMarker == null || startMarker == null)
			return;

		// An opaque black dotted line runs from the centre of the start marker to the centre of
		// the end marker, both shifted by the paint offset.
		pc.graphics.setColor(0xFF000000);
		pc.graphics.setStrokeStyle(Graphics.DOTTED);

		int startX = pc.offset[0] + startMarker.getX()
				+ startMarker.getWidth() / 2;
		int endX = pc.offset[0] + endMarker.getX() + endMarker.getWidth() / 2;
		int startY = pc.offset[1] + startMarker.getY()
				+ startMarker.getHeight() / 2;
		int endY = pc.offset[1] + endMarker.getY() + endMarker.getHeight() / 2;

		pc.graphics.drawLine(startX, startY, endX, endY);
		// The stroke is reset so that drawing after this view isn't dotted.
		pc.graphics.setStrokeStyle(Graphics.SOLID);
	}

}
