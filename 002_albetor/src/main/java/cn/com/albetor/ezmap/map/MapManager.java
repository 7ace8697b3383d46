/*
 * Central map controller: one instance is created by init() and shared through getInstance(),
 * which returns null until init() runs. It keeps the current MapView, the request type, result
 * rows, route and last response code. It reports everything to a single Callback listener through
 * numbered event codes. Server replies reach onReceived either directly or through handleData with
 * no channel, and the first three bytes decide the reply type. Key events, zooming and the send
 * methods all build a request key from the view's origin and point size, so they require a map
 * view to be set.
 */
package cn.com.albetor.ezmap.map;

import cn.com.albetor.ezmap.ui.FlyAnimation;
import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.ezmap.ui.MapScreen;
import cn.com.albetor.j2me.awt.Callback;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.InputEvent;
import cn.com.albetor.j2me.net.BaseChannel;
import cn.com.albetor.j2me.net.ConnectionListener;

import java.util.Vector;

public final class MapManager implements ConnectionListener {
	/**
	 * Public and mutable: pixels the end marker moves per key step in onKeyEvent.
	 */
	public static int HORIZONTAL_STEP = 10;
	public static int VERTICAL_STEP = 10;
	public static int ZOOM_IN = 1;
	public static int ZOOM_OUT = 2;
	/**
	 * Mode 2 makes takeScreenshot capture 150 pixels instead of 100; sendRequest forces mode 1.
	 */
	public static int displayMode = 1;
	/**
	 * Byte length of the last screenshot, written by MapView.takeScreenshot.
	 */
	public static int mapSize;

	private static MapManager instance;

	public static void init() {
		if (instance == null)
			instance = new MapManager();
	}

	public static MapManager getInstance() {
		return instance;
	}

	/**
	 * @see cn.com.albetor.j2me.net.ConnectionListener#handleData
	 */
	public final void handleData(DataStream ds) {
		// Data fed in here has no channel, so it is parsed without bumping the launch count;
		// afterwards the listener gets code 12 with the view.
		onReceived(null, ds);
		if (listener != null) {
			listener.onIndexChange(this.mapView, 12);
		}
	}

	//=======================================================================

	private MapView mapView;

	public final void onKeyEvent(InputEvent event) {

		if (mapView == null) {
			return;
		}
		final IconText endMarker = mapView.getEndMarker();
		if (endMarker == null) {
			return;
		}

		int x = endMarker.getX();
		int y = endMarker.getY();

		// Type 21 places the marker from the event's own coordinates, converted into view space,
		// centred horizontally and raised by twice the marker's height. Type 11 nudges it by the
		// step sizes for key codes 8, 16, 2 and 4, and any other key leaves it in place.
		if (event.eventType == 21) {
			x = event.x;
			y = event.y;
			x -= mapView.getX();
			x -= endMarker.getWidth() / 2;
			y -= mapView.getY();
			y -= endMarker.getHeight() * 2;
		} else if (event.eventType == 11) {

			if (event.keyCode == 8) {
				x -= MapManager.HORIZONTAL_STEP;
			} else if (event.keyCode == 16) {
				x += MapManager.HORIZONTAL_STEP;
			} else if (event.keyCode == 2) {
				y -= MapManager.VERTICAL_STEP;
			} else if (event.keyCode == 4) {
				y += MapManager.VERTICAL_STEP;
			}
		}

		// A position outside the view is refused; by then isOutOfBounds has already sent the
		// listener a new key for the current origin.
		if (isOutOfBounds(x, y, endMarker.getWidth(), endMarker.getHeight())) {
			return;
		}

		endMarker.setPosition(x, y);
		if (listener != null) {
			listener.onIndexChange(this, 4);
		}
	}

	/**
	 * Inside means fully within the view, less a 20-pixel margin on each side when the view is
	 * wider than 200; for example, width 240 and marker width 10 allow x from 20 to 210. When out
	 * of bounds it also reports the point size as code 5 and a fresh key as code 6.
	 */
	private boolean isOutOfBounds(int x, int y, int width, int height) {
		int left = 0, top = 0, right = mapView.getWidth(), bottom = mapView
				.getHeight();

		// add a little scroll margin of 20 pixels
		if (mapView.getWidth() > 200) {
			left = 20;
			top = 20;
			right -= 20;
			bottom -= 20;
		}

		if (x < left || x + width > right || y < top || y + height > bottom) {
			if (listener != null) {
				int pointSize = mapView.getPointSize();
				listener
						.onIndexChange(String.valueOf(pointSize), 5);
				notifyKey(pointSize);
			}
			return true;
		}

		return false;
	}

	/**
	 * The key format is originY:originX:pointSize, with the origins taken from the shared
	 * manager's view through MapProtocol.
	 */
	private static String buildKey(int pointSize) {
		final MapView mapView = MapManager.getInstance().getMapView();
		final int originY = MapProtocol.getOriginY(mapView);
		final int originX = MapProtocol.getOriginX(mapView);
		return originY + ":"
				+ originX + ":" + pointSize;
	}

	/**
	 * Sends the key for the given point size to the listener as code 6.
	 */
	private void notifyKey(int pointSize) {
		final String key = buildKey(pointSize);
		listener.onIndexChange(key, 6);
	}

	public final void notifyMapChanged() {
		if (listener != null) {
			listener.onIndexChange(this, 7);
		}
	}

	/** Zooms the map in or out. */
	public final void zoom(final int direction) {
		final int pointSize = mapView.getPointSize();
		int newPointSize = pointSize;

		if (direction == MapManager.ZOOM_IN) {
			// ZOOM_IN (放大地图) halves the point size, a finer map, and is refused below 100, e.g.
			// 150 gives 75.
			newPointSize = pointSize / 2;

			if (newPointSize < 100) {
				if (listener != null) {
					listener.onIndexChange(String.valueOf(direction), 11);
				}
				return;
			}
		} else if (direction == MapManager.ZOOM_OUT) {
			// Zooming out doubles the size, and up to 3200 the result is accepted as is. Beyond
			// that it is accepted only when the city name equals the literal checked below, and it
			// snaps up to the next step of 8000, 16000 and so on up to 512000; for example, 3200
			// doubles to 6400 and becomes 8000. Above 512000, or for any other city, code 11
			// refuses it.
			newPointSize = pointSize * 2;

			if (newPointSize <= 3200) {
			} else if (MapDataStore.getInstance().getCityName().equals("全国")) {
				if (newPointSize > 512000) {
					if (listener != null) {
						listener.onIndexChange(String.valueOf(direction), 11);
					}
					return;
				}

				if (newPointSize > 256000) {
					newPointSize = 512000;
				} else if (newPointSize > 128000) {
					newPointSize = 256000;
				} else if (newPointSize > 64000) {
					newPointSize = 128000;
				} else if (newPointSize > 32000) {
					newPointSize = 64000;
				} else if (newPointSize > 16000) {
					newPointSize = 32000;
				} else if (newPointSize > 8000) {
					newPointSize = 16000;
				} else if (newPointSize > 3200) {
					newPointSize = 8000;
				}
			} else {
				if (listener != null) {
					listener.onIndexChange(String.valueOf(direction), 11);
				}
				return;
			}
		}

		// The view's point size is not changed here; the listener gets the new size as code 5 and
		// the matching key as code 6, and any other direction value re-sends the current size.
		if (listener != null) {
			listener.onIndexChange(String.valueOf(newPointSize), 5);
		}

		notifyKey(newPointSize);
	}

	/**
	 * Sends a screenshot of the map together with the given name.
	 */
	public final void sendScreenshot(String fileName) {
		// The screenshot bytes go out with fileName:key as code 8; takeScreenshot needs the view's
		// end marker to be set.
		final int pointSize = MapManager.getInstance().getMapView()
				.getPointSize();

		final String keyRequest = buildKey(pointSize);

		final byte[] data = MapManager.getInstance().getMapView()
				.takeScreenshot();

		if (listener != null) {
			listener.onSelect(fileName + ":" + keyRequest, 8, data);
		}
	}

	public final void requestInfo() {
		final int pointSize = MapManager.getInstance().getMapView()
				.getPointSize();

		final String keyRequest = buildKey(pointSize);

		if (listener != null) {
			// Asks the listener for information at the current key with code 9.
			listener.onIndexChange(keyRequest, 9);
		}
	}

	public final void sendParams(String name, String address, String type,
			String telNumber) {
		final int pointSize = MapManager.getInstance().getMapView()
				.getPointSize();

		final String keyRequest = buildKey(pointSize);

		if (listener != null) {
			// Code 10 with the four fields in the order name, address, type, telephone number.
			listener.onSelect(keyRequest, 10, new String[] {
					name, address, type, telNumber });
		}
	}

	/**
	 * Sends a request together with a screenshot of the map.
	 * 
	 * @param phoneNumber
	 * @param text
	 */
	public final void sendRequest(String phoneNumber, String text) {
		final int pointSize = MapManager.getInstance().getMapView()
				.getPointSize();

		final String keyRequest = buildKey(pointSize);

		// 发送截屏图
		displayMode = 1;
		// Mode 1 is forced before capturing, so requests always carry the 100-pixel screenshot;
		// the listener gets code 20 with key, phone number, text and image.
		final byte[] data = MapManager.getInstance().getMapView()
				.takeScreenshot();

		if (listener != null) {
			listener.onAction(keyRequest, 20, phoneNumber,
					text, data);
		}
	}

	public final void release() {
		// After this, getMapView() returns null, and methods that use the view fail until a new
		// reply builds one.
		mapView.dispose();
		mapView = null;
	}

	public final String getRequestType() {
		return requestType;
	}

	public final MapView getMapView() {
		return mapView;
	}

	public final String[][] getResultRows() {
		return resultRows;
	}

	public final DataStream getRoute() {
		if (route == null)
			return null;
		return route.slice();
	}

	public final void setListener(Callback listener) {
		this.listener = listener;
	}

	public final void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public final void prepare(DataStream data) {
		if (data == null)
			return;
		data.slice();
	}

	/**
	 * Takes the reply that built the current map and tells the listener the map changed, so the
	 * page places its cursor and "me" markers on it.
	 */
	public final void setMapData(DataStream data) {
		prepare(data);
		notifyMapChanged();
	}

	/**
	 * Drops the cursor and "me" markers of the previous map from the view before new ones are
	 * placed.
	 */
	public final void clearMap() {
		if (mapView.getEndMarker() != null)
			mapView.remove(mapView.getEndMarker());
		if (mapView.getStartMarker() != null)
			mapView.remove(mapView.getStartMarker());
	}

	public final void setResultRows(String[][] rows) {
		this.resultRows = rows;
	}

	public final void setRoute(DataStream route) {
		this.route = route == null ? null : route.slice();
	}

	public final int getResponseCode() {
		return responseCode;
	}

	private String requestType;
	private Callback listener;
	/**
	 * Starts as an empty array so MapView.addResultRow can always copy and extend it.
	 */
	private String[][] resultRows = new String[0][];
	private DataStream route;
	private int responseCode;
	private HtmlParser htmlParser;

	private MapManager() {
		this.htmlParser = new HtmlParser();
	}

	public final void sendText(String text) {
		final int pointSize = MapManager.getInstance().getMapView()
				.getPointSize();

		// The text is appended to the key after a colon and sent as code 13.
		final String keyRequest = buildKey(pointSize) + ":" + text;

		if (listener != null) {
			listener.onIndexChange(keyRequest, 13);
		}
	}

	/**
	 * Reads a server response and passes the result to the listener.
	 */
	public final void onReceived(BaseChannel channel, DataStream stream) {

		try {
			// Only replies that came over a channel count toward the stored launch count.
			if (channel != null)
				MapDataStore.getInstance().setLaunchCount(
						MapDataStore.getInstance().getLaunchCount() + 1);

			// The first three unsigned bytes are checked by MapProtocol and reduced to the
			// response code that picks a branch below.
			responseCode = MapProtocol.verifyTag(channel, stream
					.readUnsignedByte(),
					stream.readUnsignedByte(),
					stream.readUnsignedByte());

			if (responseCode == 76) {
				// When the map page is showing, its current view is emptied and reused; otherwise
				// a fresh view is built, and the value returned by readRecords becomes the view
				// either way.
				if (MapBaseScreen.desktop.getCurrentPage() instanceof MapScreen) {
					mapView.removeAll();
				} else {
					mapView = new MapView();
				}
				mapView = MapProtocol.readRecords(channel, stream, mapView);
				if (listener != null) {
					listener.onIndexChange(mapView, 1);
				}
			}
			else if (responseCode == 89) {
				final String[] data = MapProtocol.readStringArray(
						channel, stream);
				if (listener != null) {
					// A string array reply goes to the listener as code 3, with the request type
					// as source.
					listener.onSelect(requestType, 3, data);
				}
			}
			else if (responseCode == 99) {
				String notice = MapProtocol.readText(channel, stream);
				if (listener != null) {
					// A text notice goes to the listener as code 2.
					listener.onSelect(requestType, 2, notice);
				}
			}
			//search results
			else if (responseCode == 0x37) {

				Vector vector = MapProtocol.parseHtml(channel, stream, this.htmlParser);

				// A null parse result is reported to the current page as an error, and nothing
				// reaches the listener.
				if (vector == null) {
					MapBaseScreen.desktop.getCurrentPage().onCommand(
							this,
							"error:数据读取发送错误,请联系我们");
					return;
				} else {
					if (listener != null) {
						// The request type picks the listener code, and a type not listed gives
						// -1; the four vector elements are passed on in order.
						int resultType = -1;
						if (this.requestType.equals("HELP_REQ")) {
							resultType = 15;
						} else if (this.requestType.equals("XIANGXI_REQ")) {
							resultType = 19;
						} else if (this.requestType.equals("LIUNANZINAN_REQ")) {
							resultType = 14;
						} else if (this.requestType.equals("HANGBANXINXI_REQ")) {
							resultType = 18;
						} else if (this.requestType.equals("BACKINFO")
								|| this.requestType.equals("TIANQIYUBAO_REQ")
								|| this.requestType.equals("SENDMESSAGE_REQ")
								|| this.requestType.equals("FINDPLACE_REQ")) {
							resultType = 19;
						}

						listener.onAction(vector.elementAt(0), resultType,
								vector.elementAt(1), vector.elementAt(2), vector
										.elementAt(3));
					}
				}
			} //end if 0x37
			else if (responseCode == 0x65) {
				String message = MapProtocol.readMapInfo(stream);
				if (listener != null) {
					listener.onIndexChange(message, 16);
				}
			} else if (responseCode == 102) {
				// Only a successful store deletion sends the current page an exit command.
				boolean success = MapDataStore.getInstance().deleteStore();
				if (success) {
					MapBaseScreen.desktop.getCurrentPage().onCommand("数据库错误",
							"exit");
				}
			} else if (responseCode == 0x96) {
				MapBaseScreen.desktop.getCurrentPage().onCommand(this,
						"closeNet");
			} else if (responseCode == 32) {
				// Code 32 is acknowledged with no action.
				return;
			} else if (responseCode == 33) {
				FlyAnimation.getInstance(stream);
			}
		} catch (Exception e) {
			// Any exception while parsing, including one thrown inside a listener, is reported to
			// the current page as an error with its message.
			MapBaseScreen.desktop.getCurrentPage().onCommand(
					e,
					"error:数据装载中发生错误,"
							+ e.getMessage());
		}

	}

}
