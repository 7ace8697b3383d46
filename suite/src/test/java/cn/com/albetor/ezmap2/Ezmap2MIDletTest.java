package cn.com.albetor.ezmap2;

import static cn.com.albetor.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.com.albetor.ezmap2.j2me.eric.client.Ezmap2MIDlet;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.MainMenuScreen;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.SettingsPage;
import cn.com.albetor.j2me.eric.net.ConnectionManager;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import standin.MapServer;

/** Ezmap2MIDlet starts: splash, settings, the main menu; its items reach their handlers. */
public class Ezmap2MIDletTest {
	static MapServer server;
	Ezmap2MIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MapServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Starts Ezmap2MIDlet on a fresh phone, pointed at the in-process stand-in, up to its main menu. */
	public static Ezmap2MIDlet startToMenu(MapServer server) throws Exception {
		return startToMenu(server, server);
	}

	/** Starts, or restarts as a phone does in a fresh VM, with transport mode 1 going to that gateway. */
	public static Ezmap2MIDlet startToMenu(MapServer server, MapServer gateway) throws Exception {
		// The previous run's app is kept so that the wait below takes only a new one.
		final Object before = Screen2.app;
		if (before != null) { // a phone starts each run in a fresh VM: the menu builds its map view again
			// The field is found by name through reflection; renaming it breaks this restart.
			java.lang.reflect.Field built = MainMenuScreen.class.getDeclaredField("initialized");
			built.setAccessible(true);
			built.setBoolean(null, false);
			// and the switches the settings keep in statics are back at their first values
			ConnectionManager.transportMode = 1;
			DeviceUtils.touchEnabled = true;
			DeviceUtils.keyRepeat = false;
		}
		Ezmap2MIDlet m = start(Ezmap2MIDlet.class, "http", server.getHttpSetting(), "gateway",
				"http://127.0.0.1:" + gateway.getHttpPort());
		// Screen2.app != before rules out the previous run's app still showing its menu.
		assertTrue("main menu", await(15000, () -> Screen2.app != before && Screen2.app.getForelet() instanceof MainMenuScreen));
		flush(m);
		return m;
	}

	@After
	public void stopMidlet() throws Exception {
		if (midlet != null) {
			stop(midlet);
		}
	}

	@Test
	public void mainMenuItemReachesItsHandler() throws Exception {
		wipe();
		midlet = startToMenu(server);
		key(midlet, -1); // from the first item up to the last: 系统设置
		key(midlet, -5);
		assertTrue(await(15000, () -> Screen2.app.getForelet() instanceof SettingsPage));
	}

	@Test
	public void pauseAndResumeKeepTheMainMenu() throws Exception {
		wipe();
		midlet = startToMenu(server);
		Screen2 menu = Screen2.app.getForelet();
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		MIDletBridge.setThreadMIDletContext(null);
		flush(midlet);
		// The same menu object after the resume: the menu was not rebuilt.
		assertSame(menu, Screen2.app.getForelet());
		// Down to the second item, then up twice wraps from the first item to the last, 系统设置.
		key(midlet, -2);
		key(midlet, -1);
		key(midlet, -1);
		key(midlet, -5);
		assertTrue(await(15000, () -> Screen2.app.getForelet() instanceof SettingsPage));
	}
}
