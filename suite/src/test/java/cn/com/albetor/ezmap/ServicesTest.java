package cn.com.albetor.ezmap;

import static cn.com.albetor.Emulator.*;
import static cn.com.albetor.ezmap.MapMIDletTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.cldc.sms.Connection;

import cn.com.albetor.ezmap.conf.Flags;
import cn.com.albetor.ezmap.map.HtmlParser;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.ezmap.ui.CityGuideScreen;
import cn.com.albetor.ezmap.ui.CountdownPopup;
import cn.com.albetor.ezmap.ui.FlyAnimation;
import cn.com.albetor.ezmap.ui.MainMenuScreen;
import cn.com.albetor.ezmap.ui.MapBrowseForm;
import cn.com.albetor.ezmap.ui.MapMenuScreen;
import cn.com.albetor.ezmap.ui.ProgressCanvas;
import cn.com.albetor.ezmap.ui.RouteScreen;
import cn.com.albetor.ezmap.ui.SettingsScreen;
import cn.com.albetor.ezmap.ui.VersionScreen;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.GameCanvas;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.Menu;
import cn.com.albetor.j2me.awt.Screen;
import cn.com.albetor.j2me.net.NetworkConnector;
import standin.EzmapProtocol;
import standin.EzmapServer;
import standin.MapServer;

/**
 * MapMIDlet's other services: city guide, weather, flights, other functions, settings, share,
 * suggestion, help, about, the server's other answers and exit; and the rules they rest on.
 */
public class ServicesTest {
	static MapServer server;
	static EzmapServer ezmap;
	MapMIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MapServer.start(0);
		ezmap = server.startEzmap(0, 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void stopMidlet() throws Exception {
		// midlet stays null when a test fails before starting it, and then there is nothing to
		// end.
		if (midlet != null) {
			end(midlet);
		}
	}

	/** The texts shown (the visible labels of the page, its popups, soft keys and wait popup). */
	static String shown() {
		StringBuffer b = new StringBuffer();
		collect(Screen.desktop, b);
		return b.toString();
	}

	private static void collect(Component c, StringBuffer b) {
		// A hidden component and all of its children are skipped, so text left on a closed popup
		// never counts as shown.
		if (c == null || !c.isVisible()) {
			return;
		}
		if (c instanceof IconText && ((IconText) c).getText() != null) {
			// Each text ends with '|', so a test can match a whole label: "当前城市:" then "北京市" gives
			// "当前城市:|北京市|".
			b.append(((IconText) c).getText()).append('|');
		}
		Component[] children = c.getChildren();
		for (int i = 0; children != null && i < children.length; i++) {
			collect(children[i], b);
		}
	}

	/** Presses the keys (device codes) one after another. */
	void keys(int... codes) throws Exception {
		for (int c : codes) {
			key(midlet, c);
		}
	}

	/** Waits until the current page is of that type and shows the text. */
	void awaitPage(final Class<?> type, final String text) throws Exception {
		// The page must also accept keys again, so the next key pressed lands on this page.
		boolean ok = await(15000, () -> type.isInstance(page()) && shown().contains(text) && Screen.desktop.isKeyEnabled());
		assertTrue("expected " + type.getSimpleName() + " showing " + text + ", got " + page() + ": " + shown(), ok);
	}

	/** Opens the right-key menu and runs its item of that label. */
	void menu(String label) throws Exception {
		// -7 opens the menu, -2 moves down in it and -5 runs the selected item; the item must be
		// reached within 6 steps.
		keys(-7);
		for (int i = 0; i < 6 && !label.equals(selected(Screen.desktop)); i++) {
			keys(-2);
		}
		assertEquals(label, selected(Screen.desktop));
		keys(-5);
	}

	/** The label of the selected item of the popup shown, or null. */
	static String selected(Component c) throws Exception {
		if (c == null || !c.isVisible()) {
			return null;
		}
		if (c instanceof Menu) {
			// Menu keeps its selected item in a private field named "selected", read here by
			// reflection; renaming that field breaks this helper.
			java.lang.reflect.Field f = Menu.class.getDeclaredField("selected");
			f.setAccessible(true);
			IconText item = (IconText) f.get(c);
			return item == null ? null : item.getText();
		}
		Component[] children = c.getChildren();
		for (int i = 0; children != null && i < children.length; i++) {
			String found = selected(children[i]);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits until MapMIDlet has quit, then starts it again as the phone does, to its main menu. */
	void restart() throws Exception {
		// The old run must have ended before newRun, or the two runs would overlap.
		assertTrue(await(15000, () -> ended(midlet)));
		Thread.sleep(300); // MicroEmulator's launcher, started by notifyDestroyed, comes and goes
		newRun();
		// m holds this run's MIDlet for the lambda below.
		final MapMIDlet m = midlet = start(MapMIDlet.class);
		assertTrue(await(15000, () -> page() instanceof MainMenuScreen && current(m) instanceof GameCanvas && Screen.desktop.isKeyEnabled()));
		pointAt(ezmap);
	}

	/** The shown label whose text starts with the prefix, or null. */
	static IconText label(Component c, String prefix) {
		// Unlike collect, this search does not skip hidden components; it returns the first match
		// found depth-first.
		if (c instanceof IconText && ((IconText) c).getText() != null && ((IconText) c).getText().startsWith(prefix)) {
			return (IconText) c;
		}
		Component[] children = c == null ? null : c.getChildren();
		for (int i = 0; children != null && i < children.length; i++) {
			IconText found = label(children[i], prefix);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void cityGuidePages() throws Exception {
		midlet = startToMenu(ezmap);
		keys(-5); // 城市指南
		awaitPage(CityGuideScreen.class, "当前城市:");
		keys(-5); // 城市指南: LIUNANZINAN
		awaitPage(MapMenuScreen.class, "景点");
		assertEquals("成都", ezmap.lastRequest("LIUNANZINAN_REQ").get("CITY"));
		keys(-2, -5); // 景点
		awaitPage(MapMenuScreen.class, "武侯祠");
		keys(-5);
		awaitPage(VersionScreen.class, "诸葛亮");
		assertTrue(ezmap.lastRequest("BACKINFO").get("BACKINFO").endsWith("景点/武侯祠"));
	}

	/** A 0x37 payload after its code: u16 html length, the html, u16 image length, the image. */
	static DataStream htmlReply(String html, byte[] image) throws Exception {
		// The lengths count UTF-8 bytes, not characters: "成都" is 6 bytes.
		byte[] b = html.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each length is written as two bytes, high then low, because write keeps only the low 8
		// bits: 300 gives 0x01, 0x2C. Lengths over 65535 would wrap.
		out.write(b.length >> 8);
		out.write(b.length);
		out.write(b);
		out.write(image.length >> 8);
		out.write(image.length);
		out.write(image);
		return new DataStream(out.toByteArray());
	}

	/** A small PNG. */
	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40 x 30 RGB image, encoded as PNG by ImageIO.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void weatherAndChangeCity() throws Exception {
		midlet = startToMenu(ezmap);
		keys(-5);
		awaitPage(CityGuideScreen.class, "当前城市:");
		keys(-2, -2, -2, -5); // 天气预报: TIANQIYUBAO
		awaitPage(VersionScreen.class, "多云");
		keys(-5); // the text's own command: back
		awaitPage(CityGuideScreen.class, "天气预报");
		// After going back, the bottom bar shows the guide's own label again.
		assertEquals("确 定", Screen.desktop.getBottomBar().getText()); // not the text's 返 回
		// Two presses up from 天气预报 reach 变更城市.
		keys(-1, -1, -5); // 变更城市: CHANGEAREA → provinces → CHANGECITY → cities
		awaitPage(MapMenuScreen.class, "北京");
		keys(-2, -5);
		awaitPage(MapMenuScreen.class, "北京市:请选择城市");
		keys(-5);
		awaitPage(CityGuideScreen.class, "当前城市:|北京市|");
		keys(-2, -2, -5); // the weather of the new city
		awaitPage(VersionScreen.class, "晴转多云");
		assertEquals("北京市", ezmap.lastRequest("TIANQIYUBAO_REQ").get("CITY"));
	}

	@Test
	public void flights() throws Exception {
		midlet = startToMenu(ezmap);
		keys(-5);
		awaitPage(CityGuideScreen.class, "当前城市:");
		keys(-2, -2, -5); // 航班信息
		awaitPage(RouteScreen.class, "设置目的地");
		keys(-5); // 出发地: the city form
		type(midlet, 0, "北京");
		command(midlet, "确 定");
		keys(-2, -5); // 目的地
		type(midlet, 0, "成都");
		command(midlet, "确 定");
		keys(-2, -5); // the day
		awaitPage(MapMenuScreen.class, "明天");
		keys(-2, -5);
		awaitPage(RouteScreen.class, "|北京|");
		assertTrue(shown(), shown().contains("|成都|") && shown().contains("|明天|"));
		keys(-2, -5); // 查询: HANGBANXINXI
		awaitPage(MapMenuScreen.class, "ca4101");
		EzmapProtocol.Request r = ezmap.lastRequest("HANGBANXINXI_REQ");
		assertEquals("北京|成都|明天", r.get("CITYFROM") + "|" + r.get("CITYTO") + "|" + r.get("MYDATE"));
		keys(-5); // the first flight: BACKINFO
		awaitPage(VersionScreen.class, "票价");
		r = ezmap.lastRequest("BACKINFO");
		assertEquals("09:10|a4101|每天", r.get("GOTIME") + "|" + r.get("PLANENUM") + "|" + r.get("WEEK"));
	}

	@Test
	public void otherServices() throws Exception {
		midlet = startToMenu(ezmap);
		keys(-2, -2, -2, -2, -2, -5); // 其他功能: OTHERCAN
		awaitPage(MapMenuScreen.class, "使用帮助");
		keys(-2, -2, -2, -5); // HELP CANWORD=使用帮助
		awaitPage(MapMenuScreen.class, "按键操作");
		assertEquals("使用帮助", ezmap.lastRequest("HELP_REQ").get("CANWORD"));
		keys(-5); // BACKINFO of its link
		awaitPage(VersionScreen.class, "方向键移动地图");
		assertEquals("help/1", ezmap.lastRequest("BACKINFO").get("HELPINFO"));
	}

	@Test
	public void shareWithAFriend() throws Exception {
		midlet = startToMenu(ezmap);
		// Cleared first, so that element 0 is this test's message.
		Connection.SENT.clear();
		keys(-2, -2, -2, -2, -2, -2, -5); // 推荐给好友
		type(midlet, 0, "1391234567"); // MicroEmulator takes a NUMERIC field as an int: no 11 digits
		type(midlet, 1, "小明");
		command(midlet, "确 定");
		assertTrue(await(15000, () -> !Connection.SENT.isEmpty()));
		assertEquals("sms://+861391234567 你好,我是小明,我现在使用《轻松地图》手机电子地图软件,只要支持Java的手机都可以用。"
				+ "嘿嘿,去www.appsite.example下载吧,也可以登陆WAP网站http:// wap.appsite.example 下载", Connection.SENT.get(0));
		awaitPage(MainMenuScreen.class, "发送短信成功");
	}

	@Test
	public void suggestion() throws Exception {
		midlet = startToMenu(ezmap);
		// Cleared, so lastRequest stays null unless this test sends a suggestion.
		ezmap.clearRecords();
		menu("用户建议");
		command(midlet, "确 定"); // empty: an alert, nothing sent
		assertTrue(await(15000, () -> current(midlet) instanceof Alert));
		assertNull(ezmap.lastRequest("SUGGEST_REQ"));
		command(midlet, "OK");
		assertTrue(await(15000, () -> current(midlet) instanceof Form));
		type(midlet, 0, "希望增加公交线路");
		command(midlet, "确 定");
		awaitPage(VersionScreen.class, "感谢您的建议");
		assertEquals("希望增加公交线路", ezmap.lastRequest("SUGGEST_REQ").get("CANWORD"));
	}

	@Test
	public void localHelp() throws Exception {
		midlet = startToMenu(ezmap);
		menu("帮助");
		awaitPage(MapMenuScreen.class, "本地帮助|");
		keys(-5); // 免费试用
		awaitPage(VersionScreen.class, "软件会有免费试用期限");
	}

	@Test
	public void aboutScrollsAndShowsThePicture() throws Exception {
		midlet = startToMenu(ezmap);
		// A 0x37 reply's picture waits for the next text screen.
		MapProtocol.parseHtml(null, htmlReply("<html><body>x</body></html>", png()), new HtmlParser());
		menu("关于");
		awaitPage(VersionScreen.class, "轻松地图");
		IconText text = label(page(), "轻松地图");
		// The picture comes from the reply parsed before the menu was opened.
		assertNotNull("the html picture", text.getIcon());
		int y = text.getY();
		keys(-2);
		// Pressing down moves the text up, so its y must decrease.
		assertTrue("scrolled", text.getY() < y);
	}

	@Test
	public void settingsAndTheReplyCountSavedAtExitHoldAfterRestart() throws Exception {
		midlet = startToMenu(ezmap);
		menu("网络设置");
		awaitPage(SettingsScreen.class, "NET");
		keys(-5, -5); // 网络设置 → WAP
		keys(-2, -5, -2, -5); // 网关设置 → 关闭
		awaitPage(SettingsScreen.class, "|WAP|");
		assertTrue(shown(), shown().contains("|关闭|"));
		menu("返回上一步");
		GameCanvas.setSetting("gateway", "http://127.0.0.1:1"); // nothing there: the gateway is closed
		keys(-2, -2, -2, -2, -2, -5); // 其他功能: one reply, over HTTP straight to wapConnect
		awaitPage(MapMenuScreen.class, "使用帮助");
		assertEquals("http", ezmap.lastRequest("OTHERCAN_REQ").channel);
		assertNotNull(NetworkConnector.getInstance().getChannel());
		menu("退 出");
		assertTrue("the logo", await(15000, () -> current(midlet) instanceof ProgressCanvas));
		assertNull(NetworkConnector.getInstance().getChannel());
		restart();
		GameCanvas.setSetting("gateway", "http://127.0.0.1:1");
		// After the restart, TCP and the gateway are still off: the WAP and 关闭 settings were kept.
		assertFalse(Flags.tcpEnabled || Flags.gatewayEnabled);
		keys(-2, -2, -2, -2, -2, -5); // 其他功能, again over HTTP
		awaitPage(MapMenuScreen.class, "使用帮助");
		assertEquals("http", ezmap.lastRequest("OTHERCAN_REQ").channel);
		// TIME carries the reply count saved at exit; there was one OTHERCAN reply before it.
		assertEquals("the saved reply count", "1", ezmap.lastRequest("OTHERCAN_REQ").get("TIME"));
	}

	@Test
	public void tickerThenSessionClose() throws Exception {
		// A short idle close so the test ends quickly; the finally block puts back the value the
		// other tests use.
		ezmap.idleCloseMillis = 4000;
		try {
			midlet = startToMenu(ezmap);
			keys(-2, -2, -2, -2, -5, -5); // 地图浏览 → 浏览此地图: a map over TCP, then the ticker (33)
			assertTrue(await(15000, () -> label(Screen.desktop, "成都市 今天") instanceof FlyAnimation));
			// It lies under the page it came on (added after it), over the pages shown next.
			menu("返回上一步");
			final IconText ticker = label(Screen.desktop, "成都市 今天");
			// The ticker starts right of the screen and moves left; a 20 px margin shows it has
			// entered.
			assertTrue("scrolls in", await(15000, () -> ticker.getX() < Screen.desktop.getWidth() - 20));
			// 150 after four quiet seconds: the channel is closed and the user told so
			assertTrue(await(15000, () -> NetworkConnector.getInstance().getChannel() == null));
			awaitPage(MapBrowseForm.class, "与服务器的连接已经关闭");
		} finally {
			ezmap.idleCloseMillis = 180000;
		}
	}

	/** A ticker reply (33) after its code: passes, text, count of colours, the colours. */
	static DataStream ticker(String text, int... colours) {
		DataStream s = new DataStream();
		// The passes byte: this ticker is built with 3.
		s.writeByte(3);
		s.writeString(text);
		s.writeByte(colours.length);
		for (int c : colours) {
			s.writeInt(c);
		}
		return s;
	}

	@Test
	public void tickerWithOneColourPairAndANewTickerAfterADispose() throws Exception {
		midlet = startToMenu(ezmap);
		// The second ticker, made while the first is alive, changes the first instance: after 700
		// ms it shows the first colour of the new pair.
		final FlyAnimation first = FlyAnimation.getInstance(ticker("一", 0x111111, 0x222222, 0x333333, 0x444444));
		FlyAnimation.getInstance(ticker("二", 0xAA0000, 0x00BB00));
		Thread.sleep(700);
		assertEquals(0xAA0000, first.getBackgroundColor());
		// After dispose, a new ticker must be created and scroll in by itself.
		first.dispose();
		FlyAnimation.getInstance(ticker("三", 0xAA0000, 0x00BB00));
		assertTrue(await(15000, () -> label(Screen.desktop, "三") != null && label(Screen.desktop, "三").getX() < Screen.desktop.getWidth() - 20));
	}

	@Test
	public void noAnswerEndsInAPrompt() throws Exception {
		NetworkConnector.maxRetries = 3; // the countdown of the wait popup, in seconds
		try {
			midlet = startToMenu(ezmap);
			NetworkConnector.tcpAddress = "tcp://127.0.0.1:1"; // nothing listens
			keys(-2, -2, -2, -2, -2, -5);
			awaitPage(MainMenuScreen.class, "打开网络失败,请检查网络连接");
			keys(-5); // the prompt goes
			assertFalse(shown().contains("打开网络失败"));
			Relay relay = new Relay(ezmap.getTcpPort());
			relay.silent = true;
			NetworkConnector.tcpAddress = relay.url();
			keys(-5); // 其他功能: sent, never answered
			assertTrue(await(15000, () -> shown().contains("信息发送中")));
			// closing the channel also ends its blocked read, whose error prompt may come last
			awaitPage(MainMenuScreen.class, "请重新连接");
			// When the wait runs out, the channel is closed.
			assertNull(NetworkConnector.getInstance().getChannel());
			assertNotNull(ezmap.lastRequest("OTHERCAN_REQ"));
			// a stopped countdown runs again at the next wait
			((CountdownPopup) Screen.desktop.getCenterPopup()).stopCountdown();
			keys(-5);
			assertFalse(shown().contains("请重新连接"));
			keys(-5);
			awaitPage(MainMenuScreen.class, "请重新连接");
		} finally {
			NetworkConnector.maxRetries = 60;
		}
	}

	@Test
	public void repliesArrivingByteByByteMakeOneFrame() throws Exception {
		midlet = startToMenu(ezmap);
		// Replies reach the phone one byte at a time, 3 ms apart, so the client has to join many
		// reads into one frame.
		NetworkConnector.tcpAddress = new Relay(ezmap.getTcpPort()).url();
		keys(-2, -2, -2, -2, -2, -5);
		awaitPage(MapMenuScreen.class, "使用帮助");
	}

	@Test
	public void aConnectionClosedByTheServerIsOpenedAgain() throws Exception {
		midlet = startToMenu(ezmap);
		Relay relay = new Relay(ezmap.getTcpPort());
		NetworkConnector.tcpAddress = relay.url();
		keys(-2, -2, -2, -2, -2, -5);
		awaitPage(MapMenuScreen.class, "使用帮助");
		// Closing the phone side of the relay ends the connection from outside the client.
		relay.phone.close();
		assertTrue("closed", await(15000, () -> !NetworkConnector.getInstance().getChannel().isOpened()));
		keys(-2, -2, -2, -5); // HELP over a new connection
		awaitPage(MapMenuScreen.class, "按键操作");
	}

	/** A TCP relay from the phone to the stand-in; replies go on one byte at a time, or not at all. */
	static final class Relay {
		/**
		 * Any free port with a backlog of 5, on loopback only.
		 */
		final ServerSocket listen = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		volatile boolean silent;
		/**
		 * Volatile because it is written by the accept thread and read by the test thread; it
		 * holds only the latest phone connection.
		 */
		volatile Socket phone;

		Relay(final int target) throws Exception {
			Thread t = new Thread(() -> {
				try {
					while (true) {
						Socket phone = this.phone = listen.accept();
						Socket stand = new Socket(InetAddress.getLoopbackAddress(), target);
						// One pump per direction; only the reply direction is delayed or dropped.
						pump(phone.getInputStream(), stand.getOutputStream(), false);
						pump(stand.getInputStream(), phone.getOutputStream(), true);
					}
				} catch (Exception e) {
					// closed
				}
			});
			// Daemon threads, so a blocked accept or read does not keep the JVM alive after the
			// tests.
			t.setDaemon(true);
			t.start();
		}

		String url() {
			return "tcp://127.0.0.1:" + listen.getLocalPort();
		}

		private void pump(final InputStream in, final OutputStream out, final boolean reply) {
			Thread t = new Thread(() -> {
				try {
					for (int b; (b = in.read()) >= 0;) {
						if (reply && silent) {
							continue;
						}
						out.write(b);
						out.flush();
						if (reply) {
							// The pause makes each reply byte likely to arrive in a read of its
							// own.
							Thread.sleep(3);
						}
					}
				} catch (Exception e) {
					// one side went
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	@Test
	public void htmlPagesGiveTitleTextAndLinksInGroupsOfThree() throws Exception {
		// Bytes before the first '<' count in the length and are skipped; the links stay aligned.
		Vector page = MapProtocol.parseHtml(null, htmlReply("\r\n<html><head><title>成都</title></head><body>"
				+ "吃住行<br/><a href=\"成都/医院\">医院</a><br/><a href=\"每天\">08:30-10:45 CA4101</a></body></html>", new byte[0]),
				new HtmlParser());
		assertEquals("成都", page.elementAt(0));
		assertEquals("吃住行", page.elementAt(1));
		// Each link gives three entries: "a", the href and the text. Link text comes out
		// lower-cased: CA4101 becomes ca4101.
		assertArrayEquals(new String[] { "a", "成都/医院", "医院", "a", "每天", "08:30-10:45 ca4101" },
				(String[]) page.elementAt(2));
		// A page without <html><body> is wrapped in them.
		page = MapProtocol.parseHtml(null, htmlReply("没有<a href=\"x\">航班</a>", new byte[0]), new HtmlParser());
		assertEquals("没有", page.elementAt(1));
		assertArrayEquals(new String[] { "a", "x", "航班" }, (String[]) page.elementAt(2));
	}
}
