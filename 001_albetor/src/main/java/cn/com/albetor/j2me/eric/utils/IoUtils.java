/*
 * Holds stream and URL helpers: readBytes drains an InputStream into a byte array sized to what
 * was read, and parseUrl splits an absolute URL into protocol, host, port and path strings.
 */
package cn.com.albetor.j2me.eric.utils;

import java.io.IOException;
import java.io.InputStream;

public final class IoUtils {
	public static byte[] readBytes(final InputStream input, final int length) throws IOException {
		int count;
		// A positive length gives an exact buffer, and reading stops once that many bytes arrive.
		// A negative length starts at 1024 bytes and doubles whenever the buffer fills, for
		// example from 1024 to 2048.
		byte[] data = new byte[length > 0 ? length : 1024];
		int i;
		i = 0;
		do {
			if ((count = input.read(data, i, data.length - i)) > 0) {
				i += count;
				if (length >= 0) {
					if (i == length)
						break;
				} else if (i == data.length) {
					// unknown length: grow the buffer when it is full
					byte[] newData = new byte[i * 2];
					System.arraycopy(data, 0, newData, 0, i);
					data = newData;
				}
			} else
				break;
		} while (true);
		// Trims to the bytes actually read, so a stream that ends after 60 of 100 expected bytes
		// yields a 60-byte array.
		if (i < data.length) {
			byte[] newData = new byte[i];
			System.arraycopy(data, 0, newData, 0, i);
			data = newData;
		}
		return data;
	}

	public static String[] parseUrl(final String location) {
		// trim original url first
		final String url = location.trim();

		String proto, host, path;
		int port = 0;
		int i = 0, last = url.length(), separatorIndex = 0;

		// parse proto
		if ((separatorIndex = url.indexOf("://", 0)) >= 0) {
			proto = url.substring(i, separatorIndex).toLowerCase();
			i = separatorIndex + 3;
		} else
			throw new IllegalArgumentException("io.URL <init>, invalid protocol, " + url);

		// parse host and optional port
		if (i < last) {
			int hostIndex = url.indexOf('/', i);
			if (hostIndex < 0)
				hostIndex = last;
			separatorIndex = url.indexOf(':', i);
			// A colon only counts as a port separator when it comes before the first slash after
			// the host start.
			if (separatorIndex < 0 || separatorIndex >= hostIndex) {
				host = url.substring(i, (i = hostIndex)).toLowerCase();
			} else {
				host = url.substring(i, separatorIndex).toLowerCase();
				i = separatorIndex + 1;
				if (i >= url.length())
					port = 0;
				else {
					try {
						port = Integer.parseInt(url.substring(i, (i = hostIndex)));
						if (port < 0)
							port = 0;
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("io.URL <init>, invalid port, " + url);
					}
				}
			}
		} else
			throw new IllegalArgumentException("io.URL <init>, invalid host, " + url);

		// parse path
		path = "/";
		if (i < url.length()) {
			path = url.substring(i);
		}
		return new String[] {
				(proto != null) ? proto.trim() : proto, (host != null) ? host.trim() : host, String.valueOf(port), (path != null) ? path.trim() : path
		};
	}
}
