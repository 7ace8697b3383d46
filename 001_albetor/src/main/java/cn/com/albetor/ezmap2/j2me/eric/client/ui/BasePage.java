/*
 * Base screen for the application's pages. It builds a fixed frame: a title bar at the top, a
 * two-cell bar at the bottom (`headerBar`), a content panel between them, and an inset list panel
 * holding a `contentSlider` that scrolls. It also holds the shared icons, pens and palette, and
 * offers static builders for menus and item grids. It turns string commands and numeric message
 * types into navigation, dialogs, network requests and new screens. Each page records the page
 * that was in front when it was laid out as `parentPage`, and `goBack` returns to it. Soft key
 * labels are recomputed in `showDialog` from the open dialog and the page subclass.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.core.MessageSender;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.node.MultiFieldForm;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.node.TextInputForm;
import cn.com.albetor.j2me.eric.draw.Border;
import cn.com.albetor.j2me.eric.draw.BevelBox;
import cn.com.albetor.j2me.eric.draw.BorderedImageIcon;
import cn.com.albetor.j2me.eric.draw.FrameAnimation;
import cn.com.albetor.j2me.eric.draw.Icon;
import cn.com.albetor.j2me.eric.draw.RectFrameIcon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.node.ItemListNode;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.node.ScrollBar;
import cn.com.albetor.j2me.eric.node.ScrollNode;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.node.SelectorNode;
import cn.com.albetor.j2me.eric.node.StyledNode;
import cn.com.albetor.j2me.eric.utils.DataBuffer;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.LookupTable;
import cn.com.albetor.j2me.eric.utils.NodeLayout;
import cn.com.albetor.j2me.eric.utils.NodeOrderComparator;
import cn.com.albetor.j2me.eric.utils.StringUtil;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public abstract class BasePage extends Screen2 {
	public static Icon tabIcon = null;
	public static Icon arrowIcon = null;
	public static Icon checkIcon = null;
	public static Icon selectIcon = null;
	public static Icon closeIcon = null;
	public static Icon hintIcon = null;
	public static Icon personIcon = createAnimation("/person", 0, 0, 11, 24, 2, 500);
	public static Icon turnIcon;
	public static TextLabel cityLabel;
	public static Border whitePen;
	public static Border blackPen;
	public static Border redPen;
	public static Border plainStyle;
	public static int backgroundColor;
	public static int textColor;
	public static int highlightColor;
	public static int borderColor;
	public static int focusColor;
	/**
	 * Margin array shared by reference among the menu builders, popup headers and the title label.
	 */
	public static final int[] alignOrder;
	public static int gapSize;
	/**
	 * Set only while `showPopupWithMode` runs with `hasOk`; `showDialog` reads it to give the
	 * popup a cancel right key.
	 */
	boolean confirmMode;
	/**
	 * When true, dialogs other than `popupMenu` get no right soft key label.
	 */
	boolean okOnlyMode;
	SelectorNode optionsMenu;
	IconText titleLabel;
	public Node contentPanel;
	/**
	 * Message popup, created by the first `addLabeledItem` call and refilled with new text and
	 * command on each later popup.
	 */
	SelectorNode popupMenu;
	Node contentSlider;
	/**
	 * The page that was the forelet when `layout` ran, or null. `goBack` returns to it, and
	 * `dispose` cascades through it.
	 */
	BasePage parentPage;
	Node headerBar;
	Node listPanel;
	/**
	 * Stays null until `enableScrollBar` finds the slider taller than `listPanel`; `handleEvent`
	 * and `setFocusedNode` skip scrolling while it is null.
	 */
	ScrollBar scrollBar;
	/**
	 * Backdrop created on the first `popupMenu` display; it is hidden again when `showDialog`
	 * closes the dialog.
	 */
	Node overlay;
	/**
	 * Reference y combined with the touch y and the title height to get the drag distance in
	 * `handleEvent`.
	 */
	private int dragAnchorY;

	static {
		createAnimation("/person", 22, 0, 11, 24, 2, 500);
		createAnimation("/person", 44, 0, 11, 24, 2, 500);
		turnIcon = createAnimation("/turn", 0, 0, 16, 16, 12, 1000);
		cityLabel = new TextLabel();
		cityLabel.setText("当前城市");
		cityLabel.setTextColor(0xffff0000);

		whitePen = new RectFrameIcon(0xffffffff, 1);
		blackPen = new RectFrameIcon(0xff000000, 1);
		redPen = new RectFrameIcon(0xffff0000, 2);
		plainStyle = new BevelBox();
		new BevelBox(1);
		backgroundColor = 0xdefbde;
		textColor = 0x539d04;
		highlightColor = 0xbed456;
		borderColor = 0x3e6e0a;
		focusColor = 0xdb560e;
		alignOrder = new int[] { 3, 2, 1, 0 };
		gapSize = 10;
	}
	
	/**
	 * Callers always get a non-null `Icon`. If `imageLoader` finds no image, an empty `Icon` is
	 * returned; otherwise a `BorderedImageIcon` cut from the given region of the image.
	 */
	public static Icon createIcon(String file, int startX, int startY, int width, int height) {
        Image image;
        if ((image = imageLoader.loadImage(file)) == null) {
            return new Icon();
        }
        return new BorderedImageIcon(image, startX, startY, width, height);
    }

	/**
	 * Builds a hidden vertical menu from alternating label and command entries, e.g.
	 * `{"A","cmdA","B","cmdB"}` gives two items. Every item gets the width of the widest label
	 * measured with the default font plus 8, so the items line up in one column. Z 0xffff keeps
	 * the list above ordinary nodes, and its header is hidden.
	 */
	protected static SelectorNode createMenuList(String[] commandAndText) {
		int itemWidth = 0;
		for (int i = 0; i < commandAndText.length / 2; ++i) {
			itemWidth = LookupTable.max(
					NodeLayout.measureString(TextLabel.defaultFont,
							commandAndText[i * 2]), itemWidth);
		}
		itemWidth += 8;
		ItemListNode list = new ItemListNode();
		list.setZ(0xffff);
		list.setCellGap(0);
		list.getHeader().setVisible(false);
		// Integer division drops an unpaired trailing entry: an array of length 5 gives 2 items.
		StyledNode[] children = new StyledNode[commandAndText.length / 2];
		int j = 0;
		int k = 0;

		// `j` indexes the items and `k` is the start of its label/command pair, so `k` always
		// equals `2*j`.
		while (j < children.length) {
			children[j] = new StyledNode(commandAndText[k]);
			children[j].setCommand(commandAndText[k+1]);
			children[j].measure();
			children[j].setSize(itemWidth, children[j].getHeight());
			children[j].setContentAlign(1);
			children[j].setMaxLines(1);
			children[j].setMargin(alignOrder);
			children[j].setFocusBackColor(highlightColor);
			children[j].setFocusBorder(blackPen);
			children[j].setTextColor(borderColor);
			children[j].setFocusTextColor(focusColor);
			j++;
			k += 2;
		}

		list.setItems(children);
		list.setVisible(false);
		list.setBorder(blackPen);
		list.setBackColor(backgroundColor);
		return list;
	}

	/**
	 * Turns the popup into a message box. The header shows the title text, and the single item is
	 * invisible and only carries the command. A null popup gets a new `ItemListNode`. A passed one
	 * must be an `ItemListNode` or the casts throw. Its previous items are replaced.
	 */
	protected static SelectorNode addLabeledItem(SelectorNode popup,
			String title, String command) {
		if (popup == null) {
			popup = new ItemListNode();
		}

		popup.setZ(0xffff);
		IconText itemHeader = ((ItemListNode) popup).getHeader();
		itemHeader.setText(title);

		// Wraps the message at screen width minus two font heights. For example, width 176 with a
		// 16-pixel font wraps at 144.
		itemHeader.getTextComponent().setWrapWidth(app.getForelet().getWidth() - TextLabel.defaultFont.getHeight() * 2);
		itemHeader.setMargin(alignOrder);
		itemHeader.setTextStyle(focusColor);
		itemHeader.measure();
		StyledNode  item = new StyledNode();
		item.setVisible(false);
		item.setCommand(command);
		((ItemListNode) popup).setItems(new StyledNode[] { item });
		popup.setVisible(false);
		popup.setBackColor(highlightColor);
		popup.setBorder(blackPen);

		return popup;
	}

	/**
	 * The order is required: `buildBody` reads the title and bottom bar heights, and
	 * `buildListPanel` reads `contentPanel`. Calling them in another order dereferences a null
	 * field.
	 */
	protected final void initLayout(String title) {
		buildTitle(title);
		buildHeader();
		buildBody();
		buildListPanel();		
	}

	/**
	 * Places the bar at the bottom edge, `barHeight` tall from the settings. It holds two
	 * half-width cells, the right one at x = width/2 and the left one at the default position. For
	 * a 240-pixel screen each cell is 120 wide. It is added after the title, so `buildBody` can
	 * subtract its height.
	 */
	protected final void buildHeader() {
		headerBar = new Node();
		headerBar.setSize(getWidth(), MapController.instance.getSettings().barHeight);
		headerBar.setPosition(0, getHeight() - MapController.instance.getSettings().barHeight);
		headerBar.setBackColor(textColor);
		headerBar.setBorder(plainStyle);

		IconText itemRight = new IconText();
	    itemRight.setBorder(plainStyle);
		itemRight.setSize(headerBar.getWidth() / 2,headerBar.getHeight());
		itemRight.setPosition(headerBar.getWidth() / 2, 0);
		headerBar.addChild(itemRight);

		IconText itemLeft = new IconText();
		itemLeft.setBorder(plainStyle);
		itemLeft.setSize(headerBar.getWidth() / 2,headerBar.getHeight());
		headerBar.addChild(itemLeft);

		addChild(headerBar);
	}

	/**
	 * Insets `listPanel` 5 pixels at the top and 10 in total height inside `contentPanel`, and
	 * orders its children with `NodeOrderComparator`. `contentSlider` starts the same size as
	 * `listPanel`. Scrolling moves it vertically and `enableScrollBar` narrows it.
	 */
	protected final void buildListPanel() {
		listPanel = new Node();
		listPanel.setSize(contentPanel.getWidth(), contentPanel.getHeight() - 10);
		listPanel.setPosition(listPanel.getX(), 5);
		listPanel.setChildOrder(NodeOrderComparator.getInstance());
		contentPanel.addChild(listPanel);
		contentSlider = new Node();
		contentSlider.setSize(listPanel.getWidth(), listPanel.getHeight());
		listPanel.addChild(contentSlider);
	}  

	/**
	 * A null title falls back to the fixed default title string. The label spans the full width at
	 * `barHeight` height and is added as a direct child of the page.
	 */
	protected void buildTitle(String title) {
		titleLabel = new IconText();
		titleLabel.setText(title != null ? title : "轻松地图2 标准版");
		titleLabel.setMargin(alignOrder);
		titleLabel.setTextStyle(0xffffffff);
		titleLabel.setBorder(whitePen);
		titleLabel.setBackColor(textColor);
		titleLabel.setSize(getWidth(), MapController.instance.getSettings().barHeight);
		addChild(titleLabel);
	}
	
	/**
	 * Fills the space between title and bottom bar. For example, height 320 with 24-pixel bars
	 * gives a panel 272 tall at y = 24.
	 */
	protected final void buildBody() {
		contentPanel = new Node();
		contentPanel.setPosition(0, titleLabel.getHeight());
		contentPanel.setSize(getWidth(), getHeight() - titleLabel.getHeight() - headerBar.getHeight());
		contentPanel.setBackColor(backgroundColor);
		contentPanel.setBorder(blackPen);
		addChild(contentPanel);
	}   

	/**
	 * Builds a three-column grid from label/command pairs, using `menuIcons[i]` for item `i`, so
	 * `menuIcons` needs at least as many entries as pairs. Each cell is squared to its larger
	 * side. The gap comes from item 0 alone, giving four equal gaps around three columns. Then x =
	 * gap + col*(gap + w) and y = row*h + 5. With a 240-wide panel and 60-pixel items, gap = (240
	 * - 180)/4 = 15, so item 4 (row 1, column 1) lands at x = 90, y = 65.
	 */
	public static StyledNode[] createIconItems(Icon[] menuIcons,
			String[] menuItems, Node menuPanel) {
		StyledNode[] items = new StyledNode[menuItems.length / 2];
		int gap = 0;
		
		for (int i = 0; i < items.length; ++i) {
			items[i] = new StyledNode(menuItems[i * 2], menuIcons[i]);			
			items[i].setCommand(menuItems[i*2 + 1]);
			items[i].setMaxLines(2);
			items[i].setContentAlign(4);			
			items[i].setMargin(alignOrder);
			items[i].setIndex(i);
			items[i].setTextColor(borderColor);
			items[i].setFocusTextColor(focusColor);
			items[i].setFocusBackColor(highlightColor);
			items[i].setFocusBorder(blackPen);
			items[i].measure();
			// make the cell square
			if (items[i].getWidth() > items[i].getHeight())
				items[i].setSize(items[i].getWidth(), items[i].getWidth());
			else
				items[i].setSize(items[i].getHeight(), items[i].getHeight());

			if (i == 0) {
				gap = (menuPanel.getWidth() - 3 * items[0].getWidth()) / 4;
			}

			// three items per row
			items[i].setPosition(
					gap + i % 3 * gap + i % 3 * items[i].getWidth(), i
							/ 3 * items[i].getHeight() + 5);
		}	
		
		menuPanel.addChildren(items);
		return items;
	}

	/**
	 * Stacks items top to bottom at x = 5, each `panelWidth - 10` wide and at least `barHeight`
	 * tall. Text wraps at `panelWidth - 12`. `maxLine` serves as both the line limit and the
	 * content align value. With `barHeight` 24 and three short items, `posY` ends at 72. The panel
	 * only grows, to `posY`, when the stack exceeds its height; it never shrinks.
	 */
	public static StyledNode[] createTextItems(String[] menuItems,
			Node menuPanel, int maxLine) {
		StyledNode[] items = new StyledNode[menuItems.length / 2];
		int[] margins = { 15, 3, 3, 3 };
		int posY = 0;
		for (int i = 0; i < items.length; ++i) {
			items[i] = new StyledNode(menuItems[i * 2]);
			items[i].setCommand(menuItems[i*2 + 1]);
			items[i].setMaxLines(maxLine);
			items[i].setContentAlign(maxLine);
			items[i].setIndex(i);
			items[i].getTextComponent().setWrapWidth(
					menuPanel.getWidth() - 12);
			items[i].setMargin(margins);
			items[i].setTextColor(borderColor);
			items[i].setFocusTextColor(focusColor);
			items[i].setFocusBackColor(highlightColor);
			items[i].setFocusBorder(blackPen);
			items[i].measure();
			if (items[i].getHeight() > MapController.instance.getSettings().barHeight)
				items[i].setSize(menuPanel.getWidth() - 10,
						items[i].getHeight());
			else
				items[i].setSize(menuPanel.getWidth() - 10,
						MapController.instance.getSettings().barHeight);
			items[i].setPosition(5, posY);
			posY += items[i].getHeight();
		}
		menuPanel.addChildren(items);
		if (posY > menuPanel.getHeight()) {
			menuPanel.setSize(menuPanel.getWidth(), posY);
		}
		return items;
	}

	/**
	 * Returns false and changes nothing when the content fits. Otherwise it adds a 10-pixel bar at
	 * the right edge of `listPanel`. On the first call it also narrows the slider by 10. Later
	 * calls replace the old bar without narrowing again. The thumb height is `listHeight² /
	 * sliderHeight`, e.g. list 200 and slider 400 give a 100-pixel thumb.
	 */
	public final boolean enableScrollBar() {
		if (contentSlider.getHeight() > listPanel.getHeight()) {
			if (scrollBar != null) {
				listPanel.removeChild(scrollBar);
			} else {
				// the content makes room for the bar once
				contentSlider.setSize(contentSlider.getWidth() - 10, contentSlider
						.getHeight());
			}

			scrollBar = new ScrollBar(10,
					listPanel.getHeight(), contentSlider.getHeight());
			scrollBar.setPosition(listPanel.getWidth() - 11, 0);
			scrollBar.setDuration(1000);
			scrollBar.getBar().setPosition(0, 0);
			int barHeight = listPanel.getHeight() * listPanel.getHeight()
					/ contentSlider.getHeight();
			scrollBar.getBar().setSize(10, barHeight);
			scrollBar.setZ(-1);
			scrollBar.setBorder(blackPen);
			scrollBar.getBar().setBackColor(highlightColor);
			scrollBar.getBar().setBorder(blackPen);
			listPanel.addChild(scrollBar);
			return true;
		}

		return false;
	}

	/**
	 * The "hidden" command matches no `handleCommand` branch, so confirming such a popup falls
	 * through to the final branch that just closes the dialog.
	 */
	protected final void showHiddenPopup(String msg) {
		showPopupWithMode(msg, "hidden", false);
	}

	protected final void showPopup(String msg, String proc) {
		showPopupWithMode(msg, proc, false);
	}

	/**
	 * `confirmMode` is raised only around the `showDialog` call, so `showDialog`'s popup branch
	 * sees it and offers a cancel key. It is reset right after, so later popups default to OK
	 * only.
	 */
	protected final void showPopupWithMode(String msg, String proc,
			boolean hasOk) {
		popupMenu = addLabeledItem(popupMenu, msg, proc);
		if (hasOk)
			confirmMode = true;
		showDialog(popupMenu, 1);

		if (hasOk)
			confirmMode = false;
	}

	/**
	 * The left key is hidden whenever the title bar is visible, which is the busy state set by
	 * `onCommand` type 22.
	 */
	public static void setLeftSoftKey(String item) {
		app.setLeftSoftKey(null, item);
		app.getLeftSoftKey().setVisible(
				!app.getTitleBar().isVisible());
	}
    /**
     * While the title bar is visible the right key is forced to the cancel label, whatever item is
     * passed.
     */
    public static void setRightSoftKey(String item){

		app.setRightSoftKey(null, app.getTitleBar()
				.isVisible() ? "取 消" : item);

    }
	/**
	 * Dispatches string commands. Exact names are checked first; then `$name:` prefixes whose
	 * remainder is the payload. The bare `$findAround:` and `$findPlace:` are matched exactly
	 * before the `$findPlace:` prefix test, so only a `$findPlace:` with a suffix takes the result
	 * path. Null is ignored, and any unmatched command closes the current dialog in mode 0.
	 */
	protected final void handleCommand(Object arg, String command) {
		if (command == null) {
			return;
		} else if (command.equals("softRightKey")) {
			// Closes an open dialog; otherwise opens `optionsMenu` in mode 2. It does nothing when
			// neither exists.
			if (dialog != null) {
				showDialog(null, 0);
			} else if (optionsMenu != null) {
				showDialog(optionsMenu, 2);
			}
		} else if (command.equals("backForelet")) {
			goBack(arg);
		} else if (command.equals("backMenu")) {
			app.changeForelet(new MainMenuScreen());
		} else if (command.equals("backOK")) {
			if (dialog != null) {
				// With a dialog open, this just closes it in mode 1.
				showDialog(null, 1);
			} else {
				// Without a dialog, the options menu is shown and then closed. The closing
				// `showDialog(null, 1)` runs the branch that resets the soft keys and hides the
				// overlay.
				showDialog(optionsMenu, 1);
				showDialog(null, 1);
			}
		} else if (command.equals("exit")) {
			String confirmInfo = "感谢您使用《轻松地图》!\n确认退出?";
			// Exit first asks for confirmation, and the popup's command `exitOK` does the real
			// exit.
			showPopupWithMode(confirmInfo, "exitOK", true);
		} else if (command.equals("exitOK")) {
			MainMenuScreen menu;
			Object title = null;
			// Only a `String` arg becomes the splash title; anything else leaves it null.
			if (arg != null && arg instanceof String) {
				title = arg;
			}

			// The main menu reuses itself; any other page first switches to a new main menu and
			// shows the splash there.
			if (this instanceof MainMenuScreen) {
				menu = (MainMenuScreen) this;
			} else {
				menu = new MainMenuScreen();
				app.changeForelet(menu);
			}

			menu.showSplash((String) title, 3);
		} else if (command.startsWith("$class:")) {
			showDialog(null, 1);
			String className = command.substring("$class:".length(), command
					.length());

			// Creates the named class with its no-argument constructor. Any exception, such as a
			// missing class or an inaccessible constructor, shows a hidden popup instead.
			try {
				Class c = Class.forName(className);
				c.newInstance();
			} catch (Exception ex) {
				showHiddenPopup("没有找到该类");
			}
		} else if (command.startsWith("$online:")) {
			String task = command.substring("$online:".length(), command
					.length());
			// The arg is passed as the request values only when it is a `String`; otherwise an
			// empty string is sent.
			String values = arg != null && (arg instanceof String) ? (String) arg
					: "";
			MapController.instance.requestOnline(values, task);
			return;
		} else if (command.startsWith("$input:")) {
			String key = command.substring("$input:".length(), command
					.length());

			app.showScreen(new TextInputForm(key));
			return;
		} else if (command.startsWith("$platform:")) {
			String url = command.substring("$platform:".length(), command
					.length());

			try {
				// `MIDlet.platformRequest` may throw when the device cannot handle the URL; that
				// is reported as a hidden popup.
				app.getCanvas().getMidlet().platformRequest(url);
			} catch (Exception ex) {
				showHiddenPopup("您的手机不支持该操作");
			}
		} else if (command.startsWith("$sms:")) {
			String sms = command.substring("$sms:".length(), command.length());
			// The payload is split on `$` into the three `MessageSender` arguments, so it needs at
			// least three parts. For example, `$sms:a$b$c` gives a, b, c. The send runs on its own
			// thread.
			String[] args = StringUtil.split(sms, "$");
			MessageSender thread = new MessageSender(args[0], args[1], args[2]);
			thread.start();
		} else if (command.equals("$findAround:")) {
			// The arg must be a `StyledNode`; its text is the search target.
			String target = ((StyledNode) arg).getText();
			MapController.instance.requestAroundFind(target);

			return;
		} else if (command.equals("$findPlace:")) {
			String target = ((StyledNode) arg).getText(); 
			MapController.instance.findPlaceByName(target);
			return;
		} else if (command.startsWith("$findPlace:")) {
			String resultCommand = command.substring("$findPlace:".length(),
					command.length());
			// Goes back two levels: this page to its parent, then the parent to its own parent.
			// Only if both steps find a parent does the page then in front get `onCommand` with
			// the chosen item's text and the result command.
			if (goBack(arg) && ((BasePage) app.getForelet()).goBack(arg)) {
				((BasePage) app.getForelet()).onCommand(((StyledNode) arg)
						.getText(), resultCommand);
			}

			return;
		} else if (command.startsWith("$listProvince:")) {
			String resultCommand = command.substring("$listProvince:".length(),
					command.length());
			String province = ((StyledNode) arg).getText();
			// Packs province and result command as `province,resultCommand`; the `$listCity:`
			// branch splits this tag back apart when a city is picked.
			String tag = province + "," + resultCommand;
			MapController.instance.requestChangeCity(province, tag);

			return;
		} else if (command.startsWith("$listCity:")) {
			String tag = command.substring("$listCity:".length(), command
					.length());

			// `args[0]` is the province and `args[1]` the result command saved by
			// `$listProvince:`.
			String[] args = StringUtil.split(tag, ",");
			String resultCommand = args[1];
			String city = ((StyledNode) arg).getText();
			// The store is updated before navigating, so the new city is kept even when the
			// two-level back step fails.
			MapController.instance.getStore().setProvince(args[0]);
			MapController.instance.getStore().setCity(city);
			boolean ok = goBack(arg)
					&& ((BasePage) app.getForelet()).goBack(arg);
			if (ok) {
				((BasePage) app.getForelet()).onCommand(null, resultCommand);
			}

			return;
		} else if (command.startsWith("$help:")) {
			String helpId = command.substring("$help:".length(), command.length());
			showHelp(helpId);
		} else if (command.startsWith("$cityGuide:")) {
			String path = command.substring("$cityGuide:".length(), command
					.length());

			MapController.instance.requestCityGuideInfo(path);
			return;
		} else {
			showDialog(null, 0);
		}
	}
	
	/**
	 * Maps help ids "1" to "14" to fixed texts, and an unknown id shows nothing.
	 */
	public static  void showHelp(String helpId){
		String helpMsg = null;
		if (helpId.equals("1"))
			helpMsg = "    如果您是触摸屏手机,可以在屏幕上双击选项进行操作\n"
					+ "    普通的键盘操作是:\n"
					+ "    十字导航键分别对应上下左右\n"
					+ "    十字导航键两边的左右软键分别对应屏幕左右下角的功能,比如'确定','菜单'\n"
					+ "        键盘1,3分别对应左右软键\n"
					+ "        键盘2,4,6,8分别对应上,左,右,下\n"
					+ "        键盘0在地图浏览为'详细信息'功能,键盘7显示当前光标所在位置与最近信息点的距离关系,键盘9列表显示当前地图中所有信息点,并显示与当前光标所在位置的距离\n"
					+ "        键盘*,#在地图浏览时为'放大地图','缩小地图'功能";

		else if (helpId.equals("2"))
			helpMsg = "    如果您在使用的时候一直没有收到任何提示,那么则是软件处于免费期间,您除了正常的上网费用外不需要花费任何费用\n"
					+ "    如果您购买的电信运营商(电信,移动,联通)的上网包月套餐,那么上网费用会包含在其中.如果您没有购买上网包月套餐,那么可能是1KB 1－3分钱,但是各地的上网费用不一样,请致电您当地的电信运营商咨询\n"
					+ "        当您收到一条需要您付费的提示,请您按该提示进行操作后就可以继续使用\n"
					+ "        请注意,我们不会以短信,电话等形式向您告知您需要向哪里缴费";

		else if (helpId.equals("3"))
			helpMsg = "    在地图浏览界面的右键菜单有'定位'按钮,如果没有,说明您下载的版本不支持定位.如需要请到官方网站下载支持定位的版本\n"
					+ "    请注意:定位需要手机支持.更多定位帮助请在官方论坛上查找";

		else if (helpId.equals("4"))
			helpMsg = "当前城市&    当第一次启动程序后,默认的当前城市为四川省成都市.选择浏览地图的时候,会直接定位到当前城市的某个地方.查找地名,搜索路径都会在当前城市中查找或搜索.城市指南功能也是显示当前城市的城市指南"
					+ "&变更城市&    选择变更城市后,连接服务器,在显示的省份列表中选择省份后,会下载所选择省份的城市列表,然后再次选择后,当前城市变更为您所选择的城市"
					+ "&浏览地图&    选择后浏览当前城市的地图.可以缩小到全国地图"
					+ "&查找地名&    输入要查找的地名,在当前城市中以关键字查找,并以列表的形式表现出来.选择后在地图中显示"
					+ "&搜索路径&    输入出发点和目的地,在当前城市中计算出一条最优路径,且在地图中用红色线条显示"
					+ "&实用查询&    连接服务器后下载各种功能,比如'身份证查询','天气预报查询','地名区号邮编查询','股票查询','星座配对'等"
					+ "&城市指南&    显示当前城市的各种公众信息,比如旅游,介绍,酒店,娱乐,餐饮,景点等,并可以连接地图显示"
					+ "&产品购买&    当本软件开始收费的时候,会以弹出信息提示您,您只需按照弹出信息的提示进行充值缴费.";

		else if (helpId.equals("5"))
			helpMsg = "    点击手机右键(如果是触摸屏请直接点击右下角菜单),显示菜单,每个界面有不同的菜单\n"
					+ "    帮助按钮在每个界面中都有不同的帮助内容\n"
					+ "    返回按钮为返回上一级界面\n"
					+ "    主菜单按钮为直接返回主界面";

		else if (helpId.equals("6"))
			helpMsg = "    对系统进行4种设置\n"
					+ "        上网方式有2种设置,默认为'移动网关',该2种设置的含义请在系统设置界面点击右键菜单中的帮助按钮\n"
					+ "    触摸屏开关为设置触摸屏是否有效,如果您的手机不支持触摸屏,则该按钮功能开关与否没有实际意义\n"
					+ "    连续按键开关为设置手机键盘按下后连续执行键盘事件\n"
					+ "    显示特效开关为设置显示的特殊效果,关闭后可以提高运行速度";

		else if (helpId.equals("7"))
			helpMsg = "    这种情况可能是因为您没有选择正确的网络连接方式,请在确认开通手机上网后，在主界面点击右键,选择系统设置,切换上网方式.具体的上网方式详细信息，请选择该界面的右键帮助";

		else if (helpId.equals("8"))
			helpMsg = "    可能是因为服务器在维护导致该情况发生,请查看官方网站发布的信息,或者联系我们";

		else if (helpId.equals("9"))
			helpMsg = "    发生这种情况,请再连接一次,如果依然显示该提示,请咨询我们的客户人员";

		else if (helpId.equals("10"))
			helpMsg = "   在软件连接网络的时候,您的手机会弹出一个菜单,提示您时候允许连接网络.如果您选择的否就会显示该提示\n"
					+ "    如果您没有看到该选择提示,请查看您的手机设置,是否选择了JAVA软件默认的连接方式";

		else if (helpId.equals("11"))
			helpMsg = "    这种情况可能是您正在移动或者在室内,手机信号接收不好造成的.请再连接一次.如果不停提示,请关闭软件再试,如果还不行,请联系我们客户人员";

		else if (helpId.equals("12"))
			helpMsg = "    可能您下载的软件已被破坏,请到官方网站重新下载安装最新版本";

		else if (helpId.equals("13"))
			helpMsg = "    请查看主界面的'关于'选项.有我们详细的联系方式";

		else if (helpId.equals("14"))
			helpMsg = "    软件收费的时候会弹出一个菜单,请您根据该菜单提示操作.具体资费请选择主界面的'产品购买'选项";

		// `layout` is called while the current page is still the forelet, so `BasePage.layout`
		// records it as the help page's parent. Backing out of help then returns here.
		if (helpMsg != null) {
			InfoPage page;
			// '&' separates titled sections
			if(helpMsg.indexOf("&")!=-1)
				page = new InfoPage("帮 助", "&", helpMsg, false);
			else
				page = new InfoPage("帮 助", helpMsg);
			page.layout();
			app.setForelet(page);
		}
	}

	/**
	 * Uses the superclass `dispose` rather than this class's, which would also dispose the parent
	 * about to be shown. The parent becomes the forelet and the message view, then receives
	 * `backOK` with the given object. With no parent it switches to a new main menu and returns
	 * false. Callers such as the `$findPlace:` branch rely on that result.
	 */
	public final  boolean goBack(Object command) {
		if (parentPage != null) {
			super.dispose();
			imageLoader.retainImages(getMenuItems());
			app.setForelet(parentPage);
			MapController.instance.setMessageView(parentPage);
			parentPage.onCommand(command, "backOK");
			return true;
		} else {
			app.changeForelet(new MainMenuScreen());
		}
		return false;
	}

	/**
	 * Disposes the whole chain of parent pages recursively and unlinks it. A page that will be
	 * returned to must not be reached through this call.
	 */
	public final  void dispose() {
		super.dispose();
		if (parentPage != null) {
			parentPage.dispose();
			parentPage = null;
		}
	}

	/**
	 * Records the page in front before this one is made the forelet. Re-laying out the page
	 * already in front leaves it without a parent, so it cannot point to itself. This page also
	 * becomes the view that receives controller messages.
	 */
	public  void layout() {
		parentPage = (BasePage) app.getForelet();
		if (this == parentPage) {
			parentPage = null;
		}

		MapController.instance.setMessageView(this);
		super.layout();
	} 

	/**
	 * Stops the running connection on event type 11 with key code 64, or on event type 21 when the
	 * hit node is the right soft key.
	 */
	public final  void onInput(cn.com.albetor.j2me.eric.utils.InputEvent event) {
		if (event.eventType == 11) {
			if (event.keyCode == 64) {
				MapController.instance.getConnection().stop();
			}
		} else if (event.eventType == 21) {
			Node hitNode = NodeLayout.hitTest(this, event.x, event.y, true);
			if (hitNode == app.getRightSoftKey()) {
				MapController.instance.getConnection().stop();
			}
		}
	}
	
	/**
	 * On a touch drag (event type 23) inside the scroll bar, with no dialog open, the content
	 * scrolls and the event is consumed. Every other event goes to the superclass.
	 */
	public  void handleEvent(cn.com.albetor.j2me.eric.utils.InputEvent event) {
		if (dialog == null && DeviceUtils.touchEnabled && scrollBar != null && event.eventType == 23) {
			// dragging inside the scroll bar scrolls the content
			if (NodeLayout.contains(scrollBar.getX(), scrollBar.getY(),
					scrollBar.getWidth(), scrollBar.getHeight(), event.x,
					event.y)) {
				// Drag distance relative to the anchor, shifted by the title height.
				int dragY = dragAnchorY - event.y + titleLabel.getHeight();
				// Scales the drag from bar pixels to content pixels before moving the thumb.
				int offset = (contentSlider.getHeight() * dragY)
						/ scrollBar.getHeight();
				scrollBar.setOffset(offset);
				// Reads the thumb's y back after `setOffset`, so the slider follows wherever the
				// bar placed the thumb. For example, slider 400, bar 200 and thumb y 50 give
				// slider y -100.
				int sliderY =  -scrollBar.getBar().getY()
						* contentSlider.getHeight() / scrollBar.getHeight() ;
				contentSlider.setPosition(contentSlider.getX(), sliderY);
				return;
			}
		}
		super.handleEvent(event);
	}


	/**
	 * Returns null here; `goBack` passes this result to `imageLoader.retainImages`.
	 */
	public final String[] getMenuItems() {
		return null;
	}

	/**
	 * After the superclass opens or closes the dialog, this method sets the soft keys. The message
	 * popup gets a full-width overlay over everything except the bottom bar, with z 255, below the
	 * popup's 0xffff. Closing (null) picks labels by page subclass. `InfoPage` delegates to
	 * `onEnter`, and the settings page gets switch/back labels. Map, pay and list screens and all
	 * others get their own pairs. The overlay is then hidden.
	 */
	public final void showDialog(SelectorNode subDialog, int mode) {
		super.showDialog(subDialog, mode);
		if (subDialog != null) {
			if (subDialog == popupMenu) {
				if (overlay == null) {
					overlay = new Node();
					overlay.setSize(getWidth(), getHeight()
							- headerBar.getHeight());
					overlay.setBackColor(backgroundColor);
					overlay.setZ(255);
					overlay.setBorder(blackPen);
					addChild(overlay);
				}

				overlay.setVisible(true);
				setLeftSoftKey("确 定");

				if (confirmMode) {
					setRightSoftKey("取 消");
				} else {

					setRightSoftKey(null);
				}
			} else {
				setLeftSoftKey("确 定");

				if (okOnlyMode) {
					setRightSoftKey(null);
				} else {
					setRightSoftKey("取 消");
				}
			}
		} else {
			String rightKey;
			String leftKey;
			if (this instanceof MapScreen) {
				leftKey = "操 作";
				setLeftSoftKey(leftKey);
				rightKey = "菜 单";
				setRightSoftKey(rightKey);
			} else if (this instanceof InfoPage) {
				onEnter();
			} else if (!(this instanceof SettingsPage)) {
				if (this instanceof PayPage) {
					leftKey = "确 定";
					setLeftSoftKey(leftKey);
					rightKey = "返 回";
				} else if(this instanceof ListScreen){
					leftKey = "确 定";
					setLeftSoftKey(leftKey);
					rightKey = "返 回";
				}else{
				    leftKey = "确 定";
				    setLeftSoftKey(leftKey);
				    rightKey = "菜 单";
				}
				
				setRightSoftKey(rightKey);
			} else {
				setLeftSoftKey("切 换");
				rightKey = "返 回";
				setRightSoftKey(rightKey);
			}
			if (overlay != null && overlay.isVisible()) {
				overlay.setVisible(false);
			}
		}

	}
	
	/**
	 * Moves the focus flag from the old `StyledNode` to the new one. For a focused `StyledNode` or
	 * `ScrollNode` with a parent, both its top-left and bottom-right corners are passed to
	 * `keepInParent` so the parent scrolls it into view. The scroll bar is then synced to the
	 * slider's new y.
	 */
	public  void setFocusedNode(Node node) {
		if (focusedNode != null && focusedNode instanceof StyledNode) {
			((StyledNode) focusedNode).setFocused(false);
		}

		focusedNode = node;
		if (node != null && node instanceof StyledNode) {
			((StyledNode) node).setFocused(true);
		}

		if ((focusedNode != null) && (focusedNode.getParent() != null)
				&& (focusedNode instanceof StyledNode||(focusedNode instanceof ScrollNode))
				) {
			NodeLayout.keepInParent(focusedNode.getParent(), focusedNode.getX(),
					focusedNode.getY());
			NodeLayout.keepInParent(focusedNode.getParent(),
					focusedNode.getX() + focusedNode.getWidth(), focusedNode.getY()
							+ focusedNode.getHeight());
		}
		if (scrollBar != null) {
			scrollBar.setOffset(contentSlider.getY());
		}
	}
	
	/**
	 * Handles numeric command types. Type 27 goes back, then forwards any data as type 24 to the
	 * new message view, which `goBack` set to the parent. Type 24 shows a hidden popup. Type 22
	 * with data enters a busy state: a cancel label, a restarted turn animation, and the title bar
	 * laid over the bottom bar. Type 22 with null leaves that state. Type 11012 opens a new map
	 * screen.
	 */
	public  void onCommand(Object data, int type) {

		if (type == 27) {
			onCommand("", "backForelet");
			if (data != null) {
				MapController.instance.getMessageView().onCommand(data, 24);
			}
			return;
		} else if (type == 24) {
			String msg = (String) data;
			showHiddenPopup(msg);
		} else if (type == 22) {
			if (data != null) {
				app.getRightSoftKey().setText("取 消");
				String msg = (String) data;
				((FrameAnimation) turnIcon).restart();
				app.setTitle(turnIcon, msg);
				app.getTitleBar().setPosition(0, headerBar.getY() - 1);
				// The busy bar is half the screen wide when its current width is below half,
				// otherwise the full width. For example, on a 240-pixel screen a 100-wide bar
				// becomes 120.
				app.getTitleBar().setSize(app.getTitleBar().getWidth() < getWidth() / 2?
						getWidth() / 2 : getWidth(),
						headerBar.getHeight() + 1);
			} else {
				headerBar.setBackground(null);
				app.setTitle(null, null);
				// With no dialog open, closing in mode 1 restores the page's normal soft key
				// labels now that the title bar is hidden.
				if (dialog == null) {
					showDialog(null, 1);
				} else {
					// a dialog opened by the reply gets back the left soft key hidden while busy
					setLeftSoftKey(app.getLeftSoftKey().getText());
				}
			}
		} else if (type == 11012) {
			MapScreen screen = new MapScreen();
			screen.layout();
			app.setForelet(screen);
		}
		
	}
	
	/**
	 * Type 31 always shows a confirm popup with a cancel key. Type 25 opens a text input form
	 * whose command is `data2` and whose title is `data`. Type 24 shows a hidden popup when there
	 * is no command, else a confirm popup.
	 */
	public final  void onMessage(Object data, int type, Object data2) {
		String tip;
		if (type == 31) {
			tip = (String) data;
			String command = (String) data2;
			showPopupWithMode(tip, command, true);
			return;
		} else if (type == 25) {
			String text = (String) data;
			String command = (String) data2;
			TextInputForm screen = new TextInputForm(command);
			screen.setTitle(text);
			app.showScreen(screen);
		} else if (type == 24) {
			tip = (String) data;
			String command = (String) data2;
			if (command == null) {
				showHiddenPopup(tip);
			} else {
				showPopupWithMode(tip, command, true);
			}
		}

	}
	
	/**
	 * Type 23 opens a list screen and type 21 an info page split on the given separator. Type 26
	 * builds a form from a `DataBuffer`. Type 24 shows a popup; `data3` is a `Boolean` for the
	 * cancel key, and null means false.
	 */
	public final  void onDataMessage(Object data, int type,
			Object data2, Object data3) {
		if (type == 23) {
			String title = (String) data;
			String[] labels = (String[]) data2;
			String[] commands = (String[]) data3;
			ListScreen screen = new ListScreen(title, labels, commands, null);
			screen.layout();
			app.setForelet(screen);
			return;
		} else if (type == 21) {
			String title = (String) data;
			String content = (String) data2;
			String separator = (String) data3;
			InfoPage infoPage = new InfoPage(title, separator, content, true);
			infoPage.layout();
			app.setForelet(infoPage);
			return;
		} else if (type == 26) {
			String title = (String) data;
			String command = (String) data2;
			DataBuffer buffer = (DataBuffer) data3;
			 MultiFieldForm form = new MultiFieldForm(title, command);
			// each entry starts with a type byte: 42 text, 41 text field, 44 image
			while (buffer.remaining() > 0) {
				final byte dataType = buffer.readByte();
				if (dataType == 42) {
					form.append(buffer.readString());
				} else if (dataType == 41) {
					// MIDP `TextField` arguments in order: label, initial text, maximum size from
					// a short, and constraints from an int.
					form.append(new TextField(buffer.readString(), buffer
							.readString(), buffer.readShort(), buffer
							.readInt()));
				} else if (dataType == 44) {
					// An image entry is an int length followed by that many bytes. The bytes are
					// consumed before decoding, so a failed decode skips the image without
					// misaligning the following entries.
					int size = buffer.readInt();
					byte[] bytes = new byte[size];
					buffer.readBytes(bytes, 0, bytes.length);

					try {
						Image img = Image
								.createImage(bytes, 0, bytes.length);
						form.append(img);
					} catch (Exception ex) {
					}
				}
			}

			app.showScreen(form);
		} else if (type == 24) {
			String tip = (String) data;
			String command = (String) data2;
			boolean hasOk = data3 != null && ((Boolean) data3).booleanValue();
			if (command == null) {
				showHiddenPopup(tip);
			} else {
				showPopupWithMode(tip, command, hasOk);
			}
		}

	}
	
	/**
	 * Type 12006 opens a city guide form. It takes an image byte array, a caption, a longitude and
	 * latitude sent as decimal strings and parsed with `Integer.parseInt` (non-numeric text throws
	 * `NumberFormatException`), and the menu items. The form is laid out before it becomes the
	 * forelet.
	 */
	public final  void onServerMessage(Object data,
			final int type, Object data2, Object data3, Object data4, Object data5) {
		if (type == 12006) {
			byte[] image = (byte[]) data;
			String caption = (String) data2;
			int lng = Integer.parseInt((String) data3);
			int lat = Integer.parseInt((String) data4);
			String[] menuItems = (String[]) data5;
			CityGuideForm form = new CityGuideForm(image, caption,
					lng, lat, menuItems);
			form.layout();
			app.setForelet(form); 
		}

	}
}
