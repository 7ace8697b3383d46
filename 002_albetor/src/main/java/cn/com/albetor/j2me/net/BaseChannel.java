/*
 * Base for network channels: it keeps the address, the open flag and the command of the last
 * write, and passes each decoded response to a listener and then to the current page. open only
 * records the address, so subclasses mark the channel opened themselves once their own setup
 * succeeds.
 */
package cn.com.albetor.j2me.net;

import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.j2me.awt.DataStream;

public class BaseChannel {
	private String command;
	private String address = null;

	private boolean opened = false;

	public final String getAddress() {
		return address == null || address.length() == 0 ? "本地信息" : address;
	}

	public final boolean isOpened() {
		return opened;
	}

	private ConnectionListener listener = null;

	public final void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public final void setOpened(boolean opened) {
		this.opened = opened;
	}

	public void open(String address) {
		if (opened)
			return;

		if (address == null)
			return;

		this.address = address;
	}

	protected final void markOpened() {
		opened = true;
	}

	public void write(byte[] data, int offset, int length, String command) {
		if (!opened)
			return;

		this.command = command;
	}

	public final void write(byte[] data, String command) {
		write(data, 0, data.length, command);
	}

	/**
	 * The page gets a slice taken before the listener reads the response, with "accessOK:" plus
	 * the last command. Before that the wait popup is cleared and keys are re-enabled. Any
	 * exception instead sends "accessFail:" with that command.
	 */
	public final void deliver(DataStream response) {
		if (listener == null)
			return;

		try {
			DataStream copy = response.slice();
			listener.onReceived(this, response);

			if (MapBaseScreen.desktop.getCenterPopup().isVisible()) {
				MapBaseScreen.desktop.showCenterPopup(null, null);
			}

			if (!MapBaseScreen.desktop.isKeyEnabled()) {
				MapBaseScreen.desktop.setKeyEnabled(true);
			}

			MapBaseScreen.desktop.getCurrentPage().onCommand(copy, "accessOK" + ":" + command);
		} catch (Exception e) {
			if (MapBaseScreen.desktop.getCenterPopup().isVisible()) {
				MapBaseScreen.desktop.showCenterPopup(null, null);
			}

			if (!MapBaseScreen.desktop.isKeyEnabled()) {
				MapBaseScreen.desktop.setKeyEnabled(true);
			}

			MapBaseScreen.desktop.getCurrentPage().onCommand(e, "accessFail" + ":" + command);
		}
	}

	public void close() {
		if (!opened)
			return;

		opened = false;
	}

	/**
	 * Returns -1 when fewer than 3 bytes are available. Otherwise it returns the header value plus
	 * one for the trailing zero byte that channels check and strip, e.g. a header of 5 gives 6, of
	 * which 5 bytes are delivered.
	 */
	public final int readLength(DataStream stream) {
		try {
			int count = stream.available();
			if (count < 3)
				return -1;

			return stream.readMedium() + 1;
		} catch (Exception e) {
			throw new NetException(NetException.ERR_READ, getAddress());
		}
	}
}
