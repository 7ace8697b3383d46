/*
 * Sends one SMS on its own thread once started, then reports back. On success, a given reply
 * command goes to the current forelet; otherwise a success notice goes to the message view with
 * code 24. A failed send always reports failure there.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core;

import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;

/**
 * 消息发送
 */
public final class MessageSender extends Thread
{
	String content;
	String phone;
	String reply; // 回复命令可为NULL

	public MessageSender(String phone, String content, String reply)
	{
		this.content = content;
		this.phone = phone;
		this.reply = reply;
	}

	public final void run()
	{
		boolean ok = DeviceUtils.sendSms(content, phone);
		if(ok)
		{
			if(reply != null)
			{
				Screen2.app.getForelet().onCommand(null, reply);
			}else
			{
				MapController.instance.getMessageView()
						.onCommand("发送信息成功", 24);
			}
		}else
		{
			MapController.instance.getMessageView().onCommand(
					"发送信息失败", 24);
		}
	}
}
