/*
 * Runtime exception for network failures whose message is fixed from its code when the exception
 * is built, with optional extra text appended.
 */
package cn.com.albetor.j2me.net;

/**
 * 通讯异常类
 * 
 */
public final class NetException extends java.lang.RuntimeException {

	/**
	 * 网络打开异常
	 */
	public static int ERR_OPEN = 101;

	/**
	 * 网络读取异常
	 */
	public static int ERR_READ = 102;

	/**
	 * 网络断开异常
	 */
	public static int ERR_DISCONNECTED = 103;

	/**
	 * 数据长度错误异常
	 */
	public static int ERR_LENGTH = 104;

	/**
	 * 网络协议错误异常
	 */
	public static int ERR_PROTOCOL = 105;

	/**
	 * 软件版本错误异常
	 */
	public static int ERR_VERSION = 106;

	/**
	 * 设备与软件版本不匹配异常
	 */
	public static int ERR_DEVICE_MISMATCH = 107;

	/**
	 * 数据格式错误异常
	 */
	public static int ERR_DATA = 108;

	/**
	 * Set only in the constructor and returned by getMessage.
	 */
	private String message;

	/**
	 * 构造函数,使用缺省通道地址
	 * 
	 * @param code
	 *            错误代码
	 */
	public NetException(int code) {
		this(code, NetworkConnector.currentAddress, null);
	}

	/**
	 * 构造函数
	 * 
	 * @param code
	 *            错误代码
	 * @param address
	 *            通道地址
	 */
	public NetException(int code, String address) {
		this(code, address, null);
	}

	/**
	 * 构造函数
	 * 
	 * @param code
	 *            错误代码
	 * @param address
	 *            通道地址
	 * @param assistMsg
	 *            附加信息
	 */
	public NetException(int code, String address, String assistMsg) {
		// Code 0 returns before any text is set, so getMessage then gives null.
		if (code == 0)
			return;

		if (code == ERR_OPEN)
			message = "打开网络失败,请检查网络连接";
		else if (code == ERR_READ)
			message = "读取数据错误,请再次读取";
		else if (code == ERR_DISCONNECTED)
			message = "网络已连接停止,请从新连接";
		else if (code == ERR_LENGTH)
			message = "效验数据长度错误,请检查软件版本";
		else if (code == ERR_PROTOCOL)
			message = "网络协议错误,请重新下载软件";
		else if (code == ERR_VERSION)
			message = "软件版本错误,请重新下载软件";
		else if (code == ERR_DEVICE_MISMATCH)
			message = "设备与软件版本不匹配,请检查";

		// Extra text follows the code's message after a comma, e.g. ERR_READ with "x" gives the
		// read message and then ",x". Codes with no text of their own, such as ERR_DATA, take the
		// extra text alone or else the unknown-error text.
		if (assistMsg != null && assistMsg.length() != 0)
			message = message == null ? assistMsg : message + ","
					+ assistMsg;
		if (message == null)
			message = "未知错误,请联系我们";
	}

	/**
	 * 获取异常信息
	 * 
	 * @return 异常信息
	 */
	public final String getMessage() {
		return message;
	}

}
