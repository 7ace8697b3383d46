/*
 * Acts as the one controller that ties the map client's local storage, settings, user profile and
 * network connection together. init must run first: it creates the static instance, opens the
 * record store, loads each saved section or creates and saves a default for it, sizes the bar from
 * the default font and then closes the store. Each request method starts from the profile's base
 * query string, adds a server command class, a command name and its parameters, and passes the
 * result to the ConnectionManager with a response tag. Replies come back through parseData, which
 * gives the bytes and the pending tag to handleResponse. That method reads a command code, lets
 * MessageDispatcher try it first, and otherwise fills lists, city-guide views or the map; reset
 * stops the connection and writes every section back.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core;

import cn.com.albetor.ezmap2.j2me.eric.client.core.map.MapView;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceInfo;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceRecord;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.BasePage;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.net.ConnectionManager;
import cn.com.albetor.j2me.eric.net.MessageDispatcher;
import cn.com.albetor.j2me.eric.node.GameCanvas;
import cn.com.albetor.j2me.eric.node.ProgressListener;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DataBuffer;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;

import javax.microedition.lcdui.Font;

/**
 * Only init creates an instance, through the private constructor, so every caller shares the
 * static instance and the fields it holds.
 */
public final class MapController {

    /**
     * Stays null until init runs, so handleResponse and every caller that goes through it need
     * init to have finished first.
     */
    public static MapController instance;
    /**
     * These are shape codes read from map replies in handleResponse. Each record type tests only
     * some of them when it picks a colour, and any code it does not test keeps the default colour.
     */
    private static int TYPE_BLUE = 1;
    private static int TYPE_GREEN = 2;
    private static int TYPE_MAGENTA = 3;
    private static int TYPE_YELLOW = 4;
    private static int TYPE_LIGHT_GRAY = 5;
    private static int TYPE_GRAY = 6;
    private static int TYPE_RED = 7;
    private static int TYPE_RED_LINE = 8;

    /**
     * Runs startup in a fixed order and reports progress from 40 to 90 as it goes. The record
     * store stays open from its open call until the final close, so every load and save in between
     * works on the open store. For each section a null or false load result means nothing was
     * stored, so a default is built and saved at once and later starts find it.
     */
    public static void init(ProgressListener progress) {
        // The store name must be set before open uses it here, and before reset reopens the store
        // by the same name.
        AppStorage.storeName = (String) GameCanvas.getRegistryValue("store");
        progress.setProgress(40);
        instance = new MapController();
        instance.store = new AppStorage();
        instance.connection = new ConnectionManager();
        // The connection gets the controller as its listener before any request can be sent.
        instance.connection.setListener(instance);
        instance.store.getRecordStore().open(AppStorage.storeName);
        progress.setProgress(50);
        // Settings load while the store is open; a null result leads to new defaults that are
        // written back straight away.
        instance.settings = instance.store.loadConfig(false);
        if (instance.settings == null) {
            instance.settings = new ClientSettings();
            instance.store.saveConfig(instance.settings, false);
        }
        progress.setProgress(55);
        // Font.getFont is called with face 0 and style 0, which are system and plain in MIDP, and
        // the size comes from fontSize. The font height then picks the bar height.
        TextLabel.defaultFont = Font.getFont(0, 0, instance.getSettings().fontSize);
        // Each branch picks the first step of 5 that is above the font height. A height of 17
        // fails < 15 but passes < 20, which gives 20. A height of 40 or more falls through to the
        // last branch and gets 25.
        if ( TextLabel.defaultFont.getHeight() < 15) {
            instance.settings.barHeight = 15;
        } else if ( TextLabel.defaultFont.getHeight() < 20) {
            instance.settings.barHeight = 20;
        } else if ( TextLabel.defaultFont.getHeight() < 25) {
            instance.settings.barHeight = 25;
        } else if ( TextLabel.defaultFont.getHeight() < 30) {
            instance.settings.barHeight = 30;
        } else if ( TextLabel.defaultFont.getHeight() < 35) {
            instance.settings.barHeight = 35;
        } else if ( TextLabel.defaultFont.getHeight() < 40) {
            instance.settings.barHeight = 40;
        } else {
            instance.settings.barHeight = 25;
        }


        // In "l" mode the bar height is raised to at least 25. Every other mode turns the list layout
        // on instead.
        if (Screen2.imageLoader.getSizeDir().equals("l")) {
            // For example, a bar height of 20 from the steps above becomes 25 here, while 30 is
            // kept.
            if (instance.settings.barHeight < 25) {
                instance.settings.barHeight = 25;
            }


        } else {
            instance.settings.listLayout = true;
        }



        // The user profile follows the same load-or-create pattern. A new profile gets a generated
        // device id as its username before it is saved, so the same id is found on later starts.
        instance.config = instance.store.loadUser(false);
        if (instance.config == null) {
            instance.config = new UserProfile();
            instance.config.username = UserProfile.generateDeviceId();
            instance.store.saveUser(instance.config, false);
        }
        // The IMEI is read fresh on every start instead of coming from storage, and it is assigned
        // after the save above.
        instance.config.imei = DeviceUtils.readImei();
        progress.setProgress(60);

        // When no city was stored, the store gets a fixed default province and city, so requests
        // that encode the stored city have a value to send.
        if (!instance.store.loadCity(false)) {
            instance.store.setProvince("四川省");
            instance.store.setCity("成都市");
            instance.store.saveCity(false);
        }

        // The where list, ways and map sections are each written back when their load fails, so
        // the section exists in the store for later loads.
        if (!instance.store.loadWhereList(false)) {
            instance.store.saveWhereList(false);
        }
        progress.setProgress(70);
        if (!instance.store.loadWays(false)) {
            instance.store.saveWays(false);
        }
        progress.setProgress(80);
        if (!instance.store.loadMap(false)) {
            instance.store.saveMap(false);
        }
        progress.setProgress(90);

        // This close pairs with the open at the start. reset later reopens the store by the same
        // name before it saves.
        instance.store.getRecordStore().close();
    }

    /**
     * Converts the touch point to a coordinate relative to the buffer centre. For example, a centre x
     * of 1000, buffer width 240, touch x 100 and scale 200 give 1000 - (120 - 100) * 200 / 100 =
     * 960. The multiplication happens before the division, so precision is kept in integer math.
     */
    private static int touchLongitude(MapView map) {
        return map.getCenterX() - (map.getBufferWidth() / 2 - map.getTouchX()) * map.getScale() / 100;
    }

    /**
     * Same conversion for the vertical axis, but the offset is added. A centre y of 1000, buffer
     * height 320, touch y 100 and scale 200 give 1000 + (160 - 100) * 200 / 100 = 1120, so a touch
     * above the middle gives a larger value.
     */
    private static int touchLatitude(MapView map) {
        return map.getCenterY() + (map.getBufferHeight() / 2 - map.getTouchY()) * map.getScale() / 100;
    }

    /**
     * Maps a coordinate back to a buffer pixel around a fixed origin of 30000. For example, a
     * buffer width of 240, longitude 31000 and zoom 500 give 120 - 1000 / 5 = -80. A zoom below 100
     * makes zoom / 100 zero, and the division then throws ArithmeticException.
     */
    public static int longitudeToPixel(int longitude, MapView map) {
        int zoom = map.getZoomMeters();
        return map.getBufferWidth() / 2 - (longitude - 30000) / (zoom / 100);
    }

    /**
     * Uses the same origin and divisor as longitudeToPixel, but the offset is added, so the
     * vertical axis runs the other way.
     */
    public static int latitudeToPixel(int latitude, MapView map) {
        int zoom = map.getZoomMeters();
        return map.getBufferHeight() / 2 + (latitude - 30000) / (zoom / 100);
    }

    // Writes every character as 'W' followed by its numeric code, closed by 'E'.
    private static String encodeString(String content) {
        String s;
        try {
            StringBuffer sb = new StringBuffer();
            // For example "ab" gives W97W98E, and an empty string gives just E. A null content
            // makes content.length() throw NullPointerException, which the catch turns into an
            // empty string after printing the stack trace.
            for (int i = 0; i < content.length(); i++) {
                sb.append('W');
                sb.append((int) content.charAt(i));
            }
            sb.append('E');
            s = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }
    /**
     * Created in init. It holds the record store and the current province, city, where list, ways
     * and map data that the requests read and reset saves.
     */
    private AppStorage store;
    /**
     * Loaded or created in init, which also sets barHeight and listLayout on it from the font and
     * the image size directory.
     */
    private ClientSettings settings;
    /**
     * The user profile. Its buildQueryString starts every request query, and handleResponse calls
     * incrementCount on it once for each reply.
     */
    private UserProfile config;
    /**
     * Page that receives status, error and data callbacks. Each direct call on it in this class is
     * guarded by a null check, so callbacks are dropped while no page is set.
     */
    private BasePage messageView;
    private ConnectionManager connection;
    /**
     * This class never assigns it, so it must be set from outside before any request that reads
     * the canvas size or touch point, and before a -11012 reply is parsed.
     */
    public MapView map;
    /**
     * Handed to handleResponse as cmd when the next reply is parsed; nothing here clears it after
     * use.
     */
    private String pendingTag;
    /**
     * When true, starting a load does not deactivate the app; setLoadingState reads it.
     */
    private boolean paused;

    private MapController() {
    }

    /**
     * Sends the payment command with only the profile's base parameters. Most requests pass a null
     * first argument, false as the second and an empty tag. MapCenter, MapNew, AroundFind and
     * MapGps pass true as the second argument, and the list requests pass a tag that starts with
     * $.
     */
    public final void sendPayment() {

        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Payment").append("&command=").append("Payment");
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    /**
     * The phone number and the entry's label go into the query as given, without encodeString.
     */
    public final void sendPaymentConfirm(TextEntry text, String phone) {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Payment").append("&command=").append("PaymentOK");
        buffer.append("&phone=").append(phone).append("&payID=").append(text.label);
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    /**
     * Width and height come from the registry as strings rather than from the map, so this request
     * does not need map to be set.
     */
    public final void requestUpdate() {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Others").append("&command=").append("Update");
         buffer.append("&width=").append((String) GameCanvas.getRegistryValue("width"));
         buffer.append("&height=").append((String) GameCanvas.getRegistryValue("height"));
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    public final void requestSuggest() {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Others").append("&command=").append("Suggest");
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    public final void requestRegiste() {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Others").append("&command=").append("Regist");
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    /**
     * Asks for the map of the stored city. Unlike the other map requests it sends no coordinates,
     * only the city and the canvas size.
     */
    public final void requestMapCenter() {
        // Stops with a message when no city is stored, because the request needs one.
        if (this.store.getCity() == null) {
            if (this.messageView != null) {
                // Code 24 is used for every user-facing error message in this class, including the
                // protocol errors in handleResponse.
                this.messageView.onCommand("请先选择城市", 24);
            }
            return;
        }
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_MapView").append("&command=").append("MapCenter");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&city=").append(encodeString(store.getCity()));
        String query = buffer.toString();
        this.connection.send(null, true, "", query, true);
    }

    /**
     * Requests a new map at the point under the touch, using both touch conversions, and passes
     * the caller's scale value through unchanged.
     */
    public final void requestMapNew(int recommendedMapScale) {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_MapView").append("&command=").append("MapNew");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&province=").append(encodeString(store.getProvince()));
        buffer.append("&city=").append(encodeString(store.getCity()));
        buffer.append("&lng=").append(touchLongitude(map));
        buffer.append("&lat=").append(touchLatitude(map));
        buffer.append("&scale=").append(recommendedMapScale);
        String query = buffer.toString();
        this.connection.send(null, true, "", query, true);
    }

    /**
     * Sends the fixed tag $findAround: with the request. No coordinates are sent, only the city
     * and the canvas size.
     */
    public final void requestAroundList() {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_MapView").append("&command=").append("AroundList");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&city=").append(encodeString(store.getCity()));
        String query = buffer.toString();
        this.connection.send(null, false, "$findAround:", query, true);
    }

    /**
     * Searches near the touched point for the given name; both the city and the name go through
     * encodeString.
     */
    public final void requestAroundFind(String name) {
        StringBuffer buffer = this.config.buildQueryString();

        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_MapView").append("&command=").append("AroundFind");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&city=").append(encodeString(store.getCity()));
        buffer.append("&lng=").append(touchLongitude(map));
        buffer.append("&lat=").append(touchLatitude(map));
        buffer.append("&name=").append(encodeString(name));


        String query = buffer.toString();
        this.connection.send(null, true, "", query, true);
    }

    public final void requestMapDetail() {
        // Stops with a message when zoomMeters is above 800: 1000 is refused, while 800 is sent.
        if (map.getZoomMeters() > 800) {
            if (this.messageView != null) {
                this.messageView.onCommand("比例尺过大,请放大地图后使用此功能", 24);
            }
            return;
        }
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_MapView").append("&command=").append("MapDetail");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&city=").append(encodeString(store.getCity()));
        buffer.append("&lng=").append(touchLongitude(map));
        buffer.append("&lat=").append(touchLatitude(map));
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    /**
     * Sends the given lng and lat unchanged instead of the touch conversions.
     */
    public final void requestMapGps(int lng, int lat) {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_MapView").append("&command=").append("MapGps");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&city=").append(encodeString(store.getCity()));
        buffer.append("&lng=").append(lng);
        buffer.append("&lat=").append(lat);
        String query = buffer.toString();
        this.connection.send(null, true, "", query, true);
    }

    /**
     * The caller's tag is appended to $listProvince: for the send. No province or city goes into
     * the query.
     */
    public final void requestChangeProvince(String tag) {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_AreaManager").append("&command=").append("ChangeProvince");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());

        String query = buffer.toString();

        this.connection.send(null, false, "$listProvince:" + tag, query, true);
    }

    /**
     * The province comes from the argument, not from the store, so a city list can be asked for
     * before the stored province changes.
     */
    public final void requestChangeCity(String province, String tag) {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_AreaManager").append("&command=").append("ChangeCity");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&province=").append(encodeString(province));
        String query = buffer.toString();
        this.connection.send(null, false, "$listCity:" + tag, query, true);
    }

    public final void requestFindPlace(PlaceRecord place, String key) {
        StringBuffer buffer;


        // A found record searches by name with &name. Otherwise the record searches by key with
        // &key. Both branches send the caller's key in the response tag.
        if (place.isFound()) {
            buffer = this.config.buildQueryString();
            buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_FindPlace").append("&command=").append("FindPlaceName");
            buffer.append("&width=").append(map.getCanvasWidth());
            buffer.append("&height=").append(map.getCanvasHeight());
            buffer.append("&city=").append(encodeString(place.getCity()));
            buffer.append("&province=").append(encodeString(place.getProvince()));
            buffer.append("&name=").append(encodeString(place.getKeyword()));
            String query = buffer.toString();
            this.connection.send(null, false, "$findPlace:" + key, query, true);
        } else {
            buffer = this.config.buildQueryString();
            buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_FindPlace").append("&command=").append("FindPlaceKey");
            buffer.append("&width=").append(map.getCanvasWidth());
            buffer.append("&height=").append(map.getCanvasHeight());
            buffer.append("&city=").append(encodeString(place.getCity()));
            buffer.append("&province=").append(encodeString(place.getProvince()));
            buffer.append("&key=").append(encodeString(place.getKeyword()));
            String query = buffer.toString();
            this.connection.send(null, false, "$findPlace:" + key, query, true);
        }
        // In both branches the record goes to the store's where list only after the request has
        // been handed to the connection.
        store.addWhere(place);
    }

    /**
     * Builds a record from the stored city and province and marks it found, so requestFindPlace
     * takes the name branch. The key is empty, so the tag is just $findPlace:. The record is
     * passed to addWhere here and again inside requestFindPlace.
     */
    public final void findPlaceByName(String name) {
        PlaceRecord place = new PlaceRecord();
        place.setCity(store.getCity());
        place.setProvince(store.getProvince());
        place.setKeyword(name);
        place.setFound(true);
        store.addWhere(place);
        requestFindPlace(place, "");
    }

    public final void requestFindWay(PlaceInfo way) {
        // The way is stored before the request is built and sent.
        store.addWay(way);
        StringBuffer buffer = this.config.buildQueryString();

        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_FindWay").append("&command=").append("FindWay");
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&city=").append(encodeString(way.getCity()));
        buffer.append("&province=").append(encodeString(way.getProvince()));
        buffer.append("&from=").append(encodeString(way.getFrom()));
        buffer.append("&to=").append(encodeString(way.getTo()));


        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    /**
     * The address and name go in raw, while content, city and province are encoded. Null or empty
     * content leaves the &content parameter out.
     */
    public final void sendEmail(String myMail, String name, String content) {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Message").append("&command=").append("SendEmail");
        buffer.append("&address=").append(myMail).append("&myName=").append(name).append("&lng=").append(touchLongitude(map)).append("&lat=").append(touchLatitude(map)).append("&city=").append(encodeString(store.getCity())).append("&province=").append(encodeString(store.getProvince()));
        if (content != null && content.length() != 0) {
            buffer.append("&content=").append(encodeString(content));
        }
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    public final void requestCityGuide() {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_CityGuide").append("&command=").append("CityGuide");
        buffer.append("&province=").append(encodeString(store.getProvince())).append("&city=").append(encodeString(store.getCity()));

        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    public final void requestCityGuideInfo(String path) {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_CityGuide").append("&command=").append("CityGuideInfo");
        // The path goes through encodeString like any other text value.
        buffer.append("&path=").append(encodeString(path));

        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    // Sends an online command with the current area, view centre and GPS position.
    public final void requestOnline(String text, String task) {

        StringBuffer buffer = this.config.buildQueryString();
        // The command name is the caller's task string, so this one method can send several server
        // commands; the text goes in as &value.
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Online").append("&command=").append(task).append("&value=").append(encodeString(text));
        buffer.append("&province=").append(encodeString(store.getProvince())).append("&city=").append(encodeString(store.getCity()));
        buffer.append("&width=").append(map.getCanvasWidth());
        buffer.append("&height=").append(map.getCanvasHeight());
        buffer.append("&lng=").append(touchLongitude(map));
        buffer.append("&lat=").append(touchLatitude(map));
        // The map's offsets are sent as the GPS position, next to the touch coordinates above.
        buffer.append("&gpslng=").append(map.getOffsetX());
        buffer.append("&gpslat=").append(map.getOffsetY());

        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    public final void requestOnlineList() {
        StringBuffer buffer = this.config.buildQueryString();
        buffer.append("&class=").append("cn.com.albetor.ezmap2.j2ee.eric.server.core.command.Ezmap2_Command_Online").append("&command=OnlineList");
        String query = buffer.toString();
        this.connection.send(null, false, "", query, true);
    }

    /**
     * Stops the connection first, then reopens the store by the name init set, writes all six
     * sections from memory and closes the store again. Each null check skips only the part whose
     * object is missing.
     */
    public final void reset() {
        if (connection != null) {
            connection.stop();
        }
        if (store != null) {
            store.getRecordStore().open(AppStorage.storeName);
            store.saveCity(false);
            store.saveConfig(settings, false);
            store.saveWays(false);
            store.saveWhereList(false);
            store.saveUser(config, false);
            store.saveMap(false);
            store.getRecordStore().close();
        }
    }

    public final AppStorage getStore() {
        return this.store;
    }

    public final ClientSettings getSettings() {
        return this.settings;
    }

    public final BasePage getMessageView() {
        return this.messageView;
    }

    public final void setMessageView(BasePage page) {
        this.messageView = page;
    }

    public final ConnectionManager getConnection() {
        return this.connection;
    }

    /**
     * Static entry point for one reply. It reads a short command code, offers it to
     * MessageDispatcher first and handles the remaining codes itself. An unknown code or any
     * exception shows the protocol error with code 24. The finally block increments the profile
     * count for every reply, including replies the dispatcher took.
     */
    public static void handleResponse(DataBuffer buffer, String cmd) {
        try {
            short command = buffer.readShort();

            if ( MessageDispatcher.dispatch(command, buffer, instance.getMessageView()) )
                return;

            if (command == -12004) {
                // The count is halved because each entry reads two strings, so 10 gives 5 label
                // and item pairs. The check against the remaining bytes rejects a negative or
                // oversized count before the arrays are allocated, and the thrown exception lands
                // in the catch below.
                int size = buffer.readInt() / 2;
                if (size < 0 || size > buffer.remaining()) {
                    throw new IllegalArgumentException();
                }
                String[] labels = new String[size];
                String[] items = new String[size];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = buffer.readString();
                    items[i] = "$online:" + buffer.readString();
                }
                if (instance.getMessageView() != null) {
                    instance.getMessageView().onDataMessage("列表", 23, labels, items);
                }
            } else if (command == -11013) {
                // Every item gets the same cmd value that was passed in, so the entries differ
                // only by their names.
                short size = buffer.readShort();
                String[] names = new String[size];
                String[] items = new String[size];
                for (int i = 0; i < names.length; i++) {
                    names[i] = buffer.readString();
                    items[i] = cmd;
                }
                if (instance.getMessageView() != null) {
                    instance.getMessageView().onDataMessage("列表", 23, names, items);
                }
            } else if (command == -12006) {
                // Type 1 is a list of description and link pairs. Type 2 is a detail with an
                // optional image, a description, two ints and links. Any other type is not read
                // further and nothing is shown.
                byte type = buffer.readByte();
                if (type == 1) {
                    byte size = buffer.readByte();
                    String[] descs = new String[size];
                    String[] items = new String[size];
                    for (int i = 0; i < descs.length; i++) {
                        descs[i] = buffer.readString();
                        items[i] = "$cityGuide:" + buffer.readString();
                    }
                    if (instance.getMessageView() != null) {
                        instance.getMessageView().onDataMessage("列表", 23, descs, items);
                    }
                } else if (type == 2) {
                    byte[] image = null;
                    // The boolean says whether image bytes follow; when it is false, image stays
                    // null.
                    boolean flag = buffer.readBoolean();
                    if (flag) {
                        int imageLen = buffer.readInt();
                        // Same bounds check as the list reply: the length must fit in the
                        // remaining bytes before the array is allocated.
                        if (imageLen < 0 || imageLen > buffer.remaining()) {
                            throw new IllegalArgumentException();
                        }
                        image = new byte[imageLen];
                        buffer.readBytes(image, 0, imageLen);
                    }
                    String description = buffer.readString();
                    int lon = buffer.readInt();
                    int lat = buffer.readInt();
                    byte length = buffer.readByte();
                    // Alternating entries: display text, then its "$cityGuide:" link.
                    String[] descs = new String[length * 2];
                    for (int i = 0; i < descs.length; i++) {
                        // For example, a length of 2 gives four entries: text, link, text, link.
                        descs[i] = (i % 2 == 0) ? buffer.readString() : "$cityGuide:" + buffer.readString();
                    }
                    if (instance.getMessageView() != null) {
                        // The page gets 12006, the positive form of the command code, and the two
                        // ints as decimal strings.
                        instance.getMessageView().onServerMessage(image, 12006, description, String.valueOf(lon), String.valueOf(lat), descs);
                    }
                }
            } else if (command == -11012) {
                // The header fields are read in a fixed order: background, centre x, centre y,
                // zoom, province, city. An empty province or city leaves the stored value
                // unchanged.
                int backgroundColor = buffer.readInt();
                int centerX = buffer.readInt();
                int centerY = buffer.readInt();
                int zoomMeters = buffer.readInt();
                String province = buffer.readString();
                String city = buffer.readString();
                if (province != null && province.length() != 0) {
                    instance.getStore().setProvince(province);
                }
                if (city != null && city.length() != 0) {
                    instance.getStore().setCity(city);
                }
                MapView map = instance.map;
                map.fillBackground(backgroundColor);
                map.setCenterX(centerX);
                map.setCenterY(centerY);
                map.setZoomMeters(zoomMeters);
                // The scale is set from the same zoomMeters value. The touch conversions multiply
                // by getScale(), so this keeps them in step with the new zoom.
                map.setScale(zoomMeters);

                // clear runs after the view settings are applied and before any shape is added.
                map.clear();

                // Shape records: -11 marker, -12 labelled polyline, -13 filled polygon; anything else ends the list.
                while (buffer.remaining() > 0) {
                    byte type = buffer.readByte();
                    // A marker record holds a shape code, a title, then short x and y values.
                    if (type == -11) {
                        byte shape = buffer.readByte();
                        // Markers keep the default colour unless the code is the gray or the red
                        // one.
                        int shapeColor = -16777216;
                        if (shape == TYPE_GRAY) {
                            shapeColor = -8355712;
                        } else if (shape == TYPE_RED) {
                            shapeColor = -65536;
                        }
                        String title = buffer.readString();
                        short x = buffer.readShort();
                        short y = buffer.readShort();
                        map.addMarker(shapeColor, x, y, title);
                    } else if (type == -12) {
                        byte shape = buffer.readByte();
                        String title = buffer.readString();
                        // A short point count follows, then an x and a y short for each point,
                        // read in turn.
                        short length = buffer.readShort();
                        int[] shapeX = new int[length];
                        int[] shapeY = new int[length];
                        for (int i = 0; i < shapeX.length; i++) {
                            shapeX[i] = buffer.readShort();
                            shapeY[i] = buffer.readShort();
                        }
                        int shapeColor = -16777216;
                        if (shape == TYPE_YELLOW) {
                            shapeColor = -1002476;
                        } else if (shape == TYPE_LIGHT_GRAY) {
                            shapeColor = -4144960;
                        } else if (shape == TYPE_MAGENTA) {
                            shapeColor = -65281;
                        } else if (shape == TYPE_RED_LINE) {
                            shapeColor = -65536;
                        }
                        map.drawPolylineWithLabel(shapeColor, title, shapeX, shapeY);
                    } else if (type == -13) {
                        byte shape = buffer.readByte();
                        // Filled polygons have no title: the shape code is followed straight away
                        // by the point count and points.
                        short length = buffer.readShort();
                        int[] shapeX = new int[length];
                        int[] shapeY = new int[length];
                        for (int i = 0; i < shapeX.length; i++) {
                            shapeX[i] = buffer.readShort();
                            shapeY[i] = buffer.readShort();
                        }
                        int shapeColor = -16777216;
                        if (shape == TYPE_GREEN) {
                            shapeColor = -7025754;
                        } else if (shape == TYPE_BLUE) {
                            shapeColor = -6769973;
                        }
                        map.fillPolygon(shapeColor, shapeX, shapeY);
                    } else {
                        break;
                    }

                }
                // render runs once after all the shapes, and then the page is told with the cmd
                // tag and code 11012.
                map.render();
                if (instance.getMessageView() != null) {
                    instance.getMessageView().onCommand(cmd, 11012);
                }
            } else {
                // Codes that the dispatcher did not take and that match no branch here get the
                // protocol error message.
                if (instance.getMessageView() != null) {
                    instance.getMessageView().onCommand("网络协议错误,请重新连接", 24);
                }
            }
        } catch (Exception e) {
            if (instance.getMessageView() != null) {
                instance.getMessageView().onCommand("网络协议错误,请重新连接", 24);
            }
        } finally {
            // This runs on every path, including the early return after the dispatcher.
            instance.config.incrementCount();
        }
    }

    /**
     * Shows the message with code 22, then blocks keys and the menu bar while active and enables
     * them otherwise. Starting a load deactivates the app unless paused is set; ending one
     * reactivates it unless it is frozen. The early returns skip only the activation change, so
     * the key and menu state always follows active.
     */
    private void setLoadingState(boolean active, String message) {
        if (messageView != null) {
            messageView.onCommand(message, 22);
        }
        Screen2.app.setKeysEnabled(!active);
        Screen2.app.getMenuBar().setEnabled(!active);
        if (active) {
            if (paused) {
                return;
            }
            Screen2.app.setActive(false);
        } else {
            if (Screen2.app.isFrozen()) {
                return;
            }
            Screen2.app.setActive(true);
        }
    }

    public final void showError(String message) {
        if (messageView != null) {
            messageView.onCommand(message, 24);
        }
    }

    public final void hideLoading() {
        // A null message still reaches onCommand with code 22 whenever a page is set.
        setLoadingState(false, null);
    }

    public final void showConnecting() {
        setLoadingState(true, "连接网络中");
    }

    /**
     * Wraps parsing in the loading state. The raw bytes are stored before parsing when saveRecord
     * is true, so they are kept even if the reply is malformed. Parsing exceptions are caught
     * inside handleResponse, so a bad reply still reaches the closing call.
     */
    public final void parseData(byte[] data, boolean saveRecord) {
        setLoadingState(true, "数据解析中");
        if (saveRecord) {
            store.setMapData(data);
        }
        MapController.handleResponse(new DataBuffer(data), pendingTag);
        setLoadingState(false, null);
    }

    public final void showSending() {
        setLoadingState(true, "数据发送中");
    }

    public final void showReceiving() {
        setLoadingState(true, "数据接收中");
    }

    /**
     * Must be set before the matching reply is parsed, because parseData passes the current value
     * to handleResponse.
     */
    public final void setPendingTag(String tag) {
        this.pendingTag = tag;
    }

    /**
     * Read by setLoadingState only when a load starts.
     */
    public final void setPaused(boolean value) {
        this.paused = value;
    }
}
