/*
 * Boots the map client. startApp shows a progress splash with the logo and starts run() on a new
 * thread. run() loads /map.cfg into the GameCanvas registry, initialises MapController, builds the
 * root node showing the main menu, then switches the display to the game canvas. Both threads
 * share splashScreen, whose title is the error signal: startApp polls until a title appears or the
 * splash stops being current, then shows any title for two seconds and exits. Later startApp and
 * pauseApp calls only toggle the root node's paused flag.
 */
package cn.com.albetor.ezmap2.j2me.eric.client;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.MainMenuScreen;
import cn.com.albetor.j2me.eric.node.GameCanvas;
import cn.com.albetor.j2me.eric.node.ProgressCanvas;
import cn.com.albetor.j2me.eric.node.RootNode;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.ImageCache;
import cn.com.albetor.j2me.eric.utils.StringUtil;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Ezmap2MIDlet extends MIDlet implements Runnable
{
	ProgressCanvas splashScreen;
	/**
	 * Stays null until run() builds it, so startApp can tell a first start from a resume.
	 */
	RootNode app;

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException
	{
		// Sends the exit command to the current forelet if there is one, then blocks 4000 ms
		// before returning.
		if(app != null)
		{
			if(app.getForelet() != null)
			{
				app.getForelet().onCommand("请正常退出", "exitOK");
			}
		}
		DeviceUtils.pause(4000);
	}

	protected void pauseApp()
	{
		if(app != null)
		{
			app.setPaused(true);
		}
	}

	protected void startApp() throws MIDletStateChangeException
	{
		// startApp is called again after a pause; an existing root node means startup already
		// finished, so only the pause flag is cleared.
		if(app != null)
		{
			app.setPaused(false);
		}else
		{
			final Display display = Display.getDisplay(this);
			splashScreen = new ProgressCanvas(-1);
			GameCanvas.putRegistryValue("width", String.valueOf(splashScreen.getWidth()));
			GameCanvas.putRegistryValue("height", String.valueOf(splashScreen.getHeight()));
			Screen2.imageLoader = new ImageCache();
			Image logo = null;
			try
			{
				// A missing logo is swallowed here and leaves logo null, which stops startup below
				// with an error title instead of starting the loader thread.
				logo = Image.createImage("/" + Screen2.imageLoader.getSizeDir() + "/logo.png");
			} catch(IOException e)
			{
			}
			splashScreen.setImage(logo);
			splashScreen.setBackgroundColor(0xFF000000);
			splashScreen.setBarColor(5479684);
			display.setCurrent(splashScreen);
			DeviceUtils.pause(1000);
			if(logo != null)
				new Thread(this).start();
			else
				splashScreen.setTitle("[错误]无LOGO图片");

			// 出错时停留片刻显示错误信息后退出
			while(splashScreen.getTitle() == null && splashScreen == display.getCurrent())
			{
				splashScreen.repaint();
				DeviceUtils.pause(50);
			}
			if(splashScreen.getTitle() != null)
			{
				splashScreen.repaint();
				DeviceUtils.pause(2000);
				notifyDestroyed();
			}
		}
	}

	public void run()
	{
		try
		{
			Display display = Display.getDisplay(this);
			long t = System.currentTimeMillis() + 1000; // 1秒延迟应用加载
			try
			{
				splashScreen.setProgress(5);
				byte[] config = DeviceUtils.readResource(getClass(), "/map.cfg");
				String text = new String(config);
				String[] parts = StringUtil.split(text, "\n");
				splashScreen.setProgress(10);
				// Each line is key=value. Lines empty after trimming, lines starting with '#' and
				// lines without '=' are skipped. Only the value is trimmed, so '  zoom = 3' gives
				// key 'zoom ' and value '3'. An application property with the same key replaces
				// the file value.
				for(int i = 0; i < parts.length; i++)
				{
					String line = parts[i];
					if(line.length() == 0)
						continue;
					line = line.trim();
					parts[i] = line;
					if(line.length() == 0 || line.charAt(0) == '#')
						continue;
					int e = line.indexOf('=');
					if(e < 0)
						continue;
					String key = line.substring(0, e);
					GameCanvas.putRegistryValue(key, line.substring(e + 1).trim());
					String v = this.getAppProperty(key);
					if(v != null)
						GameCanvas.putRegistryValue(key, v);
				}
				splashScreen.setProgress(20);
			} catch(Exception e)
			{
				splashScreen.setTitle("[错误]无配置文件");
				return;
			}
			splashScreen.setProgress(30);
			MapController.init(splashScreen);
			GameCanvas canvas = new GameCanvas(display, this);
			app = new RootNode(canvas);
			app.setKeysEnabled(false);
			MainMenuScreen nextPage = new MainMenuScreen(); // 创建主页面
			splashScreen.setProgress(100);
			app.setKeysEnabled(true);
			app.changeForelet(nextPage);
			// Polls in 100 ms steps until the deadline set at the start of run() passes, so the
			// splash stays up at least about a second.
			while(true)
			{
				DeviceUtils.pause(100);
				if(System.currentTimeMillis() <= t)
					continue;
				break;
			}
			display.setCurrent(canvas);
			canvas.runLoop();
		} catch(Exception e)
		{
			splashScreen.setTitle(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}
}
