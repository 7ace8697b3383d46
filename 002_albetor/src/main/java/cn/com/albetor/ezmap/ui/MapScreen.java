/*
 * Runs the city map page: a panel holding the shared MapView, a hidden text bubble, a scale label
 * and two menus, with menu, key and marker commands turned into MapManager zooms, MapProtocol
 * requests and MapDataStore saves. The startX and startY fields anchor the start marker; they are
 * recomputed on zoom, saved as flags on the way back and read back by event type 12. After certain
 * key events a scheduled "showName" task shows the point names near the end marker for a few
 * ticks. Each new map starts a thread (run) that places non-overlapping labels from MapManager's
 * result rows. The stopped flag, set through setStopped, lets later requests and the back command
 * end that thread early.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapView;
import cn.com.albetor.ezmap.map.MapManager;
import cn.com.albetor.ezmap.map.MapMarker;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.InputEvent;
import cn.com.albetor.j2me.awt.Menu;
import cn.com.albetor.j2me.awt.ScheduledTask;
import cn.com.albetor.j2me.awt.TextLabel;
import cn.com.albetor.j2me.awt.EventListener;
import cn.com.albetor.j2me.awt.DepthComparator;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.UiUtils;
import cn.com.albetor.j2me.net.NetworkConnector;

public final class MapScreen extends MapBaseScreen implements EventListener,
        Runnable {
    /**
     * Added to both the width and the height of every label box in run's overlap test; at 0 the
     * boxes are the bare text size.
     */
    static int labelMargin = 0;
    /**
     * Holds the MapView between the title and bottom bars; showNearbyBuildings also uses its
     * height to decide whether the bubble fits.
     */
    private IconText mapPanel;
    /**
     * Shows the nearby-building list built by showNearbyBuildings; any other key event or the
     * fourth scheduler tick hides it again.
     */
    private IconText bubble;
    /**
     * Menu opened by the "move" action of the end marker, offering zoom and SMS/MMS sending.
     */
    private Menu menu;
    /**
     * Target "showName" is what onEvent matches; it is added to the desktop scheduler only once a
     * map is shown (viewMapOK or event 12) and removed on back or LOOKCITY_REQ.
     */
    private ScheduledTask scheduledTask;
    /**
     * Start marker position in MapView coordinates; it starts at the view centre and is saved as
     * flag 0 (startY as flag 1).
     */
    private int startX;
    private int startY;
    /**
     * Counts scheduler ticks since pending was set; tick 1 shows the bubble and tick 3 hides it.
     */
    private int tick;
    private boolean pending;
    /**
     * Read by the label thread before each row; true ends it early.
     */
    private boolean stopped;
    private IconText scalePanel;

    public final void initLayout() {
        // Runs the base layout first; this screen's panels are added after it.
        super.initLayout();
        desktop.showBottomPopup(null, "\u64cd \u4f5c");
        desktop.showSidePopup(null, "\u83dc \u5355");
        // Pairs of display label and command string: the command is what onCommand receives, so
        // "find:around" takes the find: branch and "back:menu" the back: branch.
        String[] items = { "查周边", "find:around", "添加标注", "map:addText", "详细信息",
                "map:allInfo", "Email地图", "sendEmail", "返回上一步", "back:backForelet",
                "返回主菜单", "back:menu" };
        Menu dlg = createMenu(items, 5);
        backPanel = dlg;
        add(dlg);
        // The SMS entry's command is "sendTo:" plus the SMS mode, which no branch here matches, so
        // it falls through to handleCommand.
        String[] moveItems = { "(*)放大地图", "map:toBig",
                "(#)缩小地图", "map:toSmall",
                "发送位置短信", "sendTo:" + ShareFriendForm.MODE_SMS_TEXT,
                "发送位置彩信", "sendMMS" };
        menu = createMenuPanel(moveItems, 1, 1, 6);
        add(menu);
        mapPanel = new IconText();
        // Leaves one lineHeight at the top and at the bottom; with height 320 and lineHeight 20
        // the panel is at y 20 with height 280.
        mapPanel.setBounds(0, lineHeight, getWidth(), getHeight() - 2
                * lineHeight);
        mapPanel.setBackground(loadIcon("/img/win"));
        mapPanel.setComparator(DepthComparator.getInstance());
        add(mapPanel);
        MapView mapView = MapManager.getInstance().getMapView();
        setTitle("当前城市:" + MapDataStore.getInstance().getCityName());
        setBottomBar();
        // The start anchor defaults to the centre of the map view until a zoom, restore or
        // recenter changes it.
        startX = mapView.getWidth() / 2;
        startY = mapView.getHeight() / 2;
        bubble = new IconText();
        bubble.setBackgroundColor(themeColor);
        bubble.setBorder(skin);
        bubble.setTextColor(0xFF0000FF);
        bubble.setPadding(smallPadding);
        bubble.setDepth(666);
        bubble.setVisible(false);
        // Long bubble text wraps one lineHeight short of the map panel width.
        bubble.getLabel().setMaxWidth(mapPanel.getWidth() - lineHeight);
        add(bubble);
        mapPanel.add(mapView);
        scalePanel = new IconText(loadIcon("/img/scale"));
        scalePanel.setLayoutFlags(2);
        scalePanel.measure();
        // Right-aligns the scale label just under the title bar; updateScaleLabel repeats this
        // after each text change because the width changes.
        scalePanel.setPosition(mapPanel.getWidth() - scalePanel.getWidth(),
                lineHeight);
        scalePanel.setDepth(999);
        add(scalePanel);
        scheduledTask = new ScheduledTask(this, "showName", 1000);
        // Marks the desktop busy and clears the centre popup if the current page is visible.
        if (!desktop.isBusy()) {
            desktop.setBusy(true);
        }
        if (desktop.getCurrentPage().isVisible()) {
            desktop.showCenterPopup(null, null);
        }
    }

    public final String[] getImageKeys() {
        return new String[] { "/img/win",
                "/img/btm",
                "/img/top" };
    }

    public final void onKeyEvent(InputEvent e) {
        super.onKeyEvent(e);
        // While a popup is open only the base handler sees the key, so the map does not move and
        // the bubble timer is untouched.
        if (popup != null) {
            return;
        }
        // Event types 22 and 12 arm the nearby-names timer; resetting tick to 0 means the bubble
        // appears on the second following scheduler tick.
        if (e.eventType == 22 || e.eventType == 12) {
            pending = true;
            tick = 0;
        } else {
            // Keys 128, 256 and 1024 are shortcuts for the zoom-in, zoom-out and details commands,
            // routed through onCommand so they behave like the menu entries.
            if (e.keyCode == 128) {
                onCommand(this, "map:toBig");
            }
            if (e.keyCode == 256) {
                onCommand(this, "map:toSmall");
            }
            if (e.keyCode == 1024) {
                onCommand(this, "map:allInfo");
            }
            // Any other event cancels a pending bubble, hides a visible one and passes the key to
            // MapManager.
            pending = false;
            tick = 0;
            if (bubble.isVisible()) {
                bubble.setVisible(false);
            }
            MapManager.getInstance().onKeyEvent(e);
            // Drops the names cached by showNearbyBuildings, so names from the earlier position
            // are not kept.
            ShareFriendForm.nearbyNames = null;
        }
    }

    public final void onCommand(Object target, String command) {
        // Exact commands ("move", "sendMMS") are tested before the prefixes; anything unmatched
        // goes to handleCommand.
        if (command == null) {
            return;
        }
        if (command.equals("move")) {
            bubble.setVisible(false);
            showPopup(menu, 1);
        } else if (command.equals("sendMMS")) {
            ShareFriendForm form = new ShareFriendForm(ShareFriendForm.MODE_MMS);
            desktop.showForm(form);
        } else if (command.startsWith("map:")) {
            showPopup((Menu) null, 0);
            // Takes the text after the first colon, so "map:toBig" gives "toBig"; unknown map:
            // subcommands are passed on whole.
            String cmd = StringUtil.split(command, ":")[1];
            // ZOOM_OUT doubles the point size (a coarser map), so 缩小 uses it and 放大 uses ZOOM_IN.
            if (cmd.equals("toSmall")) {
                MapManager.getInstance().zoom(MapManager.ZOOM_OUT);
            } else if (cmd.equals("toBig")) {
                MapManager.getInstance().zoom(MapManager.ZOOM_IN);
            } else if (cmd.equals("addText")) {
                // Input type 10 comes back as an "inputOK:" command whose target is "10", handled
                // by the type 10 branch below.
                InputForm form = new InputForm(10);
                desktop.showForm(form);
            } else if (cmd.equals("allInfo")) {
                MapManager.getInstance().requestInfo();
            } else {
                handleCommand(target, command);
            }
        } else if (command.startsWith("back:")) {
            // Shows the wait popup and stops the timer and label thread before saving, so neither
            // touches the map while it is stored and released.
            desktop.showCenterPopup(waitIcon, "储存数据中,请等待");
            desktop.getScheduler().remove(scheduledTask);
            setStopped(true);
            // Markers, subtitle, favourite and route are saved only while a network channel exists
            // and is open.
            if (NetworkConnector.getInstance().getChannel() != null
                    && NetworkConnector.getInstance().getChannel().isOpened()) {
                IconText endMarker = MapManager.getInstance().getMapView()
                        .getEndMarker();
                int endX = endMarker.getX();
                int endY = endMarker.getY();
                // Stored as (startX, startY, endX, endY). Event type 12 in onIndexChange reads
                // flags 0 to 3 back in this order to restore the markers.
                MapDataStore.getInstance().setFlags(startX, startY, endX,
                        endY);
                // setFlags must come before saveFlags, since saveFlags writes what was set.
                MapDataStore.getInstance().saveFlags();
                MapDataStore.getInstance().saveSubtitle();
                MapDataStore.getInstance().saveFavorite();
                // The route goes into extra data only when one exists; event type 12 reads it back
                // from there.
                if (MapManager.getInstance().getRoute() != null) {
                    MapDataStore.getInstance().setExtraData(
                            MapManager.getInstance().getRoute());
                    MapDataStore.getInstance().saveExtraData();
                }
            }
            // The reset and the clearing of the route stream happen whether or not anything was
            // saved.
            MapManager.getInstance().release();
            if (MapManager.getInstance().getRoute() != null) {
                MapManager.getInstance().setRoute((DataStream) null);
            }
            // Clears the wait popup, then lets the base handler carry out the actual back
            // navigation.
            desktop.showCenterPopup(null, null);
            handleCommand(target, command);
        } else if (command.startsWith("find:")) {
            showPopup((Menu) null, 0);
            handleCommand(target, command);
        } else if (command.startsWith("inputOK:")) {
            showPopup((Menu) null, 0);
            // The target must be the numeric string of the InputForm type; 8 comes from sendEmail
            // and 10 from addText.
            int type = Integer.parseInt((String) target);
            if (type == 8) {
                // Only the field after the first colon is used, so "inputOK:name" sends "name".
                String name = StringUtil.split(command, ":")[1];
                MapManager.getInstance().sendScreenshot(name);
            } else if (type == 10) {
                // Strips the prefix and needs at least four colon-separated fields, e.g.
                // "inputOK:n:a:t:p" gives n, a, t and p for sendParams.
                String str = command.substring("inputOK:".length());
                String[] fields = StringUtil.split(str, ":");
                MapManager.getInstance().sendParams(fields[0], fields[1],
                        fields[2], fields[3]);
            }
        } else if (command.equals("backOK")) {
            desktop.showBottomPopup(null, "\u83dc \u5355");
        } else if (command.equals("sendEmail")) {
            InputForm form = new InputForm(8);
            desktop.showForm(form);
        } else if (command.startsWith("accessOK:")) {
            // The target is taken as the reply data; the reply is dropped unless MapManager's
            // response code is 76.
            String subCommand = command.substring("accessOK:".length());
            DataStream data = (DataStream) target;
            if (MapManager.getInstance().getResponseCode() != 76) {
                return;
            }
            if (subCommand.equals("viewMapOK")) {
                // Replaces the map with the reply, stores the same data as the favourite and
                // resizes the scale label before the type-specific steps.
                MapManager.getInstance().clearMap();
                MapManager.getInstance().setMapData(data);
                MapDataStore.getInstance().setFavorite(data);
                MapDataStore.getInstance().saveFavorite();
                updateScaleLabel();
                // Only place searches add a recent entry; place searches and place selections show
                // the title prompt; route searches persist the route.
                String type = MapManager.getInstance().getRequestType();
                if (type.equals("FINDPLACE_REQ")) {
                    MapDataStore.getInstance().addRecent();
                    MapDataStore.getInstance().saveRecentNames();
                    showSplitText();
                } else if (type.equals("DOWNSELECTPLACE_REQ")) {
                    showSplitText();
                } else if (type.equals("FINDROUTE_REQ")) {
                    MapDataStore.getInstance().setExtraData(MapManager.getInstance().getRoute());
                    MapDataStore.getInstance().saveExtraData();
                }
                // Re-adds the marker for the route with a fixed id above pointLayer after
                // the map is replaced.
                if (MapManager.getInstance().getRoute() != null) {
                    MapMarker mark = MapMarker.createFromStream(MapManager
                            .getInstance().getRoute());
                    mark.setDepth(MapView.pointLayer + 100);
                    MapManager.getInstance().getMapView().add(mark);
                }
                // Frees memory from the old map, then restarts the name timer and starts a new
                // label thread for the new result rows.
                System.gc();
                desktop.getScheduler().add(scheduledTask);
                new Thread(this).start();
            } else {
                // Other accessOK replies are passed on with the prefix removed.
                handleCommand(target, subCommand);
            }
        } else {
            handleCommand(target, command);
        }
    }

    private void showSplitText() {
        MapView mapView = MapManager.getInstance().getMapView();
        String title = mapView.getTitle();
        // Splits the title at each backslash and rejoins with newlines, so "A\B\C" shows as three
        // lines; the prompt's command is "hidden".
        String[] split = StringUtil.split(title, "\\");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]);
            if (i != split.length - 1) {
                sb.append("\n");
            }
        }
        showPrompt(sb.toString(), "hidden");
    }

    private void recenterMap() {
        // Keeps the start-to-end offset but moves the anchor so the end marker would sit at the
        // view centre; with width 240, end x 150 and start x 110 the offset is 40 and startX
        // becomes 80. Only the fields change; showLocationMarkers applies them.
        MapView mapView = MapManager.getInstance().getMapView();
        IconText endMarker = mapView.getEndMarker();
        IconText startMarker = mapView.getStartMarker();
        int offsetX = endMarker.getX() - startMarker.getX();
        int offsetY = endMarker.getY() - startMarker.getY();
        startX = (mapView.getWidth() / 2) - offsetX;
        startY = (mapView.getHeight() / 2) - offsetY;
    }

    /**
     * Places the "me" anchor so the start-to-end offset is scaled by oldSize/newSize around the
     * view centre. Integer division truncates, and newSize 0 would throw.
     */
    private void recenterScaled(int oldSize, int newSize) {
        MapView mapView = MapManager.getInstance().getMapView();
        IconText endMarker = mapView.getEndMarker();
        IconText startMarker = mapView.getStartMarker();
        int offsetX = endMarker.getX() - startMarker.getX();
        int offsetY = endMarker.getY() - startMarker.getY();
        // For offset 30 with old 100 and new 200, scaledX is 15, so with view width 240 startX
        // becomes 105; -5 with the same sizes truncates to -2.
        int scaledX = (offsetX * oldSize) / newSize;
        int scaledY = (offsetY * oldSize) / newSize;
        startX = (mapView.getWidth() / 2) - scaledX;
        startY = (mapView.getHeight() / 2) - scaledY;
    }

    private void centerMap() {
        // Puts the end marker at the view centre and the start marker at the stored anchor.
        MapView mapView = MapManager.getInstance().getMapView();
        int cx = mapView.getWidth() / 2;
        int cy = mapView.getHeight() / 2;
        showLocationMarkers(cx, cy);
    }

    /**
     * The end marker sits at (x, y) and opens the menu via "move". The start marker uses the
     * stored startX and startY, so those must be set first.
     */
    private void showLocationMarkers(int x, int y) {
        MapView mapView = MapManager.getInstance().getMapView();
        // The end marker uses a 13 by 13 frame of the "/img/to" sprite.
        IconText marker = new IconText(loadSprite("/img/to", 0, 0, 13, 13));
        marker.measure();
        marker.setPosition(x, y);
        marker.setAction("move");
        marker.setDepth(MapView.endMarkerLayer);
        mapView.setEndMarker(marker);
        IconText begin = new IconText(loadIcon("/img/me"));
        begin.measure();
        begin.setPosition(startX, startY);
        begin.setDepth(MapView.startMarkerLayer);
        mapView.setStartMarker(begin);
        // Focuses the end marker, then scrolls its parent by the marker position less half its
        // size so the marker comes into view.
        setFocused(marker);
        UiUtils.scrollIntoView(focused.getParent(), focused.getX()
                - (focused.getWidth() / 2),
                focused.getY() - (focused.getHeight() / 2));
    }

    private void updateScaleLabel() {
        MapView mapView = MapManager.getInstance().getMapView();
        // Integer division: point size 250 gives 2 and "56M", and any size below 100 gives "0M".
        int mi = mapView.getPointSize() / 100;
        scalePanel.setText(28 * mi + "M");
        scalePanel.measure();
        scalePanel.setPosition(mapPanel.getWidth() - scalePanel.getWidth(),
                lineHeight);
    }

    /**
     * Shorthand that sends state 0 and select 0.
     */
    private void sendRequest(String type, String tag, int blat, int blong, int nowScale,
            String mailAddress, String name, String address, String placeType,
            String telNumber, String aroundSelect, byte[] imageData) {
        sendRequest(type, tag, blat, blong, nowScale, mailAddress, name, address, placeType,
                telNumber, aroundSelect, 0, 0, imageData);
    }

    private void sendRequest(String type, String tag, int blat, int blong, int nowScale,
            String mailAddress, String name, String address, String placeType,
            String telNumber, String aroundSelect, int state, int select,
            byte[] imageData) {
        // A city lookup stops the name timer; it is added back only when a new map is shown.
        if (type.equals("LOOKCITY_REQ")) {
            desktop.getScheduler().remove(scheduledTask);
        }
        // A surrounding-area request drops the route, so its marker is not re-added when
        // the map arrives.
        if (type.equals("MAPAROUND_REQ")) {
            if (MapManager.getInstance().getRoute() != null) {
                MapManager.getInstance()
                        .setRoute((DataStream) null);
            }
        }
        // Ends any running label thread and empties the result rows before the request goes out.
        setStopped(true);
        // Requests a map the size of the map panel: full width and the height less the two bars.
        String message = MapProtocol.buildRequest(true,
                getWidth(), getHeight() - (2 * lineHeight), true, Integer
                        .parseInt(MapProtocol.netVersion),
                MapProtocol.imageFormat, MapDataStore.getInstance()
                        .getCityName(), type, state, select, blat, blong, nowScale,
                null, null, null, mailAddress, name, address, placeType, telNumber, null,
                null, aroundSelect, -1, -1, null, null, null, null, null, null,
                null, null, imageData);
        // The tag names the reply; viewMapOK is the one the accessOK branch of onCommand handles
        // itself.
        sendRequest(message, tag, type);
    }

    private void setStopped(boolean b) {
        stopped = b;
        if (stopped) {
            // Emptying the rows means a label thread that reads them afterwards places nothing
            // until new rows are set.
            MapManager.getInstance().setResultRows(new String[0][]);
        }
    }

    private void showNearbyBuildings() {
        MapView mapView = MapManager.getInstance().getMapView();
        Component[] components = mapView.getChildren();
        IconText endMarker = mapView.getEndMarker();
        int cx = endMarker.getX();
        int cy = endMarker.getY();
        int cw = endMarker.getWidth();
        int ch = endMarker.getHeight();
        StringBuffer content = null;
        StringBuffer nameBuffer = null;
        int num = 0;
        for (int i = 0; i < components.length; i++) {
            // Only MapMarker children whose geometry type is "点" are checked; other components are
            // skipped.
            String kind = components[i] instanceof MapMarker ? ((MapMarker) components[i]).getGeometryType() : null;
            if (kind == null || !kind.equals("点")) {
                continue;
            }
            // A result other than -1 counts as touching the end marker's box, and only named
            // points are listed.
            int rel = UiUtils.rectRelation(cx, cy, cw, ch, components[i].getX(),
                    components[i].getY(), components[i].getWidth(),
                    components[i].getHeight());
            String name = ((MapMarker) components[i]).getShape().getName();
            if (rel != -1 && name != null) {
                // Both buffers are created on the first hit, so with no hits the bubble stays
                // hidden and nearbyNames stays as it was.
                if (content == null) {
                    content = new StringBuffer();
                    content.append("附近建筑:");
                }
                if (nameBuffer == null) {
                    nameBuffer = new StringBuffer();
                    nameBuffer.append(",附近建筑有");
                }
                content.append("\n");
                num++;
                // Entries are numbered from 1: hits A and B give "附近建筑:\n1.A\n2.B" for the bubble
                // and ",附近建筑有A,B," for nearbyNames.
                content.append(num);
                content.append(".");
                content.append(name);
                nameBuffer.append(name);
                nameBuffer.append(',');
            }
        }
        if (content != null) {
            String msg = content.toString();
            ShareFriendForm.nearbyNames = nameBuffer.toString();
            bubble.setText(msg);
            bubble.measure();
            // Centres the bubble on the whole screen, not the map panel.
            bubble.setPosition((getWidth() - bubble.getWidth()) / 2,
                    (getHeight() - bubble.getHeight()) / 2);
            // too tall for the map area: show the list on its own screen
            if (bubble.getHeight() + bubble.getY() > mapPanel.getHeight()) {
                VersionScreen versionScreen = new VersionScreen(msg);
                versionScreen.initLayout();
                desktop.pushPage(versionScreen);
            } else {
                bubble.setVisible(true);
            }
        }
    }

    public final void onIndexChange(Object source, int type) {
        // Type 1 is ignored; unlisted types go to the base handler.
        if (type == 1) {
            return;
        }
        if (type == 4) {
            // Scrolls the focused component into view the same way showLocationMarkers does.
            UiUtils.scrollIntoView(focused.getParent(), focused.getX()
                    - (focused.getWidth() / 2),
                    focused.getY() - (focused.getHeight() / 2));
        } else if (type == 5) {
            int oldSize = MapManager.getInstance().getMapView().getPointSize();
            // The source is the new point size as a decimal string; an unchanged size keeps the
            // plain offset.
            int newSize = Integer.parseInt((String) source);
            if (oldSize == newSize) {
                recenterMap();
            } else {
                // The offset is scaled by old/new. For example, offset 40 with old 200 and new 100
                // gives 80.
                recenterScaled(oldSize, newSize);
            }
        } else if (type == 6) {
            showPopup((Menu) null, 0);
            // Source is "originY:originX:scale". Type 13 uses field 3 as the around-map selection
            // and needs at least four fields.
            String[] strArr = StringUtil.split((String) source, ":");
            int originY = Integer.parseInt(strArr[0]);
            int originX = Integer.parseInt(strArr[1]);
            int scale = Integer.parseInt(strArr[2]);
            // Field 0 goes in the blat position and field 1 in blong, with the scale from field 2.
            sendRequest("NEWMAP_REQ", "viewMapOK", originY, originX, scale, null,
                    null, null, null, null, null, null);
        } else if (type == 7) {
            // Centres the map around the end marker.
            centerMap();
        } else if (type == 9) {
            String[] strArr = StringUtil.split((String) source, ":");
            int originY = Integer.parseInt(strArr[0]);
            int originX = Integer.parseInt(strArr[1]);
            int scale = Integer.parseInt(strArr[2]);
            // Asks for details of the given point; the reply is tagged allInfoOK.
            sendRequest("XIANGXI_REQ", "allInfoOK", originY, originX, scale,
                    null, null, null, null, null, null, null);
        } else if (type == 11) {
            // The source is the zoom ratio that hit its limit; the message goes through onCommand
            // as "error:", which falls to handleCommand.
            int ratio = Integer.parseInt((String) source);
            String msg = null;
            if (ratio == MapManager.ZOOM_IN) {
                msg = "地图已经放大到最大";
            } else if (ratio == MapManager.ZOOM_OUT) {
                msg = "地图已经缩小到最小";
            }
            if (msg != null) {
                onCommand(this, "error:" + msg);
            }
        } else if (type == 12) {
            // Restores the start anchor before showLocationMarkers, which reads it to place the
            // start marker.
            startX = MapDataStore.getInstance().getFlag(0);
            startY = MapDataStore.getInstance().getFlag(1);
            int endX = MapDataStore.getInstance().getFlag(2);
            int endY = MapDataStore.getInstance().getFlag(3);
            showLocationMarkers(endX, endY);
            updateScaleLabel();
            // Restores the route from extra data and re-adds its marker above pointLayer, as
            // viewMapOK does.
            MapManager.getInstance().setRoute(
                    MapDataStore.getInstance().getExtraData());
            if (MapManager.getInstance().getRoute() != null) {
                MapMarker mark = MapMarker.createFromStream(MapManager
                        .getInstance().getRoute());
                mark.setDepth(MapView.pointLayer + 100);
                MapManager.getInstance().getMapView().add(mark);
            }
            System.gc();
            // Restarts the name timer and label thread as after a newly shown map.
            desktop.getScheduler().add(scheduledTask);
            new Thread(this).start();
        } else if (type == 13) {
            String[] strArr = StringUtil.split((String) source, ":");
            int originY = Integer.parseInt(strArr[0]);
            int originX = Integer.parseInt(strArr[1]);
            // The scale and the state and select values are all -1; field 3 goes in the
            // aroundSelect position.
            sendRequest("MAPAROUND_REQ", "viewMapOK", originY, originX, -1, null,
                    null, null, null, null, strArr[3], -1, -1, null);
        } else {
            super.onIndexChange(source, type);
        }
    }

    public final void onSelect(Object o, int type, Object data) {
        if (type == 10) {
            // The source is "originY:originX:scale" and data holds four strings sent as name,
            // address, place type and phone; the reply is tagged sendEmailOK.
            String[] params = (String[]) data;
            String[] strArr = StringUtil.split((String) o, ":");
            int originY = Integer.parseInt(strArr[0]);
            int originX = Integer.parseInt(strArr[1]);
            int scale = Integer.parseInt(strArr[2]);
            sendRequest("MAPSIGNDOT_REQ", "sendEmailOK", originY, originX, scale,
                    null, params[0], params[1], params[2], params[3], null, null);
        } else if (type == 8) {
            String[] strArr = StringUtil.split((String) o, ":");
            String email = strArr[0];
            int originY = Integer.parseInt(strArr[1]);
            int originX = Integer.parseInt(strArr[2]);
            int scale = Integer.parseInt(strArr[3]);
            // Type 8 source is "email:originY:originX:scale". data carries the request's image
            // body bytes.
            sendRequest("SENDMESSAGE_REQ", "SendEmailOK", originY, originX, scale,
                    email, null, null, null, null, null, (byte[]) data);
        } else {
            super.onSelect(o, type, data);
        }
    }

    public final void onAction(Object o, int type, Object phoneNumber, Object text, Object image) {
        if (type == 20) {
            // The source is "originY:originX:scale"; the text goes in the name position, the phone
            // number in the address position and the image as the body bytes.
            String[] strArr = StringUtil.split((String) o, ":");
            int originY = Integer.parseInt(strArr[0]);
            int originX = Integer.parseInt(strArr[1]);
            int scale = Integer.parseInt(strArr[2]);
            String destMobile = (String) phoneNumber;
            String message = (String) text;
            sendRequest("MMS_REQ", "sendMMSOK", originY, originX, scale, null,
                    message, destMobile, null, null, null, (byte[]) image);
        } else {
            super.onAction(o, type, phoneNumber, text, image);
        }
    }

    public final void onEvent(ScheduledTask task) {
        if (task.getTarget().equals("showName")) {
            // Ticks are counted only while pending is set by a key event.
            if (!pending) {
                return;
            }
            // After arming, tick goes 0, 1, 2, 3: the second tick shows the bubble and the fourth
            // hides it and clears pending; the final ++tick leaves 1, but pending stays false
            // until the next key event resets tick to 0.
            if (tick == 1) {
                showNearbyBuildings();
            }
            if (tick == 3) {
                tick = 0;
                pending = false;
                if (bubble.isVisible()) {
                    bubble.setVisible(false);
                }
            }
            ++tick;
        }
    }

    public final void run() {
        // Clears the stop flag, then reads rows of name, x and y as strings.
        setStopped(false);
        String[][] rows = MapManager.getInstance().getResultRows();
        // labelIndex always equals i, so each row gets its own depth above labelLayer.
        for (int i = 0, labelIndex = 0; i < rows.length; i++, labelIndex++) {
            if (stopped) {
                return;
            }
            String name = rows[i][0];
            int strW = UiUtils.stringWidth(TextLabel.defaultFont, name);
            // The width of the first character stands in for the text height.
            int strH = UiUtils.charWidth(TextLabel.defaultFont, name.charAt(0));
            int w = strW + labelMargin;
            int h = strH + labelMargin;
            int cx = Integer.parseInt(rows[i][1]);
            int cy = Integer.parseInt(rows[i][2]);
            // count earlier labels that do not overlap this one
            int num = 0;
            // Each row is compared with every earlier row, whether that row got a label or not, so
            // the work grows with the square of the row count.
            for (int k = 0; k < i; k++) {
                if (stopped) {
                    return;
                }
                name = rows[k][0];
                strW = UiUtils.stringWidth(TextLabel.defaultFont, name);
                strH = UiUtils.charWidth(TextLabel.defaultFont, name.charAt(0));
                int otherW = strW + labelMargin;
                int otherH = strH + labelMargin;
                int otherX = Integer.parseInt(rows[k][1]);
                int otherY = Integer.parseInt(rows[k][2]);
                int relation = UiUtils.rectRelation(cx, cy, w, h, otherX, otherY, otherW, otherH);
                if (relation == -1) {
                    num++;
                }
            }
            // The label is placed only when none of the earlier rows overlap it: centred on x with
            // its top at y.
            if (num == i) {
                IconText label = new IconText(rows[i][0]);
                label.measure();
                label.setPosition(cx - (label.getWidth() / 2), cy);
                label.setDepth(MapView.labelLayer + labelIndex);
                label.setTextColor(0xFF0000FF);
                MapManager.getInstance().getMapView()
                        .add(label);
            }
        }
        // Marks the thread finished, which also empties the result rows.
        setStopped(true);
    }
}
