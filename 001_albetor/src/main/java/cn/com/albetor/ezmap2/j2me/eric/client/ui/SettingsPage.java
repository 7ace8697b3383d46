/*
 * Builds a list of five setting rows, each with a button on the left and a value label to its
 * right, and lets each button's command toggle a local copy of its setting. layout reads the
 * starting values from MapController's settings, ConnectionManager.transportMode and
 * DeviceUtils.keyRepeat. On "saveOK" the copies are written back, the connection is stopped if the
 * transport mode changed, and the config is saved on a new thread before going back. The right
 * soft key first asks whether to save; a second press goes back.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.utils.NodeOrderComparator;

/**
 * Settings page; edits stay in fields until "saveOK", except the touch setting, which changes
 * DeviceUtils.touchEnabled at once.
 */
public final class SettingsPage extends BasePage {

	/**
	 * Set once the save prompt has been shown, so the next right soft key press goes back without
	 * asking again.
	 */
	boolean saveRequested;
	
	/**
	 * The commands toggle fontSize between 0 and 8, and gatewayType between 1 and 2.
	 */
	int fontSize, gatewayType;
	boolean keyRepeat, mapFontBorder;

	IconText[] items;

	/**
	 * items is indexed in the same order as the button rows; this must run after layout has
	 * created items.
	 */
	private void refreshValues() {
		items[0].setText(
			gatewayType == 1
				? "移动梦网"
				: "互联网");
		items[1].setText(cn.com.albetor.j2me.eric.utils.DeviceUtils.touchEnabled ? "开 启" : "关 闭");
		items[2].setText(keyRepeat ? "开 启" : "关 闭");
		items[3].setText(fontSize == 0 ? "大" : "小");
		items[4].setText(mapFontBorder ? "开 启" : "关 闭");
	}

	public final void layout() {
		super.layout();
		setLeftSoftKey("切 换");
		setRightSoftKey("返 回");
		initLayout("系统设置");
		int y = 5;
		// Label/command pairs, so labels.length / 2 gives five rows.
		String[] labels =
			{
				"上网方式",
				"changeGateWay",
				"触摸屏幕",
				"changePoint",
				"持续按键",
				"changeKey",
				"字体大小(需重启)",
				"changeFont",
				"地图文字边框",
				"changeMapFont" };
		cn.com.albetor.j2me.eric.node.StyledNode[] buttons =
			new cn.com.albetor.j2me.eric.node.StyledNode[labels.length / 2];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new cn.com.albetor.j2me.eric.node.StyledNode(labels[i * 2]);
			buttons[i].setPosition(5, y);
			buttons[i].setMargin(alignOrder);
			buttons[i].measure();
			buttons[i].setSize(
				contentSlider.getWidth() - 10,	buttons[i].getHeight() > titleLabel.getHeight()	? buttons[i].getHeight() : titleLabel.getHeight());
			buttons[i].setCommand(labels[i * 2 + 1]);
			buttons[i].setAlign(8);
			buttons[i].setZ(i);
			y += buttons[i].getHeight();
			buttons[i].setTextColor(borderColor);
			buttons[i].setFocusTextColor(focusColor);
			buttons[i].setFocusBackColor(highlightColor);
			buttons[i].setFocusBorder(blackPen);
		} // end for
		contentSlider.addChildren(buttons);
		if (y > contentSlider.getHeight()) {
			contentSlider.setSize(contentSlider.getWidth(), y);
		}
		items = new IconText[labels.length / 2];
		for (int i = 0; i < items.length; i++) {
			items[i] = new IconText();
			// Each value label is half the slider width, ends 10 pixels from its right edge, and
			// takes the y and height of its own button.
			items[i].setSize(contentSlider.getWidth() / 2, buttons[i].getHeight());
			items[i].setPosition(
				contentSlider.getWidth() - items[i].getWidth() - 10,
				buttons[i].getY());
			items[i].setAlign(16);
			items[i].setMargin(alignOrder);
			items[i].setZ(1000);
			items[i].setTextStyle(borderColor);
		}
		contentSlider.addChildren(items);
		contentSlider.setChildOrder(NodeOrderComparator.getInstance());
		// values
		fontSize = cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.getSettings().fontSize;
		gatewayType = cn.com.albetor.j2me.eric.net.ConnectionManager.transportMode;
		keyRepeat = cn.com.albetor.j2me.eric.utils.DeviceUtils.keyRepeat;
		mapFontBorder = cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.getSettings().mapFontBorder;
		refreshValues();
		setFocusedNode(buttons[0]);
	}

	public final void onCommand(
		Object sender,
		String cmd) {
		// No button issues "changeGps"; it is consumed here and does nothing.
		if (cmd.equals("changeGps")) {
			return;
		} else if (cmd.equals("changeGateWay")) {
			// Any gatewayType other than 1 or 2 is left unchanged.
			if (gatewayType == 1) {
				gatewayType = 2;
				items[0].setText("互联网");
				return;
			} else if (gatewayType == 2) {
				gatewayType = 1;
				items[0].setText("移动梦网");
				return;
			}
		} else if (cmd.equals("changePoint")) {
			// Unlike the other settings, this takes effect at once rather than on save.
			cn.com.albetor.j2me.eric.utils.DeviceUtils.touchEnabled = !cn.com.albetor.j2me.eric.utils.DeviceUtils.touchEnabled;
			items[1].setText(cn.com.albetor.j2me.eric.utils.DeviceUtils.touchEnabled ? "开 启" : "关 闭");
			return;
		} else if (cmd.equals("changeKey")) {
			keyRepeat = !keyRepeat;
			items[2].setText(keyRepeat ? "开 启" : "关 闭");
			return;
		} else if (cmd.equals("changeFont")) {
			// Any value other than 8 becomes 8; for example, starting at 0 gives 8 and shows "小".
			fontSize = fontSize == 8 ? 0 : 8;
			items[3].setText(fontSize == 0 ? "大" : "小");
			return;
		} else if (cmd.equals("changeMapFont")) {
			mapFontBorder = !mapFontBorder;
			items[4].setText(mapFontBorder ? "开 启" : "关 闭");
			return;
		} else if (cmd.equals("softRightKey")) {
			if (saveRequested) {
				goBack(sender);
				return;
			} else if (dialog == null) {
				// save popup
				saveRequested = true;
				showPopupWithMode("是否保存设置?", "saveOK", true);
				return;
			}
			showDialog(null, 0);
			return;
		} else if (cmd.equals("saveOK")) {
			// save values
			if (optionsMenu != null) {
				// When an options menu exists, it is shown instead and nothing is saved.
				showDialog(optionsMenu, 2);
				return;
			}
			cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.getSettings().fontSize = fontSize;
			cn.com.albetor.j2me.eric.utils.DeviceUtils.keyRepeat = keyRepeat;
			cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.getSettings().mapFontBorder = mapFontBorder;
			// The comparison must run before transportMode is overwritten below, or the change
			// would never be detected.
			if (gatewayType != cn.com.albetor.j2me.eric.net.ConnectionManager.transportMode) {
				cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.getConnection().stop();
			}
			cn.com.albetor.j2me.eric.net.ConnectionManager.transportMode = gatewayType;
			// Saving on a separate thread lets goBack run without waiting for the store write.
			new Thread(new Runnable() {
				public final void run() {
					cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.getStore().saveConfig(cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.getSettings(), true);
				}
			}).start();
			goBack(sender);
		} else
			handleCommand(sender, cmd);
	}
}
