/*
 * Channel that sends each write to the address as one request and handles the reply within the
 * same call. It sizes the reply by its length header, checks that the last byte is zero, strips it
 * and delivers the rest.
 */
package cn.com.albetor.j2me.net;

import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.StringUtil;

public final class HttpChannel extends BaseChannel {
	private DataStream buffer;
	
	public final void open(String url) {
		try {
			super.open(url);
			try {
				buffer = new DataStream();
			} catch (Exception e) {
				throw new NetException(NetException.ERR_OPEN);
			}
			
			// The channel is marked opened only after the buffer exists, since write fills it.
			markOpened();
		} catch (Throwable e) {
			throw new NetException(NetException.ERR_OPEN, url);
		}
	}
	
	public final synchronized void write(byte[] data, int offset, int length, String command) {
		super.write(data, offset, length, command);
		
		synchronized (buffer) {
			buffer.reset();
			buffer.writeBytes(data, offset, length);
		}
		
		dispatch();
	}

	/**
	 * Replies shorter than 3 bytes return without any delivery. Any failure closes the channel,
	 * clears the popup, re-enables keys and reports a transfer error to the page.
	 */
	private void dispatch() {
		try {
			byte[] temp = buffer.toByteArray();
			buffer.reset();
			
			temp = StringUtil.request(getAddress(), temp);
			
			DataStream response = new DataStream(temp);
			int length = readLength(response);
			if (length < 0)
				return;
			
			byte[] data = new byte[length];
			response.readBytes(data, 0, data.length);
			if (data[data.length-1] != 0)
				throw new NetException(NetException.ERR_LENGTH, getAddress());
			
			temp = new byte[data.length - 1];
			System.arraycopy(data, 0, temp, 0, temp.length);

			deliver(new DataStream(temp));
		} catch (Exception e) {
			close();
			
			if (MapBaseScreen.desktop.getCenterPopup().isVisible()) {
				MapBaseScreen.desktop.showCenterPopup(null, null);
			}
			if (!MapBaseScreen.desktop.isKeyEnabled()) {
				MapBaseScreen.desktop.setKeyEnabled(true);
			}
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:网络传输错误,请重新连接");
		}
	}
	
	public final void close() {
		super.close();
		buffer = null;
	}
}
