package cn.com.albetor.ezmap;

import static cn.com.albetor.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import cn.com.albetor.ezmap.conf.Flags;
import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapManager;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.ezmap.ui.FlyAnimation;
import cn.com.albetor.ezmap.ui.MainMenuScreen;
import cn.com.albetor.ezmap.ui.MapMenuScreen;
import cn.com.albetor.ezmap.ui.MapScreen;
import cn.com.albetor.ezmap.ui.ProgressCanvas;
import cn.com.albetor.ezmap.ui.RouteScreen;
import cn.com.albetor.ezmap.ui.VersionScreen;
import cn.com.albetor.j2me.awt.GameCanvas;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.Screen;
import cn.com.albetor.j2me.net.NetworkConnector;
import standin.EzmapServer;
import standin.MapServer;

/** MapMIDlet starts: splash, /map.dat, the user agreement, the main menu; registration; the city map. */
public class MapMIDletTest {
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
		if (midlet != null) {
			end(midlet);
		}
	}

	/**
	 * Ends MapMIDlet as the phone does (destroyApp: its "exit" saves the store, shows the logo and
	 * quits two ticks later) and waits until it has quit, so that its late notifyDestroyed cannot
	 * end the next MIDlet the harness starts. Use it instead of Emulator.stop.
	 */
	public static void end(final MapMIDlet m) throws Exception {
		// A MIDlet that has already quit, as after a rejected agreement, is not destroyed a second
		// time.
		if (!ended(m)) {
			MIDletBridge.getMIDletAccess(m).destroyApp(true);
			assertTrue("quit", await(15000, () -> ended(m)));
			Thread.sleep(300); // its canvas thread returns from notifyDestroyed
		}
	}

	/** Whether the MIDlet called notifyDestroyed. */
	public static boolean ended(MapMIDlet m) throws Exception {
		// MIDlet has no public flag for this, so its private destroyed field is read.
		Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(m);
	}

	/**
	 * A new run of MapMIDlet as a phone starts one, in a fresh VM: the singletons and switches the
	 * classes keep in statics are dropped (the harness runs every MIDlet in one VM).
	 */
	public static void newRun() throws Exception {
		if (Screen.imageLoader == null) {
			return; // no run yet in this VM: all statics are fresh
		}
		// With the singleton fields at null, the next getInstance builds a new object, as in a
		// fresh VM.
		setStatic(MapDataStore.class, "instance", null);
		setStatic(MapManager.class, "instance", null);
		setStatic(NetworkConnector.class, "instance", null);
		setStatic(FlyAnimation.class, "instance", null);
		Flags.tcpEnabled = true;
		Flags.gatewayEnabled = true;
		RouteScreen.pickTarget = 0;
		VersionScreen.src = null;
		setStatic(Class.forName("cn.com.albetor.ezmap.ui.ShareFriendForm"), "nearbyNames", null);
		MapProtocol.mapTitle = null;
		MapProtocol.mapVersion = null;
		// Cleared last; until the new run builds its canvas, page() gives null.
		Screen.desktop = null;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The current page of MapMIDlet's canvas, or null before it has one. */
	public static Screen page() {
		return Screen.desktop == null ? null : Screen.desktop.getCurrentPage();
	}

	/** The label of the right soft key as drawn (菜 单 on a page, 取 消 on a popup that may be cancelled). */
	public static String rightSoftKey() {
		// Null while the side panel is hidden.
		return Screen.desktop.getSidePanel().isVisible() ? Screen.desktop.getSidePanel().getText() : null;
	}

	/** Points MapMIDlet's channels (TCP netConnect, HTTP wapConnect and its gateway) at the stand-in. */
	public static void pointAt(EzmapServer server) {
		NetworkConnector.tcpAddress = server.getNetConnect();
		NetworkConnector.httpAddress = server.getWapConnect();
		GameCanvas.setSetting("gateway", "http://127.0.0.1:" + server.getHttpPort());
	}

	/**
	 * Starts MapMIDlet on a fresh phone and agrees to the user agreement: returns at the main menu
	 * with the first run's registration prompt up, the channels pointed at the stand-in.
	 */
	public static MapMIDlet agreeToMenu(EzmapServer server) throws Exception {
		// Empty record stores and fresh statics make this a first run, so the agreement alert
		// comes up.
		wipe();
		newRun();
		final MapMIDlet m = start(MapMIDlet.class);
		assertTrue("agreement", await(10000, () -> current(m) instanceof Alert));
		command(m, "同意");
		assertTrue("main menu", await(10000, () -> page() instanceof MainMenuScreen && current(m) instanceof GameCanvas));
		pointAt(server);
		flush(m);
		return m;
	}

	/**
	 * Starts MapMIDlet on a fresh phone against the stand-in, agrees, and cancels the registration
	 * prompt (取 消, the right soft key): returns at the main menu, TCP channel (the default).
	 */
	public static MapMIDlet startToMenu(EzmapServer server) throws Exception {
		MapMIDlet m = agreeToMenu(server);
		assertEquals("registration prompt", "取 消", rightSoftKey());
		// -7 is the right soft key; here it cancels the registration prompt.
		key(m, -7);
		assertEquals("菜 单", rightSoftKey());
		return m;
	}

	@Test
	public void firstRunAgreeShowsMainMenu() throws Exception {
		midlet = agreeToMenu(ezmap);
		assertEquals("registration prompt", "取 消", rightSoftKey());
		assertEquals("prompt drawn on top", 0xFFAFAF, pixel(shot(midlet), 25, 100)); // left of its text, where an icon lies under it
		key(midlet, -7);
		assertEquals("菜 单", rightSoftKey());
		key(midlet, -7); // the right-key menu
		assertEquals("取 消", rightSoftKey());
		key(midlet, -7);
		assertEquals("菜 单", rightSoftKey());
	}

	@Test
	public void firstRunRejectEndsMidlet() throws Exception {
		wipe();
		newRun();
		final MapMIDlet m = start(MapMIDlet.class);
		assertTrue(await(10000, () -> current(m) instanceof Alert));
		// Rejecting shows a ProgressCanvas with its message and then ends the MIDlet without
		// destroyApp from the harness.
		command(m, "拒绝");
		assertTrue(await(15000, () -> current(m) instanceof ProgressCanvas));
		assertEquals("您拒绝了用户协议", ((ProgressCanvas) current(m)).text);
		assertTrue(await(15000, () -> ended(m)));
	}

	@Test
	public void secondRunGoesStraightToMenu() throws Exception {
		midlet = startToMenu(ezmap);
		// The phone stops the first run without destroyApp: only what the first run stored is kept.
		Field running = GameCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		// Stops the canvas loop through its private flag instead of destroyApp, so nothing is
		// saved at exit.
		running.setBoolean(Screen.desktop.getCanvas(), false);
		MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
		newRun();
		final MapMIDlet m = midlet = start(MapMIDlet.class);
		assertTrue(await(15000, () -> page() instanceof MainMenuScreen && current(m) instanceof GameCanvas && Screen.desktop.isKeyEnabled()));
		// A second's wait, so that an exit the second run starts late would still be seen below.
		Thread.sleep(1000);
		assertFalse("exited as if the phone had changed", ended(m));
		assertTrue(current(m) instanceof GameCanvas);
		assertEquals("no registration prompt", "菜 单", rightSoftKey());
	}

	@Test
	public void registrationPromptSendsSms() throws Exception {
		midlet = agreeToMenu(ezmap);
		ezmap.clearRecords();
		Connection.SENT.clear();
		key(midlet, -6); // 确 定 on 是否进行软件注册
		assertTrue(await(15000, () -> ezmap.lastRequest("REGIST_REQ") != null && "取 消".equals(rightSoftKey())));
		key(midlet, -6); // 确 定 on the server's prompt
		String number = server.getData().row("pay").get(2);
		assertTrue(await(15000, () -> !Connection.SENT.isEmpty()));
		// The SMS reads "REGIST", the device name and ":10", sent to that number.
		assertEquals("sms://" + number + " REGIST" + MapDataStore.getInstance().getDeviceName() + ":10", Connection.SENT.get(0));
	}

	@Test
	public void cityMapOverTcp() throws Exception {
		midlet = startToMenu(ezmap);
		cityMap("tcp");
	}

	@Test
	public void cityMapOverHttp() throws Exception {
		midlet = startToMenu(ezmap);
		key(midlet, -7);
		key(midlet, -2);
		key(midlet, -2);
		key(midlet, -5); // 网络设置
		key(midlet, -5); // its first row, 网络设置
		key(midlet, -5); // WAP
		key(midlet, -7);
		key(midlet, -5); // 返回上一步
		cityMap("http");
	}

	@Test
	public void pageClearedThenAListWithoutARequestTypeGoesBack() throws Exception {
		midlet = startToMenu(ezmap);
		// Clearing the page must not leave the canvas paused.
		Screen.desktop.replacePage(null);
		assertFalse("canvas paused", Screen.desktop.isBusy());
		Screen.desktop.replacePage(new MainMenuScreen());
		// A list with no request type: firing a row must bring back the main menu below it.
		MapMenuScreen list = new MapMenuScreen(new String[] { "列表", "一", "二" }, null);
		list.initLayout();
		Screen.desktop.pushPage(list);
		key(midlet, -5);
		assertTrue(await(15000, () -> page() instanceof MainMenuScreen));
	}

	/** Main menu → 地图浏览 → 浏览此地图: the stand-in's map of the current city, with its cursor. */
	private void cityMap(String channel) throws Exception {
		ezmap.clearRecords();
		// Four presses down reach 地图浏览; the two fires open it and pick 浏览此地图.
		for (int i = 0; i < 4; i++) {
			key(midlet, -2);
		}
		key(midlet, -5);
		key(midlet, -5);
		// The end marker is the cursor; it is set once the map reply has been laid out.
		assertTrue(await(15000, () -> page() instanceof MapScreen && MapManager.getInstance().getMapView().getEndMarker() != null && Screen.desktop.isKeyEnabled()));
		assertEquals(channel, ezmap.lastRequest("LOOKCITY_REQ").channel);
		assertTrue("map items", MapManager.getInstance().getMapView().getChildren().length > 2);
		IconText cursor = MapManager.getInstance().getMapView().getEndMarker();
		int x = cursor.getX();
		key(midlet, -4);
		// -4 is right: one press moves the cursor one HORIZONTAL_STEP east.
		assertEquals(x + MapManager.HORIZONTAL_STEP, cursor.getX());
	}
}
