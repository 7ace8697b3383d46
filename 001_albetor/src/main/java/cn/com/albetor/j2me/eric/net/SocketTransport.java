/*
 * Sends length-prefixed frames over one persistent socket and reads one length-prefixed reply per
 * send. bind starts the reader thread, which waits on this object's monitor. connect opens the
 * socket and its streams. Each send writes a frame and notifies the reader, which reads one reply
 * and delivers it to the MapController. disconnect closes everything, clears looping and wakes the
 * reader so its loop ends.
 */
package cn.com.albetor.j2me.eric.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.j2me.eric.node.GameCanvas;

/**
 * Socket传输器
 * 
 */
public final class SocketTransport implements Transport, Runnable {
	/**
	 * 绑定的监听者
	 */
	private MapController listener;

	/**
	 * 绑定的连接管理器
	 */
	private ConnectionManager manager;

	/**
	 * 是否在进行循环监听
	 */
	private boolean looping;

	/**
	 * 回复是否存为最近的地图
	 */
	private boolean saveRecord;

	/**
	 * 是否连接状态
	 */
	private boolean connected;

	/**
	 * 是否运行中
	 */
	private boolean running;

	/**
	 * 请求的查询串
	 */
	private String query;

	/**
	 * 使用的Socket连接
	 */
	private SocketConnection socket;

	/**
	 * 使用的数据输入流
	 */
	private DataInputStream inputStream;

	private DataOutputStream outputStream;

	/**
	 * 在管理器中注册该传输器
	 */
	public final void bind(MapController listener,
			ConnectionManager manager, int transportMode) {
		this.listener = listener;
		this.manager = manager;
		// The reader thread starts here, before connect has opened any stream, and waits in run
		// until the first send notifies it.
		looping = true;
		new Thread(this).start();
	}

	/**
	 * 连接到服务器
	 */
	public final void connect() throws Exception {
		try {
			// 1. 设置状态
			running = true;
			// The flags are set before the socket opens, so a failure in Connector.open still
			// leaves the transport marked as connected and running.
			connected = true;

			// 2. 显示正在连接
			if (listener != null)
				listener.showConnecting();

			// 3. 打开连接
			socket = (SocketConnection) Connector.open(
					(String) GameCanvas.getRegistryValue("tcp"), Connector.READ_WRITE, true);
			// 4. 创建消息输入流
			inputStream = socket.openDataInputStream();
			outputStream = socket.openDataOutputStream();
		} catch (SecurityException e) {
			throw new NetworkException("请允许程序进行网络连接");
		}
	}

	/**
	 * 发射数据
	 */
	public final synchronized void send(byte[] data, boolean saveRecord)
			throws Exception {
		// 1. 设置状态
		running = true;
		this.saveRecord = saveRecord;

		// 2. 写入数据
		if (connected && outputStream != null) {
			// When data is null the space-stripped URL text is sent as the payload instead.
			try {
				// 2. 显示信息
				if (listener != null)
					listener.showSending();
				// 3. 如果数据为空,则用URL数据替代
				if (data == null) {
					String url = (String) GameCanvas.getRegistryValue("http") + query;
					StringBuffer sb = new StringBuffer();

					char chars[] = url.toCharArray();
					for (int j = 0; j < chars.length; j++) {
						if (chars[j] != ' ')
							sb.append(chars[j]);
					}
					String baseUrl = sb.toString();
					data = baseUrl.getBytes();
				}

				// 4. 写入数据长度
				outputStream.writeInt(data.length);
				outputStream.write(data, 0, data.length);
				// 5. 发射
				outputStream.flush();

				if (listener != null)
					listener.showReceiving();
				// 6. 通知监听线程接收数据
				notify();
			} catch (Exception e) {
				throw new NetworkException("数据发送发生未知错误,请重新连接");
			}
		} else
			throw new NetworkException("连接已关闭");
	}

	/**
	 * 数据分发
	 */
	private void deliver(byte[] bytes) throws Exception {
		if (manager != null)
			manager.addReceived(bytes.length);
		if (listener != null)
			listener.parseData(bytes, saveRecord);
	}

	/**
	 * 停止运行并回收资源
	 */
	public final void disconnect() throws Exception {
		// 停止从远程服务器接收数据
		try {
			if (outputStream != null)
				outputStream.close();
		} catch (Exception e) {
		}
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (Exception e) {
		}
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		// Clearing running first means the reader's catch block skips its error message for a
		// deliberate disconnect.
		connected = false;
		looping = false;
		running = false;
		// wakes the reader thread if it waits for a send, so it ends
		synchronized (this) {
			notify();
		}
		listener.hideLoading();
	}

	/**
	 * 设置新的查询串
	 */
	public final void setQuery(String query) {
		this.query = query;
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * 检查连接状态
	 */
	public final boolean isConnected() {
		return connected;
	}

	/**
	 * 接收服务器数据
	 */
	public final synchronized void run() {
		// The run method holds the monitor except while waiting, so a send blocks until the reader
		// is back in wait.
		while (looping) {
			try {
				// 1. 等待新的消息
				wait();
			} catch (InterruptedException x) {
			}
			try {
				// 4. 读取数据长度
				int length = inputStream.readInt();
				// A negative length counts as a broken stream and goes to the same close path as
				// an I/O failure.
				if (length < 0)
					throw new IOException();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();

				// 5. 读取完整数据包
				for (int i = 0; i < length; i++) {
					bs.write(inputStream.readByte());
				}
				byte[] data = bs.toByteArray();
				deliver(data);
			} catch (Exception e) {
				// The error is shown only while running is still true, so a failure caused by a
				// deliberate disconnect ends quietly.
				if (isRunning()) {
					listener.showError("连接已关闭");
				}
				try {
					disconnect();
				} catch (Exception e2) {
				}
			}
		}
	}

}
