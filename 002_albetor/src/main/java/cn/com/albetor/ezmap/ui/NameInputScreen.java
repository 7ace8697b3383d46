package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.DialogForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 输入地名屏幕 用于地图上输入地名
 * 
 */
final class NameInputScreen extends DialogForm {
	/**
	 * 输入地名框
	 */
	private TextField nameField;

	public NameInputScreen() {
		super("输入地名");
	}

	/**
	 * Builds a new field every time the form opens. It allows up to 20 characters, and constraint
	 * 0 accepts any text.
	 */
	public final void onOpen() {
		setCommands("确 定", "取 消");

		nameField = new TextField("输入地名", "", 20, 0);

		append(nameField);
	}

	/**
	 * An empty entry keeps the form open and shows an alert. Otherwise restoreCanvas() runs first,
	 * so that getCurrentPage() is the caller, which then receives "inputOK:" plus the name.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == this.okCommand) {
			String str = nameField.getString();
			if ((str != null) && (str.length() != 0)) {
				rootPanel.restoreCanvas();
				rootPanel.getCurrentPage()
					.onCommand(this, "inputOK:" + str);
			} else {
				showAlert("错误信息", "请再次输入地名");
			}
		} else {
			rootPanel.restoreCanvas();
		}
	}
	
	
}
