/*
 * Base class for the map application's screens: it holds the shared theme, skins and popup
 * factories, and routes command strings to screen changes, popups, SMS sends and network requests.
 * Commands enter through handleCommand, which passes prefixed ones such as "map:", "back:" and
 * "find:" to a handler for each prefix. Those handlers push new screens or call sendRequest, which
 * parks the message and reply command in pendingMessage and pendingCommand until a channel is
 * open. initLayout must run while the screen that opens this one is still current, because that
 * screen becomes previousScreen. The back commands later return to it.
 */
package cn.com.albetor.ezmap.ui;

import javax.microedition.lcdui.Graphics;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapManager;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.j2me.awt.Border;
import cn.com.albetor.j2me.awt.ButtonStyle;
import cn.com.albetor.j2me.awt.Callback;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.GroupNode;
import cn.com.albetor.j2me.awt.Icon;
import cn.com.albetor.j2me.awt.InputEvent;
import cn.com.albetor.j2me.awt.FrameBorder;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.Screen;
import cn.com.albetor.j2me.awt.Menu;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.ToggleState;
import cn.com.albetor.j2me.awt.ToggleView;
import cn.com.albetor.j2me.net.NetException;
import cn.com.albetor.j2me.net.NetworkConnector;

public class MapBaseScreen extends Screen implements Callback {
	// theme color
	public static int      themeColor = cn.com.albetor.j2me.awt.UiUtils.rgb(90, 176, 239);
	// wait icon
	public static Icon     waitIcon = loadSpriteSheet("/img/wait", 0, 0, 16, 16, 3, 750);
	// default vertical and horizontal padding
	public static int[]    smallPadding = { 5, 3, 5, 3 };
	public static int[]    largePadding = { 10, 5, 10, 5 };
	// theme background
	public static Border   themeFill;
	// global resource
	public static GroupNode skin;
	// global toggle item skin
	public static Border   accentFill;
	public static ButtonStyle buttonStyle;
	// global button skin
	public static ToggleState primaryButtonSkin;
	public static ToggleState secondaryButtonSkin;
	public static ToggleState tertiaryButtonSkin;
	// height of title/bottom bar
	static public int      lineHeight;
	// for handling popup
	Menu                   backPanel;
	
	/**
	 * Single prompt popup, reused by showPrompt and showRegist; appendPromptPanel rewrites its
	 * title and button each time.
	 */
	Menu                   promptPanel;
    /**
     * Set to true only around the showPopup call for the registration prompt, so that prompt alone
     * gets the cancel soft key.
     */
    boolean                cancelOnPrompt;
    boolean				   cancelHiddenOnRegion;
	/**
	 * The screen that was current when initLayout ran; "back:backForelet" returns to it.
	 */
	MapBaseScreen          previousScreen;
	/**
	 * Reply command and request text parked by sendRequest and by "map:last"; "connectOK" resends
	 * them and "accessOK:" or resetState clears them.
	 */
	String                 pendingCommand;
	String				   pendingMessage;
	IconText	        titleBar;

	static {
		new FrameBorder(0xff000000);
		themeFill = new FrameBorder(themeColor);
		// The skin group layers a 2-pixel white frame under the theme fill; menus and prompt
		// titles use it as their background.
		skin = new GroupNode();
		accentFill = new FrameBorder(cn.com.albetor.j2me.awt.UiUtils.rgb(16, 121, 189));
		skin.add(new FrameBorder(0xffffffff, 2));
		skin.add(themeFill);
		buttonStyle = new ButtonStyle(themeColor, 250, 40);
		// All three button skins share one ButtonStyle and differ only in their two text colours.
		primaryButtonSkin = new ToggleState(false, null, buttonStyle);
		primaryButtonSkin.setTextColors(0xffffffff, 0xffff0000);
		secondaryButtonSkin = new ToggleState(false, null, buttonStyle);
		secondaryButtonSkin.setTextColors(0xff000000, 0xffffffff);
		tertiaryButtonSkin = new ToggleState(false, null, buttonStyle);
		tertiaryButtonSkin.setTextColors(0xffffc800, 0xff0000ff);
	}
	
	/** create a hidden menu from pairs of item texts */
    public static Menu createMenu(String[] items, int labelWidth) {
        return createMenuPanel(items, 8, 8, labelWidth);
    }

    /**
     * Items are read as pairs of label then action: {"A","a","B","b"} gives two views, labelled A
     * and B, with actions a and b. An odd trailing label is dropped by the integer division.
     */
    public static Menu createMenuPanel(String[] items, int textSize, int elementGap,
			int labelWidth) {
		Menu popup;
        popup = new Menu();
        popup.setHighlightColor(0x0000ffff);       
        popup.setPadding(2);
        // hide panel title bar
        popup.getTitle().setVisible(false);
        
        // setup button skins
		ToggleView[] itemViews = new ToggleView[items.length / 2];
		int start = 0;

		for (int i = 0; i < itemViews.length; i++) {
			ToggleView titleItemView = new ToggleView(items[start]);
			titleItemView.setFontSize(textSize);
			titleItemView.setGap(elementGap);
			titleItemView.setAction(items[start + 1]);
			// Width is labelWidth counted in line heights, e.g. 6 * 20 = 120 pixels; while
			// lineHeight is still 0 every item gets zero size.
			titleItemView.setSize(labelWidth * lineHeight, lineHeight);
			titleItemView.setListener(secondaryButtonSkin);
			titleItemView.setPadding(smallPadding);
			itemViews[i] = titleItemView;
			start += 2;
		}

		popup.setBackgroundColor(0x00c1e4ff);
        popup.setBackground(skin);
        popup.setItems(itemViews);
        popup.setVisible(false);

        return popup;
	}
    
    /**
     * Reuses the given menu, or makes one when it is null, so repeated prompts keep one popup
     * object. The returned menu is hidden and has one disabled button that carries the action.
     */
    public static Menu appendPromptPanel(Menu menu, String title, String button) {
    	 if (menu == null) {
             menu = new Menu();
         }
         menu.setHighlightColor(0x0000ffff);
         IconText titleView = menu.getTitle();
        titleView.setText(title);
        // Keeps the title 60 pixels narrower than the current page, e.g. 180 on a 240-wide page;
        // measure then lays it out with that limit.
        titleView.getLabel().setMaxWidth(
				desktop.getCurrentPage().getWidth() - 60);
        titleView.setPadding(smallPadding);
        titleView.measure();

        if (titleView.getIcon() == null) {
            titleView.setBorder(skin);
            titleView.setBackgroundColor(0xffffafaf);
        }
        ToggleView confirmButton = new ToggleView();
        confirmButton.setEnabled(false);
        confirmButton.setAction(button);

        menu.setItems(new ToggleView[]{confirmButton});
        menu.setVisible(false);
        return menu;
    }

    /** remember the previous page and register this screen as listener */
    public void initLayout() {
        super.initLayout();
        // The cast needs the current page to be a MapBaseScreen, and it must run before pushPage
        // makes this screen current, or previousScreen would point at itself.
        previousScreen = (MapBaseScreen)desktop.getCurrentPage();
        
        if(MapManager.getInstance() != null){
        	MapManager.getInstance().setListener(this);
        }
        
        // The center popup is cast to CountdownPopup, so any other popup type there would fail
        // here.
        if (desktop.getCenterPopup() != null) {
            CountdownPopup popup = (CountdownPopup)desktop.getCenterPopup();
            popup.setListener((Callback) this);
        }
    }

	public void onKeyEvent(InputEvent event) {
		// For this event type and key code, when a distinct previous screen exists, the event is
		// turned into the back command. It is marked inactive before the base handler sees it.
		if(event.eventType == 11 && event.keyCode == 1048576) {
			// back to last screen
			if(previousScreen != null && previousScreen != this){
				onCommand(this, "back:backForelet");
				event.active = false;
			}
		}
		super.onKeyEvent(event);
	}

	public final void setTitle(String title) {
		// Each call makes a new title bar and adds it, so calling it twice adds a second bar.
		titleBar = new IconText(title, loadIcon("/img/top"));
        titleBar.setLayoutFlags(Graphics.HCENTER);
        titleBar.setSize(getWidth(), lineHeight);
        titleBar.setTextColor(0xffffffff);
        add(titleBar);
    }

    public final void setBottomBar() {
        // create an bottom bar
        IconText bottom = new IconText(loadIcon("/img/btm"));
        bottom.setSize(getWidth(), lineHeight);
        // Anchored to the bottom edge: with height 320 and lineHeight 20 the bar starts at y 300.
        bottom.setPosition(0, getHeight() - lineHeight);
        add(bottom);
    }

    /**
     * show the given popup (or none) and relabel the soft keys to match.
     * @param menu the popup to show, or null to hide the popup
     * @param action the display mode passed to the screen
     */
    public final void showPopup(Menu menu, int action) {
    	super.showPopup(menu, action);
    	// Only promptPanel shows the cancel soft key based on cancelOnPrompt. Any other popup
    	// shows it unless cancelHiddenOnRegion is set. With no popup the labels depend on the
    	// screen's subclass.
    	if (menu != null && menu == promptPanel) {
			desktop.showBottomPopup(null, "确 定");
			desktop.showSidePopup(null, cancelOnPrompt ? "取 消" : null);
		} else if (menu != null) {
			desktop.showBottomPopup(null, "确 定");
			desktop.showSidePopup(null, cancelHiddenOnRegion ? null : "取 消");
		} else {
			if (this instanceof MapScreen) {
				desktop.showBottomPopup(null, "操 作");
			} else if (this instanceof VersionScreen) {
				desktop.showBottomPopup(null, "返 回");
			} else {
				desktop.showBottomPopup(null, "确 定");
			}
			desktop.showSidePopup(null, "菜 单");
        }
    }
    

    /**
     * handle a command string.
     *  
     * @param o optional data belonging to the command
     * @param command the command, such as "map:view" or "error:text"
     */
	public final void handleCommand(Object o, String command) {
		if (command == null) {
			return;
		}
		// popup menu
		if (command.equals("softRightKey")) {
			if (popup == null) {
				if (backPanel == null) {
					return;
				} else {
					showPopup(backPanel, 2);
				}
			} else {
				showPopup(null, 0);
			}
			return;
		} else if (command.equals("closeNet")) {
			// close channel
			if (NetworkConnector.getInstance().getChannel() == null) {
				return;
			}
			if (NetworkConnector.getInstance().getChannel().isOpened()) {
				NetworkConnector.getInstance().getChannel().close();
				NetworkConnector.getInstance().clearChannel();
				onCommand(this, "error:与服务器的连接已经关闭,请重新连接,可能是连接超时或者网络信号差.");
			}
			// close popup
			if (desktop.getCenterPopup().isVisible()) {
				desktop.showCenterPopup(null, null);
			}
			if (!desktop.isKeyEnabled()) {
				desktop.setKeyEnabled(true);
			}
			return;
        } else if (command.equals("setNet")) {
            // open network settings
            SettingsScreen setting = new SettingsScreen();
            setting.initLayout();
            desktop.pushPage(setting);
            return;
        }else if (command.equals("requestRegist")) {
            // All the builder arguments after the type are the -1 or null "not set" values, as in
            // the other request builders here.
            sendRequest(MapProtocol.buildRequest(true, getWidth(), getHeight(), true,
					Integer.parseInt(MapProtocol.netVersion),
					MapProtocol.imageFormat,
					MapDataStore.getInstance().getCityName(), "REGIST_REQ", -1, -1, -1,
					-1, -1, null, null, null, null, null, null, null, null,
					null, null, null, -1, -1, null, null, null, null,
					null, null, null, null, null), command, "REGIST_REQ");
            return;
        }else if (command.equals("showRegist")) {
        	String registMessage;
        	String label = "regist";
        	// A String payload becomes the prompt text and "regist" the button action. Without
        	// one, the default question is shown with "requestRegist", which sends the
        	// registration request first.
        	if( o != null && o instanceof String) {
        		registMessage = (String)o;
        	} else {
        		registMessage = "请问您是否进行软件注册?(不注册也可使用)\n非注册软件只提供部分功能和有限的软件体验次数,具体信息请看其他选项";
        		label = "requestRegist";
        	}
        	promptPanel = appendPromptPanel(promptPanel, registMessage, label);
        	cancelOnPrompt = true;
			showPopup(promptPanel, 1);
			cancelOnPrompt = false;
			return;
        }else if (command.equals("regist")) {
	           	showPopup((Menu)null, 1);
	          	
	          	// The SMS text joins "REGIST", the device name, ":" and the map version; start2
	          	// sends it.
	          	SmsSender smsSender = new SmsSender(MapProtocol.mapTitle, "REGIST" + MapDataStore.getInstance().getDeviceName() + ":" + MapProtocol.mapVersion);
	            smsSender.start2();
	            return;
	    }else if(command.equals("locHelp")){
        	String[] subTitles = new String[]{"本地帮助", "免费试用", "基础操作", "找自己", "查找地名", "上次地图", "地图浏览", "查周边", "Email地图", "详细信息", "添加标注", "城市指南", "行程路径", "其他功能"};
        	MapMenuScreen menu = new MapMenuScreen(subTitles, "locHelp");
        	menu.initLayout();
        	desktop.pushPage(menu);
        	return;
        }else if(command.equals("exit")){
        	// A String payload is shown as the logo text for 1000 ms on the new main menu;
        	// otherwise the splash is shown. The exact "exit" test must stay before the prefix
        	// test below.
        	String back = null;
        	if(o != null && o instanceof String){
        		back = (String)o;
        	}
        	MainMenuScreen menu = new MainMenuScreen();
        	desktop.replacePage(menu);
        	if(back == null){
        		menu.showSplash();
        	}else {
				menu.showLogo(back, 1000);
			}
        	return;
        }else if(command.startsWith("exit")){
        	MainMenuScreen menu = new MainMenuScreen();
        	desktop.replacePage(menu);
        	// Skips "exit" and one separator character: "exit:bye" shows "bye".
        	menu.showLogo(command.substring(5, command.length()), 1000);
        	return;
        }
			// map operation
			if (command.startsWith("map:")) {
				// Only the second field is used: "map:view" passes "view".
				String[] cmd = StringUtil.split(command, ":");
				handleMapCommand(cmd[1]);
				return;
			}

			// back operation
			if (command.startsWith("back:")) {
				String[] cmd = StringUtil.split(command, ":");
				handleBackCommand(o, cmd[1]);
				return;
			}

			// find operation
			if (command.startsWith("find:")) {
				String[] cmd = StringUtil.split(command, ":");
				handleFindCommand(cmd[1]);
				return;
			}

			// share
			if (command.startsWith("sendTo:")) {
				String[] cmd = StringUtil.split(command, ":");
				// The second field must be a decimal integer, or parseInt throws
				// NumberFormatException.
				int operation = Integer.parseInt(cmd[1]);
				ShareFriendForm form = new ShareFriendForm(operation);
				desktop.showForm(form);
				return;
			}

			if (command.startsWith("sendMessageToFriend:")) {
				showPopup((Menu) null, 1);

				String[] cmd = StringUtil.split(command,
						":");
				// The text is everything after the number, ':' included (it carries "http://").
				SmsSender smsSender = new SmsSender(cmd[1], command.substring("sendMessageToFriend:".length() + cmd[1].length() + 1));
				smsSender.start2();
				return;
			}

			// help 
			if (command.equals("help")) {
				sendRequest(MapProtocol.buildRequest(true, getWidth(), getHeight(), true,
						Integer.parseInt(MapProtocol.netVersion),
						MapProtocol.imageFormat,
						MapDataStore.getInstance().getCityName(), "HELP_REQ", -1, -1, -1,
						-1, -1, null, null, null, null, null, null, null, null,
						null, null, null, -1, -1, null, null, null, null,
						null, null, null, null, null),
						command, "HELP_REQ");
				return;
			}
			
			// about
			if (command.equals("about")) {
				VersionScreen view = new VersionScreen("轻松地图\n" + "V1.1.0\n"
						+ "示例企业\n" + "欢迎浏览我们的网站\n"
						+ "www.maps.example\n" + "服务热线\n" + "010-12345678\n"
						+ "服务信箱\n" + "support@mail.example\n" + "service@mail.example");
				view.initLayout();
				desktop.pushPage(view);
				return;
			}

			// recover bottom menu
			if (command.equals("backOK")) {
				// Restores the soft keys of a screen returned to by "back:backForelet"; like
				// "error:" and "connectOK" it does not return early.
				desktop.showBottomPopup(null, "确 定");
				desktop.showSidePopup(null, "菜 单");
			} else if (command.startsWith("error:")) {
				showPrompt(command.substring("error:".length(), command.length()), "hidden");
			} else if (command.startsWith("connectOK")) {
				// Replays the request parked by sendRequest while the channel was closed, with the
				// type still held by the map manager.
				sendRequest(pendingMessage, pendingCommand, MapManager.getInstance().getRequestType());
			} else if (command.startsWith("accessOK:")) {
				String deviceId = command.substring("accessOK:".length());
				// A successful access ends the pending request by clearing the parked pair.
				pendingCommand = null;
				pendingMessage = null;
				return;
			} else if (command.startsWith("accessFail:")) {
				String problem = command.substring("accessFail:".length());
				String defaultProblem =  "网络传输错误,请重新连接";
				// When an exception comes with the command, the first space-separated word of its
				// message is appended to the default text.
				if(o instanceof Exception){
					Exception e = (Exception)o;
					String message = e.getMessage();
					
					String[] words = StringUtil.split(message, " ");
					String errorMsg = words[0];
					defaultProblem += "," + errorMsg;
				}
				showPrompt(defaultProblem, "hidden");
				return;
			} else {
				// Any command not matched above just closes the current popup.
				showPopup((Menu)null, 0);
			}
		}

	public final void handleMapCommand(String command) {

		if (command.equals("select")) {
			MapBrowseForm mapForm = new MapBrowseForm();
			mapForm.initLayout();
			desktop.pushPage(mapForm);
			return;
		} else if (command.equals("changeCity")) {
			// The reply command differs from the request type, so the answer is reported as
			// "changeCityOK".
			sendRequest(MapProtocol.buildRequest(true, getWidth(), getHeight(), true,
					Integer.parseInt(MapProtocol.netVersion),
					MapProtocol.imageFormat,
					MapDataStore.getInstance().getCityName(), "CHANGEAREA_REQ", -1, -1, -1,
					-1, -1, null, null, null, null, null, null, null, null,
					null, null, null, -1, -1, null, null, null, null, null,
					null, null, null, null), "changeCityOK", "CHANGEAREA_REQ");
			return;
		} else if (command.equals("view")) {
			// The map image is requested two line heights shorter than the screen, leaving room
			// for the title and bottom bars.
			sendRequest(MapProtocol.buildRequest(true, getWidth(), getHeight() - lineHeight * 2, true,
							Integer.parseInt(MapProtocol.netVersion),
							MapProtocol.imageFormat,
							MapDataStore.getInstance().getCityName(), "LOOKCITY_REQ", -1,
							-1, -1, -1, -1, null, null, null, null, null, null,
							null, null, null, null, null, -1, -1, null, null,
							null, null, null, null, null, null, null),
							"viewMapOK", "LOOKCITY_REQ");
			return;
		} else if (command.equals("last")) {
			// Keys are locked while the stored map loads. Every path out of this branch shows the
			// center popup as closed and unlocks the keys again.
			desktop.showCenterPopup(waitIcon, "正在数据库中读取上次地图");
			desktop.setKeyEnabled(false);

			String name = MapDataStore.getInstance().getSubtitle();
			DataStream stream = MapDataStore.getInstance().getFavorite();
			if (name == null || name.length() == 0 || stream == null) {
				desktop.showCenterPopup(null, null);
				desktop.setKeyEnabled(true);
				onCommand(this, "error:数据库中没有上次地图信息");
				return;
			}

			// The manager may not exist yet when no request has been sent, so it is created and
			// made to report to this screen.
			if (MapManager.getInstance() == null) {
				// initialize manager
				MapManager.init();
				MapManager.getInstance().setListener(this);
			}

			MapManager.getInstance()
					.setRequestType("LOOKCITY_REQ");
			pendingCommand = "viewMapOK";
			// The stored subtitle is parked as the message with "viewMapOK", the same reply
			// command as a fresh "map:view".
			pendingMessage = name;
			MapManager.getInstance().handleData(stream);
			// No reply comes over a channel to do it, so the wait popup is closed and keys are
			// re-enabled here, as BaseChannel does after a reply.
			desktop.showCenterPopup(null, null);
			desktop.setKeyEnabled(true);
			return;
		} 
	}
		
	public final void handleBackCommand(Object o, String command) {

		if (command.equals("menu")) {
			MainMenuScreen mainMenu = new MainMenuScreen();
			mainMenu.onCommand(o, "hidden");
			desktop.replacePage(mainMenu);
			return;
		} else if (command.equals("backForelet")) {
			// Without a previous screen the back command becomes an error prompt.
			if (previousScreen == null) {
				onCommand(this, "error:没有上一级界面");
				return;
			}
			// The previous screen is pushed and told "backOK" first, then the map manager reports
			// to it. Only after that does resetState run on this screen.
			desktop.pushPage(previousScreen);
			previousScreen.onCommand(o, "backOK");
			
			if (MapManager.getInstance() != null) {
				MapManager.getInstance().setListener(previousScreen);
			}
			
			resetState();
			// Any visible side panel is hidden so it does not stay over the returned screen.
			if (desktop.getLeftPanel().isVisible()) {
				desktop.getLeftPanel().setVisible(false);
			}
			if (desktop.getRightPanel().isVisible()) {
				desktop.getRightPanel().setVisible(false);
			}
			return;
		}
	}
	
	public final void handleFindCommand(String command) {

		// "me" is accepted and ignored.
		if (command.equals("me")) {
			return;
		} else if (command.equals("where")) {
			MainScreen mapForm = new MainScreen();
			mapForm.initLayout();
			desktop.pushPage(mapForm);
			return;
		} else if (command.equals("way")) {
			RouteForm mapForm = new RouteForm();
			mapForm.initLayout();
			desktop.pushPage(mapForm);
			return;
		} else if (command.equals("haveVisit")) {
			// show recent map titles as a menu
			String requestType = "DOWNSELECTPLACE_REQ";
			
			// Recent places open with a route request type when the route form opened this screen,
			// and with a place request type otherwise.
			if(previousScreen instanceof RouteForm){
				requestType = "FINDROUTE_REQ";
			}
			
			String[] names = MapDataStore.getInstance().getRecentNames();
			// A header label goes first, so three recent names give a four-item menu.
			String[] items = new String[names.length + 1];
			items[0] = "曾经访问过的地址";
			System.arraycopy(names, 0, items, 1, names.length);

			MapMenuScreen menu = new MapMenuScreen(items, requestType);
			menu.initLayout();
			desktop.pushPage(menu);
			return;
			
		} else if(command.equals("around")){
			// The request is built with "CHECKAROUNT_REQ", while the map manager is given
			// "LOOKCITY_REQ" and the reply command is "findAround".
			sendRequest(MapProtocol.buildRequest(true, getWidth(), getHeight() - lineHeight * 2, true,
							Integer.parseInt(MapProtocol.netVersion),
							MapProtocol.imageFormat,
							MapDataStore.getInstance().getCityName(), "CHECKAROUNT_REQ", -1,
							-1, -1, -1, -1, null, null, null, null, null, null,
							null, null, null, null, null, -1, -1, null, null,
							null, null, null, null, null, null, null),
							"findAround", "LOOKCITY_REQ");
			return;
		}
	}
	
	/**
	 * Closes this screen's popup and drops its parked request once the user has gone back from
	 * it. Only the base popup handling runs, so the soft keys of the screen now shown stay as set.
	 */
	private void resetState() {
		super.showPopup((Menu) null, 0);
		pendingCommand = null;
		pendingMessage = null;
	}

	/**
	 * Adds the given (hidden) popup menus to this screen up front, as the screens do with
	 * backPanel; showPopup then only makes one visible.
	 */
	public final void setPopupMenus(Menu[] menus) {
		// A null array throws NullPointerException; an empty one adds nothing.
		for (int i = 0; i < menus.length; i++) {
			add(menus[i]);
		}
	}

	public final void showPrompt(String text, String button){
		promptPanel = appendPromptPanel(promptPanel, text, button);
		showPopup(promptPanel, 1);
	}

	/**
	 * Send request message, connecting first if there is no open channel.
	 * 
	 * @param message the request to send
	 * @param command the command reported back when the answer arrives
	 * @param mapRequest the request type for the map manager
	 */
	public final void sendRequest(String message, String command, String mapRequest) {
		// Any null or empty argument fails at once: the key is released and an error prompt is
		// shown, and nothing is parked.
		if(message == null || command == null || mapRequest == null || message.length() == 0 || command.length() == 0 || mapRequest.length() == 0){
			desktop.releaseKey();
			onCommand(this, "error:发送命令为空,传送失败");
			return;
		}
		
		// Keys stay locked from here until the reply, or until a closing path such as "closeNet"
		// unlocks them.
		desktop.setKeyEnabled(false);
		// With no open channel, the request is only parked: the connector reports to the map
		// manager, and the manager reports to this screen. The parked pair is sent later by
		// "connectOK".
		if (NetworkConnector.getInstance().getChannel() == null
				|| !(NetworkConnector.getInstance().getChannel()
						.isOpened())) {
			// start NetworkConnector
			MapManager.getInstance().setListener(this);
			MapManager.getInstance().setRequestType(mapRequest);
			pendingMessage = message;
			pendingCommand = command;
			NetworkConnector.getInstance().setListener(
					MapManager.getInstance());
			desktop.showCenterPopup(MapBaseScreen.waitIcon,
					"网络连接中");
			NetworkConnector.getInstance().startConnection();
			return;
		}
		
		// transport
		MapManager.getInstance().setRequestType(mapRequest);
		pendingMessage = message;
		pendingCommand = command;
		showPopup((Menu)null, 0);
		desktop.showCenterPopup(MapBaseScreen.waitIcon,
				"信息发送中");
		MapDataStore.getInstance().setSubtitle(message);
		desktop.releaseKey();
		// The wire form is the message bytes encoded by MapProtocol.unscramble, not the plain
		// text.
		byte[] content = MapProtocol.unscramble(message.getBytes());
		NetworkConnector.getInstance().send(
				new DataStream(content), command);
	}

	public final void onUpdate(Object o) {
	}

	/**
	 * Index 1 opens a map screen unless this already is one. Index 17 closes the network, and
	 * index 16 shows the registration prompt with o as its text. Other indexes are ignored.
	 */
	public void onIndexChange(Object o, int index) {
		if (index == 1) {
			if (!(this instanceof MapScreen)) {
				MapScreen nextForm = new MapScreen();
				nextForm.initLayout();
				desktop.pushPage(nextForm);
			}
			return;
		} else if (index == 17) {
			onCommand(o, "closeNet");
			return;
		} else if (index == 16) {
			// o must be a String or null here, or the cast throws ClassCastException.
			onCommand((String)o, "showRegist");
			return;
		}
	}

	public void onSelect(Object o, int type, Object data) {
		// Type 2 shows data as a text screen. Type 3 shows data as menu labels, with o as the
		// request type. Other types are ignored.
		if (type == 2) {
			// show text content
			final String content = (String) data;
			VersionScreen view = new VersionScreen(content);
			view.initLayout();
			desktop.pushPage(view);
			return;
		} else if (type == 3) {
			// show menu options
			final String[] labels = (String[]) data;
			String requestType = (String)o;
			MapMenuScreen menu = new MapMenuScreen(labels, requestType);
			menu.initLayout();
			desktop.pushPage(menu);
			return;
		}
	}
	
	public void onAction(Object title, int type, Object text, Object entries, Object o) {
	        if (type == 18) {
	        	// flight list
	        	String routeTitle = (String)title;
	        	String message = (String)text;
	        	message.length();
	        	String[] routes = (String[])entries;
	        	MapBaseScreen screen;      	
	        	// Routes come in triples, and any other count is ignored. Field 2 of each triple
	        	// is the menu label, field 1 goes into the fly message, and field 0 is not used.
	        	if(routes.length % 3 != 0){
	        		return ;
	        	}
	        	
	        	// Six entries give a header plus two labels, and two fly messages.
	        	String[] items = new String[routes.length / 3 + 1];
	        	items[0] = routeTitle;
	        	String[] flyMessages = new String[routes.length / 3];
	        	for(int i = 1, j = 0; i < items.length; i++, j++){
	        		items[i] = routes[j * 3 + 2];
	        		// The message takes the label's first five and last five characters: a label
	        		// "ABCDE-VWXYZ" gives "fly&ABCDE&VWXYZ&". Field 1 of its triple is added in
	        		// the next loop. Labels shorter than five characters throw
	        		// StringIndexOutOfBoundsException.
	        		flyMessages[j] = "fly&" + items[i].substring(0, 5) + "&" + items[i].substring(items[i].length() - 5, items[i].length()) + "&";
	        	}
	        	
	        	for(int i = 0; i < flyMessages.length; i++){
	        		flyMessages[i] = flyMessages[i] + routes[i * 3 + 1];
	        	}
	        	
	        	// With no routes, a text screen says there is no flight information instead of an
	        	// empty menu.
	        	if(flyMessages.length == 0){
	        		VersionScreen view = new VersionScreen( "没有具体的航班信息,请选择新的目的地和出发地.", "航班信息");
	        		view.initLayout();
	        		screen = view;
	        	}else {
	        		MapMenuScreen routeMenu = new MapMenuScreen(items, "HANGBANXINXI_REQ");
	        		routeMenu.initLayout();
	        		routeMenu.updateItems(flyMessages);
	        		screen = routeMenu;
				}
	        	desktop.pushPage(screen);
	        	return;
	        } else if (type == 19) {
	        	String message = (String) text;
	            // An empty message shows nothing.
	            if (message.length() == 0) {
	            	return ;
				}
				final VersionScreen flyForm = new VersionScreen(message, (String)title);
				flyForm.initLayout();
				desktop.pushPage(flyForm);
				return;
			} else if (type == 14 || type == 15) {
				String traceTitle = (String)title;
				String traceMsg = (String)text;
				// An empty message is treated as absent, so only entries decide what is shown.
				if(traceMsg.length() == 0){
					traceMsg = null;
				}
				
				String[] traces = (String[])entries;
				// trim the entries, stopping at the first blank one
				boolean hasBlank = false;
				// Trimming stops at the first blank entry, so entries after it keep their spaces.
				for (int i = 0; i < traces.length; i++) {
					traces[i] = traces[i].trim();
					if (traces[i].length() == 0) {
						hasBlank = true;
						break;
					}
				}

				MapBaseScreen screen;
				// A message with no entries becomes a text screen. With no entries and no message,
				// nothing is shown.
				if (traceMsg != null && traces.length == 0) {
					VersionScreen view = new VersionScreen(traceMsg, traceTitle);
					view.initLayout();
					screen = view;
				} else {
					if (traces.length == 0) {
						return;
					}
					if (hasBlank) {
						// show the non-blank entries as plain text, after the message if there is one
						for (int i = 0; i < traces.length; i++) {
							if (traces[i].length() != 0) {
								// Non-blank entries are joined by newlines after the message, e.g.
								// message "M" and entries "a", "", "b" give "M\na\nb".
								traceMsg = (traceMsg == null ? "" : traceMsg + "\n") + traces[i];
							}
						}
						VersionScreen view = new VersionScreen(traceMsg, traceTitle);
						view.initLayout();
						screen = view;
					} else {
						MapMenuScreen traceMenu = null; 
						// Entries are read as triples, and a remainder is dropped: seven entries
						// give a header plus the labels at 2 and 5. The links come from entries 1
						// and 4.
						String[] traceItems = new String[traces.length / 3 + 1];
						for(int i = 0; i < traces.length / 3; i++){
							traceItems[i + 1] = traces[i * 3 + 2];
						}
						traceItems[0] = traceTitle;
		        		// The request type of the menu depends on the type: 14 and 15 each have
		        		// their own.
		        		if(type == 14){
		        			traceMenu = new MapMenuScreen(traceItems, "LIUNANZINAN_REQ");
		        		}else if(type == 15){
		        			traceMenu = new MapMenuScreen(traceItems, "HELP_REQ");
		        		}
		        		           		
		        		if(traceMenu == null){
		        			throw new NetException(NetException.ERR_PROTOCOL);
		        		}
		        		
		        		traceMenu.initLayout();

						String[] roadItems = new String[traces.length / 3];
						for (int i = 0; i < roadItems.length; i++) {
							// Each item's content is field 1 of its triple, marked with the
							// "html:" prefix.
							roadItems[i] = "html:" + traces[i * 3 + 1];
						}
						traceMenu.updateItems(roadItems);
						screen = traceMenu;
					}
				}

				desktop.pushPage(screen);
			}

			return;
    }
}
