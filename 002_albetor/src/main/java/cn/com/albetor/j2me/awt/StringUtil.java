package cn.com.albetor.j2me.awt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import cn.com.albetor.ezmap.conf.Flags;
import cn.com.albetor.ezmap2.j2me.eric.client.core.UserProfile;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.IoUtils;

/**
 * String, stream, device and HTTP helpers of part 002. Most of them hand over to the part 001
 * classes that do the same work.
 */
public final class StringUtil {

	/**
	 * Empty fields are kept: "a,,b" on "," gives {"a","","b"}; an empty string gives {""} (one
	 * empty field, as TextLabel expects) and null gives null.
	 */
	public static String[] split(String str, String separator) {
		// Checked before handing over, so "" always gives {""}. Null and every other string go to
		// the other split unchanged.
		if (str != null && str.length() == 0) {
			return new String[] { str };
		}
		return cn.com.albetor.j2me.eric.utils.StringUtil.split(str, separator);
	}

	public static void sleep(int time) {
		DeviceUtils.pause(time);
	}

	/**
	 * Reads length bytes, or the whole stream when length is 0 or less.
	 */
	public static byte[] readAll(InputStream in, int length) throws IOException {
		// Every length of 0 or less becomes -1, the same value request uses to read a whole reply.
		return IoUtils.readBytes(in, length > 0 ? length : -1);
	}

	/**
	 * Gives {protocol, host, port, path}; the port is "0" when the url has none.
	 */
	public static String[] splitUrl(String url) {
		return IoUtils.parseUrl(url);
	}

	/**
	 * The phone's IMEI, or the profile and configuration names where the phone gives none.
	 */
	public static String getDeviceId() {
		return DeviceUtils.readImei();
	}

	/**
	 * The Bluetooth address, or a generated id where the phone has none.
	 */
	public static String getDeviceName() {
		return UserProfile.generateDeviceId();
	}

	/**
	 * Sends content as a text message to phone; numbers starting with "10" get no +86 prefix.
	 */
	public static boolean sendSms(String content, String phone) {
		return DeviceUtils.sendSms(content, phone);
	}

	/**
	 * A copy of every row, so the copy can be changed without touching the source.
	 */
	public static int[][] copy(int[][] src) {
		// Each row keeps its own length, so ragged arrays copy as they are. A null row throws.
		int[][] dest = new int[src.length][];
		for (int i = 0; i < src.length; i++) {
			dest[i] = new int[src[i].length];
			System.arraycopy(src[i], 0, dest[i], 0, src[i].length);
		}
		return dest;
	}

	/**
	 * POSTs data to url and returns the reply body. While the gateway switch (Flags.gatewayEnabled)
	 * is on, the request goes to the gateway named by the "gateway" setting (for example
	 * "http://127.0.0.1:18082") with the url's path, and the url's host travels in the
	 * X-Online-Host header. A reply other than 200 throws.
	 */
	public static byte[] request(String url, byte[] data) throws IOException {
		HttpConnection connection = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			if (Flags.gatewayEnabled) {
				String[] info = IoUtils.parseUrl(url);
				// Only the path (info[3]) is added to the gateway setting. The url's protocol is
				// dropped, and its host travels in the header below.
				connection = (HttpConnection) Connector.open((String) GameCanvas.getSetting("gateway") + info[3],
						Connector.READ_WRITE, true);
				String host = info[1];
				// Port "0" is left out of the host header.
				if (!"0".equals(info[2])) {
					host += ":" + info[2];
				}
				connection.setRequestProperty("X-Online-Host", host);
			} else {
				connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			}
			// Method and headers are set before anything is written. Once the request goes out
			// (flush or getResponseCode), MIDP rejects further setup with IOException.
			connection.setRequestMethod(HttpConnection.POST);
			// A null data throws NullPointerException here, before anything is sent.
			connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			out = connection.openOutputStream();
			out.write(data);
			out.flush();

			// Any code but 200, redirects included, throws, and the body of such a reply is never
			// read.
			int code = connection.getResponseCode();
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			in = connection.openInputStream();
			return IoUtils.readBytes(in, -1);
		} finally {
			// Every close runs and its errors are ignored.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private StringUtil() {
	}
}
