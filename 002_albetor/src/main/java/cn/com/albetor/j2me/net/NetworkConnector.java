package cn.com.albetor.j2me.net;

import cn.com.albetor.ezmap.conf.Flags;
import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.EventListener;
import cn.com.albetor.j2me.awt.ScheduledTask;
import cn.com.albetor.j2me.awt.StringUtil;

/**
 * 连接管理类
 * 
 */
public final class NetworkConnector implements Runnable, ConnectionListener,
		EventListener {

	/**
	 * 连接尝试最大次数
	 */
	public static int maxRetries = 60;

	/**
	 * 当前通道地址
	 */
	public static String currentAddress;

	/**
	 * 压缩通道地址
	 */
	public static String tcpAddress;

	/**
	 * 非压缩通道地址
	 */
	public static String httpAddress;

	/**
	 * 已连接通道
	 */
	private BaseChannel channel;

	/**
	 * Single shared connector; getInstance creates it lazily and is not synchronized, so first use
	 * should come from one thread.
	 */
	private static NetworkConnector instance;

	public static NetworkConnector getInstance() {
		if (instance == null)
			instance = new NetworkConnector();
		return instance;
	}

	private NetworkConnector() {
	}

	public final BaseChannel getChannel() {
		return channel;
	}

	public final void clearChannel() {
		channel = null;
	}

	private int mode;

	private DataStream pendingMessage;

	private String pendingCommand;

	/**
	 * Scheme must match the channel flag: "tcp" when Flags.tcpEnabled is on, "http" otherwise; any
	 * other scheme raises ERR_PROTOCOL before a channel is built.
	 */
	private BaseChannel createChannel(String url) {
		BaseChannel channel;
		String temp[] = StringUtil.splitUrl(url);

		if (Flags.tcpEnabled) {
			if (!"tcp".equals(temp[0]))
				throw new NetException(NetException.ERR_PROTOCOL, url);

			channel = new TcpChannel();
		} else {
			if (!"http".equals(temp[0]))
				throw new NetException(NetException.ERR_PROTOCOL, url);

			channel = new HttpChannel();
		}

		channel.setListener(this);

		channel.open(url);

		return channel;
	}

	private int retryCount;
	private ScheduledTask openTask;

	/**
	 * Runs on the thread started by startConnection. On success a one-second "openNet" task reports the
	 * result; on any failure the task is removed, the retry count is reset, the UI is restored and
	 * an error event is dispatched.
	 */
	private void connect() {
		try {
			currentAddress = Flags.tcpEnabled ? tcpAddress : httpAddress;

			channel = createChannel(currentAddress);

			// The result is reported through onEvent on the scheduler, not from this worker
			// thread.
			openTask = new ScheduledTask(this, "openNet", 1000);
			MapBaseScreen.desktop.getScheduler().add(openTask);
		} catch (Exception e) {
			MapBaseScreen.desktop.getScheduler().remove(openTask);

			retryCount = 0;
			if (!MapBaseScreen.desktop.isKeyEnabled()) {
				MapBaseScreen.desktop.setKeyEnabled(true);
			}
			if (MapBaseScreen.desktop.getCenterPopup().isVisible()) {
				MapBaseScreen.desktop.showCenterPopup(null, null);
			}
			MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:打开网络失败,请检查网络连接");
		}
	}

	/**
	 * 启动连接线程
	 */
	public final void startConnection() {
		// Mode tells run() whether to connect (1) or to send the pending message (2).
		mode = 1;

		new Thread(this).start();
	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 *            数据输出流
	 */
	public final void send(DataStream data, String command) {
		// Message and command are stored in fields before the thread starts; a second send before
		// run() reads them replaces the first message.
		pendingMessage = data;
		pendingCommand = command;

		mode = 2;

		new Thread(this).start();
	}

	public final void onEvent(ScheduledTask task) {
		// Each tick counts one attempt. With maxRetries 60 and a 1000 ms period, the timeout fires
		// on the 61st tick, after roughly a minute.
		if (task.getTarget().equals("openNet")) {
			retryCount++;

			// A channel is present once createChannel returns, so success is normally reported on
			// the first tick.
			if (channel != null) {
				channel.setListener(this);
				MapBaseScreen.desktop.getScheduler().remove(openTask);

				retryCount = 0;
				if (!MapBaseScreen.desktop.isKeyEnabled()) {
					MapBaseScreen.desktop.setKeyEnabled(true);
				}
				if (MapBaseScreen.desktop.getCenterPopup().isVisible()) {
					MapBaseScreen.desktop.showCenterPopup(null, null);
				}

				MapBaseScreen.desktop.getCurrentPage().onCommand(this, "connectOK");
			}

			if (retryCount > maxRetries) {
				retryCount = 0;
				MapBaseScreen.desktop.showCenterPopup(null, null);
				MapBaseScreen.desktop.getScheduler().remove(openTask);
				if (!MapBaseScreen.desktop.isKeyEnabled()) {
					MapBaseScreen.desktop.setKeyEnabled(true);
				}
				if (MapBaseScreen.desktop.getCenterPopup().isVisible()) {
					MapBaseScreen.desktop.showCenterPopup(null, null);
				}
				MapBaseScreen.desktop.getCurrentPage().onCommand(this, "error:打开网络连接超时,请检查网络设置");
			}
		}
	}

	private ConnectionListener listener;

	public final void onReceived(BaseChannel channel, DataStream data) {
		if (listener != null)
			listener.onReceived(channel, data);
	}

	public final void run() {
		if (mode == 1) {
			connect();
		} else if (mode == 2) {
			// Requires an open channel; a send before startConnection has succeeded fails here on a null
			// channel.
			channel.write(pendingMessage.toByteArray(), pendingCommand);
		}
	}

	/**
	 * 设置通道监听器
	 * 
	 * @param listener
	 *            事件监听器
	 */
	public final void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
}
