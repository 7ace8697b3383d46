/*
 * Joins the strings of every TextField on the form with "$" and passes the result with the form's
 * key to the forelet's onCommand. init adds only the two commands, so fields must already be on
 * the form when OK is pressed.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui.node;

import cn.com.albetor.j2me.eric.loc.BaseForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class MultiFieldForm
		extends BaseForm
{
	String key;

	public MultiFieldForm(String title, String key)
	{
		super(title);
		this.key = key;
	}

	public final void init()
	{
		setCommands("确 定", "取 消");
	}

	public final void commandAction(Command c, Displayable d)
	{
		String str = "";
		if (c == this.ok)
		{
			for (int i = 0; i < size(); i++)
			{
				Item item = get(i);
				if ((item instanceof TextField))
				{
					TextField tf = (TextField) item;
					String value = tf.getString();
					if ((value == null) || (value.length() == 0))
					{
						showAlert("错误信息", "输入不正确!请重新输入");
						return;
					}
					// Non-TextField items are skipped: fields "a" and "b" build "a$b$", and the
					// trailing "$" is cut below to give "a$b".
					str = str + value + "$";
				}
			}
			this.appHost.returnToCanvas();
			// With no TextField on the form, str is empty and substring(0, -1) throws.
			str = str.substring(0, str.length() - 1);
			this.appHost.getForelet().onCommand(str, this.key);
		}
		else
		{
			this.appHost.returnToCanvas();
		}
	}
}
