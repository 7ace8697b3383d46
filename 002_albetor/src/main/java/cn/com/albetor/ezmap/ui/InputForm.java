/*
 * Collects text input in a dialog form whose contents depend on the type given to the constructor.
 * Type 8 builds an email field and a two-option choice, and type 10 builds four place fields plus
 * a popup of preset types. Any other type shows only the two commands. The fields exist only after
 * onOpen has run. On confirm the input is checked, the canvas restored, and the current page
 * receives the form type as text plus the data prefixed with "inputOK:". Cancel only restores the
 * canvas.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapManager;
import cn.com.albetor.j2me.awt.DialogForm;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * InputForm 表单
 */
final class InputForm extends DialogForm implements ItemStateListener {
	// 输入的表单项目
	private TextField email;
	private TextField name;
	private TextField addr;
	private TextField phone;
	private TextField type;
	private ChoiceGroup choice;

	// 当前表单类型
	private int formType;

	/**
	 * Preset place types for the popup. itemStateChanged indexes this array with the popup's
	 * selected index, so the popup and the array share order and length.
	 */
	private String items[] = { "\u5bbe\u9986\u9152\u5e97", "\u9910\u996e", "\u573a\u9986\u4e2d\u5fc3",
			"\u8f66\u7ad9\u7801\u5934", "\u516c\u5395", "\u5de5\u68c0\u6cd5", "\u516c\u4ea4\u8f66\u7ad9",
			"\u516c\u53f8\u4f01\u4e1a", "\u91d1\u878d\u673a\u6784", "\u5c45\u6c11\u5c0f\u533a", "\u79d1\u7814\u6240",
			"\u65c5\u884c\u793e", "\u65c5\u6e38\u666f\u70b9", "\u6c7d\u8f66\u670d\u52a1", "\u5546\u52a1\u697c",
			"\u5546\u52a1\u7f51\u70b9", "\u6587\u5316\u6559\u80b2", "\u65b0\u95fb\u5a92\u4f53",
			"\u4e00\u822c\u5730\u540d", "\u533b\u7597\u536b\u751f", "\u653f\u5e9c\u673a\u5173", "\u9053\u8def" };

	/**
	 * 构造方法(表单初始化)
	 */
	public InputForm(int type) {
		super("\u8bf7\u8f93\u5165");

		// Read by onOpen, commandAction and itemStateChanged, and sent back to the page as the
		// command source string.
		formType = type;
	}

	public void onOpen() {
		setCommands("\u786e \u5b9a", "\u53d6 \u6d88");

		// Any type other than 8 or 10 gets an empty form with only the two commands.
		if (formType == 8) {
			email = new TextField("\u8bf7\u8f93\u5165\u7535\u5b50\u90ae\u4ef6\u5730\u5740", "", 50, TextField.EMAILADDR);

			String data[] = { "\u5c0f(100\u00d7100)", "\u4e2d(150\u00d7150)" };
			choice = new ChoiceGroup("\u9009\u62e9\u622a\u56fe\u5c3a\u5bf8", ChoiceGroup.EXCLUSIVE, data, null);

			append(email);
			append(choice);

			append("\u6709\u4e9b\u624b\u673a\u7684\u5185\u5b58\u5c0f,\u5728\u622a\u56fe\u7684\u65f6\u5019\u9009\u62e9\u5927\u5c3a\u5bf8\u4f1a\u51fa\u9519,\u8bf7\u614e\u91cd\u9009\u62e9.");
		} else if (formType == 10) {
			// 生成表单
			buildPlaceForm();
		}

		// Registered for every form type; itemStateChanged returns early for type 8.
		setItemStateListener(this);
	}

	/**
	 * 生成地点编辑表单
	 */
	private void buildPlaceForm() {
		name = new TextField("\u8bf7\u8f93\u5165\u5730\u70b9\u540d\u5b57", "", 20, TextField.ANY);
		addr = new TextField("\u8bf7\u8f93\u5165\u5730\u70b9\u5730\u5740", "", 20, TextField.ANY);
		phone = new TextField("\u8bf7\u8f93\u5165\u7535\u8bdd\u53f7\u7801", "", 20, TextField.NUMERIC);
		type = new TextField("\u8bf7\u8f93\u5165\u5730\u70b9\u7c7b\u578b", "", 20, TextField.ANY);

		// Built from the same items array that itemStateChanged reads, so picking an entry copies
		// its label into the type field.
		choice = new ChoiceGroup("\u9009\u62e9\u9ed8\u8ba4\u5730\u70b9\u7c7b\u578b", ChoiceGroup.POPUP, items, null);

		append(name);
		append(addr);
		append(phone);
		append(type);
		append(choice);
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == okCommand) {
			// Stays null for types other than 8 or 10, so the page then receives "inputOK:null".
			String data = null;
			if (formType == 8) {
				// 取得用户输入的邮箱地址
				data = email.getString();
				if (data == null || data.length() == 0) {
					showAlert("\u9519\u8bef\u4fe1\u606f", "\u8bf7\u8f93\u5165\u7535\u5b50\u90ae\u4ef6\u5730\u5740");

					return;
				}

				// 更新当前截图大小
				MapManager.displayMode = choice.getSelectedIndex() + 1;
			} else if (formType == 10) {
				// 编辑地点
				String nameStr = name.getString();
				String addrStr = addr.getString();
				String typeStr = type.getString();
				// These values are joined with colons in the order name, address, type, phone; for
				// example A, B, an empty type and 123 give "A:B::123".
				String phoneStr = phone.getString();

				// Name, address and phone are checked in that order, and only the first empty one
				// is reported. The type field may be left empty.
				if (nameStr == null || nameStr.length() == 0) {
					showAlert("\u9519\u8bef\u4fe1\u606f", "\u8bf7\u8f93\u5165\u5730\u70b9\u540d\u5b57");

					return;
				} else if (addrStr == null || addrStr.length() == 0) {
					showAlert("\u9519\u8bef\u4fe1\u606f", "\u8bf7\u8f93\u5165\u5730\u70b9\u5730\u5740");

					return;
				} else if (phoneStr == null || phoneStr.length() == 0) {
					showAlert("\u9519\u8bef\u4fe1\u606f", "\u8bf7\u8f93\u5165\u7535\u8bdd\u53f7\u7801");

					return;
				}

				// 将输入拼成格式
				data = nameStr + ":" + addrStr + ":" + typeStr + ":" + phoneStr;
			}

			// The dialog is left before onCommand runs, so the page handles the result with its
			// canvas shown again.
			rootPanel.restoreCanvas();
			// The form type becomes the source string, for example "10", so the page can tell
			// which form answered.
			rootPanel.getCurrentPage().onCommand(String.valueOf(formType), "inputOK:" + data);
		} else {
			rootPanel.restoreCanvas();
		}
	}

	public void itemStateChanged(Item item) {
		if (formType == 8) {
			return;
		}

		if (item == choice) {
			// Copies the chosen preset label into the free-text type field, where it can still be
			// edited before confirming.
			type.setString(items[choice.getSelectedIndex()]);
		}
	}
}
