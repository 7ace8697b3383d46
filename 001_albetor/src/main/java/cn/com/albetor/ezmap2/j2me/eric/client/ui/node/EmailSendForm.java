/*
 * Collects an e-mail address, a name and a position description, then hands them to
 * MapController.instance.sendEmail. init builds three text fields, with the description prefilled
 * from the constructor's position. On OK, commandAction requires a non-empty address and name,
 * restores the canvas through appHost and only then sends. Cancel restores the canvas without
 * sending.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui.node;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.j2me.eric.loc.BaseForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class EmailSendForm
		extends BaseForm
{
	TextField emailField;
	TextField nameField;
	TextField descriptionField;
	/**
	 * Copied into the description field by init, so changing it after init does not change the
	 * field.
	 */
	String position;

	public EmailSendForm(String position)
	{
		super("电子邮件发送");
		this.position = position;
	}

	public final void init()
	{
		this.setCommands("确 定", "取 消");

		this.emailField = new TextField("电子邮件地址", "", 128, TextField.EMAILADDR);

		this.nameField = new TextField("您的姓名", "", 128, TextField.ANY);

		// The description field starts with the position text; what the user leaves in it is sent.
		this.descriptionField = new TextField("位置描述内容(默认为当前位置)", this.position, 128, TextField.ANY);

		append(this.emailField);
		append(this.nameField);
		append(this.descriptionField);
		append("位置描述内容可以不填写");
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == this.ok)
		{
			String email = this.emailField.getString();
			// A null or empty address shows the alert and returns before returnToCanvas, so
			// nothing is sent.
			if ((email == null) || (email.length() == 0))
			{
				showAlert("错误信息", "输入不正确!请重新输入");
				return;
			}
			String name = this.nameField.getString();
			if ((name == null) || (name.length() == 0))
			{
				showAlert("错误信息", "输入不正确!请重新输入");
				return;
			}
			this.appHost.returnToCanvas();

			MapController.instance.sendEmail(email, name, this.descriptionField.getString());
		}
		else
		{
			this.appHost.returnToCanvas();
		}
	}
}
