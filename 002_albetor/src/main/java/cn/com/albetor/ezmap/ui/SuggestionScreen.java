package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.DialogForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * 输入客户建议屏幕
 * 
 */
final class SuggestionScreen extends DialogForm {
	/**
	 * 输入建议文字框
	 */
	private TextField suggestionField;

	public SuggestionScreen() {
		super("请输入建议");
	}

	public final void onOpen() {
		setCommands("确 定", "取 消");

		// Shown above the field as plain text.
		this.append("请输入您对《轻松地图》软件的建议,"
				+ "我们会根据这些建议来完善产品,同时会对提出建议的用户进行不定期抽奖.");

		// Limits advice text to 128 characters; constraint 0 accepts any text.
		suggestionField = new TextField("请输入建议", "", 128, 0);
		this.append(suggestionField);

	}

	/**
	 * An empty entry shows an alert and keeps the form open. Otherwise restoreCanvas() runs before
	 * getCurrentPage() so the caller receives "suggestOK:" plus the text.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == this.okCommand) {
			String str = suggestionField.getString();
			if ((str != null) && (str.length() != 0)) {
				rootPanel.restoreCanvas();
				rootPanel.getCurrentPage()
						.onCommand(this, "suggestOK:" + str);
			} else {
				showAlert("错误信息", "请再次输入建议");
			}
		} else {
			rootPanel.restoreCanvas();
		}
	}
	
}
