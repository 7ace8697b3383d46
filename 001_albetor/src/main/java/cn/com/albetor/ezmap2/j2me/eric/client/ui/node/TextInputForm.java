/*
 * Text box whose non-empty content is passed with the stored key to the forelet's onCommand; empty
 * input shows an alert and sends nothing.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui.node;

import cn.com.albetor.j2me.eric.loc.BaseTextBox;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class TextInputForm
		extends BaseTextBox
{
	String key;

	public TextInputForm(String key)
	{
		super("输入界面");
		this.key = key;
	}

	public final void init()
	{
		setCommands("确 定", "取 消");
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == this.ok)
		{
			String text = getString();
			if ((text == null) || (text.length() == 0))
			{
				showAlert("错误信息", "输入不正确!请重新输入");
				return;
			}
			// The canvas is restored before onCommand runs, the same order as in the other input
			// forms.
			this.appHost.returnToCanvas();
			this.appHost.getForelet().onCommand(text, this.key);
		}
		else
		{
			this.appHost.returnToCanvas();
		}
	}
}
