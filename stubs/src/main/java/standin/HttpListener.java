/*
 * Part of the stand-in for the map server that can't be had: a tiny HTTP/1.1
 * listener on 127.0.0.1 (one request per connection). It takes the request
 * line as the client sent it (raw, not URL-encoded), which a strict server
 * would refuse.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Accepts HTTP requests on 127.0.0.1 and answers each with what its Handler returns. */
public final class HttpListener {
	/** Answers one request. */
	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	/** One HTTP request as received. */
	public static final class Request {
		/** The request line, e.g. "GET /ezmap2?username=... HTTP/1.1". */
		public final String line;
		public final String method;
		/** The target as sent: a path or an absolute URL, with its query. */
		public final String target;
		/** The target up to '?'. */
		public final String path;
		/** The raw query after the first '?', or "". */
		public final String query;
		/** Header names in lower case. */
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String line, Map<String, String> headers, byte[] body) {
			this.line = line;
			String[] p = line.split(" ");
			this.method = p[0];
			this.target = p.length > 1 ? p[1] : "";
			int q = target.indexOf('?');
			this.path = q < 0 ? target : target.substring(0, q);
			this.query = q < 0 ? "" : target.substring(q + 1);
			this.headers = headers;
			this.body = body;
		}

		/** The host the client meant: X-Online-Host (the WAP gateway's header), else Host. */
		public String host() {
			String h = headers.get("x-online-host");
			return h != null ? h : headers.get("host");
		}
	}

	/** A reply: status, content type and body. */
	public static final class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final ServerSocket server;
	private final Handler handler;
	private final Thread acceptor;
	private volatile boolean open = true;

	/** Binds 127.0.0.1:port (0 = any free port) and starts accepting. */
	public HttpListener(int port, Handler handler) throws IOException {
		this.handler = handler;
		this.server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(this::acceptLoop, "standin-http-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The bound port. */
	public int getPort() {
		return server.getLocalPort();
	}

	public void close() {
		open = false;
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void acceptLoop() {
		while (open) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (SocketException e) {
				if (open) {
					System.out.println("[standin] accept: " + e);
				}
			} catch (IOException e) {
				System.out.println("[standin] accept: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(15000);
			InputStream in = socket.getInputStream();
			Request req = read(in);
			if (req == null) {
				return;
			}
			Response res;
			try {
				res = handler.handle(req);
			} catch (Exception e) {
				System.out.println("[standin] error on " + req.line + ": " + e);
				e.printStackTrace(System.out);
				res = new Response(500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
			}
			if (res == null) {
				res = new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
			OutputStream out = socket.getOutputStream();
			String head = "HTTP/1.1 " + res.status + " " + reason(res.status) + "\r\n"
					+ "Content-Type: " + res.contentType + "\r\n"
					+ "Content-Length: " + res.body.length + "\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(req.method)) {
				out.write(res.body);
			}
			out.flush();
		} catch (IOException e) {
			System.out.println("[standin] connection: " + e);
		}
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 404:
			return "Not Found";
		default:
			return "Error";
		}
	}

	/** Reads the request line, headers and a Content-Length body; null on an empty connection. */
	private static Request read(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c, newlines = 0;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (c == '\n') {
				if (++newlines == 2) {
					break;
				}
			} else if (c != '\r') {
				newlines = 0;
			}
			if (head.size() > 65536) {
				throw new IOException("request head too long");
			}
		}
		String text = decode(head.toByteArray());
		String[] lines = text.split("\r?\n");
		if (lines.length == 0 || lines[0].trim().isEmpty()) {
			return null;
		}
		Map<String, String> headers = new LinkedHashMap<>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
			}
		}
		byte[] body = new byte[0];
		String length = headers.get("content-length");
		if (length != null) {
			body = new byte[Integer.parseInt(length.trim())];
			int off = 0;
			while (off < body.length) {
				int n = in.read(body, off, body.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
		}
		return new Request(lines[0].trim(), headers, body);
	}

	/** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1. */
	static String decode(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}
}
