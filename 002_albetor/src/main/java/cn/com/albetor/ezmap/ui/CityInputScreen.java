package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.DialogForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 输入城市名屏幕
 * 
 */
final class CityInputScreen extends DialogForm {
	/**
	 * 输入城市名的文本框
	 */
	private TextField cityField;

	public CityInputScreen() {
		super("请输入城市");
	}

	public final void onOpen() {
		setCommands("确 定", "取 消");

		// City names are limited to 8 characters.
		this.cityField = new TextField("请输入城市", "", 8, 0);
		this.append(cityField);
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == this.okCommand) {
			// 返回，并把城市名交给当前屏幕
			String str = cityField.getString();
			if ((str != null) && (str.length() != 0)) {
				// Restoring the canvas first makes getCurrentPage() the page that opened this form.
				rootPanel.restoreCanvas();
				rootPanel.getCurrentPage()
					.onCommand(this, "inputOK:" + str);
			} else {
				showAlert("错误信息", "请再次输入城市名字");
			}
		} else {
			// Cancelled: no flight city is picked, so a later city change saves the city again.
			RouteScreen.pickTarget = 0;
			rootPanel.restoreCanvas();
		}
	}
	
}
