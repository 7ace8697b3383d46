// Stand-in for the map server that can't be had: the wire format of MapMIDlet (part 002).
// Requests come as "LEN=<n>&KEY=VALUE&..." with the bytes reversed and each one XOR 0x05;
// strings in them are "W<code>W<code>...E". Replies are frames [3-byte length][payload][0x00]
// whose payload starts with its code three times (gaps-002.md §5). This class only reads and
// writes that format; what a reply says is worked out by EzmapServer from the data.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EzmapProtocol {
    public static final int MAP = 76;
    public static final int LIST = 89;
    public static final int TEXT = 99;
    public static final int HTML = 0x37;
    public static final int REGIST = 0x65;
    public static final int TICKER = 33;
    public static final int NOTHING = 32;
    public static final int CLOSE = 150;

    /** Every key the client puts in a request (MapProtocol.buildRequest). */
    static final List<String> KEYS = Collections.unmodifiableList(Arrays.asList(
            "MYCODE", "ID", "WIDTH", "HEIGHT", "BIGMAP", "CITY", "DOWNSELECT", "MAILADDRESS", "MAP",
            "MAPSIZE", "NAME", "ADDRESS", "TYPE", "TELNUMBER", "CANWORD", "WORD", "FROMWORD", "TOWORD",
            "GPSBLAT", "GPSBLONGT", "AROUNDMAPSELECT", "HELPINFO", "BACKINFO", "GOTIME", "PLANENUM",
            "WEEK", "AREA", "CITYFROM", "CITYTO", "MYDATE", "TEXT", "PHONE", "VERSION", "STATE", "SELECT",
            "BLAT", "BLONGT", "NOWSCALE", "IMAGE", "MAINMENULEN", "IMEI", "SOFTVERSION", "PLATFORM", "TIME"));

    /** Keys whose value the client writes as W<code>...E (CANWORD is plain text in SUGGEST_REQ). */
    static final Set<String> ENCODED = new HashSet<String>(Arrays.asList(
            "CITY", "DOWNSELECT", "NAME", "ADDRESS", "TYPE", "CANWORD", "WORD", "FROMWORD", "TOWORD",
            "AROUNDMAPSELECT", "AREA", "CITYFROM", "CITYTO", "MYDATE"));

    /** The last four bytes of every request: "LEN=" reversed, each byte XOR 0x05. */
    static final byte[] TRAILER = {'=' ^ 5, 'N' ^ 5, 'E' ^ 5, 'L' ^ 5};

    private EzmapProtocol() {
    }

    /** One decoded request: its id, its fields (strings decoded) and the channel it came by. */
    public static final class Request {
        public final String channel;
        public final String text;
        public final Map<String, String> fields;

        Request(String channel, String text, Map<String, String> fields) {
            this.channel = channel;
            this.text = text;
            this.fields = Collections.unmodifiableMap(fields);
        }

        public String id() {
            return get("ID");
        }

        public String get(String key) {
            return fields.get(key);
        }

        public boolean has(String key) {
            return fields.containsKey(key);
        }

        /** An integer field, or def when it is missing or not a number. */
        public int getInt(String key, int def) {
            String v = fields.get(key);
            if (v == null) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(channel).append(' ').append(id()).append(' ');
            boolean first = true;
            b.append('{');
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getKey().equals("ID")) continue;
                if (!first) b.append(", ");
                first = false;
                String v = e.getValue();
                if (e.getKey().equals("MAP") && v != null) v = "<" + v.length() + " image bytes>";
                b.append(e.getKey()).append('=').append(v);
            }
            return b.append('}').toString();
        }
    }

    /** Reverses the bytes and XORs each with 5: the client's own scrambling, its own inverse. */
    public static byte[] scramble(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[data.length - 1 - i] = (byte) (data[i] ^ 5);
        }
        return out;
    }

    /** Decodes "W<code>...E"; a value not in that form is returned as it is. */
    public static String decodeChars(String s) {
        if (s == null || !s.endsWith("E")) return s;
        StringBuilder b = new StringBuilder();
        int i = 0;
        int end = s.length() - 1;
        while (i < end) {
            if (s.charAt(i) != 'W') return s;
            int j = i + 1;
            while (j < end && Character.isDigit(s.charAt(j))) j++;
            if (j == i + 1) return s;
            b.append((char) Integer.parseInt(s.substring(i + 1, j)));
            i = j;
        }
        return b.toString();
    }

    /** True when the bytes read so far end with the request trailer. */
    static boolean endsWithTrailer(byte[] buf, int len) {
        if (len < TRAILER.length) return false;
        for (int i = 0; i < TRAILER.length; i++) {
            if (buf[len - TRAILER.length + i] != TRAILER[i]) return false;
        }
        return true;
    }

    /**
     * Decodes a whole scrambled request. Returns null when the bytes are not a complete request
     * (no "LEN=<n>&" head, or a body shorter than n chars) unless lenient is set, which takes
     * the body as it is.
     */
    public static Request decodeRequest(String channel, byte[] wire, int len, boolean lenient) {
        byte[] plain = scramble(Arrays.copyOf(wire, len));
        String text = new String(plain, StandardCharsets.UTF_8);
        if (!text.startsWith("LEN=")) return null;
        int amp = text.indexOf('&');
        if (amp < 0) return null;
        int n;
        try {
            n = Integer.parseInt(text.substring(4, amp));
        } catch (NumberFormatException e) {
            return null;
        }
        String body = text.substring(amp + 1);
        if (body.length() != n && !lenient) return null;
        return new Request(channel, text, parseBody(body));
    }

    /**
     * Splits the body into its fields. A value runs up to the next "&KEY=" of a key not seen yet,
     * so plain-text values (suggestions, MMS text) may hold '&' and '='; the screenshot bytes of
     * MAP run up to the last "&MAPSIZE=".
     */
    static Map<String, String> parseBody(String body) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String id = null;
        int p = 0;
        while (p < body.length()) {
            int eq = body.indexOf('=', p);
            if (eq < 0) break;
            String key = body.substring(p, eq);
            int start = eq + 1;
            int end = -1;
            if (key.equals("MAP")) {
                end = body.lastIndexOf("&MAPSIZE=");
                if (end < start) end = -1;
            }
            if (end < 0) {
                for (String k : KEYS) {
                    if (fields.containsKey(k) || k.equals(key)) continue;
                    int at = body.indexOf("&" + k + "=", start);
                    if (at >= 0 && (end < 0 || at < end)) end = at;
                }
            }
            if (end < 0) end = body.length();
            String value = body.substring(start, end);
            if (key.equals("ID")) id = value;
            boolean encoded = ENCODED.contains(key) && !(key.equals("CANWORD") && "SUGGEST_REQ".equals(id));
            fields.put(key, encoded ? decodeChars(value) : value);
            p = end + 1;
        }
        return fields;
    }

    /** A reply frame: 3-byte big-endian length, the payload, a zero byte. */
    public static byte[] frame(byte[] payload) {
        byte[] out = new byte[payload.length + 4];
        out[0] = (byte) (payload.length >>> 16);
        out[1] = (byte) (payload.length >>> 8);
        out[2] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 3, payload.length);
        return out;
    }

    /** Big-endian writer with the client's field forms (DataStream's twin on this side). */
    public static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        public Out u8(int v) {
            buf.write(v & 0xff);
            return this;
        }

        public Out u16(int v) {
            return u8(v >>> 8).u8(v);
        }

        public Out u24(int v) {
            return u8(v >>> 16).u8(v >>> 8).u8(v);
        }

        public Out u32(int v) {
            return u8(v >>> 24).u8(v >>> 16).u8(v >>> 8).u8(v);
        }

        public Out bytes(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        /** A tag or reply code, sent three times. */
        public Out tag(int t) {
            return u8(t).u8(t).u8(t);
        }

        /** Record end: a zero short. */
        public Out end() {
            return u16(0);
        }

        /** chars as 16-bit values, no count. */
        public Out chars(String s) {
            for (int i = 0; i < s.length(); i++) u16(s.charAt(i));
            return this;
        }

        /** u16 count + 16-bit chars. */
        public Out str16(String s) {
            return u16(s.length()).chars(s);
        }

        /** u8 count + 16-bit chars (cut at 255 chars). */
        public Out str8(String s) {
            if (s.length() > 255) s = s.substring(0, 255);
            return u8(s.length()).chars(s);
        }

        /** pstr: packed (byte length + 1), then UTF-8 (DataStream.writeString). */
        public Out pstr(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            int v = b.length + 1;
            if (v >= 0x4000) u32(v + 0x20000000);
            else if (v >= 0x80) u16(v + 0x4000);
            else u8(v + 0x80);
            return bytes(b);
        }

        public byte[] toByteArray() {
            return buf.toByteArray();
        }
    }

    // ---- replies other than maps ----

    /** 99: u16 n + chars ('\' is a line break on the phone) + zero short. */
    public static byte[] text(String text) {
        return new Out().tag(TEXT).str16(text.replace('\n', '\\')).end().toByteArray();
    }

    /** 89: marker, count, items of u8 length + chars, zero short; item 0 is the title. */
    public static byte[] list(String title, List<String> items) {
        Out o = new Out().tag(LIST);
        int n = items.size() + 1;
        if (n <= 255) o.u8(0).u8(n);
        else o.u8(40).u16(n);
        o.str8(title);
        for (String s : items) o.str8(s);
        return o.end().toByteArray();
    }

    /** 0x37: u16 html length, html bytes (UTF-8), u16 image length 0 (no picture). */
    public static byte[] html(String html) {
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        if (b.length > 0xffff) throw new IllegalArgumentException("html page too long: " + b.length);
        return new Out().tag(HTML).u16(b.length).bytes(b).u16(0).toByteArray();
    }

    /** 0x65: u16 n + chars of the prompt, pstr SMS number, int version. */
    public static byte[] regist(String prompt, String smsNumber, int version) {
        return new Out().tag(REGIST).str16(prompt).pstr(smsNumber).u32(version).toByteArray();
    }

    /** 33: s8 repeats, pstr text, s8 colour count 0 (the ticker keeps its colours). */
    public static byte[] ticker(int repeats, String text) {
        return new Out().tag(TICKER).u8(repeats).pstr(text).u8(0).toByteArray();
    }

    /** 32: nothing for the client to do. */
    public static byte[] nothing() {
        return new Out().tag(NOTHING).toByteArray();
    }

    /** 150: the server closes the session; the client closes its channel. */
    public static byte[] close() {
        return new Out().tag(CLOSE).toByteArray();
    }

    // ---- map replies ----

    /**
     * Writes a 76 map reply as MapProtocol.readRecords reads it. Coordinates are metres, Y north
     * and X east; points go in (Y, X) order. The view is centred on (centerY, centerX) at
     * pointSize map units per 100 pixels.
     */
    public static final class MapWriter {
        private final Out o = new Out();
        private final int centerY;
        private final int centerX;

        public MapWriter(int centerY, int centerX, int pointSize, int widthPx, int heightPx, int rgb) {
            this.centerY = centerY;
            this.centerX = centerX;
            int half = pointSize / 100;
            o.tag(MAP);
            o.u24(centerY).u32(centerX).u32(pointSize + 10000);
            // Six ints the client skips: the view's bounds in metres and its size in pixels.
            o.u32(centerY - heightPx * half).u32(centerX - widthPx * half);
            o.u32(centerY + heightPx * half).u32(centerX + widthPx * half);
            o.u32(widthPx).u32(heightPx);
            o.u8(rgb >> 16).u8(rgb >> 8).u8(rgb).u8(0).end();
        }

        /** 88: the title ('\' separates the lines of the prompt). */
        public MapWriter title(String title) {
            o.tag(88).str16(title).end();
            return this;
        }

        /** 61: the city name the client takes as its current city. */
        public MapWriter city(String city) {
            o.tag(61).str8(city).end();
            return this;
        }

        /** 83: a filled area, long point form (type 100). */
        public MapWriter area(int rgb, String name, int[][] yx) {
            List<int[]> pts = pack(yx);
            if (pts.isEmpty()) return this;
            o.tag(83).u24(rgb).u16(1).str8(name == null ? "" : name).u8(100).u16(pts.size());
            writeLong(pts);
            o.end();
            return this;
        }

        /** 85: a road, long point form (type 100); red 0xFF0000 in a FINDROUTE reply is the route. */
        public MapWriter road(int rgb, int widthM, String name, int style, int thicknessPx, int[][] yx) {
            List<int[]> pts = pack(yx);
            if (pts.isEmpty()) return this;
            o.tag(85).u24(rgb).u16(widthM).str8(name == null ? "" : name).u8(100).u8(style)
                    .u8(thicknessPx).u16(pts.size());
            writeLong(pts);
            o.end();
            return this;
        }

        /**
         * 86: a named point. Offsets from the centre that fit go in the short form (type 1:
         * u16+u16 offset + 30000), others in the long form (type 101: u24+u32 absolute). rgb 255
         * marks a hit (blinking red). The client needs a non-empty name.
         */
        public MapWriter label(int rgb, String name, int y, int x) {
            if (name == null || name.length() == 0) return this;
            int dy = y - centerY + 30000;
            int dx = x - centerX + 30000;
            o.tag(86).u24(rgb);
            if (dy >= 0 && dy <= 0xffff && dx >= 0 && dx <= 0xffff) {
                o.u8(1).u16(dy).u16(dx);
            } else {
                o.u8(101).u24(y).u32(x);
            }
            o.str8(name).end();
            return this;
        }

        public byte[] toByteArray() {
            return o.toByteArray();
        }

        private void writeLong(List<int[]> pts) {
            o.u24(pts.get(0)[0]).u32(pts.get(0)[1]);
            for (int i = 1; i < pts.size(); i++) {
                o.u16(delta16(pts.get(i)[0] - pts.get(i - 1)[0]));
                o.u16(delta16(pts.get(i)[1] - pts.get(i - 1)[1]));
            }
        }

        /**
         * The points as the client will rebuild them: deltas are even (a delta d is sent as d/2,
         * a negative one as 32768+|d|/2), so each point is rounded to an even step from the
         * previous rebuilt one, and a step longer than 65534 m is split.
         */
        static List<int[]> pack(int[][] yx) {
            List<int[]> out = new ArrayList<int[]>();
            if (yx == null || yx.length == 0) return out;
            int[] prev = {clampY(yx[0][0]), yx[0][1]};
            out.add(prev);
            for (int i = 1; i < yx.length; i++) {
                int ty = clampY(yx[i][0]);
                int tx = yx[i][1];
                long dy = (long) ty - prev[0];
                long dx = (long) tx - prev[1];
                int parts = (int) Math.max(1, (Math.max(Math.abs(dy), Math.abs(dx)) + 65533) / 65534);
                for (int k = parts; k >= 1; k--) {
                    // An even step of about 1/k of what is left, so the last step ends within 1 m.
                    long sy = (((long) ty - prev[0]) / k / 2) * 2;
                    long sx = (((long) tx - prev[1]) / k / 2) * 2;
                    int[] p = {(int) (prev[0] + sy), (int) (prev[1] + sx)};
                    out.add(p);
                    prev = p;
                }
            }
            return out;
        }

        private static int clampY(int y) {
            return Math.max(0, Math.min(0xffffff, y));
        }

        static int delta16(int d) {
            return d >= 0 ? d / 2 : 32768 + (-d) / 2;
        }
    }
}
