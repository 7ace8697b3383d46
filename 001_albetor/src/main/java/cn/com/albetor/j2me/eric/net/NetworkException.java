/*
 * Unchecked exception carrying a user-facing message, which getMessage returns in place of the
 * superclass message.
 */
package cn.com.albetor.j2me.eric.net;

/**
 * 网络异常
 * 
 */
public final class NetworkException extends RuntimeException {
	/**
	 * 异常内容
	 */
	private String message;

	/**
	 * 构造函数
	 */
	public NetworkException(String message) {
		this.message = message;
	}

	/**
	 * 获取异常信息
	 */
	public final String getMessage() {
		return message;
	}

}
