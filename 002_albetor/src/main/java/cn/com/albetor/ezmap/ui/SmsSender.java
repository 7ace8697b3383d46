/*
 * Sends one SMS on a new thread so the caller is not blocked. Success or failure is then reported
 * to the current page as an "error:" command with this sender as the source.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.StringUtil;

final class SmsSender implements Runnable {
	String phoneNumber;
	String message;

	public SmsSender(String phoneNumber, String message) {
		this.phoneNumber = phoneNumber;
		this.message = message;
	}

	public final void start2() {
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		boolean res = StringUtil.sendSms(message, phoneNumber);
		if(res)
		{
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:发送短信成功");	
			
		}else
		{
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:发送短信失败,你的手机不支持Java短信功能");	
		}
		return;

	}
}
