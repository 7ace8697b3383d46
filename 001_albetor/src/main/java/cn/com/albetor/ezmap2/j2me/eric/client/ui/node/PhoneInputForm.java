/*
 * Reads a numeric phone entry and forwards it with the form's key to the forelet's onCommand;
 * cancel only restores the canvas.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui.node;

import cn.com.albetor.j2me.eric.loc.BaseForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class PhoneInputForm
		extends BaseForm
{
	public TextField phoneField;
	String key;

	public PhoneInputForm(String title, String key)
	{
		super(title);
		this.key = key;
	}

	public final void init()
	{
		setCommands("确 定", "取 消");
		this.phoneField = new TextField("", "", 12, TextField.NUMERIC);
		append(this.phoneField);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == this.ok)
		{
			String phoneStr = this.phoneField.getString();
			// The field holds up to 12 digits, but only exactly 11 pass: 10 or 12 digits show the
			// alert and nothing is forwarded.
			if ((phoneStr == null) || (phoneStr.length() != 11))
			{
				showAlert("错误信息", "输入不正确!请重新输入");
				return;
			}
			this.appHost.returnToCanvas();
			this.appHost.getForelet().onCommand(phoneStr, this.key);
		}
		else
		{
			this.appHost.returnToCanvas();
		}
	}
}
