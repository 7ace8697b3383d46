package cn.com.albetor.j2me.eric.net;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;

/**
 * 连接管理器
 *
 */
public final class ConnectionManager {
	/**
	 * 使用的传输器协议
	 */
	public static int transportMode = 1;

	/**
	 * 接收的数据字节数量
	 */
	private int receivedBytes;

	/**
	 * 绑定的监听者
	 */
	private MapController listener;

	/**
	 * 发送时激活的传输器引用
	 */
	private Transport transport;

	/**
	 * 回复是否存为最近的地图
	 */
	private boolean saveRecord;

	/**
	 * 激活连接模式
	 */
	private int activeMode;

	/**
	 * 发送的数据内容
	 */
	private byte[] payload;

	/**
	 * 停止运行并回收资源
	 */
	public final void stop() {
		// Disconnect errors are ignored so hideLoading still runs.
		try {
			if (transport != null)
				transport.disconnect();
		} catch (Exception e) {
		}
		if (listener != null)
			listener.hideLoading();
	}

	/**
	 * 发送数据
	 */
	public final void send(byte[] sendData, boolean saveRecord,
			String parseCode, String query, boolean blocking) {
		// Clears held-key state before each request.
		Screen2.app.keyHeld = false;

		payload = sendData;
		this.saveRecord = saveRecord;

		// 1. http request
		if (transport == null)
			transport = createTransport(query);
		// 2. request another transport
		else {
			// An HTTP transport serves one request, so a new one is made each time.
			if (transport instanceof HttpTransport) {
				try {
					transport.disconnect();
				} catch (Exception e) {
				}
				transport = createTransport(query);
			}
			// 2. socket or another socket
			else if (transport instanceof SocketTransport) {
				// A live socket is reused and only its query changes.
				if (transport.isConnected()) {
					transport.setQuery(query);
				} else {
					try {
						transport.disconnect();
					} catch (Exception e) {
					}
					transport = createTransport(query);
				}
			}
		}

		// 3. 设置解析信息
		if (listener != null) {
			// Tells the listener which parser to use; a blocking request deactivates the map node
			// until the reply comes, so the listener is not paused for it.
			listener.setPendingTag(parseCode);
			listener.setPaused(!blocking);
		}

		// 4. 启动发送线程
		// The thread sends through the transport made for this request, not a later one.
		final Transport sending = transport;
		new Thread(new Runnable() {
			public final void run() {
				transmit(sending);
			}
		}).start();
	}

	/**
	 * 创建传输器
	 */
	private Transport createTransport(String query) {
		// 1. 选择模式
		Transport t = null;
		// Modes 1 to 3 all build HTTP transports; mode 1 uses the proxy flag as is, and 2 and 3
		// use it inverted.
		if (transportMode == 1) {
			t = new HttpTransport(DeviceUtils.proxied);
			t.setQuery(query);
		} else if (transportMode == 2) {

			t = new HttpTransport(!DeviceUtils.proxied);
			t.setQuery(query);
		} else if (transportMode == 3) {
			t = new HttpTransport(!DeviceUtils.proxied);
			t.setQuery(query);
		} else {
			// Any other mode gives null, and transmit then reports no connection.
			return null;
		}

		activeMode = transportMode;
		t.bind(listener, this, activeMode);
		return t;
	}

	/**
	 * 添加接受数据字节数量
	 */
	public final void addReceived(int bytesCount) {
		receivedBytes += bytesCount;
	}

	/**
	 * 发射操作
	 */
	public final void transmit(Transport transport) {
		// 1. 发射数据到服务器
		try {
			// 1. 连接并发送数据

			if (transport != null) {
				// A disconnected transport is connected before it sends.
				if (!transport.isConnected()) {
					transport.connect();
					transport.send(payload, saveRecord);
				} else
					transport.send(payload, saveRecord);
			} else {
				listener.showError("无远程连接,请联系我们!");
			}
		} catch (NetworkException e) {
			// The error is shown only while the transport still counts as running.
			if (transport != null && transport.isRunning()) {
				listener.showError(e.getMessage());
			}
			// The payload is dropped on failure so it is not sent again.
			payload = null;
			try {
				transport.disconnect();
			} catch (Exception e2) {
			}
		} catch (Exception e) {
			if (transport != null && transport.isRunning()) {
				listener.showError("无法打开远程服务器,请重新连接或与我们联系\n[错误]"
						+ e.toString());
			}
			payload = null;
			try {
				transport.disconnect();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * 绑定监听者
	 */
	public final void setListener(MapController listener) {
		this.listener = listener;
	}
}
