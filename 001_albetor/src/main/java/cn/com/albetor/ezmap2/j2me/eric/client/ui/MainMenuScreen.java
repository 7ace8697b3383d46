/*
 * Main menu page that also handles app-wide start-up and the exit splash. The first layout of any
 * instance does the global UI setup, guarded by the static initialized flag, and creates and
 * initializes the MapView. Each layout then builds the options menu, shows the nine entries as a
 * text list or a 3x3 icon grid according to settings.listLayout, and places a city panel above
 * them. onCommand maps each action to MapController requests or new pages, and showSplash starts
 * this object's run loop, which counts down once per second and then exits the app.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.MapView;
import cn.com.albetor.j2me.eric.draw.BorderedImageIcon;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.node.GameCanvas;
import cn.com.albetor.j2me.eric.node.ItemListNode;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.node.ScrollNode;
import cn.com.albetor.j2me.eric.node.SelectorNode;
import cn.com.albetor.j2me.eric.node.ProgressCanvas;
import cn.com.albetor.j2me.eric.node.StyledNode;
import cn.com.albetor.j2me.eric.utils.DataBuffer;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.NodeLayout;

import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BasePage implements Runnable {
	/**
	 * Static, so the global setup and MapView creation run once per process, even though layout_9
	 * and layout_line create new instances.
	 */
	static boolean initialized;

	ProgressCanvas splash;
	int countdown;
	IconText cityPanel;

	/**
	 * Pauses the app and shows a ProgressCanvas. The countdown thread is started from finally, so
	 * it is started even when building the splash throws.
	 */
	public void showSplash(String title, int countdown) {
		try {
			app.setPaused(true);
			// Without the logo the splash shows its text alone, and the countdown still runs.
			Image logo = null;
			try {
				logo = Image.createImage("/" + imageLoader.getSizeDir() + "/logo.png");
			} catch (Exception e) {
			}
			splash = new ProgressCanvas(-1, logo);
			splash.setTitle(title);
			splash.setDismissable(true);
			this.countdown = countdown;
			app.getCanvas().getDisplay().setCurrent(splash);
		} catch (Exception e) {
		} finally {
			new Thread(this).start();
		}
	}

	private static void initTopBar() {
		IconText topLabel = app.getMenuBar();
		topLabel.setMaxLines(1);
		// Places the top bar starting at x equal to the app width, the right edge of the screen.
		topLabel.setPosition(app.getWidth(), 0);
		topLabel.setBackColor(backgroundColor);
	}

	private void initSoftKeys() {
		IconText leftKey = app.getLeftSoftKey();
		final IconText rightKey = app.getRightSoftKey();
		// Each soft key takes half the main width and the header bar's height.
		leftKey.setSize(app.getMainWidth() / 2, headerBar.getHeight());
		rightKey.setSize(app.getMainWidth() / 2, headerBar.getHeight());
		leftKey.setGap(8);
		rightKey.setGap(16);
		leftKey.setMargin(alignOrder);
		rightKey.setMargin(alignOrder);
		leftKey.setTextStyle(0xffffffff);
		rightKey.setTextStyle(0xffffffff);
		leftKey.setVisible(true);
		rightKey.setVisible(true);
	}

	private void initOverlay() {
		Node overlay = app.getOverlay();
		overlay.setSize(getWidth(), getHeight());
		overlay.setBackColor(backgroundColor);
	}

	private static void initHeader() {
		final IconText header = app.getTitleBar();
		header.setBackColor(0xffffffff);
		header.setTextStyle(textColor);
		header.getTextComponent().setWrapWidth(app.getMainWidth() - MapController.instance.getSettings().barHeight * 2);
	}

	private void refreshCityLabel() {
		cityPanel.setText(MapController.instance.getStore().getProvince()
				+ "\n"
				+ MapController.instance.getStore().getCity());
		// Province and city take two lines in a panel fixed at 45 pixels tall.
		cityPanel.setSize(getWidth(), 45);
	}

	protected void buildTitle(String text) {
		titleLabel = new IconText();
		addChild(titleLabel);
	}

	public void layout() {
		super.layout();
		initLayout(null);

		// success stays true on later layouts, so the failure popup can only follow the layout
		// that initialized the map.
		boolean success = true;
		if (!initialized) {
			initialized = true;
			app.setBackColor(0xff000000);
			initSoftKeys();
			initHeader();
			initTopBar();
			initOverlay();
			MapController.instance.map = new MapView();
			success = MapController.instance.map.init(this);
		}

		setLeftSoftKey("确 定");
		setRightSoftKey("菜 单");

		String listTitle = "列表显示";
		String listAction = "layout_line";
		// The third menu entry offers the layout not currently in use: list mode offers the grid
		// (layout_9), and grid mode offers the list (layout_line).
		if(MapController.instance.getSettings().listLayout) {
			listTitle = "九宫显示";
			listAction = "layout_9";
		}
		optionsMenu = createMenuList(
				new String[] {
						"使用帮助", "help",
						"关于我们", "about",
						listTitle, listAction,
						"软件更新", "softupdata",
						"用户建议", "suggest",
						"软件注册", "regist",
						"退 出", "exit",
				});


		StyledNode[] items;
		Icon[] icons;

		String[] texts = new String[] {
				"浏览地图", "cityMap",
				"变更城市", "changeCity",
				"查找地名", "findWhere",
				"搜索路径", "findWay",
				"实用查询", "online",
				"上次地图", "lastmap",
				"城市指南", "cityguide",
				"产品购买", "buy",
				"系统设置", "system",
		};
		// List mode builds text rows. Grid mode cuts nine 50x50 cells from /flash by column i % 3
		// and row i / 3, e.g. i = 4 gives the cell at (50, 50), and each cell starts with its
		// border shown.
		if(MapController.instance.getSettings().listLayout) {
			items = createTextItems(texts, contentSlider, 8);
		} else {
			icons = new Icon[9];
			for (int i = 0; i < icons.length; i++) {
				icons[i] = createIcon("/flash",
						50 * (i % 3), 50 * (i / 3), 50, 50);
				((BorderedImageIcon) icons[i]).setBorderVisible(true);
			}
			// Swaps the first two cells, so the first entry uses the second cell and the second
			// entry uses the first.
			Icon tmp = icons[0];
			icons[0] = icons[1];
			icons[1] = tmp;
			items = createIconItems(icons, texts, contentSlider);
		}

		cityPanel = new IconText("当前城市", cityLabel);
		cityPanel.setGap(10);
		cityPanel.getTextComponent().setWrapWidth(contentSlider.getWidth() - 10);
		cityPanel.setGap(8);
		cityPanel.setMargin(new int[] { 5, 5, 5, 5 });
		contentPanel.addChild(cityPanel);
        refreshCityLabel();
		// The list is moved below the city panel and stretched to the bottom of contentPanel,
		// leaving 5 pixels.
		listPanel.setPosition(0, cityPanel.getY() + cityPanel.getHeight());
		listPanel.setSize(listPanel.getWidth(), contentPanel.getHeight() - listPanel.getY() - 5);

		// The slider height is taken from the bottom edge of the last entry.
		int bottom = items[items.length - 1].getY() + items[items.length - 1].getHeight();
		contentSlider.setSize(contentSlider.getWidth(), bottom);
		if(MapController.instance.getSettings().listLayout) {
			if (enableScrollBar()) {
				for (int i = 0; i < items.length; i++) {
					items[i].setSize(items[i].getWidth() - 10, items[i].getHeight());
				}
			}
		} else {
			leftRightByOrder = true;
		}
		setFocusedNode(items[0]);
		// the layout switch is only available with the "l" image folder
		if(!imageLoader.getSizeDir().equals("l")) {
			// Index 2 is the layout switch; greying it and clearing its command leaves it shown
			// but inactive.
			StyledNode node = ((ItemListNode) optionsMenu).getItems()[2];
			node.setTextColor(0xffc0c0c0);
			node.setCommand(null);
		}
		if (!success) {
			String text = "初始化地图失败,请联系我们或者下载另外的低配置版本";
			showHiddenPopup(text);
		}
	}

	/**
	 * List mode uses the base behaviour. In grid mode the focused icon hides its border while the
	 * others show theirs, which needs every grid icon to be a BorderedImageIcon. Both corners of
	 * the focused node are kept inside its parent so that it is scrolled into view.
	 */
	public void setFocusedNode(Node node) {
		if (MapController.instance.getSettings().listLayout) {
			super.setFocusedNode(node);
			return;
		}
		if (focusedNode != null && focusedNode instanceof StyledNode) {
			((StyledNode) focusedNode).setFocused(false);
			((BorderedImageIcon) ((StyledNode) focusedNode).getIcon()).setBorderVisible(true);
		}
		focusedNode = node;
		if (node != null && node instanceof StyledNode) {
			((StyledNode) node).setFocused(true);
			((BorderedImageIcon) ((StyledNode) focusedNode).getIcon()).setBorderVisible(false);
		}
		if(focusedNode != null && focusedNode.getParent() != null) {
			if(focusedNode instanceof StyledNode || focusedNode instanceof ScrollNode) {
				NodeLayout.keepInParent(focusedNode.getParent(), focusedNode.getX(), focusedNode.getY());
				NodeLayout.keepInParent(focusedNode.getParent(),
						focusedNode.getX() + focusedNode.getWidth(),
						focusedNode.getY() + focusedNode.getHeight());
			}
		}
		if(scrollBar != null) {
			scrollBar.setOffset(contentSlider.getY());
		}
	}

	public void onCommand(Object sender, String action) {
		if (action.equals("changeCity")) {
			MapController.instance.requestChangeProvince("changeCityOK");
			return;
		}
		if (action.equals("changeCityOK")) {
			refreshCityLabel();
			return;
		}
		if (action.equals("cityMap")) {
			MapController.instance.requestMapCenter();
			return;
		}
		if (action.equals("findWhere")) {
			// New pages are laid out before being made the forelet.
			PlaceSearchForm p = new PlaceSearchForm();
			p.layout();
			app.setForelet(p);
			return;
		}
		if (action.equals("findWay")) {
			RouteSearchForm p = new RouteSearchForm();
			p.layout();
			app.setForelet(p);
			return;
		}
		if (action.equals("cityGuide")) {
			MapController.instance.requestCityGuide();
			return;
		}
		if (action.equals("help")) {
			String[] texts = new String[] {
					"基本操作",
					"关于注册/缴费",
					"定位",
					"主界面选项",
					"菜单",
					"系统设置",
					"为什么一直显示  \"数据发送中\"?",
					"为什么显示  \"无法打开远程服务器\"?",
					"为什么显示  \"发生未知错误,请联系我们\"?",
					"为什么显示  \"您必须允许程序进行网络连连接\"?",
					"为什么显示  \"数据接收发生未知错误\"?",
					"为什么显示  \"初始化网络错误\"?",
					"怎么联系客户人员?",
					"软件如何收费?",
			};
			// Each help title maps to "$help:N", with N running from 1 to 14 in the same order as
			// the titles.
			String[] actions = new String[] {
					"$help:1",
					"$help:2",
					"$help:3",
					"$help:4",
					"$help:5",
					"$help:6",
					"$help:7",
					"$help:8",
					"$help:9",
					"$help:10",
					"$help:11",
					"$help:12",
					"$help:13",
					"$help:14",
			};
			ListScreen p = new ListScreen("帮 助", texts, actions, null);
			p.layout();
			app.setForelet(p);
			return;
		}
		if (action.equals("system")) {
			SettingsPage p = new SettingsPage();
			p.layout();
			app.setForelet(p);
			return;
		}
		if (action.equals("about")) {
			// The "&" separator makes InfoPage show alternating heading and value rows; the
			// version value is read from the registry.
			InfoPage p = new InfoPage("关于我们",
					"&",//separator
					new StringBuffer()
					.append("版权信息")
					.append("&")
					.append("示例软件工作室")
					.append("&")
					.append("客服邮箱")
					.append("&")
					.append("support@mail.example\nservice@mail.example")
					.append("&")
					.append("客服电话")
					.append("&")
					.append("010-55501234")
					.append("&")
					.append("版本")
					.append("&")
					.append((String) GameCanvas.getRegistryValue("version"))
					.toString(),
					false);
			p.layout();
			app.setForelet(p);
			return;
		}
		if (action.equals("buy")) {
			MapController.instance.sendPayment();
			return;
		}
		if (action.equals("online")) {
			MapController.instance.requestOnlineList();
			return;
		}
		if (action.equals("cityguide")) {
			MapController.instance.requestCityGuide();
			return;
		}
		if (action.equals("layout_9")) {
			// Flips the saved layout and replaces this page with a fresh menu; the static flag
			// keeps the one-time setup from repeating.
			MapController.instance.getSettings().listLayout = false;
			app.changeForelet(new MainMenuScreen());
			return;
		}
		if (action.equals("layout_line")) {
			MapController.instance.getSettings().listLayout = true;
			app.changeForelet(new MainMenuScreen());
			return;
		}
		if (action.equals("lastmap")) {
			// With no stored map data, a popup is shown. Otherwise the stored bytes are passed to
			// MapController.handleResponse with an empty string, like a received response.
			byte[] dat = MapController.instance.getStore().getMapData();
			if(dat == null) {
				showHiddenPopup("没有上次地图");
				return;
			}
			DataBuffer buf = new DataBuffer(MapController.instance.getStore().getMapData());
			MapController.handleResponse(buf, "");
			return;
		}
		if (action.equals("regist")) {
			// Each of these three requests first shows a mode 1 dialog with no selector, then
			// sends the request.
			showDialog((SelectorNode) null, 1);
			MapController.instance.requestRegiste();
			return;
		}
		if (action.equals("softupdata")) {
			showDialog((SelectorNode) null, 1);
			MapController.instance.requestUpdate();
			return;
		}
		if (action.equals("suggest")) {
			showDialog((SelectorNode) null, 1);
			MapController.instance.requestSuggest();
			return;
		}
		handleCommand(sender, action);
	}

	/**
	 * Resets the controller, then once per second lowers countdown and shows it, exiting when it
	 * drops below 1. A countdown of 3 shows 2, 1 and 0, so the app exits about two seconds after
	 * the thread starts.
	 */
	public void run() {
		MapController.instance.reset();
		for (;;) {
			countdown--;
			splash.setSubtitle(countdown + "秒后自动退出");
			splash.repaint();
			if (countdown < 1) {
				app.exit();
				break;
			}
			DeviceUtils.pause(1000);
		}
	}
}
