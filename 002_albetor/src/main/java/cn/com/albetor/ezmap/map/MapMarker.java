/*
 * Builds map overlay views for points, polylines and filled areas. Each factory creates a shape,
 * attaches it as the view's content and background, sizes the view from it and tags it with a
 * geometry type. createFromStream decodes a polyline from a byte stream, rebuilds absolute
 * vertices from a first point plus deltas, converts them to screen coordinates against the current
 * map view's center, adjusts dash and thickness, and then passes the result to createLine. A point
 * marker gets one of the static 12×12 icons when its title contains a matching keyword.
 */
package cn.com.albetor.ezmap.map;

import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.Icon;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.ToggleView;

/**
 * 地图标记
 */
public final class MapMarker extends ToggleView {

	//图标
	public static Icon iconSchool          = MapBaseScreen.loadSpriteSheet("/img/maps",  0 , 48 , 12 , 12 , 2 , 750);
	public static Icon iconGas             = MapBaseScreen.loadSpriteSheet("/img/maps",  0 ,  12, 12 , 12 , 2 , 750);
	public static Icon iconBank            = MapBaseScreen.loadSpriteSheet("/img/maps" , 24 , 48, 12 , 12 , 2 , 750);
	public static Icon iconHospital        = MapBaseScreen.loadSpriteSheet("/img/maps" ,  0 , 24 , 12 , 12 , 2 , 750);
	public static Icon iconHotel           = MapBaseScreen.loadSpriteSheet("/img/maps" ,  0 , 60 , 12 , 12 , 2 , 750);
	public static Icon iconKfc             = MapBaseScreen.loadSpriteSheet("/img/maps" , 24 ,  0 , 12 , 12 , 2 , 750);
	public static Icon iconMcdonalds       = MapBaseScreen.loadSpriteSheet("/img/maps" , 24 , 24 , 12 , 12 , 2 , 750);
	public static Icon iconCafe            = MapBaseScreen.loadSpriteSheet("/img/maps" , 24 , 36 , 12 , 12 , 2 , 750);
	public static Icon iconToilet          = MapBaseScreen.loadSpriteSheet("/img/maps" , 24 , 12 , 12 , 12 , 2 , 750);
	public static Icon iconParking         = MapBaseScreen.loadSpriteSheet("/img/maps" , 0 ,  0  , 12 , 12 , 2 , 750);
	public static Icon iconRestaurant      = MapBaseScreen.loadSpriteSheet("/img/maps" , 0 , 36  , 12 , 12 , 2 , 750);

	/** 构造标记点 */
	public static MapMarker createMarker(int color, int type, int x, int y, String title, int diameter) {
		CircleMarker shape = new CircleMarker(x, y, diameter);
		shape.setName(title);
		shape.setColor(color);

		MapMarker view = new MapMarker();
		view.attachShape(shape);
		// applyIconSize takes the shape's size, then measure adds border and padding on top of it.
		view.applyIconSize();
		view.measure();
		view.setGeometryType("点");

		//添加点图标
		Icon icon = null;
		// The first matching keyword wins, in this order, so a title containing both 停车 and 医院
		// gets the parking icon. wc is matched in any letter case through toLowerCase.
		if (title.indexOf("停车") != -1) {
			icon = iconParking;
		} else if (title.indexOf("加油") != -1) {
			icon = iconGas;
		} else if (title.indexOf("厕") != -1 || title.toLowerCase().indexOf("wc") != -1) {
			icon = iconToilet;
		} else if (title.indexOf("医院") != -1 || title.indexOf("诊所") != -1) {
			icon = iconHospital;
		} else if (title.indexOf("学校") != -1 || title.indexOf("大学") != -1 || title.indexOf("中学") != -1 ||title.indexOf("小学") != -1 ||title.indexOf("幼儿园") != -1 ||title.indexOf("学院") != -1) {
			icon = iconSchool;
		} else if (title.indexOf("旅馆") != -1 || title.indexOf("酒店") != -1 || title.indexOf("招待所") != -1) {
			icon = iconHotel;
		} else if (title.indexOf("咖啡") != -1 || title.indexOf("茶馆") != -1) {
			icon = iconCafe;
		} else if (title.indexOf("肯德基") != -1) {
			icon = iconKfc;
		} else if (title.indexOf("麦当劳") != -1) {
			icon = iconMcdonalds;
		} else if (title.indexOf("餐馆") != -1 || title.indexOf("餐厅") != -1) {
			icon = iconRestaurant;
		} else if (title.indexOf("银行") != -1 || title.indexOf("储蓄所") != -1) {
			icon = iconBank;
		}

		// An icon also replaces the measured size with 12×12. A highlighted shape keeps its
		// computed size and gets no icon.
		if (icon != null && ! shape.isHighlighted()) {
			view.setIcon(icon);
			view.setSize(12, 12);
		}

		return view;
	}

	/** 构造折线 */
	public static MapMarker createLine(int color, int width, String title, int style, int dash, int thickness, int[][] vertices) {
		// The shape receives the array returned by StringUtil.copy rather than the vertices
		// argument itself.
		int[][] verts = StringUtil.copy(vertices);

		StyledPolyline shape = new StyledPolyline(verts, thickness);
		shape.setColor(color == 0xFF000000 ? 0xFF808080 : color); // 黑色改用灰色

		shape.setName(title);
		// The dash code, as adjusted by createFromStream, becomes the shape's style.
		shape.setStyle(dash);

		MapMarker view = new MapMarker();
		view.attachShape(shape);
		view.applyIconSize();
		view.measure();
		view.setGeometryType("线");

		return view;
	}

	/** 构造多边形 */
	public static MapMarker createArea(boolean outlined, int color, String title, int type, int[][] vertices) {
		int[][] verts = StringUtil.copy(vertices);

		PolygonFill shape = new PolygonFill(verts);
		shape.setName(title);
		shape.setColor(color);
		// The outline is always black; outlined only switches the outline on or off.
		shape.setOutlineColor(0xFF000000);
		shape.setOutlineEnabled(outlined);

		MapMarker view = new MapMarker();
		view.attachShape(shape);
		view.applyIconSize();
		view.measure();
		view.setGeometryType("面");

		return view;
	}

	/** 构造标记对象 */
	public static MapMarker createFromStream(DataStream in) {
		// The current map view supplies the center and point size used below, so it must already
		// exist before decoding starts.
		MapView mapView = MapManager.getInstance().getMapView();

		// 读第1部分: 折线属性
		int color     = in.readInt ();
		short width   = in.readShort();
		String title  = in.readString();
		int style     = in.readByte ();
		int dash      = in.readByte ();
		int thickness = in.readByte ();

		int nvertices = in.readShort();
		int[][] verts = new int[nvertices][2];

		// 读第2部分: 坐标数据部分
		int lat0 = 0;
		int lon0 = 0; // 断点坐标
		if (dash >= 100) {
			// 3字节纬度 + 4字节经度, 后续点为增量
			lat0 = in.readMedium() ;
			lon0 = in.readInt();
			// Vertices are stored as [x, y], with index 0 as longitude and index 1 as latitude.
			// Each delta is added to the previously rebuilt vertex, so the deltas must be read in
			// order.
			verts[0][1] = lat0;
			verts[0][0] = lon0;
			for (int j = 1; j < nvertices; j++) {
				int lat = in.readInt();
				int lon = in.readInt();
				lat = MapProtocol.toSigned16(lat);
				lon = MapProtocol.toSigned16(lon);
				lat0 = verts[j - 1][1] + lat;
				lon0 = verts[j - 1][0] + lon;
				verts[j][1] = lat0;
				verts[j][0] = lon0;
			}
		} else {
			// 4字节纬度 + 4字节经度, 相对地图中心偏移 30000; 后续点为增量
			int lat = in.readInt();
			int lon = in.readInt();
			lat0 = lat + mapView.getCenterY() - 30000;
			lon0 = lon + mapView.getCenterX() - 30000;
			verts[0][1] = lat0;
			verts[0][0] = lon0;
			for (int j = 1; j < nvertices; j++) {
				lat = in.readUnsignedShort();
				lon = in.readUnsignedShort();
				lat = MapProtocol.toSigned8(lat);
				lon = MapProtocol.toSigned8(lon);
				lat0 = verts[j - 1][1] + lat;
				lon0 = verts[j - 1][0] + lon;
				verts[j][1] = lat0;
				verts[j][0] = lon0;
			}
		}

		// 根据当前地图中心, 计算距离中心的地理坐标偏移量
		int clat = mapView.getCenterY();
		int clon = mapView.getCenterX();
		for (int i = 0; i < verts.length; i++) {
			// Each vertex is made relative to the center again, plus 30000. For the first point in
			// the else branch this undoes its offset (1500 - 1000 + 30000 = 30500) before it is
			// converted to screen coordinates.
			verts[i][1] = verts[i][1] - clat  + 30000;
			verts[i][0] = verts[i][0] - clon + 30000;
			verts[i][1] = MapProtocol.toMapY(verts[i][1] , mapView); // 减去偏移量后, 立即将地理坐标换算成屏幕坐标
			verts[i][0] = MapProtocol.toMapX(verts[i][0] , mapView);
		}

		// 根据线型调整宽度或样式
		if (dash == 1) {
			thickness = 4;
		} else if (dash != 3) {
			dash = thickness > 1 ? ((mapView.getPointSize() >= 400) ? 4 : 3) : 5;
		}

		// 构造折线
		return createLine(color, width, title, style, dash, thickness, verts);
	}

	/** 布局视图 */
	public void measure() {
		// The width adds border left and right, padding indices 0 and 2, and the shape width. The
		// height adds border top and bottom, padding indices 1 and 3, and the shape height.
		int w = 0;
		int h = 0;

		if (getBorder() != null) {
			w += getBorder().getLeft() + getBorder().getRight();
			h += getBorder().getTop() + getBorder().getBottom();
		}
		int[] padding = getPadding();
		if (padding != null) {
			w += padding[0] + padding[2];
			h += padding[1] + padding[3];
		}
		MapItem shape = getShape();
		if (shape != null) {
			w += shape.getWidth();
			h += shape.getHeight();
		}
		setSize(w, h);
	}

	/** 根据形状更新地图图标或圆点大小 */
	private void applyIconSize() {
		// Without a shape the view keeps its current size. With one, it takes the shape's width
		// and height, without border or padding.
		MapItem shape = getShape();
		int w = getWidth();
		int h = getHeight();
		if (shape != null) {
			w = shape.getWidth();
			h = shape.getHeight();
		}
		setSize(w, h);
	}

	/** 设置形状对象 */
	private void attachShape(MapItem shape) {
		setContent(shape);
	}

	/** 获取形状对象 */
	public MapItem getShape() {
		// content is only ever assigned through setContent, whose parameter is a MapItem, so the
		// cast matches what is stored.
		return (MapItem) getContent();
	}

	/** 形状对象 */
	private MapItem content;

	/** 几何类型: "点", "线" 或 "面" */
	private String geometryType;

	/**
	 * The shape is painted as this view's background, and the view is placed at the shape's
	 * top-left corner, so shapes drawn relative to the view's position land where they belong.
	 */
	public final void setContent(MapItem shape) {
		this.content = shape;
		setBackground(shape);
		// A null shape clears the content and background but leaves the view's position unchanged.
		if (shape != null)
			setPosition(shape.getLeft(), shape.getTop());
	}

	public final MapItem getContent() {
		return content;
	}

	public final void setGeometryType(String geometryType) {
		this.geometryType = geometryType;
	}

	public final String getGeometryType() {
		return geometryType;
	}
}
