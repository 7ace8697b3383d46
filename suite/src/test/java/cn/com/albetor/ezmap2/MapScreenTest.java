/*
 * Drives the map screen of Ezmap2MIDlet with emulated key presses against an in-process MapServer
 * started once for the class, then checks both the requests the server logged and the client's map
 * state. Each test reaches the main menu through Ezmap2MIDletTest.startToMenu and clears the
 * server's records, so request counts cover only what the test itself did. keyAndWait pairs a key
 * press with the server's request count and the client's reply counter, so later asserts see the
 * map after its reply. The field helper reads private nodes and counters by reflection, and the
 * @After stops the MIDlet.
 */
package cn.com.albetor.ezmap2;

import static cn.com.albetor.Emulator.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.albetor.ezmap2.j2me.eric.client.Ezmap2MIDlet;
import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.MapPoint;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.MapView;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.InfoPage;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.ListScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.MainMenuScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.MapScreen;
import cn.com.albetor.j2me.eric.node.CalloutNode;
import cn.com.albetor.j2me.eric.node.ItemListNode;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.node.Screen2;
import standin.City;
import standin.Place;
import standin.MapServer;

/** Ezmap2MIDlet's map screen against the stand-in: city map, pan, zoom, detail, near, my around, bubble, change city, last map. */
public class MapScreenTest {
	/**
	 * Key codes as key() takes them: the negative values are the emulator's device keys, while
	 * STAR and HASH are the character codes of '*' and '#'. Digit keys appear inline as character
	 * codes, such as 48 for '0'.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, HASH = 35;
	/**
	 * Shared by every test; started on port 0, so the system picks a free port, before the first
	 * test, and stopped after the last one.
	 */
	static MapServer server;
	Ezmap2MIDlet midlet;
	/**
	 * The list screen that pick() last fired on, so the next pick waits for a different screen
	 * instead of firing on the same list again.
	 */
	Screen2 picked;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MapServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void stopMidlet() throws Exception {
		if (midlet != null) {
			stop(midlet);
		}
	}

	static MapView map() {
		return MapController.instance.map;
	}

	/**
	 * Walks from the object's own class up the superclass chain to the first declared field of
	 * that name, so private fields inherited from a base screen are reachable too. It rethrows
	 * NoSuchFieldException once the chain runs out, and it returns primitives boxed.
	 */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** The text of the popup the page shows, or null. */
	static String popup() throws Exception {
		Object menu = field(Screen2.app.getForelet(), "popupMenu");
		// A popup counts only while its node is visible; a null or hidden menu gives null.
		return menu != null && ((Node) menu).isVisible() ? ((ItemListNode) menu).getHeader().getText() : null;
	}

	/** Presses the key, then waits until the map is ready again after the request it sent (if any). */
	void keyAndWait(int code) throws Exception {
		// Snapshot taken before the key: sent is how many requests the server has logged, and read
		// is how many replies the client has counted.
		final int sent = server.getRequests().size(), read = replies();
		key(midlet, code);
		// A short wait for a request to arrive; keys that send nothing let it time out, and its
		// result is ignored.
		await(400, () -> server.getRequests().size() > sent);
		// Done once the client has read at least as many new replies as new requests arrived and
		// the app is active. Example: sent=3, read=3, one request arrives (4) and its reply is
		// counted (4), so 4-3 >= 4-3 holds.
		assertTrue("reply read", await(10000, () -> replies() - read >= server.getRequests().size() - sent && Screen2.app.isActive()));
		flush(midlet);
	}

	/** The replies the client has read (its request counter). */
	static int replies() throws Exception {
		// The count field of the controller's private config object is the client's own reply
		// counter.
		return (Integer) field(field(MapController.instance, "config"), "count");
	}

	int requests(String command) {
		int n = 0;
		for (Map<String, String> r : server.getRequests()) {
			// Requests with no command entry are skipped, since equals(null) is false.
			n += command.equals(r.get("command")) ? 1 : 0;
		}
		return n;
	}

	/** Starts on a fresh phone (or, restart, on the one left from before) at the main menu; clears the stand-in's records. */
	void startToMenu(boolean restart) throws Exception {
		// A restart keeps the phone's stored data, so only a fresh start wipes it. The server
		// records are cleared in both cases once the menu is reached, so start-up requests never
		// count.
		if (!restart) {
			wipe();
		}
		midlet = Ezmap2MIDletTest.startToMenu(server);
		server.clearRecords();
	}

	/** From a fresh phone: main menu, first item 浏览地图, until the map screen shows. */
	MapScreen openCityMap() throws Exception {
		startToMenu(false);
		// The main menu opens on its first item, so FIRE opens the city map.
		keyAndWait(FIRE);
		assertTrue("map screen", Screen2.app.getForelet() instanceof MapScreen);
		return (MapScreen) Screen2.app.getForelet();
	}

	/** Waits for a list showing a row of that text, moves down to it and fires it. */
	void pick(String text) throws Exception {
		final Screen2 before = picked;
		// Waits for a screen other than the last picked one that has the row and an active app.
		// Because the province and city lists of 北京市 show the same text, this is what keeps the
		// second pick from firing on the first list.
		assertTrue("list with " + text, await(10000, () -> Screen2.app.getForelet() != before && row(text) >= 0 && Screen2.app.isActive()));
		picked = Screen2.app.getForelet();
		// Moves down one key per row, which assumes the list opens on row 0.
		for (int k = row(text); k > 0; k--) {
			key(midlet, DOWN);
		}
		key(midlet, FIRE);
	}

	static int row(String text) throws Exception {
		Screen2 page = Screen2.app.getForelet();
		// Only list screens have rows; any other page gives -1, which keeps pick waiting.
		if (page instanceof ListScreen) {
			Node[] rows = ((Node) field(page, "contentSlider")).getChildren();
			for (int i = 0; i < rows.length; i++) {
				if (text.equals(((IconText) rows[i]).getText())) {
					return i;
				}
			}
		}
		return -1;
	}

	@Test
	public void cityMapShowsThePlacesOfTheCurrentCity() throws Exception {
		MapScreen screen = openCityMap();
		Map<String, String> req = server.lastRequest("MapCenter");
		assertEquals("成都市", req.get("city"));
		Node content = (Node) field(screen, "contentPanel");
		assertEquals(String.valueOf(content.getWidth()), req.get("width"));
		City chengdu = server.getData().city("成都市");
		assertEquals(chengdu.x, map().getCenterX());
		assertEquals(chengdu.y, map().getCenterY());
		// 1600 m is the opening zoom; the tests step it to 800 with * and back with #.
		assertEquals(1600, map().getZoomMeters());
		MapPoint[] points = map().getMarkerArray();
		assertTrue(points.length > 0);
		// a place drawn as a node on the map layer, the cursor (the person icon) at the view's centre
		assertEquals(points.length, ((Node) field(screen, "pointLayer")).getChildren().length);
		Node cursor = (Node) field(screen, "cursor");
		Node slider = (Node) field(screen, "contentSlider");
		javax.microedition.lcdui.Image shot = shot(midlet);
		// Screen position of a point inside the cursor icon: the cursor's offset in the slider,
		// plus the slider's offset, plus the content panel's top, then 5 px right and 12 px down
		// into the icon.
		int sx = slider.getX() + cursor.getX() + 5, sy = content.getY() + slider.getY() + cursor.getY() + 12;
		assertEquals(0xC0C0C0, pixel(shot, sx, sy));
	}

	@Test
	public void panPastTheEdgeRecentresTheMapOnTheSameScreen() throws Exception {
		MapScreen screen = openCityMap();
		Node cursor = (Node) field(screen, "cursor");
		int x0 = cursor.getX(), y0 = cursor.getY(), cx = map().getCenterX(), cy = map().getCenterY();
		int moves = 0;
		// Pans one step per key until the client asks for a new map, giving up after 30 steps.
		while (requests("MapNew") == 0 && moves < 30) {
			keyAndWait(RIGHT);
			moves++;
		}
		Map<String, String> req = server.lastRequest("MapNew");
		assertNotNull("MapNew at the edge", req);
		// the cursor stopped one step short of the edge: (moves - 1) * 10 px east of the centre at 16 m a pixel
		int lng = cx + (moves - 1) * 10 * 1600 / 100;
		assertEquals(String.valueOf(lng), req.get("lng"));
		assertEquals(String.valueOf(cy), req.get("lat"));
		assertEquals("1600", req.get("scale"));
		assertSame("refreshed in place", screen, Screen2.app.getForelet());
		assertEquals(lng, map().getCenterX());
		assertEquals(cy, map().getCenterY());
		// After recentring, the cursor is back at its starting pixel position.
		assertEquals(x0, cursor.getX());
		assertEquals(y0, cursor.getY());
		assertEquals(map().getMarkerArray().length, ((Node) field(screen, "pointLayer")).getChildren().length);
	}

	@Test
	public void zoomKeysAndMenuStepTheZoomLevels() throws Exception {
		MapScreen screen = openCityMap();
		keyAndWait(STAR);
		assertEquals("800", server.lastRequest("MapNew").get("scale"));
		assertEquals(800, map().getZoomMeters());
		keyAndWait(HASH);
		assertEquals("1600", server.lastRequest("MapNew").get("scale"));
		assertEquals(1600, map().getZoomMeters());
		key(midlet, LEFT_SOFT); // 操作: 放大地图(*), 缩小地图(#), ...
		keyAndWait(FIRE);
		assertEquals(800, map().getZoomMeters());
		key(midlet, LEFT_SOFT);
		key(midlet, DOWN);
		keyAndWait(FIRE);
		assertEquals(1600, map().getZoomMeters());
		// Two zooms by key and two by menu item make four MapNew requests.
		assertEquals(4, requests("MapNew"));
		assertSame(screen, Screen2.app.getForelet());
		assertEquals("928米", field(field(screen, "scaleBar"), "text"));
	}

	@Test
	public void zoomStopsAtBothEndsOfTheLevels() throws Exception {
		openCityMap();
		// Setting the zoom directly sends nothing. From 200, one * reaches 100, and a second *
		// sends no request, so there is still one MapNew.
		map().setZoomMeters(200);
		keyAndWait(STAR);
		assertEquals(100, map().getZoomMeters());
		keyAndWait(STAR);
		assertEquals(1, requests("MapNew"));
		// From 409600, one # reaches 1638400; the next # sends nothing, which leaves two.
		map().setZoomMeters(409600);
		keyAndWait(HASH);
		assertEquals(1638400, map().getZoomMeters());
		keyAndWait(HASH);
		assertEquals(2, requests("MapNew"));
		// a zoom not among the levels steps nowhere
		map().setZoomMeters(1000);
		keyAndWait(STAR);
		keyAndWait(HASH);
		assertEquals(2, requests("MapNew"));
	}

	@Test
	public void cursorPositionIsSentInMetresAtTheMapsScale() throws Exception {
		openCityMap();
		int cx = map().getCenterX(), cy = map().getCenterY();
		key(midlet, UP);
		key(midlet, UP);
		key(midlet, LEFT);
		key(midlet, LEFT);
		key(midlet, LEFT);
		// At 16 m a pixel, 30 px left gives lng 480 lower, and 20 px up gives lat 320 higher.
		keyAndWait(STAR); // 20 px up, 30 px left at 16 m a pixel
		Map<String, String> req = server.lastRequest("MapNew");
		assertEquals(String.valueOf(cx - 30 * 16), req.get("lng"));
		assertEquals(String.valueOf(cy + 20 * 16), req.get("lat"));
		assertEquals(cx - 30 * 16, map().getCenterX());
		key(midlet, RIGHT);
		key(midlet, DOWN);
		keyAndWait(48); // 0: detail, 10 px right and down at 8 m a pixel
		req = server.lastRequest("MapDetail");
		// The detail position is measured from the new centre: RIGHT adds 80 to lng and DOWN takes
		// 80 from lat.
		assertEquals(String.valueOf(cx - 30 * 16 + 80), req.get("lng"));
		assertEquals(String.valueOf(cy + 20 * 16 - 80), req.get("lat"));
	}

	@Test
	public void detailIsRefusedPastTheZoomLimitThenShowsThePlaceText() throws Exception {
		openCityMap();
		// At the opening 1600 m zoom, the detail key only shows a popup and sends no MapDetail.
		keyAndWait(48);
		assertEquals("比例尺过大,请放大地图后使用此功能", popup());
		assertEquals(0, requests("MapDetail"));
		keyAndWait(STAR); // closes the popup, zooms in to 800
		keyAndWait(48);
		Map<String, String> req = server.lastRequest("MapDetail");
		assertEquals("成都市", req.get("city"));
		assertEquals(String.valueOf(map().getCenterX()), req.get("lng"));
		assertTrue(await(15000, () -> Screen2.app.getForelet() instanceof InfoPage));
		// The InfoPage keeps its shown text in the private content field.
		String text = (String) field(Screen2.app.getForelet(), "content");
		assertTrue(text, text.contains("天府广场&类别:广场"));
	}

	@Test
	public void nearShowsTheNearestPlaceWithDirectionAndDistance() throws Exception {
		openCityMap();
		key(midlet, 55); // 7
		// The popup is read straight after the key, with no wait for a server reply.
		String text = popup();
		// 天府广场 lies about 180 m north-east of the city centre, where the cursor's tip is: the cursor is south-west of it
		assertTrue(text, text.matches("成都市,四川省,天府广场的西南方\\d+米"));
		// Stripping every non-digit leaves the distance, which may lie within 30 m of 180.
		int metres = Integer.parseInt(text.replaceAll("\\D", ""));
		assertEquals(180, metres, 30);
	}

	@Test
	public void myAroundListsThePlacesByDistanceAndPutsTheCursorOnTheChosenOne() throws Exception {
		MapScreen screen = openCityMap();
		key(midlet, 57); // 9
		assertTrue(Screen2.app.getForelet() instanceof ListScreen);
		Node[] rows = ((Node) field(Screen2.app.getForelet(), "contentSlider")).getChildren();
		assertEquals(map().getMarkerArray().length, rows.length);
		// The first row is the nearest place.
		assertTrue(((IconText) rows[0]).getText().matches("天府广场  \\(东北方\\d+米\\)"));
		// Parses the metres after 方 in each row and checks that they never decrease down the list;
		// last starts at 0.
		for (int i = 1, last = 0; i < rows.length; i++) {
			int metres = Integer.parseInt(((IconText) rows[i]).getText().replaceAll(".*方(\\d+)米\\)", "$1"));
			assertTrue(metres >= last);
			last = metres;
		}
		// Two DOWN keys from row 0 select row 2, and the label check ties it to marker index 2.
		key(midlet, DOWN);
		key(midlet, DOWN);
		String chosen = ((IconText) rows[2]).getText();
		key(midlet, FIRE);
		assertSame(screen, Screen2.app.getForelet());
		MapPoint p = map().getMarkerArray()[2];
		assertTrue(chosen.startsWith(p.label + "  ("));
		Node cursor = (Node) field(screen, "cursor");
		// the pin's tip on the place: its bottom centre is the cursor position
		assertEquals(p.getPosX(), cursor.getX() + cursor.getWidth() / 2);
		assertEquals(p.getPosY(), cursor.getY() + cursor.getHeight());
		assertEquals(p.getPosX(), map().getTouchX());
		assertEquals(p.getPosY(), map().getTouchY());
	}

	@Test
	public void bubbleNamesThePlaceUnderTheRestingCursor() throws Exception {
		MapScreen screen = openCityMap();
		// the screen's timer ticks as the canvas paints
		assertTrue(await(15000, () -> shot(midlet) != null && field(screen, "bubble") != null && ((Node) field(screen, "bubble")).isVisible()));
		CalloutNode bubble = (CalloutNode) field(screen, "bubble");
		assertEquals("天府广场", bubble.getLabel().getText());
		// While the bubble shows, the cursor is hidden; any key swaps them back.
		assertFalse(((Node) field(screen, "cursor")).isVisible());
		key(midlet, DOWN);
		assertFalse(bubble.isVisible());
		assertTrue(((Node) field(screen, "cursor")).isVisible());
	}

	@Test
	public void changeCityFromTheMainMenuStoresTheCityAndShowsIt() throws Exception {
		startToMenu(false);
		// DOWN from the first item selects the second.
		key(midlet, DOWN);
		key(midlet, FIRE); // 变更城市
		pick("北京市");
		pick("北京市");
		assertEquals("北京市", server.lastRequest("ChangeCity").get("province"));
		assertTrue(Screen2.app.getForelet() instanceof MainMenuScreen);
		assertEquals("北京市", MapController.instance.getStore().getProvince());
		assertEquals("北京市", MapController.instance.getStore().getCity());
		assertEquals("北京市\n北京市", ((IconText) field(Screen2.app.getForelet(), "cityPanel")).getText());
		// Back up to the first item.
		key(midlet, UP);
		keyAndWait(FIRE); // 浏览地图
		assertEquals("北京市", server.lastRequest("MapCenter").get("city"));
		assertEquals(server.getData().city("北京市").x, map().getCenterX());
	}

	@Test
	public void changeCityFromTheMapMenuShowsTheMapOfThatCity() throws Exception {
		MapScreen screen = openCityMap();
		key(midlet, RIGHT_SOFT); // 菜单: 位置短信, Email地图, 查周边, 变更城市, ...
		key(midlet, DOWN);
		key(midlet, DOWN);
		key(midlet, DOWN);
		key(midlet, FIRE);
		pick("四川省");
		// Counted before the city pick, so the test can prove that the pick sends exactly one
		// MapCenter.
		final int before = requests("MapCenter");
		pick("绵阳市");
		assertTrue(await(10000, () -> requests("MapCenter") > before && map().getCenterX() == server.getData().city("绵阳市").x && Screen2.app.isActive()));
		// The extra half second lets any second request reach the server before the count is
		// checked.
		Thread.sleep(500);
		assertEquals("one request for the one pick", before + 1, requests("MapCenter"));
		assertEquals("绵阳市", server.lastRequest("MapCenter").get("city"));
		assertEquals("绵阳市", MapController.instance.getStore().getCity());
		assertEquals("绵阳市,四川省", ((IconText) field(Screen2.app.getForelet(), "titleLabel")).getText());
		// the map of 绵阳市 alone: its places, none of 成都市
		Set<String> places = new HashSet<>();
		for (Place p : server.getData().city("绵阳市").places) {
			places.add(p.name);
		}
		assertTrue(map().getMarkerArray().length > 0);
		for (MapPoint p : map().getMarkerArray()) {
			assertTrue(p.label, places.contains(p.label));
		}
	}

	@Test
	public void lastMapIsShownAgainWithoutTheNetworkAlsoAfterARestart() throws Exception {
		openCityMap();
		keyAndWait(STAR);
		int cx = map().getCenterX(), cy = map().getCenterY();
		key(midlet, RIGHT_SOFT);
		// Six DOWN keys reach the seventh item of the map's menu.
		for (int i = 0; i < 6; i++) {
			key(midlet, DOWN);
		}
		key(midlet, FIRE); // 主菜单
		assertTrue(Screen2.app.getForelet() instanceof MainMenuScreen);
		Thread.sleep(500);
		stop(midlet);
		// The restart keeps the stored data, and the server's records are cleared at the menu. An
		// empty request log therefore shows that the map came from storage.
		startToMenu(true);
		// Five DOWN keys reach the sixth menu item.
		for (int i = 0; i < 5; i++) {
			key(midlet, DOWN);
		}
		key(midlet, FIRE); // 上次地图
		assertTrue(await(15000, () -> Screen2.app.getForelet() instanceof MapScreen));
		assertEquals(cx, map().getCenterX());
		assertEquals(cy, map().getCenterY());
		assertEquals(800, map().getZoomMeters());
		assertTrue(map().getMarkerArray().length > 0);
		assertTrue(server.getRequests().isEmpty());
	}
}
