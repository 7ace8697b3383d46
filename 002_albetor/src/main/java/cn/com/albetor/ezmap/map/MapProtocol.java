/*
 * Encodes outgoing map requests as one LEN-prefixed string of key=value pairs and decodes the
 * binary replies: text blocks, string lists, HTML pages and map data. For map data, readRecords
 * first reads the header, which fixes the view's centre, point size and pixel size. It then sends
 * each later record, picked by a tag that is sent three times, to a reader that adds areas, lines,
 * markers or a route. The header must come first because every coordinate conversion divides by
 * pointSize / 100 and measures from the centre that the header sets. Most records end with a zero
 * short, and bad input raises NetException.
 */
package cn.com.albetor.ezmap.map;

import cn.com.albetor.ezmap.ui.MapBaseScreen;
import cn.com.albetor.ezmap.ui.VersionScreen;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.DepthComparator;
import cn.com.albetor.j2me.awt.ImageComponent;
import cn.com.albetor.j2me.awt.UiUtils;
import cn.com.albetor.j2me.net.BaseChannel;
import cn.com.albetor.j2me.net.NetException;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Builds request strings and parses map protocol responses.
 */
public final class MapProtocol {
    /**
     * Defaults to "JPEG", but buildRequest takes its own imageFormat parameter, and that parameter
     * is what gets sent as IMAGE.
     */
    public static String imageFormat = "JPEG";
    /**
     * Read once from the system property and may be null; buildRequest sends PLATFORM only when
     * this is non-null and non-empty.
     */
    public static String platform = System.getProperty("microedition.platform");
    /**
     * Sent as SOFTVERSION in every request, so it should be set before buildRequest runs.
     */
    public static String softVersion;
    /**
     * Inside buildRequest, the int parameter of the same name hides this field.
     */
    public static String netVersion;
    /**
     * Together with mapVersion, set only by readMapInfo.
     */
    public static String mapTitle;
    public static String mapVersion;

    /**
     * Writes each character as 'W' followed by its decimal code and ends with 'E', so "ab" becomes
     * "W97W98E" and an empty string becomes "E".
     */
    private static String encodeChars(String str) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            buf.append('W').append((int) str.charAt(i));
        }
        buf.append('E');
        return buf.toString();
    }

    private static String joinWithChar(String left, String right, char sep) {
        return new StringBuffer().append(left).append(sep).append(right).toString();
    }

    /**
     * Joins the parameters with '&' and adds no separator after the last one; an empty array gives
     * an empty string.
     */
    private static String joinParams(String[] params) {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < params.length; i++) {
            body.append(params[i]);
            if (i < params.length - 1) body.append('&');
        }
        return body.toString();
    }

    private static String keyValue(String name, String value) {
        return joinWithChar(name, value, '=');
    }

    /**
     * Adds the common keys first, then the keys for the given request id, then the optional
     * numeric keys, and finally the device and version keys. Numeric arguments equal to -1 are
     * left out.
     */
    public static String buildRequest(boolean match, int width, int height, boolean bigMap, int netVersion,
                                      String imageFormat, String city, String id, int state, int select, int blat,
                                      int blong, int nowScale, String canWord, String word, String downSelect,
                                      String mailAddress, String name, String address, String type, String telNumber,
                                      String fromWord, String toWord, String aroundSelect, int gpsBlat, int gpsBlong,
                                      String backInfo, String area, String cityFrom, String cityTo, String myDate,
                                      String goTime, String planNum, String week, byte[] imageData) {
        // A device mismatch stops the request before any parameter is built.
        if (match == false)
            throw new NetException(NetException.ERR_DEVICE_MISMATCH);
        Vector paramList = new Vector();
        paramList.addElement(keyValue("MYCODE", MapDataStore.getInstance().getDeviceName()));
        paramList.addElement(keyValue("ID", id));
        // Sends the canvas width plus 1000, so a 240-pixel canvas gives "1240".
        paramList.addElement(keyValue("WIDTH", String.valueOf(1000 + MapBaseScreen.desktop.getCanvas().getWidth())));
        // Sends the visible height plus 1000, where two text lines are taken off the canvas; a
        // 320-pixel canvas with lineHeight 20 gives 320 - 40 + 1000 = 1280.
        paramList.addElement(keyValue("HEIGHT", String.valueOf(-2 * MapBaseScreen.lineHeight + 1000 + MapBaseScreen.desktop.getCanvas().getHeight())));
        paramList.addElement(keyValue("BIGMAP", bigMap == true ? "1" : "0"));
        paramList.addElement(keyValue("CITY", encodeChars(city)));
        if (id.equals("DOWNSELECTPLACE_REQ")) {
            paramList.addElement(keyValue("DOWNSELECT", encodeChars(downSelect)));
        }
        if (id.equals("SENDMESSAGE_REQ")) {
            paramList.addElement(keyValue("MAILADDRESS", String.valueOf(mailAddress)));
            paramList.addElement(keyValue("MAP", new String(imageData)));
            paramList.addElement(keyValue("MAPSIZE", String.valueOf(MapManager.mapSize)));
        } else if (id.equals("MAPSIGNDOT_REQ")) {
            paramList.addElement(keyValue("NAME", encodeChars(String.valueOf(name))));
            paramList.addElement(keyValue("ADDRESS", encodeChars(String.valueOf(address))));
            paramList.addElement(keyValue("TYPE", encodeChars(String.valueOf(type))));
            paramList.addElement(keyValue("TELNUMBER", String.valueOf(telNumber)));
        } else if (id.equals("HELP_REQ")) {
            if (canWord != null) {
                paramList.addElement(keyValue("CANWORD", encodeChars(String.valueOf(canWord))));
            }
        } else if (id.equals("FINDPLACE_REQ")) {
            paramList.addElement(keyValue("WORD", encodeChars(String.valueOf(word))));
        } else if (id.equals("OTHERBACK_REQ")) {
            paramList.addElement(keyValue("CANWORD", encodeChars(String.valueOf(canWord))));
        } else if (id.equals("FINDROUTE_REQ")) {
            paramList.addElement(keyValue("FROMWORD", encodeChars(String.valueOf(fromWord))));
            paramList.addElement(keyValue("TOWORD", encodeChars(String.valueOf(toWord))));
            if (gpsBlat != -1) paramList.addElement(keyValue("GPSBLAT", String.valueOf(gpsBlat)));
            if (gpsBlong != -1) paramList.addElement(keyValue("GPSBLONGT", String.valueOf(gpsBlong)));
        } else if (id.equals("MAPAROUND_REQ")) {
            paramList.addElement(keyValue("AROUNDMAPSELECT", encodeChars(String.valueOf(aroundSelect))));
        } else if (id.equals("BACKINFO")) {
            // For BACKINFO, a HELP_REQ context sends backInfo twice: once as HELPINFO and, if it
            // is non-null, again as BACKINFO.
            String requestType = MapManager.getInstance().getRequestType();
            if (requestType.equals("HELP_REQ")) {
                paramList.addElement(keyValue("HELPINFO", backInfo));
            }
            if (backInfo != null) {
                paramList.addElement(keyValue("BACKINFO", backInfo));
            }
            if (goTime != null) {
                paramList.addElement(keyValue("GOTIME", goTime));
            }
            if (planNum != null) {
                paramList.addElement(keyValue("PLANENUM", planNum));
            }
            if (week != null) {
                paramList.addElement(keyValue("WEEK", week));
            }
        } else if (id.equals("CHANGECITY_REQ")) {
            paramList.addElement(keyValue("AREA", encodeChars(area)));
        } else if (id.equals("HANGBANXINXI_REQ")) {
            paramList.addElement(keyValue("CITYFROM", encodeChars(cityFrom)));
            paramList.addElement(keyValue("CITYTO", encodeChars(cityTo)));
            paramList.addElement(keyValue("MYDATE", encodeChars(myDate)));
        } else if (id.equals("SUGGEST_REQ")) {
            paramList.addElement(keyValue("CANWORD", canWord));
        } else if (id.equals("MMS_REQ")) {
            paramList.addElement(keyValue("TEXT", name));
            paramList.addElement(keyValue("PHONE", address));
            paramList.addElement(keyValue("MAP", new String(imageData)));
            paramList.addElement(keyValue("MAPSIZE", String.valueOf(MapManager.mapSize)));
        }
        // VERSION is always 3000, whatever netVersion is passed in.
        paramList.addElement(keyValue("VERSION", String.valueOf(3000)));
        if (state != -1) {
            paramList.addElement(keyValue("STATE", String.valueOf(state)));
        }
        if (select != -1) {
            paramList.addElement(keyValue("SELECT", String.valueOf(select)));
        }
        if (blat != -1) {
            paramList.addElement(keyValue("BLAT", String.valueOf(blat)));
        }
        if (blong != -1) {
            paramList.addElement(keyValue("BLONGT", String.valueOf(blong)));
        }
        if (nowScale != -1) {
            paramList.addElement(keyValue("NOWSCALE", String.valueOf(nowScale)));
        }
        // IMAGE and MAINMENULEN are added only when the caller passes netVersion 3000.
        if (netVersion == 3000) {
            paramList.addElement(keyValue("IMAGE", imageFormat));
            paramList.addElement(keyValue("MAINMENULEN", String.valueOf(1078)));
        }
        paramList.addElement(keyValue("IMEI", MapDataStore.getInstance().getDeviceId()));
        paramList.addElement(keyValue("SOFTVERSION", softVersion));
        if (platform != null && platform.length() != 0) {
            paramList.addElement(keyValue("PLATFORM", platform));
        }
        paramList.addElement(keyValue("TIME", String.valueOf(MapDataStore.getInstance().getLaunchCount())));

        String[] params = new String[paramList.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = (String) paramList.elementAt(i);
        }
        String body = joinParams(params);
        // LEN counts the characters of the joined body, not the bytes. A body of "A=1&B=2" gives
        // "LEN=7&A=1&B=2".
        return new StringBuffer().append("LEN=").append(body.length()).append("&").append(body).toString();
    }

    /**
     * Reads a text block; '\\' stands for a line break.
     */
    public static final String readText(BaseChannel remote, DataStream in) {
        // The length is a count of 16-bit characters, each read as a short. The block must be
        // followed by a zero short, which is checked under tag 99.
        int len = in.readUnsignedShort();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < len; i++) {
            char c = (char) in.readShort();
            if (c == '\\') {
                buf.append("\n");
            } else {
                buf.append(c);
            }
        }
        checkZero(remote, in, 99);
        return buf.toString();
    }

    /**
     * Reads a list of strings.
     */
    public static String[] readStringArray(BaseChannel remote, DataStream in) {
        int len = -1;
        // The first byte picks how the count is stored: 40 or 20 means an unsigned short, 0 means
        // one byte. Any other value leaves len at -1 and raises a data error.
        int b = in.readUnsignedByte();
        if (b == 40 || b == 20) {
            len = in.readUnsignedShort();
        } else if (b == 0) {
            len = in.readUnsignedByte();
        }
        if (len < 0) {
            throw dataError(remote, 89);
        }
        String[] phrase = new String[len];
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < phrase.length; i++) {
            // Each entry has a one-byte length, so an entry holds at most 255 characters; the
            // buffer is emptied between entries.
            int entryLength = in.readUnsignedByte();
            if (buf.length() > 0) buf.delete(0, buf.length());
            for (int j = 0; j < entryLength; j++) {
                buf.append((char) in.readShort());
            }
            phrase[i] = buf.toString();
        }
        checkZero(remote, in, 89);
        return phrase;
    }

    /**
     * Reads an HTML page, wrapping it in html/body tags where missing.
     */
    public static Vector parseHtml(BaseChannel remote, DataStream in, HtmlParser parser) {
        // htmlLen is the declared page length in bytes. The tag checks below test the lowercased
        // contents of the whole stream.
        int htmlLen = in.readUnsignedShort();
        String data = new String(in.toByteArray()).toLowerCase();
        // The two indexOf results add up to -2 only when neither opening tag is present. In that
        // case the 12 bytes of "<html><body>" go in front and htmlLen grows by 12.
        if ((data.indexOf("<html>") + data.indexOf("<body>")) == -2) {
            htmlLen += 12;
            byte[] bytes = in.toByteArray();
            byte[] newBytes = new byte[bytes.length + 12];
            String openTags = "<html><body>";
            for (int i = 0; i < openTags.length(); i++) {
                newBytes[i] = (byte) openTags.charAt(i);
            }
            System.arraycopy(bytes, 0, newBytes, openTags.length(), bytes.length);
            in = new DataStream(newBytes);
        }
        // Likewise, when neither closing tag is present, the 14 bytes of "</body></html>" are
        // added and htmlLen grows by 14.
        if ((data.indexOf("</html>") + data.indexOf("</body>")) == -2) {
            htmlLen += 14;
            byte[] bytes = in.toByteArray();
            byte[] newBytes = new byte[bytes.length + 14];
            byte[] closeTags = "</body></html>".getBytes();
            System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
            System.arraycopy(closeTags, 0, newBytes, bytes.length - 2, closeTags.length);
            in = new DataStream(newBytes);
        }
        if (htmlLen <= 0) {
            throw new NetException(NetException.ERR_PROTOCOL, remote.getAddress(), "读取HTML错误");
        }
        byte[] html = new byte[htmlLen];
        html[0] = in.readByte();
        //skip some preceding byte
        int skipped = 0;
        // Bytes before the first '<' are dropped and counted. If the stream has no '<' at all, the
        // method returns null instead of a page.
        while (html[0] != '<' && in.available() > 0) {
            html[0] = in.readByte();
            skipped++;
        }
        if (html[0] != '<') {
            return null;
        }
        //Read all: the first '<' already sits in html[0], and the skipped bytes count in htmlLen
        for (int i = 1; i < html.length - skipped; i++) {
            html[i] = in.readByte();
        }
        //Read some additional bytes
        int extraBytes;
        // Reads the short that gives the size of trailing data, passing over any short equal to
        // 0x0D0A.
        for (; ; ) {
            extraBytes = in.readUnsignedShort();
            if (extraBytes == 0x0D0A) continue;
            break;
        }
        // Non-zero trailing data is decoded as an image for VersionScreen, and success resets
        // extraBytes to 0. If decoding fails, the image is cleared and extraBytes keeps its
        // non-zero value.
        if (extraBytes != 0) {
            try {
                byte[] extra = new byte[extraBytes];
                in.readBytes(extra, 0, extra.length);
                Image image = Image.createImage(extra, 0, extra.length);
                VersionScreen.src = new ImageComponent(image);
                extraBytes = 0;
            } catch (Exception e) {
                VersionScreen.src = null;
            }
        }
        // The remaining bytes are added into extraBytes. Any non-zero total ends in a protocol
        // error, so a page is accepted only when nothing is left over to count.
        for (int i = 0; i < in.available(); i++) {
            extraBytes += in.readByte();
        }
        if (extraBytes != 0) {
            throw new NetException(NetException.ERR_PROTOCOL, remote.getAddress(), "读取HTML错误");
        }
        // The page is lowercased and trimmed before it goes to the parser.
        return parser.parse(new String(html).toLowerCase().trim());
    }

    /**
     * Reads the map header followed by all records.
     */
    public static MapView readRecords(BaseChannel remote, DataStream in, MapView view) {
        // The header has to be read before any record, because it sets the centre and point size
        // that every coordinate conversion uses.
        view = readHeader(remote, in, view);
        while (in.available() > 0) {
            view = readRecord(remote, in, view);
        }
        return view;
    }

    /**
     * Map header record.
     */
    private static MapView readHeader(BaseChannel remote, DataStream in, MapView view) {
        // Centre Y is assembled from three unsigned bytes (24 bits, never negative); centre X from
        // four bytes, so its top byte can make it negative.
        int centerY = (in.readUnsignedByte() << 16) + (in.readUnsignedByte() << 8) + in.readUnsignedByte();
        int centerX = (in.readUnsignedByte() << 24) + (in.readUnsignedByte() << 16) + (in.readUnsignedByte() << 8) + in.readUnsignedByte();
        // The wire value carries an offset of 10000. Anything below 100 is rejected, which also
        // keeps the pointSize / 100 divisor used in the conversions at 1 or more.
        int pointSize = in.readInt() - 10000;
        if (pointSize < 100) {
            throw dataError(remote, 76);
        }
        // The six ints that follow are read and thrown away.
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();
        // The three colour bytes are followed by one more byte, which is thrown away.
        int color = UiUtils.rgb(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
        in.readUnsignedByte();
        checkZero(remote, in, 76);
        view.setBackgroundColor(color);
        view.setCenter(centerY, centerX);
        view.setPointSize(pointSize);
        // The view is twice the visible canvas in each direction. Wide screens shrink it: a
        // 240×320 canvas with lineHeight 20 gives 480×560, which becomes 354×392.
        int width = 2 * MapBaseScreen.desktop.getCanvas().getWidth();
        int height = 2 * (-2 * MapBaseScreen.lineHeight + MapBaseScreen.desktop.getCanvas().getHeight());
        if (width > 400) {
            width = (4 * width / 5 - 30);
            height = 7 * height / 10;
        }
        view.setSize(width, height);
        // The negative offsets centre the larger view on the visible area; for the example above
        // they are (-57, -56).
        view.setPosition(-(width - MapBaseScreen.desktop.getCanvas().getWidth()) / 2,
                -(height - (-2 * MapBaseScreen.lineHeight + MapBaseScreen.desktop.getCanvas().getHeight())) / 2);
        view.setComparator(DepthComparator.getInstance());
        return view;
    }

    /**
     * Title text record.
     */
    private static MapView readTextRecord(BaseChannel remote, DataStream in, MapView view) {
        // A zero length leaves the view's title unchanged rather than setting it to an empty one.
        int len = in.readUnsignedShort();
        StringBuffer title = len == 0 ? null : new StringBuffer();
        for (int i = 0; i < len; i++) {
            title.append((char) in.readShort());
        }
        checkZero(remote, in, 88);
        if (title != null) view.setTitle(title.toString());
        return view;
    }

    /**
     * City name setting record.
     */
    private static MapView readSettingRecord(BaseChannel remote, DataStream in, MapView view) {
        // The city name has a one-byte length. When that length is non-zero, the name is stored in
        // MapDataStore instead of on the view.
        int cityLen = in.readUnsignedByte();
        StringBuffer cityName = cityLen == 0 ? null : new StringBuffer();
        for (int i = 0; i < cityLen; i++) {
            cityName.append((char) in.readShort());
        }
        checkZero(remote, in, 61);
        if (cityName != null) {
            String name = cityName.toString();
            MapDataStore.getInstance().setCityName(name);
        }
        return view;
    }

    /**
     * Record with a single byte that is ignored.
     */
    private static MapView skipRecord(BaseChannel remote, DataStream in, MapView view) {
        in.readUnsignedByte();
        checkZero(remote, in, 60);
        return view;
    }

    /**
     * Reads the map name, title and version.
     */
    public static String readMapInfo(DataStream in) {
        // Unlike the record readers, this one checks for no zero short. It also stores the title
        // and version in the static fields as a side effect.
        int len = in.readUnsignedShort();
        String name = "";
        for (int i = 0; i < len; i++) {
            name += in.readChar();
        }
        mapTitle = in.readString();
        mapVersion = String.valueOf(in.readInt());
        return name;
    }

    /**
     * Polyline record.
     */
    private static MapView readPolylineRecord(BaseChannel remote, DataStream in, MapView view) {
        // The colour is three bytes. Two particular values, one of them 0, are replaced with a
        // fixed colour.
        int color = in.readMedium();
        if (color == 0x6E466E || color == 0) color = UiUtils.rgb(120, 220, 120);
        int width = in.readUnsignedShort();
        int len = in.readUnsignedByte();
        StringBuffer name = len == 0 ? null : new StringBuffer();
        for (int i = 0; i < len; i++) {
            name.append((char) in.readShort());
        }
        int type = in.readUnsignedByte();

        int[][] point;
        // Types of 100 and above give an absolute first point (Y in three bytes, X in four) and
        // 16-bit deltas. Lower types give a first point as a 16-bit offset and 8-bit deltas.
        if (type >= 100) {
            int n = in.readUnsignedShort();
            if (n == 0) {
                throw dataError(remote, 83);
            }
            point = new int[n][2];
            int y = in.readMedium();
            int x = in.readInt();
            point[0][1] = y;
            point[0][0] = x;
            for (int i = 1; i < n; i++) {
                int dx, dy;
                dy = in.readUnsignedShort();
                dx = in.readUnsignedShort();
                dy = toSigned16(dy);
                dx = toSigned16(dx);
                y = dy + point[i - 1][1];
                x = dx + point[i - 1][0];
                point[i][1] = y;
                point[i][0] = x;
            }
            // Each absolute point becomes an offset from the centre plus 0x7530 (30000) before the
            // pixel conversion. For example, a point 100 units above the centre gives 30100, which
            // maps to height/2 - 100/(pointSize/100).
            for (int i = 0; i < point.length; i++) {
                point[i][1] = point[i][1] - view.getCenterY() + 0x7530;
                point[i][0] = point[i][0] - view.getCenterX() + 0x7530;
                point[i][1] = toMapY(point[i][1], view);
                point[i][0] = toMapX(point[i][0], view);
            }
            checkZero(remote, in, 83);
            // The first argument is true when the point size is 400 or more.
            view.addArea(view.getPointSize() >= 400, color, width, name == null ? null : name.toString(), type, point);
        } else {
            int n = in.readUnsignedShort();
            if (n == 0) {
                throw dataError(remote, 83);
            }
            point = new int[n][2];
            // A first point stored as an offset becomes absolute by adding the centre and taking
            // away 30000, so a stored 30000 falls exactly on the centre.
            int y = in.readUnsignedShort() + view.getCenterY() - 0x7530;
            int x = in.readUnsignedShort() + view.getCenterX() - 0x7530;
            point[0][1] = y;
            point[0][0] = x;
            for (int i = 1; i < n; i++) {
                int dx, dy;
                dy = in.readUnsignedByte();
                dx = in.readUnsignedByte();
                dy = toSigned8(dy);
                dx = toSigned8(dx);
                y = dy + point[i - 1][1];
                x = dx + point[i - 1][0];
                point[i][1] = y;
                point[i][0] = x;
            }
            for (int i = 0; i < point.length; i++) {
                point[i][1] = point[i][1] - view.getCenterY() + 0x7530;
                point[i][0] = point[i][0] - view.getCenterX() + 0x7530;
                point[i][1] = toMapY(point[i][1], view);
                point[i][0] = toMapX(point[i][0], view);
            }
            checkZero(remote, in, 83);
            view.addArea(view.getPointSize() >= 400, color, width, name == null ? null : name.toString(), type, point);
        }
        return view;
    }

    /**
     * Road record; red lines of a route search are kept aside in record form.
     */
    private static MapView readRoadRecord(BaseChannel remote, DataStream in, MapView view) {
        int color = in.readMedium();
        // Three colour values, 0 among them, are mapped to one colour.
        if (color == 0 || color == 3302500 || color == 15767210) color = 15116880;
        int width = in.readUnsignedShort();
        int len = in.readUnsignedByte();
        StringBuffer name = len == 0 ? null : new StringBuffer();
        for (int i = 0; i < len; i++) {
            name.append((char) in.readShort());
        }
        int type = in.readUnsignedByte();
        // Thickness is read here, but the scale rule further down overwrites it whenever pointSize
        // is at least 100, which the header already requires.
        int style = in.readUnsignedByte();
        int thickness = in.readUnsignedByte();
        int n = in.readUnsignedShort();
        if (n == 0) {
            throw dataError(remote, 85);
        }
        int[][] point = new int[n][2];
        // raw keeps the values exactly as sent: the first point and the undecoded deltas. A route
        // written out later therefore holds the wire form, not the decoded form.
        int[][] raw = new int[n][2];
        if (type >= 100) {
            int y = in.readMedium();
            int x = in.readInt();
            raw[0][1] = y;
            raw[0][0] = x;
            point[0][1] = y;
            point[0][0] = x;
            for (int i = 1; i < n; i++) {
                int dy = in.readUnsignedShort();
                int dx = in.readUnsignedShort();
                raw[i][1] = dy;
                raw[i][0] = dx;
                point[i][1] = toSigned16(dy) + point[i - 1][1];
                point[i][0] = toSigned16(dx) + point[i - 1][0];
            }
        } else {
            raw[0][1] = in.readUnsignedShort();
            raw[0][0] = in.readUnsignedShort();
            point[0][1] = raw[0][1] + view.getCenterY() - 0x7530;
            point[0][0] = raw[0][0] + view.getCenterX() - 0x7530;
            for (int i = 1; i < n; i++) {
                int dy = in.readUnsignedByte();
                int dx = in.readUnsignedByte();
                raw[i][1] = dy;
                raw[i][0] = dx;
                point[i][1] = toSigned8(dy) + point[i - 1][1];
                point[i][0] = toSigned8(dx) + point[i - 1][0];
            }
        }
        checkZero(remote, in, 85);
        for (int i = 0; i < point.length; i++) {
            point[i][1] = point[i][1] - view.getCenterY() + 0x7530;
            point[i][0] = point[i][0] - view.getCenterX() + 0x7530;
            point[i][1] = toMapY(point[i][1], view);
            point[i][0] = toMapX(point[i][0], view);
        }
        // line thickness follows the map scale
        int pointSize = view.getPointSize();
        // Larger point sizes get thinner lines. For example, pointSize 1000 falls in the 800 band
        // and gives thickness 4.
        if (pointSize >= 32000) {
            thickness = 1;
        } else if (pointSize >= 1600) {
            thickness = 2;
        } else if (pointSize >= 800) {
            thickness = 4;
        } else if (pointSize >= 400) {
            thickness = 6;
        } else if (pointSize >= 100) {
            thickness = 8;
        }
        // This colour always gets thickness 2, whatever the scale.
        if (color == 6119781) {
            thickness = 2;
        }
        if (color == 16711680) {
            color = -65536;
        }
        String text = name == null ? null : name.toString();
        // During a route search, red roads are written to a stream that MapManager.setRoute
        // keeps as the route, and not drawn as ordinary roads.
        if (MapManager.getInstance().getRequestType().equals("FINDROUTE_REQ") && color == -65536) {
            // The route stream holds: int colour, short width, string name, style byte, type byte
            // and thickness byte, then a short count. Next comes the first Y (medium for types of
            // 100 and above, int otherwise), then the first X as an int, then each raw delta pair
            // as ints or shorts.
            DataStream route = new DataStream();
            route.writeInt(color);
            route.writeShort(width);
            route.writeString(text);
            route.writeByte(style);
            route.writeByte(type);
            route.writeByte(thickness);
            route.writeShort(n);
            if (type >= 100) {
                route.writeMedium(raw[0][1]);
            } else {
                route.writeInt(raw[0][1]);
            }
            route.writeInt(raw[0][0]);
            for (int i = 1; i < n; i++) {
                if (type >= 100) {
                    route.writeInt(raw[i][1]);
                    route.writeInt(raw[i][0]);
                } else {
                    route.writeShort(raw[i][1]);
                    route.writeShort(raw[i][0]);
                }
            }
            MapManager.getInstance().setRoute(route);
        } else {
            // Type 1 gets thickness 4 and type 3 is kept as it is. Any other type is replaced:
            // thickness above 1 gives 4 at pointSize 400 or more and 3 below it, while thickness 1
            // gives 5.
            if (type == 1) {
                thickness = 4;
            } else if (type != 3) {
                type = thickness > 1 ? pointSize >= 400 ? 4 : 3 : 5;
            }
            // Lines in this one colour are decoded but never added to the view.
            if (color != -10657435) {
                view.addLine(color, width, text, style, type, thickness, point);
            }
        }
        return view;
    }

    /**
     * Label record.
     */
    private static MapView readLabelRecord(BaseChannel remote, DataStream in, MapView view) {
        int color = in.readMedium();
        if (color == 0) {
            color = -12566464;
        }
        int type = in.readUnsignedByte();
        int x;
        int y;
        // Points come in (Y, X) order, as in the header and the polyline records.
        if (type >= 100) {
            int mapY = in.readMedium();
            int mapX = in.readInt();
            // Absolute label points become 30000-based offsets from the centre. Lower types send
            // such offsets directly.
            x = mapX - view.getCenterX() + 0x7530;
            y = mapY - view.getCenterY() + 0x7530;
        } else {
            y = in.readUnsignedShort();
            x = in.readUnsignedShort();
        }
        int labelX = toLabelX(x, view);
        int labelY = toLabelY(y, view);
        int len = in.readUnsignedByte();
        StringBuffer name = len == 0 ? null : new StringBuffer();
        for (int i = 0; i < len; i++) {
            name.append((char) in.readShort());
        }
        // Type 18 labels carry an extra short, which is read and thrown away.
        if (type == 18) {
            in.readShort();
        }
        checkZero(remote, in, 86);
        String text = name == null ? null : name.toString();
        if (color == -16777216) {
            color = -8355712;
        } else if (color == 255) {
            color = -65536;
        }
        view.addMarker(color, type, labelX, labelY, text);
        return view;
    }

    /**
     * Reads one record, chosen by its tag.
     */
    private static MapView readRecord(BaseChannel remote, DataStream in, MapView view) {
        // A tag outside the six handled values returns the view without reading the record body.
        // The next loop pass then reads the following bytes as a new tag.
        int tag = verifyTag(remote, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
        if (tag == 88) {
            return readTextRecord(remote, in, view);
        } else if (tag == 61) {
            return readSettingRecord(remote, in, view);
        } else if (tag == 60) {
            return skipRecord(remote, in, view);
        } else if (tag == 83) {
            return readPolylineRecord(remote, in, view);
        } else if (tag == 85) {
            return readRoadRecord(remote, in, view);
        } else if (tag == 86) {
            return readLabelRecord(remote, in, view);
        }
        return view;
    }

    /**
     * A tag is sent three times; all copies must agree.
     */
    public static int verifyTag(BaseChannel remote, int first, int second, int third) {
        // Returns the tag only when all three copies are equal; any disagreement raises a protocol
        // error.
        if (first == second && first == third) {
            return first;
        }
        throw new NetException(NetException.ERR_PROTOCOL, remote.getAddress(), "\u5730\u56fe\u534f\u8bae\u6548\u9a8c");
    }

    /**
     * Each record ends with a zero short.
     */
    private static void checkZero(BaseChannel remote, DataStream in, int tag) {
        // The tag appears only in the error message, to show which record type was badly closed.
        int end = in.readUnsignedShort();
        if (end != 0) {
            throw new NetException(NetException.ERR_DATA, remote.getAddress(),
                    new StringBuffer().append("\u534f\u8bae:").append(tag).toString());
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw dataError(...) and the
     * compiler sees that the path ends there.
     */
    private static NetException dataError(BaseChannel remote, int tag) {
        return new NetException(NetException.ERR_DATA, remote.getAddress(),
                new StringBuffer().append("\u534f\u8bae:").append(tag).toString());
    }

    private static int toLabelX(int x, MapView view) {
        int pointSize = view.getPointSize();
        // pointSize / 100 is integer division, so the scale comes in whole steps. For example a
        // point size of 450 gives 4, and x = 30400 lands 100 pixels right of the view centre.
        int result = view.getWidth() / 2 + (x - 30000) / (pointSize / 100);
        // On views wider than 400 pixels, labels move 10 pixels left; toLabelY moves them 8 pixels
        // up on the same condition.
        if (view.getWidth() > 400) {
            return result - 10;
        }
        return result;
    }

    private static int toLabelY(int y, MapView view) {
        int pointSize = view.getPointSize();
        // Screen Y grows downward, so offsets above 30000 give smaller Y values.
        int result = view.getHeight() / 2 - (y - 30000) / (pointSize / 100);
        if (view.getWidth() > 400) {
            return result - 8;
        }
        return result;
    }

    public static int toMapX(int x, MapView view) {
        int pointSize = view.getPointSize();
        // This matches toLabelX without the wide-view shift. With width 354 and pointSize 400, x =
        // 30400 gives 177 + 100 = 277.
        return view.getWidth() / 2 - (30000 - x) / (pointSize / 100);
    }

    public static int toMapY(int y, MapView view) {
        int pointSize = view.getPointSize();
        return view.getHeight() / 2 - (y - 30000) / (pointSize / 100);
    }

    public static int getOriginX(MapView view) {
        // This reverses toMapX: it turns the end marker's pixel X back into map units. A marker at
        // width/2 gives exactly centreX.
        int originX = view.getEndMarker().getX();
        int distance = (view.getWidth() / 2 - originX) * (view.getPointSize() / 100);
        return view.getCenterX() - distance;
    }

    public static int getOriginY(MapView view) {
        int originY = view.getEndMarker().getY();
        // The distance is added here, while getOriginX subtracts it, because toMapY flips the Y
        // axis.
        int distance = (view.getHeight() / 2 - originY) * (view.getPointSize() / 100);
        return view.getCenterY() + distance;
    }

    public static int toSigned8(int value) {
        // The result is doubled and both sides of the threshold are mapped: 3 gives 6, and 200
        // gives -(400 - 256) = -144.
        if (value > 128) {
            return -(value * 2 - 256);
        }
        return value * 2;
    }

    public static int toSigned16(int value) {
        // Uses the same shape at 16 bits: 100 gives 200, and 40000 gives -(80000 - 65536) =
        // -14464.
        if (value > 32768) {
            return -(value * 2 - 65536);
        }
        return value * 2;
    }

    /**
     * Reverses the bytes and XORs each with 5.
     */
    public static byte[] unscramble(byte[] data) {
        // The first loop copies the bytes in reverse order and the second XORs each one with 5.
        // For example, {1, 2} becomes {2, 1} and then {7, 4}; an empty array comes back empty.
        byte[] result = new byte[data.length];
        int i = result.length - 1;
        int j = 0;
        while (i >= 0) {
            result[i] = data[j];
            i--;
            j++;
        }
        for (int k = 0; k < result.length; k++) {
            result[k] ^= 5;
        }
        return result;
    }
}
