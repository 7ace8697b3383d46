/*
 * Builds the start menu screen: a pop-up menu, a scrollable column of seven icon buttons and the
 * soft-key labels. Menu commands are routed to other screens, network requests or the shared
 * handleCommand. On the first layout it also loads settings into static fields of the network and
 * map classes and sizes the shared desktop panels. The desktop background colour marks that this
 * setup has already run. Quitting goes through showLogo, which shows a progress canvas, saves
 * stored data and schedules an "exit" task that onEvent counts before quitting.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.MapMIDlet;
import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapManager;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.EventListener;
import cn.com.albetor.j2me.awt.FilledBox;
import cn.com.albetor.j2me.awt.GameCanvas;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.ScheduledTask;
import cn.com.albetor.j2me.awt.TextLabel;
import cn.com.albetor.j2me.awt.ToggleView;
import cn.com.albetor.j2me.awt.UiUtils;
import cn.com.albetor.j2me.net.BaseChannel;
import cn.com.albetor.j2me.net.NetworkConnector;

import javax.microedition.lcdui.Image;

/**
 * 主菜单界面，包括帮助信息等
 */
public final class MainMenuScreen extends MapBaseScreen implements EventListener {
	// 菜单面板
	private IconText menuPanel;

	// 主菜单项
	private ToggleView[] menuItems;

	// 退出计时事件触发的次数
	private int exitCount;

	public void initLayout() {
		super.initLayout();

		// The background colour doubles as a first-run flag. The first layout sets it and loads
		// the config, while later layouts only rebuild the soft keys and menu.
		if (desktop.getBackgroundColor() != -16777216) {
			desktop.setBackgroundColor(-16777216);

			// 读取配置数据
			loadConfig();

			// 设置软键
			desktop.showBottomPopup(null, "\u786e \u5b9a");
			desktop.showSidePopup(null, "\u83dc \u5355");
			buildMenu();

			// showRegist has no branch of its own in onCommand, so it reaches handleCommand
			// through the fallback.
			if (MapMIDlet.needAgreement) {
				onCommand(null, "showRegist");
			}
		} else {
			desktop.showBottomPopup(null, "\u786e \u5b9a");
			desktop.showSidePopup(null, "\u83dc \u5355");
			buildMenu();
		}
	}

	public String[] getImageKeys() {
		return new String[] { "/img/win", "/img/btm", "/img/top" };
	}

	public void onEvent(ScheduledTask e) {
		if (e.getTarget().equals("exit")) {
			exitCount++;
			// Quits only when the count reaches 2, that is on the second "exit" event. The task is
			// removed from the scheduler before quitting.
			if (exitCount >= 2) {
				desktop.getScheduler().remove(e);

				desktop.quit();
			}
		}
	}

	public void setFocused(Component com) {
		// Moves the accent border from the old focus to the new one.
		if (focused != null) {
			focused.setBorder(null);
		}

		super.setFocused(com);

		if (focused != null) {
			focused.setBorder(accentFill);
		}

		// 改变焦点时不能被遮住
		UiUtils.keepInside(focused.getParent(), focused.getX(), focused.getY());
		// Both the top-left and bottom-right corners of the focused item are passed, so the whole
		// item is kept inside its parent. focused is dereferenced here without a null check.
		UiUtils.keepInside(focused.getParent(), focused.getX() + focused.getWidth(), focused.getY()
				+ focused.getHeight());
	}

	// 处理用户选择的命令
	public void onCommand(Object src, String cmd) {
		// Resets the soft keys and hides the left and right panels, then still lets handleCommand
		// see "hidden".
		if (cmd.equals("hidden")) {
			// 默认隐藏菜单
			desktop.showBottomPopup(null, "\u786e \u5b9a");
			desktop.showSidePopup(null, "\u83dc \u5355");

			if (desktop.getLeftPanel().isVisible()) {
				desktop.getLeftPanel().setVisible(false);
			}

			if (desktop.getRightPanel().isVisible()) {
				desktop.getRightPanel().setVisible(false);
			}

			handleCommand(src, cmd);
		} else if (cmd.equals("suggest")) {
			// 用户建议
			SuggestionScreen screen = new SuggestionScreen();
			desktop.showForm(screen);
		} else if (cmd.startsWith("suggestOK:")) {
			// 提交用户的建议
			showPopup(null, 2);
			// Text after the prefix is the suggestion; for example "suggestOK:abc" gives "abc",
			// sent as the note argument.
			String note = cmd.substring("suggestOK:".length(), cmd.length());
			// netVersion is parsed as an int here, so a missing or non-numeric setting throws
			// NumberFormatException.
			String req = MapProtocol.buildRequest(true, getWidth(), getHeight(), true,
					Integer.parseInt(MapProtocol.netVersion), MapProtocol.imageFormat,
					MapDataStore.getInstance().getCityName(), "SUGGEST_REQ", -1, -1, -1,
					-1, -1, note, null, null, null, null, null, null, null, null, null,
					null, -1, -1, null, null, null, null, null, null, null, null, null);
			sendRequest(req, cmd, "SUGGEST_REQ");
		} else if (cmd.equals("backOK")) {
			// 退出用户建议
			onCommand(src, "hidden");
		} else if (cmd.equals("others")) {
			// 其他功能的请求
			String req = MapProtocol.buildRequest(true, getWidth(), getHeight(), true,
					Integer.parseInt(MapProtocol.netVersion), MapProtocol.imageFormat,
					MapDataStore.getInstance().getCityName(), "OTHERCAN_REQ", -1, -1,
					-1, -1, -1, null, null, null, null, null, null, null, null, null,
					null, null, -1, -1, null, null, null, null, null, null, null, null, null);
			sendRequest(req, cmd, "OTHERCAN_REQ");
		} else if (cmd.equals("sendToFriend")) {
			// 将地图分享给好友
			ShareFriendForm form = new ShareFriendForm(ShareFriendForm.MODE_SMS_PROMO);
			desktop.showForm(form);
		} else if (cmd.equals("contiGps")) {
			// GPS界面
		} else if (cmd.equals("cityGraud")) {
			// 城市指南
			CityGuideScreen screen = new CityGuideScreen();
			// initLayout runs before pushPage, so the guide is built before it is shown.
			screen.initLayout();
			desktop.pushPage(screen);
		} else {
			handleCommand(src, cmd);
		}
	}

	/**
	 * 将主菜单的内容显示在上面
	 */
	private void buildMenu() {
		String[] menu = { "\u5e2e\u52a9", "locHelp", "\u5173\u4e8e", "about", "\u7f51\u7edc\u8bbe\u7f6e", "setNet",
				"\u7528\u6237\u5efa\u8bae", "suggest", "\u9000 \u51fa", "exit" };
		// Labels and commands alternate in this array, as they do in buildIconButtons.
		backPanel = createMenu(menu, 4);
		add(backPanel);

		menuPanel = new IconText(loadIcon("/img/win"));
		// Fills the space between the top and bottom lines, each lineHeight tall. For example,
		// height 208 with lineHeight 20 gives a 168-pixel panel.
		menuPanel.setBounds(0, lineHeight, getWidth(), getHeight() - lineHeight * 2);
		add(menuPanel);

		setTitle("\u8f7b\u677e\u5730\u56fe v1.1.0");

		buildIconButtons();

		setBottomBar();
	}

	/**
	 * 生成图标菜单
	 */
	private void buildIconButtons() {
		// 构建以图标形式显示的工具栏
		String labelsAndCommands[] = { "\u57ce\u5e02\u6307\u5357", "cityGraud", "\u67e5\u627e\u5730\u540d", "find:where",
				"\u884c\u7a0b\u8def\u5f84", "find:way", "\u4e0a\u6b21\u5730\u56fe", "map:last",
				"\u5730\u56fe\u6d4f\u89c8", "map:select", "\u5176\u4ed6\u529f\u80fd", "others",
				"\u63a8\u8350\u7ed9\u597d\u53cb",
				"sendTo:" + ShareFriendForm.MODE_SMS_PROMO };

		// Each row is the x,y offset of a 32x32 cell in /img/flash and gives the icon for the
		// button at the same index. There is one row per button, seven in all.
		int offset[][] = { { 0, 128 }, { 32, 0 }, { 32, 64 }, { 32, 96 },
				{ 32, 32 }, { 0, 96 }, { 0, 32 } };

		// Two array entries per button, so 14 entries give 7 buttons.
		menuItems = new ToggleView[labelsAndCommands.length / 2];
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new ToggleView();

			menuItems[i].setSize(getWidth() + 2, 36);
			// Buttons stack 36 pixels apart from y=2 and stick out one pixel on each side. For
			// example, button 3 sits at y=110.
			menuItems[i].setPosition(-1, 2 + i * menuItems[i].getHeight());
			menuItems[i].setListener(primaryButtonSkin);
			menuItems[i].setText(labelsAndCommands[i * 2]);
			menuItems[i].setAction(labelsAndCommands[i * 2 + 1]);
			menuItems[i].setAlignment(8);
			menuItems[i].setPadding(largePadding); // 添加左边距

			menuItems[i].setTextColor(-1);
			menuItems[i].setIcon(loadSprite("/img/flash", offset[i][0], offset[i][1],
					32, 32));
		}

		// clip has the visible height. scroller holds every button and is taller, for example
		// 7*36+4=256, so buttons can lie below the visible part.
		IconText clip = new IconText();
		clip.setPosition(-1, 5);
		clip.setSize(menuPanel.getWidth() + 2, menuPanel.getHeight() - 10);

		menuPanel.add(clip);

		IconText scroller = new IconText();
		scroller.setSize(clip.getWidth(), menuItems.length * menuItems[0].getHeight()
				+ 4);
		scroller.setPosition(-1, 0); // 向左移动1像素
		clip.add(scroller);

		scroller.addAll(menuItems);
		// Focus starts on the first button, which also gives it the border and keeps it in view.
		setFocused(menuItems[0]);
	}

	/**
	 * Reads settings into static fields. If any read or parse throws, an error is reported and the
	 * remaining settings are skipped, but the finally block still lays out the desktop panels and
	 * creates the data store.
	 */
	private void loadConfig() {
		// 做一些初始化操作
		MapManager.init();
		MapManager.getInstance().setListener(this);

		try {
			// 设置网络配置
			NetworkConnector.tcpAddress = (String) GameCanvas.getSetting("netConnect");
			NetworkConnector.httpAddress = (String) GameCanvas.getSetting("wapConnect");
			MapProtocol.netVersion = (String) GameCanvas.getSetting("netVersion");
			MapProtocol.softVersion = (String) GameCanvas.getSetting("version");

			// 处理偏移量
			String value = (String) GameCanvas.getSetting("wordWH");
			if (value != null) {
				MapScreen.labelMargin = Integer.parseInt(value);
			}

			// 历史记录数量
			value = (String) GameCanvas.getSetting("haveVisitNums");
			if (value != null) {
				// Stored minus one; for example, a setting of 10 gives maxHistory 9.
				MapDataStore.maxHistory = Integer.parseInt(value) - 1;
			}

			// 读取行高, 不小于字体高度
			value = (String) GameCanvas.getSetting("nodeHeight");
			// Falls back to the font height when the setting is missing and never goes below it.
			// For example, 8 with a 12-pixel font gives 12, while 20 stays 20.
			lineHeight = (value == null ? TextLabel.defaultFont.getHeight()
					: Integer.parseInt(value));
			lineHeight = (lineHeight <= TextLabel.defaultFont.getHeight() ? TextLabel.defaultFont
					.getHeight()
					: lineHeight);
		} catch (Exception ex) {
			// This error text reaches handleCommand through onCommand's fallback branch.
			onCommand(this, "error:\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u9519\u8bef");

			return;
		} finally {
			// These steps run even after an error, using whatever lineHeight holds at that point.
			layoutTopBar();
			layoutButtons();
			// 调整等待弹框的格式
			layoutCenterPopup();

			// 预先初始化数据
			MapDataStore.getInstance();
		}
	}

	/**
	 * Places the four shared desktop panels. Two 11x7 arrow icons from /img/tb sit centred near
	 * the bottom, one above the other, and two 12x12 panels sit at fixed offsets. All four start
	 * hidden.
	 */
	private void layoutButtons() {
		// 处理4个按钮的位置和尺寸
		IconText next = desktop.getUpPanel();
		IconText prev = desktop.getDownPanel();
		IconText zoomIn = desktop.getLeftPanel();
		IconText zoomOut = desktop.getRightPanel();

		// 设置图标
		next.setIcon(loadSprite("/img/tb", 11, 0, 11, 7));
		prev.setIcon(loadSprite("/img/tb", 0, 0, 11, 7));

		// For example, a 176x208 screen at 0,0 puts next at 83,191 and prev at 83,199.
		next.setPosition(getX() + getWidth() / 2 - 5, getY() + getHeight() - 17);
		prev.setPosition(next.getX(), next.getY() + 8);
		// These offsets are fixed and do not scale with the screen size.
		zoomIn.setPosition(getX() + 153, getY() + 186);
		zoomOut.setPosition(getX() + 11, zoomIn.getY());

		next.setSize(11, 7);
		prev.setSize(11, 7);
		zoomIn.setSize(12, 12);
		zoomOut.setSize(12, 12);

		// 默认不可见
		next.setVisible(false);
		prev.setVisible(false);
		zoomIn.setVisible(false);
		zoomOut.setVisible(false);
	}

	private void layoutTopBar() {
		// 主菜单界面调整标题面板和状态面板
		IconText bottomBar = desktop.getBottomBar();
		IconText sidePanel = desktop.getSidePanel();

		// Each soft-key panel takes just under half the width; for example, 176 gives 84 pixels
		// each.
		bottomBar.setSize(getWidth() / 2 - 4, lineHeight);
		sidePanel.setSize(getWidth() / 2 - 4, lineHeight);

		bottomBar.setTextColor(-1);
		sidePanel.setTextColor(-1);
	}

	private void layoutCenterPopup() {
		// 更新等待弹框
		IconText popup = desktop.getCenterPopup();
		popup.setPadding(smallPadding); // 添加间隔
		popup.setBackground(new FilledBox(-16777216, new int[] { 12, 12 },
				-14336, 1));
		popup.setLayoutFlags(16);
		// Popup text wraps 40 pixels narrower than the screen.
		popup.getLabel().setMaxWidth(getWidth() - 40);
	}

	// 显示启动界面
	public void showLogo(String text, int delay) {
		// Closes any open network channel and shows a full-screen progress canvas with /logo.png
		// and the given text. The finally block saves stored data and schedules the exit task even
		// when this fails and returns early.
		try {
			// 关闭前一个通道
			BaseChannel channel = NetworkConnector.getInstance().getChannel();
			if (channel != null && channel.isOpened()) {
				// 关闭前一次请求
				channel.close();
				// clearChannel follows close, so the connector no longer holds the closed channel.
				NetworkConnector.getInstance().clearChannel();
			}

			// 进入等待状态
			desktop.setBusy(true);

			Image image = Image.createImage("/logo.png");
			ProgressCanvas screen = new ProgressCanvas(UiUtils.rgb(25, 25, 25),
					image);
			screen.setFullScreenMode(true);
			screen.text = text;
			screen.keyEnabled = true;
			desktop.getCanvas().getDisplay().setCurrent(screen);
		} catch (Exception e) {
			return;
		} finally {
			// 保存数据
			MapDataStore.getInstance().saveAll();

			desktop.getScheduler().add(new ScheduledTask(this, "exit", delay));
		}
	}

	public void showSplash() {
		// Shows no text and uses a delay of 1000 for the exit task.
		showLogo(null, 1000);
	}
}
