/*
 * Boots the application. startApp shows a splash canvas and starts a worker thread on run(). That
 * thread reads settings from the bundled map.dat resource and builds the map canvas and its
 * DesktopPane. On first run it then shows the user agreement alert; otherwise it opens the main
 * menu and enters the map's main loop. Answers to the alert arrive in commandAction, which records
 * the choice in action and starts run() again on a new thread to take the agree or reject branch.
 * The splash ProgressCanvas is shared: the worker writes progress and text into it, and startApp
 * polls text to decide whether to quit.
 */
package cn.com.albetor.ezmap;

import cn.com.albetor.ezmap.ui.MainMenuScreen;
import cn.com.albetor.ezmap.ui.ProgressCanvas;
import cn.com.albetor.j2me.awt.DesktopPane;
import cn.com.albetor.j2me.awt.GameCanvas;
import cn.com.albetor.j2me.awt.ImageCache;
import cn.com.albetor.j2me.awt.Screen;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.UiUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MapMIDlet extends MIDlet implements Runnable, CommandListener {

	GameCanvas mapScreen;
	ProgressCanvas splashScreen;
	DesktopPane engine;
	static int ACTION_AGREE = 1;
	static int ACTION_REJECT = 2;
	/**
	 * Set by commandAction before each new worker thread starts; zero, the default, makes run()
	 * take the first-start loading path.
	 */
	int action;
	/**
	 * Public static, recorded during loading as the result of isFirstRun().
	 */
	public static boolean needAgreement = false;

	protected void startApp() throws MIDletStateChangeException {
		// A non-null engine means loading already finished once, so a resumed MIDlet only clears
		// the busy flag set by pauseApp instead of rebuilding everything.
		if (engine != null) {
			engine.setBusy(false);
			return;
		}

		//第1步：显示启动页
		final Display display = Display.getDisplay(this);
		Image image;
		try {
			image = Image.createImage("/logo.png");
			splashScreen = new ProgressCanvas(UiUtils.rgb(25, 25, 25), image);
			splashScreen.setFullScreenMode(true);
			display.setCurrent(splashScreen);
			StringUtil.sleep(1000);

			//第2步：初始化其他数据
			new Thread(this).start();

			//第3步：等待加载完成
			while (splashScreen.text == null
					&& splashScreen == display.getCurrent()) {
				// Polls every 50 ms; the loop ends when the worker sets text on a loading error or
				// replaces the splash with the alert or the map canvas.
				splashScreen.repaint();
				StringUtil.sleep(50);
			}

			// Text set here means loading failed, for example when map.dat is missing, so the
			// message stays up for two seconds before the MIDlet ends itself.
			if (splashScreen.text != null) {
				StringUtil.sleep(2000);
				this.notifyDestroyed();
			}

		} catch (IOException e) {
			// Without /logo.png no splash can be built, so startup fails with a state change
			// exception.
			throw new MIDletStateChangeException("没有找到图片");
		}
	}

	public void run() {
		final Display display = Display.getDisplay(this);

		// Marks one second after this thread started; the normal first-start path waits for it
		// before showing the map.
		final long timeDeadline = System.currentTimeMillis() + 1000;

		//根据用户刚才的操作执行
		if (action == ACTION_AGREE) {
			//第4步：进入菜单页
			MainMenuScreen menuPage = new MainMenuScreen();
			// Keys were disabled during loading and are turned back on only once a page is in
			// place.
			engine.setKeyEnabled(true);
			engine.replacePage(menuPage);

			//第5步：显示地图
			if (mapScreen != null) {
				display.setCurrent(mapScreen);
				// run() is called directly, so this worker thread itself becomes the map's main
				// loop and this method returns only when that loop does.
				mapScreen.run(); //第6步：启动地图主循环
			}
			return;
		} else if (action == ACTION_REJECT) {
			//用户拒绝了协议，提示后直接关闭
			splashScreen.text = "您拒绝了用户协议";
			// The rejection message replaces the alert on the splash canvas and stays for two
			// seconds before the MIDlet ends itself.
			splashScreen.progress = -1;
			splashScreen.repaint();
			display.setCurrent(splashScreen);

			StringUtil.sleep(2000);
			notifyDestroyed();
			return;
		}

		//首次执行：加载配置
		((ProgressCanvas) display.getCurrent()).progress = 1;
		try {
			InputStream in = getClass().getResourceAsStream("/map.dat");
			((ProgressCanvas) display.getCurrent()).progress = 10;
			byte[] data;
			// available() may report 0 or only part of a resource stream, and one read may return
			// less, so the whole stream is read instead of relying on them.
			data = StringUtil.readAll(in, 0);

			((ProgressCanvas) display.getCurrent()).progress = 20;

			in.close();

			// Each byte has its low bit flipped before the bytes become text in the platform
			// default encoding.
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (data[i] ^ 0x01);
			}

			String[] lines = StringUtil.split(new String(data), "\n");

			((ProgressCanvas) display.getCurrent()).progress = 30;

			// load all the settings
			int p;
			for (int i = 0; i < lines.length; i++) {
				// Trimmed before the empty check because charAt(0) below would throw on an empty
				// line, and a line of only spaces or a carriage return (CRLF) is empty after trim.
				lines[i] = lines[i].trim();
				if (lines[i].length() == 0)
					continue;

				if (lines[i].charAt(0) == '#')
					continue;
				// Only the first '=' splits a line, so a=b=c gives key a and value b=c; a line
				// without '=' is skipped.
				p = lines[i].indexOf('=');
				if (p < 0)
					continue;
				GameCanvas.setSetting(lines[i].substring(0, p), lines[i]
						.substring(p + 1));
			}

			((ProgressCanvas) display.getCurrent()).progress = 40;
		} catch (Exception e) {
			((ProgressCanvas) display.getCurrent()).text = "没有找到配置文件";
			// Setting text makes the polling loop in startApp stop and end the MIDlet; nothing
			// after this point gets built.
			return;
		}

		// 第1步：初始化地图
		mapScreen = new GameCanvas(display, this);

		((ProgressCanvas) display.getCurrent()).progress = 60;

		mapScreen.setFullScreenMode(true);
		// The pane wraps the map canvas; keys stay off until the agreement is settled or the menu
		// is shown.
		engine = new DesktopPane(mapScreen);

		((ProgressCanvas) display.getCurrent()).progress = 80;

		engine.setKeyEnabled(false);
		// A shared image cache goes into a static field of Screen before any page is created.
		Screen.imageLoader = new ImageCache();

		((ProgressCanvas) display.getCurrent()).progress = 100;

		// 第2.1步：第一次运行时显示用户协议，否则进入下一步。
		needAgreement = isFirstRun();
		if (needAgreement) {
			Alert alert = new Alert("用户协议");
			alert.addCommand(new Command("同意", Command.OK, 1));
			alert.addCommand(new Command("拒绝", Command.CANCEL, 1));
			alert.setType(AlertType.INFO);
			alert
					.setString("示例软件公司版权所有。\n本款软件联网时采用数据压缩算法，只会产生非常小的数据通信量，谢谢您的使用。\n本款软件大部分功能需要手机联网，如果您没有采用包月的形式，运营商可能会收取您上网费用。\n最终解释权归示例软件公司所有。\n--2006.11--");
			// The MIDlet handles the alert's commands itself; this thread returns here, and a new
			// thread re-enters run() once the user answers.
			alert.setCommandListener(this);
			display.setCurrent(alert);
			return;
		}

		// 第2.2步：否则进入菜单页
		MainMenuScreen menuPage = new MainMenuScreen();
		engine.setKeyEnabled(true);
		engine.replacePage(menuPage);

		// 第3步：至少要休眠1秒钟
		while (true) {
			// Sleeps in 100 ms steps until the deadline set at the top of run() has passed, so the
			// splash stays up at least one second from this thread's start.
			StringUtil.sleep(100);
			if (timeDeadline < System.currentTimeMillis())
				break;
		}

		//第4步：显示地图
		display.setCurrent(mapScreen);
		mapScreen.run(); //第5步：启动主循环
	}

	/**
	 * Only marks the engine busy; startApp clears the flag on resume.
	 */
	protected void pauseApp() {
		if (engine != null)
			engine.setBusy(true);
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		// Forwards an exit command to whichever page is current; before loading finishes there is
		// no engine and nothing happens.
		if (engine != null && engine.getCurrentPage() != null)
			engine.getCurrentPage().onCommand(this, "exit");
	}

	/**
	 * Returns true only when the record store named by the "store" setting opens with no records;
	 * the store is created if absent, and any exception yields false.
	 */
	public static boolean isFirstRun() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore((String) GameCanvas
					.getSetting("store"), true);
			int length = store.getNumRecords();
			return length == 0;
		} catch (Exception e) {
			// ignore
			return false;
		} finally {
			// If opening failed, store is still null and the close throws, which this inner catch
			// swallows.
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				//ignore
			}
		}
	}

	public void commandAction(Command cmd, Displayable displayable) {
		final String label = cmd.getLabel();
		Thread thread;
		// Matched against the labels of the two commands built in run(); any other command is
		// ignored and no thread starts.
		if (label.equals("同意")) {
			action = ACTION_AGREE;
			thread = new Thread(this);
		} else if (label.equals("拒绝")) {
			action = ACTION_REJECT;
			thread = new Thread(this);
		} else {
			return;
		}
		thread.start();
	}
}
