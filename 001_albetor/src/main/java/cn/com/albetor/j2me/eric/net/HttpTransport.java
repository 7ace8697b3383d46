/*
 * Sends one HTTP request per instance and reads the whole reply on a background thread, handing
 * the bytes to the bound MapController. ConnectionManager binds it, sets the query and calls
 * connect then send. send builds the URL, optionally routes it through a gateway, writes the body
 * and starts run. run reads the response until end of stream and then closes everything and
 * disconnects, so the instance is not reused afterwards. The connected flag is the shared stop
 * signal between disconnect and the reader thread.
 */
package cn.com.albetor.j2me.eric.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.j2me.eric.node.GameCanvas;
import cn.com.albetor.j2me.eric.utils.IoUtils;

/**
 * HTTP传输器
 */
public final class HttpTransport implements Transport, Runnable {
	/**
	 * 绑定的监听者
	 */
	private MapController listener;

	/**
	 * 绑定的连接管理器
	 */
	private ConnectionManager manager;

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
	 * 是否使用代理
	 */
	private boolean proxied;

	/**
	 * 请求的查询串
	 */
	private String query;

	/**
	 * 使用的HTTP连接
	 */
	private HttpConnection connection;

	/**
	 * 使用的数据输入流
	 */
	private DataInputStream inputStream;

	private DataOutputStream outputStream;

	/**
	 * 构造函数
	 */
	public HttpTransport(boolean proxied) {
		this.proxied = proxied;
	}

	/**
	 * 在管理器中注册该传输器
	 */
	public final void bind(MapController listener,
			ConnectionManager manager, int transportMode) {
		this.listener = listener;
		this.manager = manager;
	}

	/**
	 * 连接到服务器
	 */
	public final void connect() throws Exception {
		// Only flips the state flags and shows the connecting indicator. The network connection
		// itself is opened later in send.
		connected = true;
		running = true;
		if (listener != null)
			listener.showConnecting();
	}

	/**
	 * 设置新的查询串
	 */
	public final void setQuery(String query) {
		this.query = query;
	}

	/**
	 * 数据分发
	 */
	private void deliver(byte[] bytes) throws Exception {
		// A reply that finishes after disconnect has cleared connected is dropped without being
		// counted or parsed.
		if (!connected)
			return;

		if (manager != null)
			manager.addReceived(bytes.length);
		if (listener != null)
			listener.parseData(bytes, saveRecord);
	}

	/**
	 * 停止运行
	 */
	public final void disconnect() throws Exception {
		// Repeat calls are no-ops, so the finally block in run and a later ConnectionManager.stop
		// can both call it safely.
		if (!connected)
			return;

		if (listener != null)
			listener.hideLoading();

		connected = false;
		running = false;
	}

	/**
	 * 发射数据
	 */
	public final void send(byte[] data, boolean saveRecord) throws Exception {
		// 1. 设置状态
		connected = true;
		running = true;
		this.saveRecord = saveRecord;

		// 2. 拼接URL并去掉空格
		String url = (String) GameCanvas.getRegistryValue("http") + query;
		// Every space is removed from the registry base plus query, so a query of "a b" yields the
		// URL ending "ab".
		StringBuffer sb = new StringBuffer();

		char chars[] = url.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			if (chars[j] != ' ')
				sb.append(chars[j]);
		}
				String baseUrl = sb.toString();

		try {
			// 3. 打开连接
			String host = null;
			if (listener != null)
				listener.showSending();
			if (proxied) {
				// In proxied mode the request goes to the gateway address with info[3] appended.
				// info[1] and info[2] become the X-Online-Host header, with the port added only
				// when it is not "0": for example "h" and "8080" give "h:8080".
				String[] info = IoUtils.parseUrl(baseUrl);

				// info[3] is passed on as the request path to the gateway host ("gateway" setting).
				baseUrl = (String) GameCanvas.getRegistryValue("gateway") + info[3];

				connection = (HttpConnection) Connector.open(
						baseUrl.trim(), Connector.READ_WRITE,
						true);
				// 写入代理所需的主机头
				host = info[1];
				if (!"0".equals(info[2]))
					host += ":" + info[2];
				connection.setRequestProperty("X-Online-Host", host);
			} else {
				connection = (HttpConnection) Connector.open(
						baseUrl, Connector.READ_WRITE,
						true);
			}
			// 4. 写入发送数据
			connection.setRequestMethod(HttpConnection.GET);
			// 连接保持
			connection.setRequestProperty("Connection", "Keep-Alive");
			// With null data no body or Content-Length is written, and the request is just the
			// URL.
			if (data != null) {
				connection.setRequestProperty("Content-Length",
						String.valueOf(data.length));
				outputStream = connection.openDataOutputStream();
				outputStream.write(data);
				outputStream.flush();
			}

			if (listener != null)
				listener.showReceiving();
			// send returns as soon as the request is written, and the response is read on this new
			// thread.
			new Thread(this).start();
		} catch (SecurityException e) {
			// Converted to the unchecked NetworkException so that ConnectionManager shows this
			// text instead of the generic error.
			throw new NetworkException("请允许程序进行网络连接");
		}
	}

	/**
	 * 检查连接状态
	 */
	public final boolean isConnected() {
		return connected;
	}

	/**
	 * 检查运行状态
	 */
	public final boolean isRunning() {
		return running;
	}

	/**
	 * 接收服务器数据
	 */
	public final void run() {
		try {
			// 1. 获得状态信息
			int c;
			// Blocks until the server answers. Any failure here falls to the catch blocks below,
			// and the finally block still runs.
			int responseCode = connection.getResponseCode();
			String contentType = connection.getHeaderField("Content-Type");
			if (contentType != null) {
				contentType.indexOf("application/ezmap2");
			}
			// 2. 收取服务器返回信息
			if (connected) {
				if (responseCode == HttpConnection.HTTP_OK) {
					// 打开输入流
					inputStream = connection.openDataInputStream();
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					// The reply is read byte by byte and the loop exits early once disconnect
					// clears connected. In that case nothing is delivered.
					while ((c = inputStream.read()) != -1) {
						if (!connected) {
							break;
						}
						bs.write(c);
					}
					if (connected) {
						deliver(bs.toByteArray());
					}
				} else
					throw new NetworkException("HTTP返回" + responseCode
							+ "错误");
			}
		} catch (NetworkException e) {
			if (listener != null) {
				listener.showError(e.getMessage());
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.showError("无法打开远程服务器,请重新连接或与我们联系\n[错误]"
						+ e.toString());
			}
		} finally {
			// Each close is attempted separately so that one failure does not skip the rest.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
			try {
				disconnect();
			} catch (Exception e) {
			}
		}
	}
}
