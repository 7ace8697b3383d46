/*
 * Runs the MIDlet's remaining jobs from launch to result by key presses and checks each from
 * outside the app. The checks use requests recorded by the MapServer, texts gathered from the node
 * tree by shown(), screenshots, the SMS connection's SENT list, PLATFORM_REQUESTS, and settings or
 * counts read again after a restart. Each test calls wipe before its first launch, then starts at
 * the main menu or goes on to the map through toMap. After a key that makes the app ask the
 * server, the test waits for the expected page or text, then calls idle before pressing more.
 */
package cn.com.albetor.ezmap2;

import static cn.com.albetor.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import cn.com.albetor.ezmap2.j2me.eric.client.Ezmap2MIDlet;
import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.CityGuideForm;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.InfoPage;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.ListScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.MainMenuScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.MapScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.PayPage;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.SettingsPage;
import cn.com.albetor.j2me.eric.net.ConnectionManager;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.node.ProgressCanvas;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import standin.MapServer;

/**
 * Ezmap2MIDlet's other jobs, each driven by keys against the in-process stand-in: city guide, online
 * tools, position SMS, e-mail, settings, help and about, layout switch, update/suggest/register, buy,
 * call, exit. Phone numbers typed into the code's NUMERIC fields stay within an int: MicroEmulator
 * refuses longer ones.
 */
public class ServicesTest {
	/**
	 * Shared by every test, started before the first and stopped after the last;
	 * settingsAreSavedAndInForceAfterARestart starts a second one as its gateway.
	 */
	static MapServer server;
	/**
	 * Stopped after each test when set; tests that stop it themselves set it to null or relaunch
	 * into it.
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

	/** Starts, or restarts as a phone does in a fresh VM, with transport mode 1 going to that gateway. */
	Ezmap2MIDlet launch(MapServer gateway) throws Exception {
		return Ezmap2MIDletTest.startToMenu(server, gateway);
	}

	static Screen2 page() {
		return Screen2.app.getForelet();
	}

	/** The texts the screen shows: visible labels, items, popups and soft keys. */
	static String shown() {
		// Walks the whole node tree from Screen2.app depth first, appending each visible
		// IconText's text followed by '|'. Labels A and B give "A|B|", which lets a test match
		// "武侯祠|" as a whole label.
		StringBuilder sb = new StringBuilder();
		collect(Screen2.app, sb);
		return sb.toString();
	}

	private static void collect(Node node, StringBuilder sb) {
		// A hidden node hides its whole subtree: the walk returns before reaching its children.
		if (node == null || !node.isVisible()) {
			return;
		}
		if (node instanceof IconText && ((IconText) node).getText() != null) {
			sb.append(((IconText) node).getText()).append('|');
		}
		if (node.getChildren() != null) {
			for (Node child : node.getChildren()) {
				collect(child, sb);
			}
		}
	}

	void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(midlet, code);
		}
	}

	/** Waits for the reply to be handled: keys come back when the busy bar goes. */
	void idle() throws Exception {
		// The pause lets the key's request disable keys first; polling at once could pass on the
		// state from before the key press.
		Thread.sleep(200);
		assertTrue(await(15000, () -> Screen2.app.isKeysEnabled()));
		flush(midlet);
	}

	/** Whether two screens look alike, left of where a scroll bar goes. */
	static boolean same(Image a, Image b) {
		// Samples every fourth pixel both ways and leaves out the rightmost 16 columns. At width
		// 176, x runs from 0 to 156. Both images are taken from the same screen, and any sampled
		// difference gives false.
		for (int y = 0; y < a.getHeight(); y += 4) {
			for (int x = 0; x < a.getWidth() - 16; x += 4) {
				if (pixel(a, x, y) != pixel(b, x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	MapScreen toMap() throws Exception {
		midlet = launch(server);
		key(midlet, -5); // 浏览地图
		// The map page is only waited for; idle then lets the map's first reply be handled before
		// the test goes on.
		assertTrue(await(15000, () -> page() instanceof MapScreen));
		idle();
		return (MapScreen) page();
	}

	@Test
	public void cityGuideShowsTheEntryAndItsSpotOnTheMap() throws Exception {
		wipe();
		midlet = launch(server);
		keys(-1, -1, -1, -5); // 城市指南
		assertTrue(await(15000, () -> page() instanceof ListScreen && shown().contains("景点")));
		idle();
		keys(-2, -5);
		// The message is the screen's text, so a failure shows what was there instead.
		assertTrue(shown(), await(15000, () -> shown().contains("武侯祠|")));
		idle();
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof CityGuideForm));
		idle();
		assertTrue(shown().contains("电话:028-86000010"));
		// Waits until the pixel at (88,60) differs from 0xdefbde, taken as the sign that the
		// server's picture has been drawn there.
		assertTrue("the server's picture", await(15000, () -> pixel(shot(midlet), 88, 60) != 0xdefbde));
		Image top = shot(midlet);
		keys(-2, -2); // key 4 scrolls the text up
		// same() leaves out the scroll bar's columns, so only the scrolled text can make the
		// screens differ; scrolling back must restore them.
		assertFalse(same(top, shot(midlet)));
		keys(-1, -1);
		assertTrue(same(top, shot(midlet)));
		key(midlet, -5); // 浏览地图
		assertTrue(await(15000, () -> server.lastRequest("MapGps") != null && page() instanceof MapScreen));
		standin.Guide spot = server.getService().guide("成都市/景点/武侯祠");
		// The map opens at the guide entry's spot: lng and lat are its x and y written as decimal
		// strings.
		assertEquals(String.valueOf(spot.x), server.lastRequest("MapGps").get("lng"));
		assertEquals(String.valueOf(spot.y), server.lastRequest("MapGps").get("lat"));
	}

	@Test
	public void onlineToolAsksForItsValueAndShowsTheAnswer() throws Exception {
		wipe();
		midlet = launch(server);
		keys(-2, -2, -2, -2, -5); // 实用查询
		assertTrue(await(15000, () -> page() instanceof ListScreen && shown().contains("天气预报")));
		idle();
		key(midlet, -5); // the server asks for the city in a text box (-25)
		assertTrue(await(15000, () -> current(midlet) instanceof TextBox));
		type(midlet, 0, "北京");
		command(midlet, "确 定");
		// The answer page must show the weather for the typed city; the request carries the typed
		// text as its value parameter.
		assertTrue(await(15000, () -> page() instanceof InfoPage && shown().contains("北京市今天")));
		idle();
		assertEquals("北京", server.lastRequest("Weather").get("value"));
		assertTrue(shown().contains("返 回"));
		keys(-7, -1, -5); // back, the last tool: 使用帮助 answers with a list (-23)
		assertTrue(await(15000, () -> page() instanceof ListScreen && shown().contains("按键操作")));
		idle();
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof InfoPage && shown().contains("十字导航键")));
	}

	@Test
	public void positionGoesBySmsAndAShortNumberIsRefused() throws Exception {
		wipe();
		toMap();
		Connection.SENT.clear();
		keys(-7, -5); // 位置短信
		// Seven digits is refused with an Alert; after OK the number is typed again into field 0.
		type(midlet, 0, "1065001");
		command(midlet, "确 定");
		assertTrue(current(midlet) instanceof Alert);
		command(midlet, "OK");
		// Without its leading 0 this reads as 1065001234, within an int as the class comment
		// requires; in the message it follows +86.
		type(midlet, 0, "01065001234");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> !Connection.SENT.isEmpty()));
		assertEquals(1, Connection.SENT.size());
		// The .+ takes the place name, which depends on where the map stands.
		assertTrue(Connection.SENT.get(0), Connection.SENT.get(0).matches("sms://\\+8601065001234 我使用<轻松地图2>,目前在成都市四川省的.+附近"));
		assertTrue(await(15000, () -> shown().contains("发送信息成功")));
	}

	@Test
	public void mapGoesByMailWithWhatTheUserTyped() throws Exception {
		wipe();
		toMap();
		keys(-7, -2, -5); // Email地图
		// An address with no @; the server answers with a popup, not the app with an Alert.
		type(midlet, 0, "friend.mail.example");
		type(midlet, 1, "小王");
		command(midlet, "确 定");
		// a wrong address: the server's popup (-24) offers the form again
		assertTrue(await(15000, () -> shown().contains("Email地址不正确")));
		idle();
		// -6 takes the popup's offer to reopen the form, whose fields are typed again.
		key(midlet, -6);
		type(midlet, 0, "friend@mail.example");
		type(midlet, 1, "小王");
		type(midlet, 2, "我在武侯祠门口等你");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> shown().contains("地图已发送到friend@mail.example")));
		Map<String, String> mail = server.lastRequest("SendEmail");
		assertEquals("小王", mail.get("myName"));
		assertEquals("我在武侯祠门口等你", mail.get("content"));
		assertTrue(server.getOutbox().get(server.getOutbox().size() - 1).startsWith("MAIL to=friend@mail.example"));
	}

	@Test
	public void settingsAreSavedAndInForceAfterARestart() throws Exception {
		wipe();
		// A second server on its own port, so the test can tell requests sent through the gateway
		// from direct ones.
		MapServer gateway = MapServer.start(0);
		try {
			midlet = launch(gateway);
			keys(-1, -5); // 系统设置
			assertTrue(await(15000, () -> page() instanceof SettingsPage && shown().contains("移动梦网")));
			// Each pass switches the focused setting and moves down a row, changing five settings.
			// Their results are checked after the restart: transport mode 2, touch off, key repeat
			// on, font size 0, map font border off.
			for (int i = 0; i < 5; i++) {
				keys(-6, -2); // 切 换, next row
			}
			assertTrue(shown(), shown().contains("互联网|"));
			keys(-7, -6); // 返 回: 是否保存设置? 确 定
			assertTrue(await(15000, () -> page() instanceof MainMenuScreen));
			Thread.sleep(500);
			stop(midlet);
			midlet = launch(gateway);
			// The restarted midlet reads the saved settings into these static fields.
			assertEquals(2, ConnectionManager.transportMode);
			assertFalse(DeviceUtils.touchEnabled);
			assertTrue(DeviceUtils.keyRepeat);
			assertEquals(0, MapController.instance.getSettings().fontSize);
			assertFalse(MapController.instance.getSettings().mapFontBorder);
			key(midlet, -5); // 浏览地图 goes direct, not through the gateway
			assertTrue(await(15000, () -> server.lastRequest("MapCenter") != null));
			// The map request reached the main server and not the gateway, so mode 2 bypasses the
			// gateway that mode 1 uses.
			assertNull(gateway.lastRequest("MapCenter"));
		} finally {
			gateway.stop();
		}
	}

	@Test
	public void helpAndAbout() throws Exception {
		wipe();
		midlet = launch(server);
		keys(-7, -5); // 使用帮助
		assertTrue(await(15000, () -> page() instanceof ListScreen && shown().contains("关于注册/缴费")));
		idle();
		keys(-2, -5);
		assertTrue(await(15000, () -> page() instanceof InfoPage && shown().contains("免费期间")));
		idle();
		keys(-7, -7);
		assertTrue(page() instanceof MainMenuScreen);
		keys(-7, -2, -5); // 关于我们
		assertTrue(page() instanceof InfoPage);
		assertTrue(shown(), shown().contains("客服电话|010-55501234|版本|2.0|"));
	}

	/** Boots the phone again as the default device, or as a resizable one: "--resizableDevice", w, h. */
	static void device(String... params) throws Exception {
		// Sets DeviceFactory's static device back to null by reflection, then initialises the
		// emulator again with memory record stores plus the given parameters. Called with none, it
		// goes back to the default device.
		java.lang.reflect.Field device = org.microemu.device.DeviceFactory.class.getDeclaredField("device");
		device.setAccessible(true);
		device.set(null, null);
		java.lang.reflect.Field emu = cn.com.albetor.Emulator.class.getDeclaredField("emu");
		emu.setAccessible(true);
		java.util.List<String> args = new java.util.ArrayList<String>(Arrays.asList("--rms", "memory"));
		args.addAll(Arrays.asList(params));
		((org.microemu.app.Common) emu.get(null)).initParams(args, new org.microemu.app.util.DeviceEntry("Default device",
				null, org.microemu.device.impl.DeviceImpl.DEFAULT_LOCATION, true, false),
				org.microemu.device.j2se.J2SEDevice.class);
	}

	@Test
	public void mainMenuSwitchesBetweenGridAndList() throws Exception {
		// boot comes before device() because device() reads the Emulator's emu field.
		boot();
		device("--resizableDevice", "240", "320"); // the switch is offered with the large images only
		try {
			wipe();
			midlet = launch(server);
			assertFalse(MapController.instance.getSettings().listLayout);
			Screen2 grid = page();
			keys(-7, -2, -2, -5); // 列表显示
			// Switching the layout builds a new page and saves listLayout in the settings.
			assertTrue(page() != grid && MapController.instance.getSettings().listLayout);
			Image list = shot(midlet);
			keys(-7, -2, -2);
			assertTrue(shown().contains("九宫显示"));
			key(midlet, -5);
			assertFalse(MapController.instance.getSettings().listLayout);
			assertFalse(same(list, shot(midlet)));
		} finally {
			// Stopped here so the default device can be restored; setting null keeps stopMidlet
			// from stopping it twice.
			stop(midlet);
			midlet = null;
			device();
		}
	}

	@Test
	public void updateSuggestAndRegisterReachTheServer() throws Exception {
		wipe();
		midlet = launch(server);
		PLATFORM_REQUESTS.clear();
		keys(-7, -2, -2, -5); // 软件更新: the server offers a download (-31)
		assertTrue(await(15000, () -> shown().contains("发现新版本2.1")));
		idle();
		key(midlet, -6);
		// The download address comes from the server's HTTP setting: "h/ezmap2?q" turns into
		// "h/download/ezmap2.jad?size=mq", and it must be the only platform request made.
		assertEquals(Arrays.asList(server.getHttpSetting().replace("/ezmap2?", "/download/ezmap2.jad?size=m")),
				PLATFORM_REQUESTS);
		keys(-7, -7, -2, -5); // 用户建议: a text box (-25)
		assertTrue(await(15000, () -> current(midlet) instanceof TextBox));
		type(midlet, 0, "希望增加公交查询");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> shown().contains("感谢您的宝贵意见")));
		idle();
		assertTrue(server.getOutbox().get(server.getOutbox().size() - 1).endsWith(": 希望增加公交查询"));
		keys(-5, -7, -2, -5); // 软件注册: a form (-26)
		assertTrue(await(15000, () -> current(midlet) instanceof javax.microedition.lcdui.Form));
		type(midlet, 0, "张三");
		type(midlet, 1, "13800138000");
		type(midlet, 2, "zs@mail.example");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> shown().contains("已收到注册信息:张三,13800138000,zs@mail.example")));
		// The server receives the three form fields joined with '$'.
		assertEquals("张三$13800138000$zs@mail.example", server.lastRequest("RegistOK").get("value"));
	}

	@Test
	public void buySendsThePremiumSmsAndStaysUnpaid() throws Exception {
		wipe();
		midlet = launch(server);
		Connection.SENT.clear();
		keys(-1, -1, -5); // 产品购买
		assertTrue(await(15000, () -> page() instanceof PayPage && shown().contains("未开通")));
		idle();
		key(midlet, -5); // 本机号码
		type(midlet, 0, "01065001234");
		command(midlet, "确 定");
		// Kept to prove that choosing the operator builds a new PayPage rather than changing this
		// one.
		final Screen2 choose = page();
		keys(-2, -5); // 中国移动
		assertTrue(page() instanceof PayPage && page() != choose && shown().contains("中国移动"));
		key(midlet, -5); // 确认支付
		assertTrue(await(15000, () -> server.lastRequest("PaymentOK") != null));
		// One premium SMS is sent, carrying the username that the same PaymentOK request sent to
		// the server.
		assertEquals(Arrays.asList("sms://10661234 EZ2 " + server.lastRequest("PaymentOK").get("username")), Connection.SENT);
		assertEquals("01065001234", server.lastRequest("PaymentOK").get("phone"));
		assertEquals("CMCC", server.lastRequest("PaymentOK").get("payID"));
		// not received (-27): back to the main menu with the server's message
		assertTrue(await(15000, () -> page() instanceof MainMenuScreen && shown().contains("您的软件仍未开通")));
	}

	@Test
	public void callDialsTheNumberOfAnInfoPage() throws Exception {
		wipe();
		toMap();
		PLATFORM_REQUESTS.clear();
		// 42 and 48 are the character codes of '*' and '0'.
		key(midlet, 42); // zoom in, then 0: details of the spot (-21)
		idle();
		key(midlet, 48);
		assertTrue(await(15000, () -> page() instanceof InfoPage && shown().contains("电话:")));
		idle();
		assertTrue(shown(), shown().contains("打电话"));
		key(midlet, -6);
		assertTrue(await(15000, () -> current(midlet) instanceof TextBox));
		String number = ((TextBox) current(midlet)).getString();
		// The text box holds the page's number: a 0 and ten more digits.
		assertTrue(number, number.matches("0\\d{10}"));
		command(midlet, "确 定");
		// Confirming sends exactly one platform request, the number as a tel: address.
		assertEquals(Arrays.asList("tel:" + number), PLATFORM_REQUESTS);
	}

	/** The request count, kept in the record store, tells whether the app saved on its way out. */
	String countOfARequest() throws Exception {
		// Clears the record, opens the tool list, backs out with -7 and returns the count
		// parameter of the list request, which grows by one with each launch that saved.
		server.clearRecords();
		keys(-2, -2, -2, -2, -5); // 实用查询
		assertTrue(await(15000, () -> page() instanceof ListScreen));
		idle();
		key(midlet, -7);
		return server.lastRequest("OnlineList").get("count");
	}

	@Test
	public void exitSavesCountsDownAndEnds() throws Exception {
		wipe();
		midlet = launch(server);
		assertEquals("1", countOfARequest());
		// Stopping through destroyApp must save too, so the next launch reports 2.
		stop(midlet); // the host's destroyApp
		midlet = launch(server);
		assertEquals("2", countOfARequest());
		MapController.instance.getStore().addWhere(SearchTest.where("广场", false));
		MapController.instance.getStore().addWhere(SearchTest.where("武侯祠", true));
		MapController.instance.getStore().addWay(SearchTest.way("天府广场", "武侯祠"));
		keys(-7, -1, -5); // 退 出
		assertTrue(shown().contains("确认退出"));
		key(midlet, -6);
		// The progress canvas shows during the exit, and then the MIDlet stops being current.
		assertTrue(await(15000, () -> current(midlet) instanceof ProgressCanvas));
		assertTrue(await(15000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
		midlet = launch(server);
		assertEquals("3", countOfARequest());
		// the histories were saved at exit
		assertEquals(Arrays.asList("成都市,广场", "成都市,武侯祠"), Arrays.asList(MapController.instance.getStore().getWhereNames()));
		assertEquals(Arrays.asList("天府广场 -> 武侯祠"), Arrays.asList(MapController.instance.getStore().getWayNames()));
	}
}
