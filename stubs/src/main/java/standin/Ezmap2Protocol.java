/*
 * Part of the stand-in for the map server that can't be had: answers the HTTP
 * requests of part 001 (Ezmap2MIDlet, gaps-001.md section 5) from the
 * stand-in's own data. Every reply is computed from the request and the data.
 * What the real server would mail is printed and kept in the outbox; billing
 * stays unpaid (a payment report is answered as not received).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Ezmap2MIDlet's protocol: GET &lt;http setting&gt;username=...&amp;class=...Ezmap2_Command_&lt;Cls&gt;&amp;command=&lt;Cmd&gt;&amp;... */
public final class Ezmap2Protocol implements HttpListener.Handler {
	/** The client's zoom steps (MapView.zoomLevels), metres per 100 pixels; a map reply uses one of them. */
	public static final int[] ZOOM_LEVELS = { 100, 200, 400, 800, 1600, 6400, 25600, 102400, 409600, 1638400 };
	public static final String CLASS_PREFIX = "cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_";
	/** Parameters the client sends as W&lt;code&gt;...E. */
	static final Set<String> ENCODED = new LinkedHashSet<>(Arrays.asList(
			"city", "province", "name", "key", "from", "to", "content", "path", "value"));

	static final int BACKGROUND = 0xFFF2EFE9;
	/** Places within this many metres of the cursor are "around" it (AroundFind) or near it (MapDetail). */
	static final int AROUND_METRES = 3000;
	static final int DETAIL_METRES = 1000;
	/** Zoom of a map shown for one place (FindPlaceName). */
	static final int PLACE_ZOOM = 800;

	private final MapData data;
	private final MapService service;
	private final List<Map<String, String>> requests;
	private final List<String> outbox;
	/** Per user name: the phone last given (payment report or registration), and the registration. */
	private final Map<String, String> phones = new HashMap<>();
	private final Map<String, String[]> registrations = new HashMap<>();

	/** requests and outbox receive each decoded request and each mail/suggestion/registration text. */
	public Ezmap2Protocol(MapService service, List<Map<String, String>> requests, List<String> outbox) {
		this.service = service;
		this.data = service.data();
		this.requests = requests;
		this.outbox = outbox;
	}

	public HttpListener.Response handle(HttpListener.Request req) {
		Map<String, String> q = decodeQuery(req.query);
		System.out.println("[standin] " + req.line);
		if (!q.containsKey("class") || !q.containsKey("command")) {
			return null;
		}
		requests.add(Collections.unmodifiableMap(q));
		System.out.println("[standin]   " + summary(q));
		byte[] body = reply(q, req.host());
		return new HttpListener.Response(200, "application/ezmap2", body);
	}

	private static String summary(Map<String, String> q) {
		StringBuilder sb = new StringBuilder(shortClass(q.get("class")) + "/" + q.get("command"));
		for (Map.Entry<String, String> e : q.entrySet()) {
			String k = e.getKey();
			if (!Arrays.asList("username", "platform", "version", "count", "imei", "class", "command").contains(k)) {
				sb.append(' ').append(k).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}

	static String shortClass(String cls) {
		return cls != null && cls.startsWith(CLASS_PREFIX) ? cls.substring(CLASS_PREFIX.length()) : cls;
	}

	// ---------------------------------------------------------------- request decoding

	/**
	 * Splits a raw query on '&amp;' and the first '=', undoes %XX escapes (UTF-8) and decodes the
	 * W&lt;code&gt;...E values of the ENCODED parameters. A repeated name keeps its first value.
	 */
	public static Map<String, String> decodeQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = unescape(eq < 0 ? pair : pair.substring(0, eq));
			String v = unescape(eq < 0 ? "" : pair.substring(eq + 1));
			if (ENCODED.contains(k)) {
				v = decodeEnc(v);
			}
			q.putIfAbsent(k, v);
		}
		return q;
	}

	/** "W21271W20140E" -&gt; "北京"; "E" -&gt; ""; anything else is returned as it is. */
	public static String decodeEnc(String v) {
		if (v == null || !v.matches("(W\\d+)*E")) {
			return v;
		}
		StringBuilder sb = new StringBuilder();
		for (String code : v.substring(0, v.length() - 1).split("W")) {
			if (!code.isEmpty()) {
				sb.append((char) Integer.parseInt(code));
			}
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		if (s.indexOf('%') < 0) {
			return s;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
				b.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
				i += 2;
			} else {
				b.write(in[i]);
			}
		}
		return HttpListener.decode(b.toByteArray());
	}

	private static int hex(byte c) {
		return Character.digit((char) c, 16);
	}

	private static int num(Map<String, String> q, String k, int otherwise) {
		try {
			return Integer.parseInt(q.get(k).trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	// ---------------------------------------------------------------- dispatch

	/** The reply body for one decoded request; host is the server address the client used. */
	public byte[] reply(Map<String, String> q, String host) {
		String cls = shortClass(q.get("class"));
		String cmd = q.get("command");
		switch (cls + "/" + cmd) {
		case "Others/Update":
			return update(q, host);
		case "Others/Suggest":
			return onlineTask(q, taskOfKind("suggest"), "");
		case "Others/Regist":
			return onlineTask(q, taskOfKind("regist"), "");
		case "Payment/Payment":
			return payment(q);
		case "Payment/PaymentOK":
			return paymentReport(q);
		case "MapView/MapCenter":
			return mapCenter(q);
		case "MapView/MapNew":
			return mapNew(q);
		case "MapView/AroundList":
			return aroundList(q);
		case "MapView/AroundFind":
			return aroundFind(q);
		case "MapView/MapDetail":
			return mapDetail(q);
		case "MapView/MapGps":
			return mapGps(q);
		case "AreaManager/ChangeProvince":
			return list(data.provinces(), "没有省份数据");
		case "AreaManager/ChangeCity":
			return changeCity(q);
		case "FindPlace/FindPlaceKey":
			return findPlaceKey(q);
		case "FindPlace/FindPlaceName":
			return findPlaceName(q);
		case "FindWay/FindWay":
			return findWay(q);
		case "Message/SendEmail":
			return sendEmail(q);
		case "CityGuide/CityGuide":
			return cityGuide(q);
		case "CityGuide/CityGuideInfo":
			return cityGuideInfo(q);
		case "Online/OnlineList":
			return onlineList();
		default:
			if ("Online".equals(cls)) {
				return onlineTask(q, cmd, q.get("value"));
			}
			return popup("服务器不支持该请求:" + cls + "/" + cmd);
		}
	}

	// ---------------------------------------------------------------- dispatcher replies

	/** -24: message, command (null: a plain popup), ok flag. */
	static byte[] popup(String msg) {
		return new Wire().writeShort(-24).writeString(msg).writeString(null).writeBoolean(false).toByteArray();
	}

	/** -21: title, text, separator ("&amp;": heading/value pairs; "$": one line per row). */
	static byte[] info(String title, String text, String sep) {
		return new Wire().writeShort(-21).writeString(title).writeString(text).writeString(sep).toByteArray();
	}

	/** -25: a text box; the text typed comes back as the page command cmd. */
	static byte[] textBox(String title, String cmd) {
		return new Wire().writeShort(-25).writeString(title).writeString(cmd).toByteArray();
	}

	/** -11013: a list of names; the client gives each the command it was waiting with. */
	static byte[] list(List<String> names, String none) {
		if (names.isEmpty()) {
			return popup(none);
		}
		Wire w = new Wire().writeShort(-11013).writeShort(names.size());
		for (String n : names) {
			w.writeString(n);
		}
		return w.toByteArray();
	}

	// ---------------------------------------------------------------- Others

	private byte[] update(Map<String, String> q, String host) {
		Row latest = data.row("update");
		String version = q.get("version");
		if (latest == null || compareVersions(version, latest.get(0)) >= 0) {
			return popup("您使用的已是最新版本" + (version == null || "null".equals(version) ? "" : "(" + version + ")"));
		}
		int width = num(q, "width", 240);
		String size = width < 135 ? "s" : width < 180 ? "m" : "l";
		String url = "http://" + (host != null ? host : "127.0.0.1") + latest.get(1) + "?size=" + size;
		return new Wire().writeShort(-31).writeString("发现新版本" + latest.get(0) + ":" + latest.get(2) + ",是否下载?")
				.writeString(url).toByteArray();
	}

	/** Compares dotted versions by number; a missing or unreadable version counts as oldest. */
	static int compareVersions(String a, String b) {
		int[] x = versionParts(a), y = versionParts(b);
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int xi = i < x.length ? x[i] : 0, yi = i < y.length ? y[i] : 0;
			if (xi != yi) {
				return xi < yi ? -1 : 1;
			}
		}
		return 0;
	}

	private static int[] versionParts(String v) {
		if (v == null || !v.trim().matches("\\d+(\\.\\d+)*")) {
			return new int[] { -1 };
		}
		String[] p = v.trim().split("\\.");
		int[] out = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			out[i] = Integer.parseInt(p[i]);
		}
		return out;
	}

	// ---------------------------------------------------------------- Payment

	/** -102: the pay page. Nobody is ever paid, so it always offers the SMS channels. */
	private byte[] payment(Map<String, String> q) {
		String user = q.get("username");
		Row text = data.row("paytext");
		List<Row> channels = data.rows("pay");
		String phone;
		synchronized (this) {
			phone = phones.containsKey(user) ? phones.get(user) : "";
		}
		Wire w = new Wire().writeShort(-102)
				.writeString("未开通")
				.writeBoolean(false)
				.writeString(text != null ? text.get(0) : "")
				.writeString(phone)
				.writeString(text != null ? text.get(1) : "")
				.writeString(text != null ? text.get(2) : "")
				.writeString("")
				.writeByte(channels.size());
		for (Row c : channels) {
			w.writeString(c.get(0)).writeString(c.get(1)).writeString(c.get(2))
					.writeString(c.get(3).replace("{user}", String.valueOf(user)));
		}
		return w.toByteArray();
	}

	/** A payment report: no premium SMS ever reaches the stand-in, so it is never received. */
	private byte[] paymentReport(Map<String, String> q) {
		String user = q.get("username"), phone = q.get("phone"), payID = q.get("payID");
		String operator = payID;
		for (Row c : data.rows("pay")) {
			if (c.get(0).equals(payID)) {
				operator = c.get(1);
			}
		}
		synchronized (this) {
			if (phone != null && !phone.isEmpty()) {
				phones.put(user, phone);
			}
		}
		String line = "PAYMENT REPORT user=" + user + " phone=" + phone + " payID=" + payID + ": no SMS received, stays unpaid";
		System.out.println("[standin]   " + line);
		outbox.add(line);
		// -27: the client leaves the pay pages and shows the message
		return new Wire().writeShort(-27).writeString("尚未收到手机" + phone + "通过" + operator + "发送的付费短信,您的软件仍未开通,请稍后再试.")
				.toByteArray();
	}

	// ---------------------------------------------------------------- maps

	private City city(Map<String, String> q) {
		return data.findCity(q.get("city"), q.get("province"));
	}

	/** "四川省成都市"; a city that is its own province once ("北京市"); "" for none. */
	static String fullName(City c) {
		return c == null ? "" : c.province.equals(c.name) ? c.name : c.province + c.name;
	}

	private static String unknownCity(Map<String, String> q) {
		return "没有找到城市\"" + q.get("city") + "\"的地图";
	}

	/**
	 * -11012: a map of the view w x h centred on (cx, cy) at zoom, drawn into the client's buffer of
	 * 1.5w x 1.5h: background, centre, zoom, province, city, then the places (red ones first),
	 * areas, roads and the route, in buffer pixels.
	 */
	byte[] map(int w, int h, int cx, int cy, int zoom, City city, List<Place> red, Shape route) {
		Projection pr = new Projection(cx, cy, zoom, w * 3 / 2, h * 3 / 2);
		int[] view = pr.view();
		Selection sel = service.select(view, zoom);
		Wire out = new Wire().writeShort(-11012).writeInt(BACKGROUND).writeInt(cx).writeInt(cy).writeInt(zoom)
				.writeString(city != null ? city.province : "").writeString(city != null ? city.name : "");
		for (Place p : red) {
			if (MapService.inside(p.x, p.y, view)) {
				out.writeByte(-11).writeByte(7).writeString(p.name).writeCoord(pr.px(p.x)).writeCoord(pr.py(p.y));
			}
		}
		for (Place p : sel.places) {
			if (!red.contains(p)) {
				out.writeByte(-11).writeByte(6).writeString(p.name).writeCoord(pr.px(p.x)).writeCoord(pr.py(p.y));
			}
		}
		for (City c : sel.cities) {
			out.writeByte(-11).writeByte(6).writeString(c.name).writeCoord(pr.px(c.x)).writeCoord(pr.py(c.y));
		}
		for (Shape s : sel.shapes) {
			if (s.closed) {
				out.writeByte(-13).writeByte(Shape.WATER.equals(s.kind) ? 1 : 2);
			} else {
				int kind = Shape.MAIN.equals(s.kind) ? 4 : Shape.MINOR.equals(s.kind) ? 5 : 3;
				out.writeByte(-12).writeByte(kind).writeString(s.name);
			}
			points(out, pr, s);
		}
		if (route != null) {
			for (Shape s : service.clip(route, view)) {
				out.writeByte(-12).writeByte(8).writeString(null);
				points(out, pr, s);
			}
		}
		return out.toByteArray();
	}

	private static void points(Wire out, Projection pr, Shape s) {
		out.writeShort(s.xs.length);
		for (int i = 0; i < s.xs.length; i++) {
			out.writeCoord(pr.px(s.xs[i])).writeCoord(pr.py(s.ys[i]));
		}
	}

	private static int width(Map<String, String> q) {
		return num(q, "width", 240);
	}

	private static int height(Map<String, String> q) {
		return num(q, "height", 266);
	}

	private byte[] mapCenter(Map<String, String> q) {
		City c = city(q);
		if (c == null) {
			return popup(unknownCity(q));
		}
		return map(width(q), height(q), c.x, c.y, MapService.snapZoom(c.zoom, ZOOM_LEVELS), c, Collections.<Place>emptyList(), null);
	}

	private byte[] mapNew(Map<String, String> q) {
		City c = city(q);
		int cx = num(q, "lng", c != null ? c.x : 0), cy = num(q, "lat", c != null ? c.y : 0);
		if (c == null && !q.containsKey("lng")) {
			return popup(unknownCity(q));
		}
		int zoom = MapService.snapZoom(num(q, "scale", c != null ? c.zoom : 1600), ZOOM_LEVELS);
		return map(width(q), height(q), cx, cy, zoom, c, Collections.<Place>emptyList(), null);
	}

	private byte[] mapGps(Map<String, String> q) {
		City c = city(q);
		if (!q.containsKey("lng") || !q.containsKey("lat")) {
			return popup("没有收到位置");
		}
		int x = num(q, "lng", 0), y = num(q, "lat", 0);
		List<Place> here = service.nearest(x, y, 1, 50, null);
		int zoom = MapService.snapZoom(c != null ? c.zoom : PLACE_ZOOM, ZOOM_LEVELS);
		return map(width(q), height(q), x, y, zoom, c, here, null);
	}

	private byte[] aroundList(Map<String, String> q) {
		City c = city(q);
		if (c == null) {
			return popup(unknownCity(q));
		}
		return list(service.categories(c), c.name + "暂无周边信息");
	}

	private byte[] aroundFind(Map<String, String> q) {
		City c = city(q);
		String what = q.get("name");
		int x = num(q, "lng", c != null ? c.x : 0), y = num(q, "lat", c != null ? c.y : 0);
		List<Place> found = service.nearest(x, y, 10, AROUND_METRES, what);
		int zoom;
		if (found.isEmpty()) {
			zoom = MapService.snapZoom(c != null ? c.zoom : 1600, ZOOM_LEVELS);
		} else {
			int dx = 0, dy = 0;
			for (Place p : found) {
				dx = Math.max(dx, Math.abs(p.x - x));
				dy = Math.max(dy, Math.abs(p.y - y));
			}
			zoom = MapService.fitZoom(2 * dx + 200, 2 * dy + 200, width(q), height(q), ZOOM_LEVELS, 200);
		}
		System.out.println("[standin]   around (" + x + "," + y + ") " + what + ": " + found);
		return map(width(q), height(q), x, y, zoom, c, found, null);
	}

	/** -21: where the cursor is: city, nearest road, and the places within DETAIL_METRES. */
	private byte[] mapDetail(Map<String, String> q) {
		City c = city(q);
		if (!q.containsKey("lng") || !q.containsKey("lat")) {
			return popup("没有收到位置");
		}
		int x = num(q, "lng", 0), y = num(q, "lat", 0);
		StringBuilder sb = new StringBuilder("位置&");
		sb.append(fullName(c));
		int[] d = new int[1];
		Shape road = service.nearestRoad(x, y, d);
		if (road != null && d[0] <= DETAIL_METRES) {
			sb.append(',').append(road.name).append(d[0] < 50 ? "上" : "附近(约" + d[0] + "米)");
		}
		List<Place> near = service.nearest(x, y, 3, DETAIL_METRES, null);
		if (near.isEmpty()) {
			sb.append("&附近&").append(DETAIL_METRES).append("米内没有信息点");
		}
		for (Place p : near) {
			sb.append('&').append(p.name).append('&')
					.append("类别:").append(p.category)
					.append("\n地址:").append(p.address)
					.append("\n电话:").append(p.phone)
					.append("\n距离:约").append(p.distanceTo(x, y)).append("米");
			String dir = MapService.direction(x, y, p.x, p.y);
			if (!dir.isEmpty()) {
				sb.append(",在").append(dir).append("方向");
			}
		}
		return info("详细信息", sb.toString(), "&");
	}

	// ---------------------------------------------------------------- areas

	private byte[] changeCity(Map<String, String> q) {
		List<String> names = new ArrayList<>();
		for (City c : data.citiesOf(q.get("province"))) {
			names.add(c.name);
		}
		return list(names, "没有找到\"" + q.get("province") + "\"的城市");
	}

	// ---------------------------------------------------------------- search and route

	private byte[] findPlaceKey(Map<String, String> q) {
		City c = city(q);
		String key = q.get("key");
		List<String> names = new ArrayList<>();
		for (Place p : service.search(c, key)) {
			names.add(p.name);
		}
		return list(names, "在" + (c != null ? c.name : "") + "没有找到与\"" + key + "\"相关的地点");
	}

	private byte[] findPlaceName(Map<String, String> q) {
		City c = city(q);
		Place p = service.findPlace(c, q.get("name"));
		if (p == null) {
			return popup("在" + (c != null ? c.name : "") + "没有找到\"" + q.get("name") + "\"");
		}
		return map(width(q), height(q), p.x, p.y, PLACE_ZOOM, p.city, Collections.singletonList(p), null);
	}

	private byte[] findWay(Map<String, String> q) {
		City c = city(q);
		Place from = service.findPlace(c, q.get("from"));
		Place to = service.findPlace(c, q.get("to"));
		if (from == null) {
			return popup("没有找到起点\"" + q.get("from") + "\"");
		}
		if (to == null) {
			return popup("没有找到终点\"" + q.get("to") + "\"");
		}
		Route r = service.route(from, to);
		if (r == null) {
			return popup("没有找到从" + from.name + "到" + to.name + "的路线");
		}
		System.out.println("[standin]   route " + from.name + " -> " + to.name + ": " + r.length + " m via " + r.roads);
		int[] b = r.bounds();
		int spanX = b[2] - b[0], spanY = b[3] - b[1];
		int zoom = MapService.fitZoom(spanX + spanX / 10 + 200, spanY + spanY / 10 + 200, width(q), height(q), ZOOM_LEVELS, 200);
		return map(width(q), height(q), (b[0] + b[2]) / 2, (b[1] + b[3]) / 2, zoom, from.city, Arrays.asList(from, to), r.line);
	}

	// ---------------------------------------------------------------- mail

	private byte[] sendEmail(Map<String, String> q) {
		String address = q.get("address");
		if (address == null || address.indexOf('@') < 1) {
			// -24 with a command: OK opens the map's e-mail form again
			return new Wire().writeShort(-24).writeString("Email地址不正确:" + address + ",是否重新输入?").writeString("emailMap")
					.writeBoolean(true).toByteArray();
		}
		City c = city(q);
		int x = num(q, "lng", c != null ? c.x : 0), y = num(q, "lat", c != null ? c.y : 0);
		List<Place> near = service.nearest(x, y, 1, AROUND_METRES, null);
		String where = fullName(c) + (near.isEmpty() ? "" : near.get(0).name + "附近");
		String mail = "MAIL to=" + address + " from=" + q.get("myName") + " subject=" + q.get("myName") + "发给您的地图"
				+ " body=" + where + " (" + x + "," + y + ")" + (q.containsKey("content") ? " " + q.get("content") : "");
		System.out.println("[standin]   " + mail);
		outbox.add(mail);
		return popup("地图已发送到" + address);
	}

	// ---------------------------------------------------------------- city guide

	/** -12006 type 1: a list of guide entries (label, path). */
	private static byte[] guideList(List<Guide> entries) {
		Wire w = new Wire().writeShort(-12006).writeByte(1).writeByte(entries.size());
		for (Guide g : entries) {
			w.writeString(g.label).writeString(g.path);
		}
		return w.toByteArray();
	}

	private byte[] cityGuide(Map<String, String> q) {
		City c = city(q);
		if (c == null || service.guideChildren(c.name).isEmpty()) {
			return popup("暂无" + (c != null ? c.name : q.get("city")) + "的城市指南");
		}
		return guideList(service.guideChildren(c.name));
	}

	/** A heading lists its entries (type 1); an entry shows its text, position and sub-entries (type 2). */
	private byte[] cityGuideInfo(Map<String, String> q) {
		Guide g = service.guide(q.get("path"));
		if (g == null) {
			return popup("没有找到城市指南\"" + q.get("path") + "\"");
		}
		List<Guide> children = service.guideChildren(g.path);
		if (g.text.isEmpty()) {
			return children.isEmpty() ? popup(g.label + "暂无内容") : guideList(children);
		}
		byte[] photo = g.x > 0 && g.y > 0 ? photo(g) : null;
		Wire w = new Wire().writeShort(-12006).writeByte(2).writeBoolean(photo != null);
		if (photo != null) {
			w.writeInt(photo.length).writeBytes(photo);
		}
		w.writeString(g.label + "\n" + g.text).writeInt(g.x).writeInt(g.y).writeByte(children.size());
		for (Guide child : children) {
			w.writeString(child.label).writeString(child.path);
		}
		return w.toByteArray();
	}

	/** The stand-in has no photos: a place's picture is a 128x96 PNG, sky over ground, coloured by its name. */
	static byte[] photo(Guide g) {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(128, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int tone = g.label.hashCode() & 0x3F3F3F;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, x == 0 || y == 0 || x == 127 || y == 95 ? 0x404040 : y < 60 ? 0x9CC8F0 - tone / 4 : 0x6A9A3A + tone);
			}
		}
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- online tools

	private byte[] onlineList() {
		List<Row> tools = new ArrayList<>();
		for (Row r : data.rows("online")) {
			if (!"-".equals(r.get(1))) {
				tools.add(r);
			}
		}
		Wire w = new Wire().writeShort(-12004).writeInt(2 * tools.size());
		for (Row r : tools) {
			w.writeString(r.get(1)).writeString(r.get(0));
		}
		return w.toByteArray();
	}

	private String taskOfKind(String kind) {
		for (Row r : data.rows("online")) {
			if (r.get(2).equals(kind)) {
				return r.get(0);
			}
		}
		return kind;
	}

	/**
	 * One online tool (row "online|task|label|kind|prompt"). A tool that needs a value asks for it
	 * first (-25, or the -26 form for registration); the value comes back as the same task.
	 */
	private byte[] onlineTask(Map<String, String> q, String task, String value) {
		Row tool = null;
		for (Row r : data.rows("online")) {
			if (r.get(0).equals(task)) {
				tool = r;
			}
		}
		if (tool == null) {
			return popup("服务器没有该功能:" + task);
		}
		String kind = tool.get(2), prompt = tool.get(3), again = "$online:" + task;
		String v = value == null ? "" : value.trim();
		if (kind.equals("help")) {
			return helpList();
		}
		if (v.isEmpty()) {
			return kind.equals("regist") ? registForm(q.get("username"), prompt, again) : textBox(prompt, again);
		}
		switch (kind) {
		case "weather":
			return weather(v);
		case "areacode":
			return areaCode(v);
		case "flight":
			return flights(v);
		case "suggest":
			return suggestion(q.get("username"), v);
		case "regist":
			return registration(q.get("username"), v);
		default:
			return popup("服务器没有该功能:" + task);
		}
	}

	private byte[] helpList() {
		List<Row> rows = data.rows("help");
		Wire w = new Wire().writeShort(-23).writeString("使用帮助").writeShort(rows.size());
		for (Row r : rows) {
			w.writeString(r.get(1)).writeString("$help:" + r.get(0));
		}
		return w.toByteArray();
	}

	private byte[] weather(String cityName) {
		City c = data.findCity(cityName);
		List<Row> rows = data.rows("weather", c != null ? c.name : cityName);
		if (rows.isEmpty()) {
			return popup("没有找到" + cityName + "的天气");
		}
		StringBuilder sb = new StringBuilder();
		for (Row r : rows) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(r.get(0)).append(r.get(1)).append('&')
					.append(r.get(2)).append(' ').append(r.get(3)).append('~').append(r.get(4)).append("℃ ").append(r.get(5));
		}
		return info("天气预报", sb.toString(), "&");
	}

	private byte[] areaCode(String name) {
		City c = data.findCity(name);
		if (c == null) {
			return popup("没有找到\"" + name + "\"的区号邮编");
		}
		return info("区号邮编", "城市&" + fullName(c)
				+ "&区号&" + c.areaCode + "&邮编&" + c.postCode, "&");
	}

	/** "成都-北京" (or "成都到北京", "成都 北京", or one city: its departures). */
	private byte[] flights(String value) {
		String[] p = value.split("\\s*(-|—|－|到|至|\\s)\\s*", 2);
		String from = p[0], to = p.length > 1 ? p[1] : null;
		StringBuilder sb = new StringBuilder();
		for (Row r : data.rows("flight", from)) {
			if (to == null || to.isEmpty() || MapData.sameName(r.get(1), to)) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(r.get(2)).append(' ').append(r.get(0)).append("→").append(r.get(1)).append(' ')
						.append(r.get(3)).append('-').append(r.get(4)).append(' ').append(r.get(5)).append(' ')
						.append(r.get(6)).append(' ').append(r.get(7)).append("元");
			}
		}
		if (sb.length() == 0) {
			return popup("没有找到" + value + "的航班");
		}
		return info("航班查询", sb.toString(), "$");
	}

	private byte[] suggestion(String user, String text) {
		String line = "SUGGESTION from=" + user + ": " + text;
		System.out.println("[standin]   " + line);
		outbox.add(line);
		return popup("感谢您的宝贵意见!");
	}

	/** -26: text, then fields name, phone, email (filled from an earlier registration). */
	private byte[] registForm(String user, String title, String cmd) {
		String[] old;
		synchronized (this) {
			old = registrations.get(user);
		}
		Wire w = new Wire().writeShort(-26).writeString(title).writeString(cmd)
				.writeByte(42).writeString(old == null ? "注册后可以收到软件更新通知." : "已收到您的注册信息,可以修改.")
				.writeByte(41).writeString("姓名").writeString(old != null ? old[0] : "").writeShort(20).writeInt(0)
				.writeByte(41).writeString("手机号码").writeString(old != null ? old[1] : "").writeShort(11).writeInt(3)
				.writeByte(41).writeString("Email").writeString(old != null ? old[2] : "").writeShort(50).writeInt(1);
		return w.toByteArray();
	}

	private byte[] registration(String user, String value) {
		String[] f = value.split("\\$", -1);
		if (f.length < 3) {
			return popup("注册信息不完整,请重新填写");
		}
		synchronized (this) {
			registrations.put(user, new String[] { f[0], f[1], f[2] });
			phones.put(user, f[1]);
		}
		String line = "REGISTRATION user=" + user + " name=" + f[0] + " phone=" + f[1] + " email=" + f[2];
		System.out.println("[standin]   " + line);
		outbox.add(line);
		return popup("已收到注册信息:" + f[0] + "," + f[1] + "," + f[2]);
	}
}
