/*
 * Part of the stand-in for the map server that can't be had: answers MapMIDlet (part 002,
 * gaps-002.md section 5) on 127.0.0.1 over both of its channels, TCP (netConnect: one socket,
 * a frame pushed back for each request) and HTTP (wapConnect: one POSTed request, one frame as
 * the body). Every reply is computed from the request and the stand-in's own data
 * (standin/mapdata.txt, through MapService). What the real server would mail or send by MMS is
 * printed and kept in the outbox, never sent; the registration SMS is sent by the phone itself.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.EzmapProtocol.MapWriter;
import standin.EzmapProtocol.Request;

/** MapMIDlet's server: its two listeners, a record of the requests, and the replies. */
public final class EzmapServer {
	/** Zoom steps (map units, i.e. metres, per 100 pixels) a computed view may take. */
	static final int[] LEVELS = { 100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600, 51200, 102400, 256000, 512000 };
	/** Zoom of a map shown for one place, and the radius of "around" and "details". */
	static final int PLACE_ZOOM = 400;
	static final int AROUND_METRES = 5000;
	static final int BACKGROUND = 0xF2EFE9;
	/** "Whole country": not a city of the data, the client's name for the national map. */
	static final String COUNTRY = "全国";

	private final MapService service;
	private final MapData data;
	private final List<String> outbox;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Points the users marked (MAPSIGNDOT), shown on later maps. */
	private final List<Place> marks = Collections.synchronizedList(new ArrayList<Place>());
	private ServerSocket tcp;
	private HttpListener http;
	private volatile boolean open = true;
	/** Push a weather ticker (reply 33) on a TCP connection after its first map. */
	public volatile boolean tickers = true;
	/** A TCP connection quiet for this long gets reply 150 (session closed); 0: never. */
	public volatile long idleCloseMillis = 180000;

	private EzmapServer(MapService service, List<String> outbox) {
		this.service = service;
		this.data = service.data();
		this.outbox = outbox;
	}

	/**
	 * Starts both listeners on 127.0.0.1 (port 0: a free one). outbox receives what would be
	 * mailed or sent by MMS.
	 */
	public static EzmapServer start(MapService service, List<String> outbox, int tcpPort, int httpPort)
			throws IOException {
		EzmapServer s = new EzmapServer(service, outbox);
		s.tcp = new ServerSocket();
		s.tcp.setReuseAddress(true);
		s.tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
		Thread t = new Thread(s::acceptTcp, "standin-ezmap-tcp-" + s.getTcpPort());
		t.setDaemon(true);
		t.start();
		s.http = new HttpListener(httpPort, s::handleHttp);
		System.out.println("[ezmap] 002 TCP on " + s.getNetConnect() + ", HTTP on " + s.getWapConnect());
		return s;
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getPort();
	}

	/** MapMIDlet's netConnect setting for this server. */
	public String getNetConnect() {
		return "tcp://127.0.0.1:" + getTcpPort();
	}

	/** MapMIDlet's wapConnect setting for this server. */
	public String getWapConnect() {
		return "http://127.0.0.1:" + getHttpPort() + "/ezmap";
	}

	/** The decoded requests so far, oldest first. */
	public List<Request> getRequests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The last request with that id (e.g. "LOOKCITY_REQ"), or null. */
	public Request lastRequest(String id) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (id.equals(requests.get(i).id())) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	/** The points users marked so far. */
	public List<Place> getMarks() {
		synchronized (marks) {
			return new ArrayList<Place>(marks);
		}
	}

	public void clearRecords() {
		requests.clear();
		marks.clear();
	}

	public void stop() {
		open = false;
		try {
			tcp.close();
		} catch (IOException e) {
			// closing anyway
		}
		http.close();
	}

	// ------------------------------------------------------------------ channels

	private void acceptTcp() {
		while (open) {
			try {
				Socket s = tcp.accept();
				Thread t = new Thread(() -> serveTcp(s), "standin-ezmap-conn");
				t.setDaemon(true);
				t.start();
			} catch (SocketException e) {
				if (open) {
					System.out.println("[ezmap] accept: " + e);
				}
			} catch (IOException e) {
				System.out.println("[ezmap] accept: " + e);
			}
		}
	}

	/** One client socket: requests are cut at their LEN= trailer; each gets one frame back. */
	private void serveTcp(Socket socket) {
		TcpConn conn = new TcpConn(socket);
		System.out.println("[ezmap] tcp connection from " + socket.getRemoteSocketAddress());
		Thread idle = new Thread(conn::closeWhenIdle, "standin-ezmap-idle");
		idle.setDaemon(true);
		idle.start();
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			byte[] buf = new byte[4096];
			int len = 0;
			boolean waiting = false;
			while (open) {
				int b;
				try {
					b = in.read();
				} catch (SocketTimeoutException e) {
					// The trailer came but the body is not LEN chars long, and nothing more comes:
					// take it as it is.
					s.setSoTimeout(0);
					waiting = false;
					Request r = EzmapProtocol.decodeRequest("tcp", buf, len, true);
					len = 0;
					if (r != null) {
						conn.reply(answerRecorded(r), r);
					}
					continue;
				}
				if (b < 0) {
					break;
				}
				conn.lastIn = System.currentTimeMillis();
				if (waiting) {
					s.setSoTimeout(0);
					waiting = false;
				}
				if (len == buf.length) {
					if (len >= 8 * 1024 * 1024) {
						throw new IOException("request too long");
					}
					buf = Arrays.copyOf(buf, len * 2);
				}
				buf[len++] = (byte) b;
				if (EzmapProtocol.endsWithTrailer(buf, len)) {
					Request r = EzmapProtocol.decodeRequest("tcp", buf, len, false);
					if (r != null) {
						len = 0;
						conn.reply(answerRecorded(r), r);
					} else if (in.available() == 0) {
						s.setSoTimeout(500);
						waiting = true;
					}
				}
			}
		} catch (IOException e) {
			if (open) {
				System.out.println("[ezmap] tcp connection: " + e);
			}
		}
		System.out.println("[ezmap] tcp connection closed");
	}

	/** The write side of one TCP connection. */
	private final class TcpConn {
		final Socket socket;
		volatile long lastIn;
		long lastOut;
		long lastTicker;
		boolean tickerSent;

		TcpConn(Socket socket) {
			this.socket = socket;
		}

		void reply(byte[] payload, Request r) throws IOException {
			synchronized (this) {
				// The client reads whatever has arrived as one frame: keep a pushed ticker and a
				// reply apart.
				long gap = System.currentTimeMillis() - lastTicker;
				if (gap < 300) {
					sleep(300 - gap);
				}
				write(payload);
			}
			if (payload[0] == EzmapProtocol.MAP && tickers && !tickerSent) {
				tickerSent = true;
				String text = weatherTicker(cityOf(r));
				if (text != null) {
					Thread t = new Thread(() -> pushTicker(text), "standin-ezmap-ticker");
					t.setDaemon(true);
					t.start();
				}
			}
		}

		private void write(byte[] payload) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(EzmapProtocol.frame(payload));
			out.flush();
			lastOut = System.currentTimeMillis();
		}

		/** Sends 150 once neither side has sent anything for idleCloseMillis, then stops watching. */
		private void closeWhenIdle() {
			lastIn = System.currentTimeMillis();
			while (open && !socket.isClosed()) {
				sleep(200);
				synchronized (this) {
					long now = System.currentTimeMillis();
					long limit = idleCloseMillis;
					if (limit > 0 && now - lastIn >= limit && now - lastOut >= limit) {
						try {
							write(EzmapProtocol.close());
							System.out.println("[ezmap] tcp idle " + limit + " ms: sent 150 (close)");
						} catch (IOException e) {
							// the client has gone
						}
						return;
					}
				}
			}
		}

		/** Pushes the ticker once the connection has been quiet for two seconds. */
		private void pushTicker(String text) {
			for (int i = 0; i < 20 && open && !socket.isClosed(); i++) {
				sleep(2000);
				synchronized (this) {
					long now = System.currentTimeMillis();
					if (now - lastIn >= 2000 && now - lastOut >= 2000) {
						try {
							write(EzmapProtocol.ticker(2, text));
							lastTicker = System.currentTimeMillis();
							System.out.println("[ezmap] tcp pushed ticker: " + text);
						} catch (IOException e) {
							// the client has gone
						}
						return;
					}
				}
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The HTTP channel: the POSTed body is one request, the reply body one frame. */
	private HttpListener.Response handleHttp(HttpListener.Request req) {
		byte[] body = req.body;
		Request r = null;
		if (EzmapProtocol.endsWithTrailer(body, body.length)) {
			r = EzmapProtocol.decodeRequest("http", body, body.length, false);
			if (r == null) {
				r = EzmapProtocol.decodeRequest("http", body, body.length, true);
			}
		}
		if (r == null) {
			System.out.println("[ezmap] http " + req.line + ": not a MapMIDlet request (" + body.length + " bytes)");
			return new HttpListener.Response(400, "text/plain",
					"not a MapMIDlet request".getBytes(StandardCharsets.UTF_8));
		}
		return new HttpListener.Response(200, "application/octet-stream", EzmapProtocol.frame(answerRecorded(r)));
	}

	private byte[] answerRecorded(Request r) {
		requests.add(r);
		System.out.println("[ezmap] " + r);
		byte[] payload;
		try {
			payload = answer(r);
		} catch (RuntimeException e) {
			System.out.println("[ezmap]   error: " + e);
			e.printStackTrace(System.out);
			payload = EzmapProtocol.text("服务器处理请求时出错:" + e);
		}
		System.out.println("[ezmap]   reply " + (payload[0] & 0xff) + ", " + payload.length + " bytes");
		return payload;
	}

	// ------------------------------------------------------------------ replies

	/** The payload answering one request (without the frame). */
	public byte[] answer(Request r) {
		String id = r.id() == null ? "" : r.id();
		switch (id) {
		case "LOOKCITY_REQ":
			return lookCity(r);
		case "NEWMAP_REQ":
			return newMap(r);
		case "DOWNSELECTPLACE_REQ":
			return downSelectPlace(r);
		case "MAPAROUND_REQ":
			return mapAround(r);
		case "FINDROUTE_REQ":
			return findRoute(r);
		case "FINDPLACE_REQ":
			return findPlace(r);
		case "CHANGEAREA_REQ":
			return EzmapProtocol.list("请选择省份", data.provinces());
		case "CHANGECITY_REQ":
			return changeCity(r);
		case "CHECKAROUNT_REQ":
			return checkAround(r);
		case "OTHERCAN_REQ":
			return otherFunctions();
		case "HELP_REQ":
			return help(r);
		case "BACKINFO":
			return backInfo(r);
		case "LIUNANZINAN_REQ":
			return cityGuide(r);
		case "HANGBANXINXI_REQ":
			return flights(r);
		case "TIANQIYUBAO_REQ":
			return weather(r);
		case "XIANGXI_REQ":
			return details(r);
		case "SUGGEST_REQ":
			return suggest(r);
		case "MAPSIGNDOT_REQ":
			return markPoint(r);
		case "MMS_REQ":
			return mms(r);
		case "SENDMESSAGE_REQ":
			return mail(r);
		case "REGIST_REQ":
			return regist(r);
		default:
			System.out.println("[ezmap]   no answer for request id " + id);
			return EzmapProtocol.nothing();
		}
	}

	/** The city the request names (CITY), or null. */
	private City cityOf(Request r) {
		return data.findCity(r.get("CITY"));
	}

	private static boolean isCountry(Request r) {
		return COUNTRY.equals(r.get("CITY"));
	}

	/** The screen the client shows a map on: WIDTH and HEIGHT are sent with 1000 added. */
	private static int screenWidth(Request r) {
		return Math.max(60, r.getInt("WIDTH", 1240) - 1000);
	}

	private static int screenHeight(Request r) {
		return Math.max(60, r.getInt("HEIGHT", 1260) - 1000);
	}

	private static String cityName(City c) {
		return c == null ? "" : c.name;
	}

	private byte[] noCity(Request r) {
		return EzmapProtocol.text("没有城市\"" + r.get("CITY") + "\"的地图数据");
	}

	// ---- maps (76)

	/**
	 * A map centred on (cy, cx) at zoom, as the client reads it: its view is twice the screen in
	 * each direction, so that is what is selected. hits are shown as found (red); route, when
	 * given, goes as the red line the client keeps as its route.
	 */
	private byte[] map(Request r, City city, int cy, int cx, int zoom, String title, Set<Place> hits, Route route) {
		int w = screenWidth(r), h = screenHeight(r);
		Projection pr = new Projection(cx, cy, zoom, 2 * w, 2 * h);
		int[] view = pr.view();
		Selection sel = service.select(view, zoom);
		MapWriter m = new MapWriter(cy, cx, zoom, w, h, BACKGROUND);
		if (title != null) {
			m.title(title);
		}
		if (city != null) {
			m.city(city.name);
		}
		for (Shape s : sel.shapes) {
			int[][] yx = yx(s);
			if (s.closed) {
				m.area(Shape.WATER.equals(s.kind) ? 0x99C4EA : 0xB5DC9C, s.name, yx);
			} else if (Shape.MAIN.equals(s.kind)) {
				m.road(0xF5B342, 30, s.name, 0, 4, yx);
			} else if (Shape.RAIL.equals(s.kind)) {
				m.road(6119781, 10, s.name, 2, 2, yx);
			} else {
				m.road(0xFFFFFF, 15, s.name, 1, 2, yx);
			}
		}
		if (route != null) {
			m.road(0xFF0000, 0, null, 0, 4, yx(route.line));
		}
		for (Place p : sel.places) {
			m.label(hits.contains(p) ? 255 : 0, p.name, p.y, p.x);
		}
		for (Place p : getMarks()) {
			if (MapService.inside(p.x, p.y, view)) {
				m.label(hits.contains(p) ? 255 : 0x0000C0, p.name, p.y, p.x);
			}
		}
		for (City c : sel.cities) {
			m.label(0, c.name, c.y, c.x);
		}
		System.out.println("[ezmap]   map " + (city == null ? COUNTRY : city.name) + " centre (" + cx + "," + cy
				+ ") zoom " + zoom + ": " + sel.places.size() + " places, " + sel.shapes.size() + " shapes, "
				+ sel.cities.size() + " cities" + (route == null ? "" : ", route " + route.length + " m"));
		return m.toByteArray();
	}

	/** (y, x) pairs, the order the client reads points in. */
	private static int[][] yx(Shape s) {
		int[][] out = new int[s.xs.length][];
		for (int i = 0; i < out.length; i++) {
			out[i] = new int[] { s.ys[i], s.xs[i] };
		}
		return out;
	}

	/** The zoom at which a span of metres fits the screen with a margin. */
	private static int fit(Request r, long spanX, long spanY, int min) {
		int w = Math.max(40, screenWidth(r) - 40), h = Math.max(40, screenHeight(r) - 40);
		return MapService.fitZoom((int) Math.min(spanX, Integer.MAX_VALUE), (int) Math.min(spanY, Integer.MAX_VALUE),
				w, h, LEVELS, min);
	}

	private byte[] lookCity(Request r) {
		City city = cityOf(r);
		if (city == null && isCountry(r)) {
			return countryMap(r);
		}
		if (city == null) {
			return noCity(r);
		}
		return map(r, city, city.y, city.x, city.zoom, city.province + " " + city.name, Collections.<Place>emptySet(),
				null);
	}

	/** The whole country: all city centres in view, as labels. */
	private byte[] countryMap(Request r) {
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (City c : data.cities()) {
			b[0] = Math.min(b[0], c.x);
			b[1] = Math.min(b[1], c.y);
			b[2] = Math.max(b[2], c.x);
			b[3] = Math.max(b[3], c.y);
		}
		int zoom = fit(r, b[2] - b[0], b[3] - b[1], MapService.ROAD_ZOOM);
		return map(r, null, (b[1] + b[3]) / 2, (b[0] + b[2]) / 2, zoom, COUNTRY, Collections.<Place>emptySet(), null);
	}

	private byte[] newMap(Request r) {
		City city = cityOf(r);
		int cy = r.getInt("BLAT", city == null ? -1 : city.y);
		int cx = r.getInt("BLONGT", city == null ? -1 : city.x);
		if (cy < 0 || cx < 0) {
			return noCity(r);
		}
		int zoom = Math.max(100, Math.min(512000, r.getInt("NOWSCALE", city == null ? 1600 : city.zoom)));
		List<Place> near = service.nearest(cx, cy, 1, 0, null);
		String title = (city == null ? "" : city.name + " ") + (near.isEmpty() ? "" : near.get(0).name + "附近");
		return map(r, isCountry(r) ? null : city, cy, cx, zoom, title.trim(), Collections.<Place>emptySet(), null);
	}

	/** The place a name means: a place of the city, else a point a user marked. */
	private Place place(City city, String name) {
		Place p = service.findPlace(city, name);
		if (p != null || name == null) {
			return p;
		}
		for (Place m : getMarks()) {
			if (m.name.equals(name.trim()) || m.name.contains(name.trim())) {
				return m;
			}
		}
		return null;
	}

	private byte[] downSelectPlace(Request r) {
		City city = cityOf(r);
		String name = r.get("DOWNSELECT");
		Place p = place(city, name);
		if (p == null) {
			return EzmapProtocol.text("没有找到\"" + name + "\"" + (city == null ? "" : ",城市:" + city.name));
		}
		String title = p.name + "\\地址:" + p.address + "\\电话:" + p.phone;
		return map(r, p.city, p.y, p.x, Math.min(PLACE_ZOOM, p.city == null ? PLACE_ZOOM : p.city.zoom), title,
				Collections.singleton(p), null);
	}

	private byte[] mapAround(Request r) {
		City city = cityOf(r);
		String what = r.get("AROUNDMAPSELECT");
		int cy = r.getInt("BLAT", city == null ? 0 : city.y);
		int cx = r.getInt("BLONGT", city == null ? 0 : city.x);
		List<Place> found = service.nearest(cx, cy, 8, AROUND_METRES, what == null || what.isEmpty() ? null : what);
		if (found.isEmpty()) {
			return EzmapProtocol.text("附近" + AROUND_METRES / 1000 + "公里内没有" + what);
		}
		long dx = 0, dy = 0;
		StringBuilder title = new StringBuilder("周边" + what);
		int n = 0;
		for (Place p : found) {
			dx = Math.max(dx, Math.abs((long) p.x - cx));
			dy = Math.max(dy, Math.abs((long) p.y - cy));
			title.append("\\").append(++n).append('.').append(p.name).append(' ')
					.append(MapService.direction(cx, cy, p.x, p.y)).append(p.distanceTo(cx, cy)).append("米");
		}
		System.out.println("[ezmap]   around (" + cx + "," + cy + ") " + what + ": " + found);
		int zoom = fit(r, 2 * dx, 2 * dy, 200);
		return map(r, city, cy, cx, zoom, title.toString(), new LinkedHashSet<Place>(found), null);
	}

	private byte[] findRoute(Request r) {
		City city = cityOf(r);
		String fromName = r.get("FROMWORD"), toName = r.get("TOWORD");
		Place to = place(city, toName);
		Place from;
		if (r.has("GPSBLAT") && r.has("GPSBLONGT")) {
			from = new Place(city, "我的位置", "", r.getInt("GPSBLONGT", 0), r.getInt("GPSBLAT", 0), "", "");
		} else {
			from = place(city, fromName);
		}
		if (from == null) {
			return EzmapProtocol.text("没有找到出发地点\"" + fromName + "\"");
		}
		if (to == null) {
			return EzmapProtocol.text("没有找到目的地点\"" + toName + "\"");
		}
		Route route = service.route(from, to);
		if (route == null) {
			return EzmapProtocol.text(from.name + "与" + to.name + "之间没有道路相通");
		}
		System.out.println("[ezmap]   route " + from.name + " -> " + to.name + ": " + route.length + " m via " + route.roads);
		int[] b = route.bounds();
		int zoom = fit(r, b[2] - b[0], b[3] - b[1], 100);
		StringBuilder title = new StringBuilder(from.name + "到" + to.name);
		title.append("\\全程约").append(distance(route.length));
		if (!route.roads.isEmpty()) {
			title.append("\\途经:").append(String.join(",", route.roads));
		}
		Set<Place> hits = new LinkedHashSet<Place>(Arrays.asList(from, to));
		return map(r, city, (b[1] + b[3]) / 2, (b[0] + b[2]) / 2, zoom, title.toString(), hits, route);
	}

	private static String distance(int m) {
		return m < 1000 ? m + "米" : (m / 100) / 10.0 + "公里";
	}

	// ---- lists (89)

	private byte[] findPlace(Request r) {
		City city = cityOf(r);
		String word = r.get("WORD");
		Set<String> names = new LinkedHashSet<String>();
		for (Place p : service.search(city, word)) {
			names.add(p.name);
		}
		for (Place m : getMarks()) {
			if (word != null && !word.trim().isEmpty() && m.name.contains(word.trim())
					&& (city == null || m.city == city)) {
				names.add(m.name);
			}
		}
		String where = city == null ? "" : city.name;
		String title = names.isEmpty() ? where + "没有找到\"" + word + "\"" : where + "\"" + word + "\"共" + names.size() + "处";
		return EzmapProtocol.list(title, new ArrayList<String>(names));
	}

	private byte[] changeCity(Request r) {
		String area = r.get("AREA");
		List<String> names = new ArrayList<String>();
		for (City c : data.citiesOf(area)) {
			names.add(c.name);
		}
		if (names.isEmpty() && data.city(area) != null) {
			names.add(data.city(area).name);
		}
		return EzmapProtocol.list(names.isEmpty() ? "没有\"" + area + "\"的城市" : area + ":请选择城市", names);
	}

	private byte[] checkAround(Request r) {
		City city = cityOf(r);
		if (city == null) {
			return noCity(r);
		}
		return EzmapProtocol.list(city.name + ":查周边", service.categories(city));
	}

	/** The other functions are the online tasks of the data that have a label. */
	private byte[] otherFunctions() {
		List<String> labels = new ArrayList<String>();
		for (Row o : data.rows("online")) {
			if (!o.get(1).equals("-")) {
				labels.add(o.get(1));
			}
		}
		return EzmapProtocol.list("其他功能", labels);
	}

	// ---- html pages (0x37)

	/** A page as HtmlParser reads it: title, text lines, links as (href, label) pairs. */
	private static byte[] page(String title, List<String> lines, List<String[]> links) {
		StringBuilder b = new StringBuilder("<html><head><title>").append(clean(title)).append("</title></head><body>");
		for (String l : lines) {
			b.append(clean(l)).append("<br/>");
		}
		for (String[] a : links) {
			b.append("<a href=\"").append(clean(a[0]).replace("\"", "")).append("\">").append(clean(a[1])).append("</a><br/>");
		}
		return EzmapProtocol.html(b.append("</body></html>").toString());
	}

	private static byte[] page(String title, String text) {
		return page(title, Arrays.asList(text.split("\n")), Collections.<String[]>emptyList());
	}

	/** The client's parser knows no entities: keep tag characters out of text. */
	private static String clean(String s) {
		return s == null ? "" : s.replace('<', '(').replace('>', ')');
	}

	private Row online(String kind) {
		for (Row o : data.rows("online")) {
			if (o.get(2).equals(kind)) {
				return o;
			}
		}
		return null;
	}

	/** HELP: no CANWORD gives the help topics; a CANWORD names an other function or a help topic. */
	private byte[] help(Request r) {
		String word = r.get("CANWORD");
		if (word == null || word.isEmpty()) {
			return helpIndex();
		}
		Row task = null;
		for (Row o : data.rows("online")) {
			if (o.get(1).equals(word.trim()) || o.get(0).equalsIgnoreCase(word.trim())) {
				task = o;
			}
		}
		if (task != null) {
			String kind = task.get(2);
			List<String[]> links = new ArrayList<String[]>();
			if (kind.equals("weather")) {
				for (City c : data.cities()) {
					if (!data.rows("weather", c.name).isEmpty()) {
						links.add(new String[] { "weather/" + c.name, c.name });
					}
				}
			} else if (kind.equals("areacode")) {
				for (City c : data.cities()) {
					links.add(new String[] { "areacode/" + c.name, c.name });
				}
			} else if (kind.equals("flight")) {
				for (Row f : data.rows("flight")) {
					links.add(new String[] { "flight/" + f.get(2), f.get(0) + "-" + f.get(1) + " " + f.get(2) });
				}
			} else if (kind.equals("help")) {
				return helpIndex();
			}
			if (!links.isEmpty()) {
				return page(task.get(1), Collections.singletonList(task.get(3)), links);
			}
			return page(task.get(1), task.get(3).isEmpty() ? task.get(1) : task.get(3));
		}
		for (Row h : data.rows("help")) {
			if (h.get(1).equals(word.trim())) {
				return helpPage(h);
			}
		}
		return page("在线帮助", "没有关于\"" + word + "\"的帮助");
	}

	private byte[] helpIndex() {
		List<String[]> links = new ArrayList<String[]>();
		for (Row h : data.rows("help")) {
			links.add(new String[] { "help/" + h.get(0), h.get(1) });
		}
		return page("在线帮助", Collections.<String>emptyList(), links);
	}

	private static byte[] helpPage(Row h) {
		String text = h.get(2);
		return page(h.get(1), text.isEmpty() ? h.get(1) : text.replace("\\n", "\n"));
	}

	/**
	 * BACKINFO: a flight of a flight list (GOTIME, PLANENUM), or the entry a page linked to
	 * (BACKINFO, also in HELPINFO for help pages): help/n, weather/city, areacode/city,
	 * flight/no or a city-guide path.
	 */
	private byte[] backInfo(Request r) {
		if (r.has("PLANENUM")) {
			String no = r.get("PLANENUM").trim().toUpperCase();
			String time = r.has("GOTIME") ? r.get("GOTIME").trim() : "";
			for (Row f : data.rows("flight")) {
				if (f.get(2).toUpperCase().endsWith(no) && (time.isEmpty() || f.get(3).equals(time))) {
					return flightPage(f, r.get("WEEK"));
				}
			}
			return page("航班信息", "没有找到航班" + no);
		}
		String id = r.has("HELPINFO") ? r.get("HELPINFO") : r.get("BACKINFO");
		id = id == null ? "" : id.trim();
		if (id.startsWith("help/")) {
			for (Row h : data.rows("help")) {
				if (h.get(0).equals(id.substring(5))) {
					return helpPage(h);
				}
			}
		} else if (id.startsWith("weather/")) {
			City c = data.city(id.substring(8));
			if (c != null) {
				return weatherPage(c);
			}
		} else if (id.startsWith("areacode/")) {
			City c = data.city(id.substring(9));
			if (c != null) {
				return page(c.name, "省份:" + c.province + "\n区号:" + c.areaCode + "\n邮编:" + c.postCode);
			}
		} else if (id.startsWith("flight/")) {
			for (Row f : data.rows("flight")) {
				if (f.get(2).equalsIgnoreCase(id.substring(7))) {
					return flightPage(f, null);
				}
			}
		} else {
			Guide g = service.guide(id);
			if (g != null) {
				return guidePage(g.label, g.path, g.text);
			}
		}
		return page("信息", "没有\"" + id + "\"的信息");
	}

	private byte[] guidePage(String title, String path, String text) {
		List<String[]> links = new ArrayList<String[]>();
		for (Guide c : service.guideChildren(path)) {
			links.add(new String[] { c.path, c.label });
		}
		List<String> lines = text.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(text.split("\n"));
		if (links.isEmpty() && lines.isEmpty()) {
			lines = Collections.singletonList(title + ":暂无信息");
		}
		return page(title, lines, links);
	}

	private byte[] cityGuide(Request r) {
		City city = cityOf(r);
		if (city == null) {
			return page("城市指南", "没有\"" + r.get("CITY") + "\"的城市指南");
		}
		return guidePage(city.name + "城市指南", city.name, "");
	}

	private byte[] weather(Request r) {
		City city = cityOf(r);
		if (city == null) {
			return page("天气预报", "没有\"" + r.get("CITY") + "\"的天气预报");
		}
		return weatherPage(city);
	}

	private byte[] weatherPage(City c) {
		List<String> lines = new ArrayList<String>();
		for (Row w : data.rows("weather", c.name)) {
			lines.add(w.get(1) + ":" + w.get(2) + " " + w.get(3) + "~" + w.get(4) + "℃ " + w.get(5));
		}
		if (lines.isEmpty()) {
			lines.add("暂无" + c.name + "的天气预报");
		}
		return page(c.name + "天气预报", lines, Collections.<String[]>emptyList());
	}

	/** One line of weather for the ticker (reply 33), or null. */
	private String weatherTicker(City c) {
		if (c == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (Row w : data.rows("weather", c.name)) {
			b.append(b.length() == 0 ? c.name + " " : "  ").append(w.get(1)).append(' ').append(w.get(2)).append(' ')
					.append(w.get(3)).append('~').append(w.get(4)).append("℃ ").append(w.get(5));
		}
		return b.length() == 0 ? null : b.toString();
	}

	private static final String[] DAYS = { "今天", "明天", "后天", "第四天", "第五天", "第六天", "第七天" };
	private static final String WEEKDAYS = "日一二三四五六";

	/**
	 * HANGBANXINXI: the flights from CITYFROM to CITYTO on the day MYDATE names, as links the
	 * client reads in threes ("a", days, label): the label starts with the departure (its first
	 * five characters go back as GOTIME) and ends with the flight number (its last five go back as
	 * PLANENUM).
	 */
	private byte[] flights(Request r) {
		String from = r.get("CITYFROM"), to = r.get("CITYTO"), day = r.get("MYDATE");
		int offset = Math.max(0, Arrays.asList(DAYS).indexOf(day == null ? "" : day.trim()));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, offset);
		char weekday = WEEKDAYS.charAt(cal.get(Calendar.DAY_OF_WEEK) - 1);
		String date = String.format("%d月%d日(周%c)", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), weekday);
		List<String[]> links = new ArrayList<String[]>();
		for (Row f : data.rows("flight")) {
			if (MapData.sameName(f.get(0), from) && MapData.sameName(f.get(1), to) && flies(f.get(5), weekday)) {
				links.add(new String[] { f.get(5), f.get(3) + "-" + f.get(4) + " " + f.get(6) + " " + f.get(2) });
			}
		}
		String title = from + "到" + to + " " + date;
		if (links.isEmpty()) {
			return page(title, "没有" + date + "从" + from + "到" + to + "的航班");
		}
		return page(title, Collections.<String>emptyList(), links);
	}

	/** True when the days of a flight ("每天", "周一三五") include the weekday. */
	private static boolean flies(String days, char weekday) {
		return days.contains("每天") || days.indexOf(weekday) > 0 && days.startsWith("周");
	}

	private byte[] flightPage(Row f, String week) {
		List<String> lines = new ArrayList<String>();
		lines.add("航班:" + f.get(2) + " " + f.get(6));
		lines.add("航线:" + f.get(0) + "-" + f.get(1));
		lines.add("起飞:" + f.get(3) + " 到达:" + f.get(4));
		lines.add("班期:" + (week == null || week.isEmpty() ? f.get(5) : week));
		lines.add("票价:" + f.get(7) + "元");
		return page("航班" + f.get(2), lines, Collections.<String[]>emptyList());
	}

	/** XIANGXI: what is at the cursor (BLAT, BLONGT): the area, the places and the road near it. */
	private byte[] details(Request r) {
		City city = cityOf(r);
		int y = r.getInt("BLAT", city == null ? 0 : city.y);
		int x = r.getInt("BLONGT", city == null ? 0 : city.x);
		int zoom = Math.max(100, r.getInt("NOWSCALE", 1600));
		int radius = Math.max(500, zoom);
		List<String> lines = new ArrayList<String>();
		City near = service.nearestCity(x, y);
		lines.add("位置:" + (near == null ? "" : near.province + " " + near.name));
		for (Shape s : data.shapes()) {
			if (s.closed && s.name != null && insidePolygon(x, y, s)) {
				lines.add("在" + s.name + "内");
			}
		}
		List<Place> places = service.nearest(x, y, 5, radius, null);
		for (Place m : getMarks()) {
			if (m.distanceTo(x, y) <= radius) {
				places.add(m);
			}
		}
		if (places.isEmpty()) {
			lines.add(radius + "米内没有地名");
		}
		for (Place p : places) {
			int d = p.distanceTo(x, y);
			lines.add(p.name + ":" + (d == 0 ? "此处" : MapService.direction(x, y, p.x, p.y) + d + "米"));
			if (!p.address.isEmpty()) {
				lines.add("  地址:" + p.address);
			}
			if (!p.phone.isEmpty()) {
				lines.add("  电话:" + p.phone);
			}
		}
		int[] dist = new int[1];
		Shape road = service.nearestRoad(x, y, dist);
		if (road != null && dist[0] <= radius) {
			lines.add("最近的道路:" + road.name + "(" + dist[0] + "米)");
		}
		return page("详细信息", lines, Collections.<String[]>emptyList());
	}

	private static boolean insidePolygon(int x, int y, Shape s) {
		boolean in = false;
		for (int i = 0, j = s.xs.length - 1; i < s.xs.length; j = i++) {
			if ((s.ys[i] > y) != (s.ys[j] > y)
					&& x < (double) (s.xs[j] - s.xs[i]) * (y - s.ys[i]) / (s.ys[j] - s.ys[i]) + s.xs[i]) {
				in = !in;
			}
		}
		return in;
	}

	// ---- texts (99) and what the real server would send

	private void send(String line) {
		System.out.println("[ezmap]   " + line);
		outbox.add(line);
	}

	private byte[] suggest(Request r) {
		String text = r.get("CANWORD") == null ? "" : r.get("CANWORD");
		send("suggestion from " + r.get("MYCODE") + " (" + r.get("IMEI") + "): " + text);
		return EzmapProtocol.text("感谢您的建议!\n我们已收到您的" + text.length() + "字意见,会尽快处理.");
	}

	private byte[] markPoint(Request r) {
		City city = cityOf(r);
		String name = r.get("NAME");
		if (name == null || name.trim().isEmpty() || "null".equals(name)) {
			return EzmapProtocol.text("标注的名称不能为空");
		}
		int y = r.getInt("BLAT", -1), x = r.getInt("BLONGT", -1);
		if (x < 0 || y < 0) {
			return EzmapProtocol.text("标注没有位置");
		}
		String address = nul(r.get("ADDRESS")), type = nul(r.get("TYPE")), tel = nul(r.get("TELNUMBER"));
		Place mark = new Place(city, name.trim(), type.isEmpty() ? "标注" : type, x, y, address, tel);
		synchronized (marks) {
			// Marking a name again moves the mark.
			marks.removeIf(m -> m.name.equals(mark.name) && m.city == mark.city);
			marks.add(mark);
		}
		send("mark by " + r.get("MYCODE") + ": " + mark.name + " [" + mark.category + "] at (" + x + "," + y + ") "
				+ address + " " + tel);
		return EzmapProtocol.text("标注\"" + mark.name + "\"已保存\n类别:" + mark.category
				+ (address.isEmpty() ? "" : "\n地址:" + address) + (tel.isEmpty() ? "" : "\n电话:" + tel));
	}

	private static String nul(String s) {
		return s == null || s.equals("null") ? "" : s.trim();
	}

	/** The screenshot a request carries (MAP, 3 bytes a pixel), described for the printout. */
	private static String image(Request r) {
		int size = r.getInt("MAPSIZE", r.get("MAP") == null ? 0 : r.get("MAP").length());
		int side = (int) Math.round(Math.sqrt(size / 3.0));
		return "map image " + side + "x" + side + " (" + size + " bytes)";
	}

	private byte[] mms(Request r) {
		String phone = nul(r.get("PHONE")), text = nul(r.get("TEXT"));
		if (phone.isEmpty()) {
			return EzmapProtocol.text("彩信没有发送:没有手机号码");
		}
		send("MMS to " + phone + " from " + r.get("MYCODE") + ": " + text + " + " + image(r));
		return EzmapProtocol.text("彩信已发送到" + phone);
	}

	private byte[] mail(Request r) {
		String to = nul(r.get("MAILADDRESS"));
		if (to.indexOf('@') < 1) {
			return EzmapProtocol.text("邮件没有发送:邮箱地址\"" + to + "\"不正确");
		}
		City city = cityOf(r);
		send("mail to " + to + " from " + r.get("MYCODE") + ": " + cityName(city) + "地图 at (" + r.get("BLONGT") + ","
				+ r.get("BLAT") + ") + " + image(r));
		return EzmapProtocol.text("地图已发送到" + to);
	}

	/**
	 * REGIST: the registration prompt, the number the phone sends "REGIST&lt;name&gt;:&lt;version&gt;"
	 * to (the data's first SMS channel) and the version it names. Registering is by that SMS;
	 * nothing here marks a user as registered.
	 */
	private byte[] regist(Request r) {
		Row pay = data.row("pay");
		Row text = data.row("paytext");
		if (pay == null) {
			return EzmapProtocol.text("暂时不能注册");
		}
		int version = version(r);
		String prompt = (text == null ? "" : text.get(0) + "\n") + "已使用" + r.getInt("TIME", 0) + "次.发送注册短信到"
				+ pay.get(2) + "(" + pay.get(1) + ")?" + (text == null ? "" : "\n" + text.get(1));
		System.out.println("[ezmap]   registration of " + r.get("MYCODE") + ": SMS REGIST" + r.get("MYCODE") + ":"
				+ version + " to " + pay.get(2));
		return EzmapProtocol.regist(prompt, pay.get(2), version);
	}

	/** The client's SOFTVERSION as a number ("1.0" gives 10), else its protocol VERSION. */
	private static int version(Request r) {
		String digits = r.get("SOFTVERSION") == null ? "" : r.get("SOFTVERSION").replaceAll("[^0-9]", "");
		if (!digits.isEmpty() && digits.length() < 9) {
			return Integer.parseInt(digits);
		}
		return r.getInt("VERSION", 0);
	}
}
