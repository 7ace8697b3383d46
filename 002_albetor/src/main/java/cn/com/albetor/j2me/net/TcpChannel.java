/*
 * Channel over a socket stream: open connects and starts a reader thread, and each write goes
 * straight to the output stream. The reader thread calls receive in a loop while the channel stays
 * open. It gathers chunks in a buffer until a whole frame, sized by its length header, has
 * arrived, then checks the trailing zero byte, strips it and delivers the frame. close ends that
 * loop, and any read or framing failure closes the channel and reports an error to the page.
 */
package cn.com.albetor.j2me.net;

import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.StringUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class TcpChannel extends BaseChannel implements Runnable {
	private StreamConnection connection = null;
	protected DataInputStream input = null;
	protected DataOutputStream output = null;
	protected Thread readThread = null;

	protected DataStream buffer;
	protected int pendingLength;

	public final void open(String url) {
		try {
			super.open(url);
			String[] parts = StringUtil.splitUrl(url);

			// Parts 1 and 2 of the split URL become the host and port of a socket URL.
			String socketUrl = new StringBuffer().append("socket://").append(parts[1])
					.append(":").append(parts[2]).toString();

			connection = (StreamConnection) Connector.open(socketUrl,
					Connector.READ_WRITE, true);

			input = new DataInputStream(connection.openInputStream());
			output = new DataOutputStream(connection.openOutputStream());

			// The channel is marked opened before the reader thread starts, because that thread's
			// loop runs only while the channel is open.
			markOpened();

			buffer = new DataStream();

			readThread = new Thread(this);
			readThread.start();
		} catch (Throwable e) {
			throw new NetException(NetException.ERR_OPEN, url);
		}
	}

	public final synchronized void write(byte[] data, int offset, int length,
			String command) {
		super.write(data, offset, length, command);

		// A failed write closes the channel without telling the page, and isOpened then turns
		// false.
		try {
			output.write(data, offset, length);
			output.flush();
		} catch (Exception e) {
			close();
		}

	}

	private void receive() {
		try {
			// Blocks for the first byte; the rest is taken from whatever is already available. The
			// end of the stream (the server closed the connection) closes the channel, which ends
			// the run loop.
			int first = input.read();
			if (first == -1) {
				close();
				return;
			}
			// When no further bytes are available the array is empty, so only the first byte is
			// buffered.
			int available = input.available();

			byte[] data = new byte[available];
			input.readFully(data);

			buffer.writeByte(first);
			buffer.writeBytes(data, 0, data.length);

			// Length is read once the 3 header bytes of a frame are buffered (readLength gives -1
			// before that), and the chunks are then kept buffered until the whole frame has arrived.
			if (pendingLength <= 0) {
				pendingLength = readLength(buffer);
			}

			if (pendingLength < 0 || buffer.available() < pendingLength) {
				MapBaseScreen.desktop.showCenterPopup(MapBaseScreen.waitIcon, "组装数据中");
				return;// 继续等待
			}

			byte[] temp = buffer.toByteArray();

			// Length and buffer are cleared before the zero check, so a bad frame does not carry
			// into the next one.
			pendingLength = 0;
			buffer.reset();

			if (temp[temp.length - 1] != 0)
				throw new NetException(NetException.ERR_LENGTH, getAddress());

			data = new byte[temp.length - 1];
			System.arraycopy(temp, 0, data, 0, data.length);

			deliver(new DataStream(data));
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

	public final void run() {
		while (isOpened()) {
			receive();
		}
	}

	/**
	 * Streams are closed before the connection. On an IOException the connection is still closed
	 * and the method returns; on any other failure the connection is closed and the failure is
	 * rethrown.
	 */
	public final synchronized void close() {
		super.close();
		setOpened(false);

		readThread = null;
		try {
			if (input != null)
				input.close();

			input = null;
			if (output != null)
				output.close();

			output = null;
		} catch (IOException e) {
			try {
				if (connection != null)
					connection.close();

				connection = null;
			} catch (Exception e1) {
			}
			return;
		} catch (Throwable e) {
			try {
				if (connection != null)
					connection.close();

				connection = null;
			} catch (Exception e1) {
			}

			throw e;
		}

		try {
			if (connection != null)
				connection.close();

			connection = null;
		} catch (Exception e1) {
		}
	}
}
