package cn.com.albetor.ezmap;

import static cn.com.albetor.Emulator.*;
import static cn.com.albetor.ezmap.MapMIDletTest.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapManager;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.ezmap.map.MapView;
import cn.com.albetor.ezmap.map.MapMarker;
import cn.com.albetor.ezmap.ui.MainMenuScreen;
import cn.com.albetor.ezmap.ui.MapBrowseForm;
import cn.com.albetor.ezmap.ui.MainScreen;
import cn.com.albetor.ezmap.ui.MapMenuScreen;
import cn.com.albetor.ezmap.ui.MapScreen;
import cn.com.albetor.ezmap.ui.RouteForm;
import cn.com.albetor.ezmap.ui.RouteScreen;
import cn.com.albetor.ezmap.ui.VersionScreen;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.GameCanvas;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.Menu;
import cn.com.albetor.j2me.awt.Screen;
import standin.EzmapProtocol.MapWriter;
import standin.EzmapProtocol.Request;
import standin.EzmapServer;
import standin.MapServer;

/** MapMIDlet's map screen and the jobs around it, against the in-process stand-in. */
public class MapScreenTest {
	static MapServer server;
	static EzmapServer ezmap;
	MapMIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MapServer.start(0);
		ezmap = server.startEzmap(0, 0);
		ezmap.tickers = false;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clean() throws Exception {
		ezmap.clearRecords();
		server.clearRecords();
		// a new VM on the phone: no nearby names kept from an earlier run
		Field prefix = Class.forName("cn.com.albetor.ezmap.ui.ShareFriendForm").getField("nearbyNames");
		prefix.setAccessible(true);
		prefix.set(null, null);
	}

	@After
	public void stopMidlet() throws Exception {
		if (midlet != null) {
			end(midlet);
		}
	}

	static MapView view() {
		return MapManager.getInstance().getMapView();
	}

	static IconText cursor() {
		return view().getEndMarker();
	}

	/** The popup shown on the page (a menu or a prompt), or null. */
	static Menu popup() throws Exception {
		// Screen keeps its popup in a private field, read here from the current page.
		Field f = Screen.class.getDeclaredField("popup");
		f.setAccessible(true);
		Menu m = (Menu) f.get(page());
		// A popup that is hidden counts as none.
		return m != null && m.isVisible() ? m : null;
	}

	/** The text of the prompt shown on the page, or null. */
	static String prompt() throws Exception {
		return popup() == null ? null : popup().getTitle().getText();
	}

	/** Every text the page shows, one per line. */
	static String texts() {
		StringBuilder b = new StringBuilder();
		texts(page(), b);
		return b.toString();
	}

	private static void texts(Component c, StringBuilder b) {
		// A hidden component's children are skipped too, even if they are visible themselves.
		if (!c.isVisible()) {
			return;
		}
		// Empty texts add no line.
		if (c instanceof IconText && ((IconText) c).getText().length() > 0) {
			b.append(((IconText) c).getText()).append('\n');
		}
		for (Component child : c.getChildren()) {
			texts(child, b);
		}
	}

	/** Waits for a map reply to be shown: a map page with its cursor placed, keys on again. */
	void awaitMap(int requests) throws Exception {
		// The request count keeps a map shown earlier from passing; the cursor must also sit on
		// the new view.
		assertTrue("map", await(15000, () -> ezmap.getRequests().size() >= requests && page() instanceof MapScreen
				&& view() != null && cursor() != null && cursor().getParent() == view() && Screen.desktop.isKeyEnabled()));
		// A short pause and a flush, so the events the reply queued have run before the next key.
		Thread.sleep(300);
		flush(midlet);
	}

	/** Main menu → 地图浏览 → 浏览此地图: the current city's map, the cursor in its centre. */
	void toCityMap() throws Exception {
		for (int i = 0; i < 4; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
		key(midlet, -5);
		awaitMap(1);
	}

	@Test
	public void cursorOutOfViewLoadsTheNextMap() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		int x = cursor().getX();
		key(midlet, -4);
		// One press moves the cursor 10 px.
		assertEquals(x + 10, cursor().getX());
		int n = ezmap.getRequests().size();
		// right until a press no longer moves this cursor: that press asked for the next map
		IconText first = cursor();
		// Stops after 30 presses at most, or at the first press that leaves this cursor where it
		// was.
		for (int i = 0, last = -1; i < 30 && first.getX() != last; i++) {
			last = first.getX();
			key(midlet, -4);
		}
		awaitMap(n + 1);
		Request next = ezmap.lastRequest("NEWMAP_REQ");
		assertNotNull(next);
		// east of the city centre (x 2994000 E, y 1405000 N), on the same line, at the same scale
		assertEquals(1405000, next.getInt("BLAT", 0));
		assertTrue(next.getInt("BLONGT", 0) > 2994000 + 100 * 16);
		assertEquals("1600", next.get("NOWSCALE"));
		// The new map is centred on the point asked for, with the cursor in the middle of the
		// view.
		assertEquals(next.getInt("BLONGT", 0), view().getCenterX());
		assertEquals(view().getWidth() / 2, cursor().getX());
	}

	/** Presses a zoom key and waits for the map it asks for; returns that request. */
	Request zoom(int key) throws Exception {
		int n = ezmap.getRequests().size();
		// the stand-in records, then answers: holding its record holds the reply until the press
		// is handled, as the client parses a reply on its network thread while the key's handler
		// still moves the old map's cursor
		Field requests = EzmapServer.class.getDeclaredField("requests");
		requests.setAccessible(true);
		synchronized (requests.get(ezmap)) {
			key(midlet, key);
		}
		awaitMap(n + 1);
		return ezmap.lastRequest("NEWMAP_REQ");
	}

	@Test
	public void zoomKeysDoWhatTheirNamesSayUpToTheLimits() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		assertTrue(texts().contains("448M")); // 1600 map units per 100 px: 28 px are 448 m
		assertEquals("3200", zoom(35).get("NOWSCALE")); // '#' (#)缩小地图: a coarser map
		assertTrue(texts().contains("896M"));
		int n = ezmap.getRequests().size();
		key(midlet, 35);
		assertEquals("地图已经缩小到最小", prompt());
		key(midlet, -5);
		assertEquals(n, ezmap.getRequests().size());
		// From 3200, '*' halves the scale each time: 1600, 800, 400, 200, 100; the sixth press
		// gives the prompt.
		for (int size = 1600; size >= 100; size /= 2) {
			assertEquals(String.valueOf(size), zoom(42).get("NOWSCALE")); // '*' (*)放大地图
		}
		key(midlet, 42);
		assertEquals("地图已经放大到最大", prompt());
		key(midlet, -5);
		// beyond 3200 only the whole country's map goes on, in fixed steps
		for (int size = 200; size <= 3200; size *= 2) {
			zoom(35);
		}
		// Only with the city 全国 does '#' go on past 3200.
		MapDataStore.getInstance().setCityName("全国");
		assertEquals("8000", zoom(35).get("NOWSCALE"));
		assertEquals("16000", zoom(35).get("NOWSCALE"));
	}

	@Test
	public void detailsOfTheCursorPlace() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		key(midlet, 48); // '0' 详细信息
		assertTrue(await(15000, () -> page() instanceof VersionScreen && Screen.desktop.isKeyEnabled()));
		Request r = ezmap.lastRequest("XIANGXI_REQ");
		assertEquals("1405000", r.get("BLAT"));
		assertEquals("2994000", r.get("BLONGT"));
		assertEquals("1600", r.get("NOWSCALE"));
		assertTrue(texts(), texts().contains("天府广场"));
	}

	@Test
	public void nearbyPlacesShownWhenTheCursorRests() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		key(midlet, -1);
		assertTrue(await(15000, () -> texts().contains("附近建筑:\n1.天府广场") && Screen.desktop.isKeyEnabled()));
		// The nearby names go away again on their own.
		assertTrue(await(15000, () -> !texts().contains("附近建筑")));
	}

	/** The last line of the stand-in's outbox that starts with the prefix. */
	static String outbox(String prefix) {
		// The last matching line wins; null when none matches.
		String found = null;
		for (String line : server.getOutbox()) {
			if (line.startsWith(prefix)) {
				found = line;
			}
		}
		return found;
	}

	/** FIRE on the cursor opens the popup; down to the item of that index and fire it. */
	void cursorPopup(int item) throws Exception {
		// FIRE on the cursor opens its popup; the right soft key then reads 取 消.
		key(midlet, -5);
		assertEquals("取 消", rightSoftKey());
		for (int i = 0; i < item; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
	}

	/** The right-key menu (查周边, 添加标注, 详细信息, Email地图, 返回上一步, 返回主菜单): fire the item of that index. */
	void mapMenu(int item) throws Exception {
		key(midlet, -7);
		for (int i = 0; i < item; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
	}

	@Test
	public void locationSmsWithTheNearbyPlaces() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		key(midlet, -1);
		assertTrue(await(15000, () -> texts().contains("附近建筑:") && Screen.desktop.isKeyEnabled()));
		Connection.SENT.clear();
		cursorPopup(2); // 发送位置短信
		// Field 0 is the phone number, field 1 the sender's name.
		type(midlet, 0, "88886666");
		type(midlet, 1, "小王");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> "发送短信成功".equals(prompt())));
		assertEquals(1, Connection.SENT.size());
		String sms = Connection.SENT.get(0);
		// The number is sent with +86 in front.
		assertTrue(sms, sms.startsWith("sms://+8688886666 你好,我是小王,我现在在成都市,附近建筑有天府广场,"));
		assertTrue(sms, sms.endsWith("也可以登陆WAP网站http:// wap.appsite.example 下载"));
	}

	@Test
	public void mmsOfTheMapSentByTheServer() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		cursorPopup(3); // 发送位置彩信
		type(midlet, 0, "88887777");
		type(midlet, 1, "小李");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> page() instanceof VersionScreen && Screen.desktop.isKeyEnabled()));
		assertTrue(texts(), texts().contains("彩信已发送到88887777"));
		Request r = ezmap.lastRequest("MMS_REQ");
		assertEquals("88887777", r.get("PHONE"));
		assertTrue(r.get("TEXT"), r.get("TEXT").startsWith("你好,我是小李,我现在在成都市,我使用的"));
		assertEquals("1405000", r.get("BLAT"));
		// The image is 3 bytes a pixel: 100 × 100 × 3 = 30000.
		assertTrue(outbox("MMS to 88887777"), outbox("MMS to 88887777").endsWith("map image 100x100 (30000 bytes)"));
	}

	@Test
	public void mapByMailInTheChosenSize() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		mapMenu(3); // Email地图
		type(midlet, 0, "friend@mail.example");
		((ChoiceGroup) ((Form) current(midlet)).get(1)).setSelectedIndex(1, true); // 中(150×150)
		command(midlet, "确 定");
		assertTrue(await(15000, () -> page() instanceof VersionScreen && Screen.desktop.isKeyEnabled()));
		assertTrue(texts(), texts().contains("地图已发送到friend@mail.example"));
		// 150 × 150 × 3 = 67500 bytes.
		assertEquals("67500", ezmap.lastRequest("SENDMESSAGE_REQ").get("MAPSIZE"));
		assertTrue(outbox("mail to friend@mail.example"),
				outbox("mail to friend@mail.example").endsWith("map image 150x150 (67500 bytes)"));
	}

	@Test
	public void ownMarkSavedByTheServer() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		key(midlet, -4);
		mapMenu(1); // 添加标注
		type(midlet, 0, "老王茶铺");
		type(midlet, 1, "蜀都大道1号");
		type(midlet, 2, "86001234");
		type(midlet, 3, "茶馆");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> page() instanceof VersionScreen && Screen.desktop.isKeyEnabled()));
		assertTrue(texts(), texts().contains("标注\"老王茶铺\"已保存"));
		Request r = ezmap.lastRequest("MAPSIGNDOT_REQ");
		assertEquals("老王茶铺", r.get("NAME"));
		assertEquals("蜀都大道1号", r.get("ADDRESS"));
		assertEquals("茶馆", r.get("TYPE"));
		assertEquals("86001234", r.get("TELNUMBER"));
		// One press right is 10 px; at 16 m a pixel that is 160 m east of the centre.
		assertEquals(String.valueOf(2994000 + 10 * 16), r.get("BLONGT"));
		// The name goes as W and the decimal code of each char (老 is U+8001, 32769), closed by E.
		assertTrue(r.text, r.text.contains("&NAME=W32769W29579W33590W38138E&"));
	}

	@Test
	public void aroundTheCursorFromTheListOfKinds() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		mapMenu(0); // 查周边
		assertTrue(await(15000, () -> page() instanceof MapMenuScreen && Screen.desktop.isKeyEnabled()));
		assertTrue(texts(), texts().contains("成都市:查周边"));
		int n = ezmap.getRequests().size();
		key(midlet, -5);
		awaitMap(n + 1);
		Request r = ezmap.lastRequest("MAPAROUND_REQ");
		assertNotNull(r.get("AROUNDMAPSELECT"));
		assertEquals("1405000", r.get("BLAT"));
		assertEquals("2994000", r.get("BLONGT"));
	}

	/** The records of MapMIDlet's store ("store" in /map.dat) as the phone keeps them. */
	static DataStream record(int id) throws Exception {
		// false: the store is not created, so a missing one fails the test.
		RecordStore rs = RecordStore.openRecordStore("ezmap", false);
		try {
			return new DataStream(rs.getRecord(id));
		} finally {
			rs.closeRecordStore();
		}
	}

	/** On MainScreen (查找地名): 输入地名, type the name, fire on it: the list of places found. */
	void searchPlace(String name) throws Exception {
		key(midlet, -5); // 输入地名
		type(midlet, 0, name);
		command(midlet, "确 定");
		key(midlet, -5); // the name, now focused
		assertTrue(await(15000, () -> page() instanceof MapMenuScreen && Screen.desktop.isKeyEnabled()));
	}

	@Test
	public void placeSearchAndTheRecentNames() throws Exception {
		midlet = startToMenu(ezmap);
		key(midlet, -2);
		key(midlet, -5); // 查找地名
		assertTrue(page() instanceof MainScreen);
		searchPlace("天府");
		assertTrue(ezmap.lastRequest("FINDPLACE_REQ").text.contains("&WORD=W22825W24220E&"));
		assertTrue(texts(), texts().contains("成都市\"天府\"共2处\n") && texts().contains("天府广场\n天府广场停车场\n"));
		key(midlet, -5); // 天府广场
		awaitMap(2);
		assertEquals("天府广场", ezmap.lastRequest("DOWNSELECTPLACE_REQ").get("DOWNSELECT"));
		assertEquals("天府广场\n地址:人民南路一段\n电话:028-86000001", prompt());
		// Record 3 holds the names visited: a short count, then the names.
		DataStream names = record(3);
		assertEquals(1, names.readShort());
		assertEquals("天府广场", names.readString());
		// 返回上一步 to the list, then to the search screen: its row shows and searches the name picked
		key(midlet, -5);
		mapMenu(4);
		assertTrue(await(15000, () -> page() instanceof MapMenuScreen && Screen.desktop.isKeyEnabled()));
		key(midlet, -7);
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof MainScreen && texts().contains("天府广场\n")));
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof MapMenuScreen && Screen.desktop.isKeyEnabled()));
		assertEquals("天府广场", ezmap.lastRequest("FINDPLACE_REQ").get("WORD"));
		// again through the names visited: 返回上一步, 访问过的地名
		key(midlet, -7);
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof MainScreen && Screen.desktop.isKeyEnabled()));
		for (int i = 0; i < 3; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
		assertTrue(texts(), texts().contains("曾经访问过的地址\n") && texts().contains("天府广场\n"));
		key(midlet, -5);
		awaitMap(4);
		// The fourth request picks the place straight away, with no new FINDPLACE_REQ.
		assertEquals("DOWNSELECTPLACE_REQ", ezmap.getRequests().get(3).id());
		assertEquals("天府广场\n地址:人民南路一段\n电话:028-86000001", prompt());
	}

	/** The red lines on the map (a route). */
	static int redLines() {
		int n = 0;
		for (Component c : view().getChildren()) {
			if (c instanceof MapMarker && "线".equals(((MapMarker) c).getGeometryType())
					&& ((MapMarker) c).getShape().getColor() == 0xFFFF0000) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void routeSearchDrawsTheRouteAndKeepsItForTheLastMap() throws Exception {
		midlet = startToMenu(ezmap);
		key(midlet, -2);
		key(midlet, -2);
		key(midlet, -5); // 行程路径
		assertTrue(page() instanceof RouteForm);
		key(midlet, -5); // 修改出发地
		searchPlace("天府广场");
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof RouteForm && texts().contains("天府广场\n") && Screen.desktop.isKeyEnabled()));
		key(midlet, -2);
		key(midlet, -5); // 修改目的地
		searchPlace("武侯祠");
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof RouteForm && texts().contains("武侯祠\n") && Screen.desktop.isKeyEnabled()));
		key(midlet, -2);
		key(midlet, -5); // 搜索路线
		awaitMap(3);
		Request r = ezmap.lastRequest("FINDROUTE_REQ");
		assertEquals("天府广场", r.get("FROMWORD"));
		assertEquals("武侯祠", r.get("TOWORD"));
		assertEquals(1, redLines());
		// Record 7 holds the stored route.
		assertTrue(record(7).available() > 0);
		// 返回主菜单, 上次地图: the stored map and the stored route, without the network
		mapMenu(5);
		for (int i = 0; i < 3; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
		awaitMap(3);
		// Still three requests: the last map and its route come from the record store.
		assertEquals(3, ezmap.getRequests().size());
		assertTrue(redLines() >= 1);
	}

	/** Main menu → 上次地图: the map stored in the record store, without the network. */
	void lastMap(int requests) throws Exception {
		for (int i = 0; i < 3; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
		awaitMap(requests);
		assertEquals(requests, ezmap.getRequests().size());
	}

	@Test
	public void lastMapWithItsCursorAlsoAfterARestart() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap();
		int x = cursor().getX(), y = cursor().getY();
		key(midlet, -4);
		key(midlet, -4);
		key(midlet, -2);
		mapMenu(5); // 返回主菜单: flags, subtitle and map saved
		DataStream flags = record(5);
		// Two shorts come before the cursor; x is 20 more after two presses right, y 10 more after
		// one down.
		flags.readShort();
		flags.readShort();
		assertEquals(x + 20, flags.readShort());
		assertEquals(y + 10, flags.readShort());
		assertTrue(record(4).readInt() > 0);
		assertTrue(record(2).readString().contains("ID=LOOKCITY_REQ"));
		lastMap(1);
		assertEquals(x + 20, cursor().getX());
		assertEquals(y + 10, cursor().getY());
		// The stored map keeps its centre.
		assertEquals(2994000, view().getCenterX());
		// a new run of the phone: straight to the main menu, the same last map
		end(midlet);
		newRun();
		midlet = start(MapMIDlet.class);
		assertTrue(await(15000, () -> page() instanceof MainMenuScreen && current(midlet) instanceof GameCanvas && Screen.desktop.isKeyEnabled()));
		flush(midlet);
		lastMap(1);
		assertEquals(x + 20, cursor().getX());
		assertEquals(1405000, view().getCenterY());
		// the replayed map takes keys
		key(midlet, -4);
		assertEquals(x + 30, cursor().getX());
	}

	@Test
	public void changeCityAfterAFlightPickThenViewIt() throws Exception {
		midlet = startToMenu(ezmap);
		openFlightStartCity();
		type(midlet, 0, "北京");
		command(midlet, "确 定");
		assertTrue(texts(), texts().contains("北京\n"));
		changeCityToBeijing();
		assertTrue(ezmap.lastRequest("CHANGECITY_REQ").text.contains("&AREA=W21271W20140W24066E&"));
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof MapBrowseForm && Screen.desktop.isKeyEnabled()));
		assertTrue(texts(), texts().contains("北京市\n"));
		assertEquals("北京市", record(1).readString());
		// 浏览此地图: the stored city's map
		key(midlet, -1);
		key(midlet, -5);
		awaitMap(3);
		assertEquals("北京市", ezmap.lastRequest("LOOKCITY_REQ").get("CITY"));
		assertTrue(texts(), texts().contains("当前城市:北京市"));
	}

	@Test
	public void changeCityAfterACancelledFlightPickStoresTheCity() throws Exception {
		midlet = startToMenu(ezmap);
		openFlightStartCity();
		command(midlet, "取 消");
		changeCityToBeijing(); // stored, not handed to the flights
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof MapBrowseForm && Screen.desktop.isKeyEnabled()));
		assertEquals("北京市", record(1).readString());
	}

	/** From the main menu: 城市指南 → 航班信息 → 出发地, the form 请输入城市. */
	void openFlightStartCity() throws Exception {
		key(midlet, -5);
		key(midlet, -2);
		key(midlet, -2);
		key(midlet, -5);
		assertTrue(page() instanceof RouteScreen);
		key(midlet, -5);
	}

	/** From the flight page: 返回主菜单, then 地图浏览 → 变更城市 → 北京市, up to the city list of 北京市. */
	void changeCityToBeijing() throws Exception {
		key(midlet, -7);
		key(midlet, -2);
		key(midlet, -5); // 返回主菜单
		for (int i = 0; i < 4; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
		key(midlet, -2);
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof MapMenuScreen && texts().contains("请选择省份") && Screen.desktop.isKeyEnabled()));
		key(midlet, -2);
		key(midlet, -5);
		assertTrue(await(15000, () -> texts().contains("北京市:请选择城市") && Screen.desktop.isKeyEnabled()));
	}

	/** The marker of that name on the view. */
	static MapMarker marker(MapView v, String name) {
		for (Component c : v.getChildren()) {
			if (c instanceof MapMarker && name.equals(((MapMarker) c).getShape().getName())) {
				return (MapMarker) c;
			}
		}
		return null;
	}

	/** A map reply as the wire has it, read into a new view like the live one. */
	static MapView read(MapWriter m, String requestType) {
		byte[] b = m.toByteArray();
		// The request type is set before reading: a route reply keeps its red line aside as the
		// route.
		MapManager.getInstance().setRequestType(requestType);
		// The first 3 bytes of the reply are skipped; readRecords starts after them.
		return MapProtocol.readRecords(null, new DataStream(Arrays.copyOfRange(b, 3, b.length)), new MapView());
	}

	@Test
	public void pointsOfLabelsRoadsAndTheRouteLandTogether() throws Exception {
		midlet = startToMenu(ezmap);
		toCityMap(); // centred on (y 1405000, x 2994000) at 1600 units per 100 px
		// w and h are half the view, the pixel of the centre.
		int cy = 1405000, cx = 2994000, w = view().getWidth() / 2, h = view().getHeight() / 2;
		// points go as (y, x): the second one comes back by negative deltas
		int[][] line = { { cy + 1600, cx + 3200 }, { cy - 800, cx - 4800 } };
		MapWriter m = new MapWriter(cy, cx, 1600, 176, 180, 0xFFFFFF).road(0xFF0000, 10, "路", 0, 2, line);
		m.label(0, "甲", cy + 1600, cx + 3200).label(0, "乙", cy - 800, cx - 4800).label(0, "丙", cy + 40000, cx + 40000);
		MapView v = read(m, "NEWMAP_REQ");
		// north is up, east is right, 16 m a pixel; a label's dot is 6 px across
		assertEquals(w + 200, marker(v, "甲").getX() + 3);
		assertEquals(h - 100, marker(v, "甲").getY() + 3);
		// 4800 m west is 300 px left, 800 m south 50 px down.
		assertEquals(w - 300, marker(v, "乙").getX() + 3);
		assertEquals(h + 50, marker(v, "乙").getY() + 3);
		// 40000 m is 2500 px each way.
		assertEquals(w + 2500, marker(v, "丙").getX() + 3); // the long form, absolute
		assertEquals(h - 2500, marker(v, "丙").getY() + 3);
		MapMarker road = marker(v, "路");
		// The line's leftmost point is 乙's x, its top 甲's y, each minus the 1 px margin.
		assertEquals(w - 300 - 1, road.getX()); // the line's box, 1 px wider each side
		assertEquals(h - 100 - 1, road.getY());
		// the same red line in a route reply is kept aside as the route, and redrawn the same
		assertNull(marker(read(m, "FINDROUTE_REQ"), "路"));
		MapMarker route = MapMarker.createFromStream(MapManager.getInstance().getRoute());
		assertEquals(road.getX(), route.getX());
		assertEquals(road.getY(), route.getY());
		assertEquals(road.getWidth(), route.getWidth());
		assertEquals(road.getHeight(), route.getHeight());
	}
}
