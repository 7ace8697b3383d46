/*
 * Drives Ezmap2MIDlet by key presses through its place and route searches, their histories, the
 * search around a map point and the city change. After each run it checks three things: the
 * parameters the MapServer recorded per request type, which map markers blink, and the names the
 * AppStorage keeps in its where and way histories. One server serves the whole class, while each
 * test launches its own midlet, which stopMidlet ends afterwards. After any key that swaps pages,
 * waitFor has to run before the next key is sent.
 */
package cn.com.albetor.ezmap2;

import static cn.com.albetor.Emulator.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.albetor.ezmap2.j2me.eric.client.Ezmap2MIDlet;
import cn.com.albetor.ezmap2.j2me.eric.client.core.AppStorage;
import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.MapPoint;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceInfo;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceRecord;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.HistoryForm;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.ListScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.MapScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.PlaceSearchForm;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.RouteSearchForm;
import cn.com.albetor.j2me.eric.node.ItemListNode;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Screen2;
import standin.MapServer;

/** Ezmap2MIDlet's searches against the stand-in: place, route, their histories, find around, change city in a form. */
public class SearchTest {
	/**
	 * Started once for the class on the port given as 0 and stopped after the last test; open()
	 * clears its record after the launch, so the lastRequest checks see only what the test itself
	 * caused.
	 */
	static MapServer server;
	/**
	 * JUnit makes a new instance for each test, so this is null until the test launches, which is
	 * why stopMidlet checks it.
	 */
	Ezmap2MIDlet midlet;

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

	static Screen2 page() {
		// The front page of the app, the one that takes keys; the reflective reads below look
		// inside it.
		return Screen2.app.getForelet();
	}

	static AppStorage store() {
		return MapController.instance.getStore();
	}

	static Object field(String name) throws Exception {
		// getDeclaredField finds only fields declared on Screen2 itself, and the value is read
		// from the front page, which may be a subclass.
		java.lang.reflect.Field f = Screen2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(page());
	}

	/** The text of the focused row or field. */
	static String focused() throws Exception {
		// The focused node must be an IconText, or the cast throws; every use here is on a list
		// row or form field.
		return ((IconText) field("focusedNode")).getText();
	}

	/** The message of the popup shown, or null. */
	static String popup() throws Exception {
		Object d = field("dialog");
		// The popup is an ItemListNode whose header holds the message; with no popup open the
		// field is null and so is the result.
		return d == null ? null : ((ItemListNode) d).getHeader().getText();
	}

	void waitFor(Class<?> page) throws Exception {
		// keys go to the page again only once the busy state is over and the page swap is done
		assertTrue(page.getSimpleName(), await(15000, () -> page.isInstance(page()) && (page != MapScreen.class || MapController.instance.map.isReady())
				&& Screen2.app.isKeysEnabled() && !Screen2.app.isFrozen()));
		flush(midlet);
	}

	/** Presses the keys in turn. */
	void press(int... codes) throws Exception {
		for (int code : codes) {
			key(midlet, code);
		}
	}

	/** A fresh phone at the main menu; the item at that index chosen. */
	void open(int item) throws Exception {
		// The order matters: wipe, then the launch, then clearRecords, so the requests made during
		// startup do not stay in the server's record. emptyKeywordIsRefused depends on this when
		// it asserts that no request arrived at all.
		wipe();
		midlet = Ezmap2MIDletTest.startToMenu(server);
		server.clearRecords();
		// Each -2 moves to the next item and -5 picks it, so open(2) presses -2 twice and picks
		// the third item, 查找地名.
		for (int i = 0; i < item; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
	}

	/** On the place search form: the keyword typed into its text box, then the place of that row of the list chosen. */
	void search(String keyword, int row) throws Exception {
		// -5 opens the focused keyword field's text box, and type fills its first field. The
		// command sends the search, and the result list must be in front before -2 counts rows.
		key(midlet, -5);
		type(midlet, 0, keyword);
		command(midlet, "确 定");
		waitFor(ListScreen.class);
		for (int i = 0; i < row; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
	}

	/**
	 * Collects the labels of the blinking markers in the order of the marker array; the tests
	 * compare against this list to tell the result places from other markers on the map.
	 */
	static List<String> blinking() {
		List<String> out = new ArrayList<String>();
		for (MapPoint p : MapController.instance.map.getMarkerArray()) {
			if (p.blink) {
				out.add(p.label);
			}
		}
		return out;
	}

	static PlaceRecord where(String keyword, boolean place) {
		// The histories read back as "city,keyword" for places and "from -> to" for routes, both
		// in 四川省/成都市, as the assertions below show. The found flag marks a chosen place rather
		// than a typed keyword.
		PlaceRecord r = new PlaceRecord();
		r.setProvince("四川省");
		r.setCity("成都市");
		r.setKeyword(keyword);
		r.setFound(place);
		return r;
	}

	static PlaceInfo way(String from, String to) {
		PlaceInfo w = new PlaceInfo();
		w.setProvince("四川省");
		w.setCity("成都市");
		w.setFrom(from);
		w.setTo(to);
		return w;
	}

	@Test
	public void placeSearchShowsTheChosenPlace() throws Exception {
		open(2); // 查找地名
		waitFor(PlaceSearchForm.class);
		search("广场", 0);
		waitFor(MapScreen.class);
		// The keyword request carries the store's default city and province along with the key.
		Map<String, String> key = server.lastRequest("FindPlaceKey");
		assertEquals("广场", key.get("key"));
		assertEquals("成都市", key.get("city"));
		assertEquals("四川省", key.get("province"));
		assertEquals("天府广场", server.lastRequest("FindPlaceName").get("name"));
		// Only the place picked from the list blinks, not the other rows of the result list.
		assertEquals(Arrays.asList("天府广场"), blinking());
		// the keyword and the place chosen, newest last
		assertEquals(Arrays.asList("成都市,广场", "成都市,天府广场"), Arrays.asList(store().getWhereNames()));
		// the map menu opens the same search
		press(-7, -2, -2, -2, -2, -5);
		// The map menu path ends on the same form that main menu item 2 opens.
		waitFor(PlaceSearchForm.class);
	}

	@Test
	public void emptyKeywordIsRefused() throws Exception {
		open(2);
		waitFor(PlaceSearchForm.class);
		key(midlet, -5);
		command(midlet, "确 定"); // nothing typed
		// With the text box empty, confirming brings up an LCDUI Alert in front of the form rather
		// than a request. Dismissing it and cancelling the box returns to the form.
		assertTrue(current(midlet) instanceof Alert);
		display(midlet).commandAction(Alert.DISMISS_COMMAND, current(midlet));
		command(midlet, "取 消");
		// Three -2 reach the find row; with no keyword it shows a popup instead of searching.
		press(-2, -2, -2, -5); // 查找
		assertEquals("请输入您想查询的地名", popup());
		// The pause gives any request that was sent time to reach the server before the check that
		// none did.
		Thread.sleep(300);
		assertTrue(server.getRequests().isEmpty());
		// With no history at all the store returns null, not an empty array.
		assertNull(store().getWhereNames());
	}

	@Test
	public void routeSearchDrawsTheRouteInRed() throws Exception {
		open(3); // 搜索路径
		waitFor(RouteSearchForm.class);
		// -5 on the start field opens the place search; picking a place from it returns to the
		// route form with that field filled.
		key(midlet, -5); // 出发地
		search("天府广场", 0);
		waitFor(RouteSearchForm.class);
		press(-2, -5); // 目的地
		search("武侯", 0);
		waitFor(RouteSearchForm.class);
		// Once both ends are filled, focus lands on the find row, so one -5 sends the route
		// request.
		assertEquals("查找", focused());
		key(midlet, -5);
		waitFor(MapScreen.class);
		Map<String, String> req = server.lastRequest("FindWay");
		assertEquals("天府广场", req.get("from"));
		assertEquals("武侯祠", req.get("to"));
		assertEquals("成都市", req.get("city"));
		assertEquals("四川省", req.get("province"));
		javax.microedition.lcdui.Image screen = shot(midlet);
		int red = 0;
		// Counts pixels whose value is exactly 0xFF0000 over the whole screenshot, mapping index i
		// to x = i % width and y = i / width. With width 176, i = 177 is (1,1). More than 20 such
		// pixels count as a route drawn in red.
		for (int i = 0; i < screen.getWidth() * screen.getHeight(); i++) {
			red += pixel(screen, i % screen.getWidth(), i / screen.getWidth()) == 0xFF0000 ? 1 : 0;
		}
		assertTrue("red route", red > 20);
		// A route search adds one entry to the way history, named from its two ends.
		assertEquals(Arrays.asList("天府广场 -> 武侯祠"), Arrays.asList(store().getWayNames()));
	}

	@Test
	public void placeHistoryRunsTheChosenEntryAgain() throws Exception {
		wipe();
		midlet = Ezmap2MIDletTest.startToMenu(server);
		// Seeded straight into the store, oldest first: 广场 as a typed keyword, 武侯祠 as a chosen
		// place.
		store().addWhere(where("广场", false));
		store().addWhere(where("武侯祠", true));
		// Picks main menu item 2 as open(2) does, but keeps the seeded history; the server's
		// record is not cleared here.
		press(-2, -2, -5);
		waitFor(PlaceSearchForm.class);
		press(-2, -5); // 历史记录
		waitFor(HistoryForm.class);
		// The history form lists entries newest first, the reverse of getWhereNames.
		assertEquals("成都市,武侯祠", focused()); // newest first
		// The second row is the older 广场 keyword. Running it sends the keyword again, opens the
		// result list, and moves that entry to the newest end of the history.
		press(-2, -5);
		waitFor(ListScreen.class);
		assertEquals("广场", server.lastRequest("FindPlaceKey").get("key"));
		assertEquals(Arrays.asList("成都市,武侯祠", "成都市,广场"), Arrays.asList(store().getWhereNames()));
	}

	@Test
	public void routeHistoryRunsTheChosenRouteInItsOwnCity() throws Exception {
		wipe();
		midlet = Ezmap2MIDletTest.startToMenu(server);
		store().addWay(way("天府广场", "武侯祠"));
		// then the city changed to 北京 and a route searched there
		store().setProvince("北京市");
		// The store now points at 北京, so the route request must take its city and province from
		// the history entry, not from the store.
		store().setCity("北京市");
		PlaceInfo beijing = way("天安门", "王府井百货");
		beijing.setProvince("北京市");
		beijing.setCity("北京市");
		store().addWay(beijing);
		press(-2, -2, -2, -5);
		waitFor(RouteSearchForm.class);
		// The route form fills its start field from the newest route, here the one added last.
		assertEquals("天安门", focused()); // seeded from the newest route
		press(-2, -2, -5); // 历史记录
		waitFor(HistoryForm.class);
		assertEquals("天安门 -> 王府井百货", focused());
		// The second history row is the 成都 route, older than the 北京 one.
		press(-2, -5); // the 成都 route
		waitFor(MapScreen.class);
		Map<String, String> req = server.lastRequest("FindWay");
		assertEquals("成都市", req.get("city"));
		assertEquals("四川省", req.get("province"));
		assertEquals("天府广场", req.get("from"));
		assertEquals("武侯祠", req.get("to"));
		// Rerunning the 成都 route makes it the newest entry without adding a copy.
		assertEquals(Arrays.asList("天安门 -> 王府井百货", "天府广场 -> 武侯祠"), Arrays.asList(store().getWayNames()));
	}

	@Test
	public void findAroundShowsTheNearbyPlacesBlinkingRed() throws Exception {
		open(0); // 浏览地图
		waitFor(MapScreen.class);
		// -7 opens the map menu, and its third item is 查周边.
		press(-7, -2, -2, -5); // 查周边
		waitFor(ListScreen.class);
		assertEquals("广场", focused());
		key(midlet, -2);
		assertEquals("购物", focused());
		key(midlet, -5);
		// waitFor checks only the page and map readiness, so this waits for both the AroundFind
		// request and a blinking marker before the page check.
		assertTrue(await(15000, () -> server.lastRequest("AroundFind") != null && !blinking().isEmpty()));
		waitFor(MapScreen.class);
		assertEquals("购物", server.lastRequest("AroundFind").get("name"));
		assertEquals(Arrays.asList("春熙路步行街"), blinking());
	}

	@Test
	public void changeCityInThePlaceSearch() throws Exception {
		open(2);
		waitFor(PlaceSearchForm.class);
		press(-2, -2, -5); // 变更城市
		waitFor(ListScreen.class);
		// The first list is of provinces; choosing one asks the server for its cities.
		assertEquals("四川省", focused());
		key(midlet, -5);
		assertTrue(await(15000, () -> server.lastRequest("ChangeCity") != null));
		waitFor(ListScreen.class);
		key(midlet, -2);
		// The second city row is 绵阳市; choosing it stores the city and returns to the form.
		assertEquals("绵阳市", focused());
		key(midlet, -5);
		waitFor(PlaceSearchForm.class);
		assertEquals("绵阳市", store().getCity());
		// Focus comes back on the city row, two rows below the keyword field, so two -1 move it
		// back up before search presses -5.
		press(-1, -1);
		search("富乐", 0);
		waitFor(MapScreen.class);
		Map<String, String> req = server.lastRequest("FindPlaceKey");
		assertEquals("绵阳市", req.get("city"));
		assertEquals("四川省", req.get("province"));
		assertEquals(Arrays.asList("富乐山"), blinking());
	}

	@Test
	public void historyKeepsTheFiftyNewestOnce() throws Exception {
		wipe();
		midlet = Ezmap2MIDletTest.startToMenu(server);
		// i runs from 0 to 50 inclusive, 51 entries each, one more than the 50 kept, so the
		// oldest, k0 and a0, drop out.
		for (int i = 0; i <= 50; i++) {
			store().addWhere(where("k" + i, false));
			store().addWay(way("a" + i, "b" + i));
		}
		// Adding k10 again, even with its found flag set, replaces the old entry rather than
		// adding a second one. The list becomes k1..k9, k11..k50, k10, still 50 long, with k1 at
		// index 0 and k10 at 49.
		store().addWhere(where("k10", true)); // the same place: moves to the end
		store().addWay(way("a10", "b10"));
		List<String> wheres = Arrays.asList(store().getWhereNames());
		List<String> ways = Arrays.asList(store().getWayNames());
		assertEquals(50, wheres.size());
		assertEquals(50, ways.size());
		assertEquals("成都市,k1", wheres.get(0)); // the oldest, k0, dropped
		assertEquals("成都市,k10", wheres.get(49));
		// Equal first and last indexes prove that k10 appears only once.
		assertEquals(wheres.indexOf("成都市,k10"), wheres.lastIndexOf("成都市,k10"));
		assertEquals("a1 -> b1", ways.get(0));
		assertEquals("a10 -> b10", ways.get(49));
	}
}
