/*
 * Serves as the main search page. It shows the current city, a search row that remembers the last
 * searched place, and a three-entry menu. Choosing inputWhere opens a NameInputScreen, which
 * replies with "inputOK:" plus the name. applySearch puts that name into the search row, whose
 * findWhereOK action then builds a FINDPLACE_REQ request. The sendRequest tag depends on whether
 * the previous screen is a RouteForm. On backOK the page reloads the city and the newest recent
 * name from MapDataStore, and it steps back once more when a String src starts with FINDROUTE_REQ.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.j2me.awt.Border;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.ToggleView;
import cn.com.albetor.j2me.awt.UiUtils;

/**
 * 主屏幕，主要用来输入和搜索地名
 */
public final class MainScreen extends MapBaseScreen {
    /**
     * Central panel holding the city bar, the search entry and the main
     * menu options.
     */
    private IconText panel;

    /**
     * Displays the currently selected city at the top of the screen.
     */
    private IconText cityLabel;

    /**
     * Main menu entries for quick access to other functions.
     */
    private ToggleView[] menuItems;
    /**
     * Search entry row. The text holds the last searched place name and the
     * action contains <code>findWhereOK:</code> followed by that name.
     */
    private ToggleView searchItem;

    public final void initLayout() {
        super.initLayout();

        desktop.showBottomPopup(null, "确 定");
        desktop.showSidePopup(null, "菜 单");

        // The array pairs each label with its command string. The menu belongs to the screen, not
        // the panel.
        backPanel = this.createMenu(
                new String[] { "返回上一步", "back:backForelet", "返回主菜单",
                        "back:menu", "退 出", "exit" }, 5);
        this.add(backPanel);

        setTitle("行程路径");

        panel = new IconText(loadIcon("/img/win"));

        // The panel leaves one lineHeight at the top for the title and one at the bottom for the
        // bottom bar.
        panel.setBounds(0, lineHeight, this.getWidth(), this.getHeight() - lineHeight
                * 2);
        panel.setBackgroundColor(0xffffffff);
        this.add(panel);

        // The order is required. buildSearchBar positions itself from cityLabel, and buildMenu
        // positions itself from searchItem and chooses the focus from searchItem's action.
        buildCityBar();
        buildSearchBar();
        buildMenu();
        setBottomBar();
    }

    public final String[] getImageKeys() {
        return new String[] { "/img/win", "/img/btm", "/img/top" };
    }

    public final void onCommand(Object src, String cmd) {
        if (cmd.equals("inputWhere")) {
            // The form is not pushed as a page. Its OK reply arrives later at this page as an
            // inputOK: command.
            NameInputScreen nameInputScreen = new NameInputScreen();
            desktop.showForm(nameInputScreen);
        } else if (cmd.startsWith("inputOK:")) {
            // The prefix is stripped, so "inputOK:Park" becomes "Park", and the row is updated
            // without sending a request.
            String place = cmd.substring("inputOK:".length());
            this.applySearch(place);
        } else if (cmd.startsWith("findWhereOK:")) {
            String place = cmd.substring("findWhereOK:".length());
            // The body is always a FINDPLACE_REQ for the stripped place name in the stored city.
            String reqString = MapProtocol.buildRequest(true, this.getWidth(), this
                    .getHeight(), true, Integer.parseInt(MapProtocol
                    .netVersion), MapProtocol.imageFormat,
                    MapDataStore.getInstance().getCityName(),
                    "FINDPLACE_REQ", 0, 0, -1, -1, -1, null, place,
                    null, null, null, null, null, null, null, null,
                    null, -1, -1, null, null, null, null, null, null,
                    null, null, null);
            // Only the third sendRequest argument changes: FINDROUTE_REQ when the page before this
            // one is a RouteForm, FINDPLACE_REQ otherwise.
            if (this.previousScreen instanceof RouteForm) {
                this.sendRequest(reqString, "findWhereOK", "FINDROUTE_REQ");
            } else {
                this.sendRequest(reqString, "findWhereOK", "FINDPLACE_REQ");
            }
        } else if (cmd.startsWith("find:")) {
            // The second field after splitting on ":" is taken, so "find:haveVisit" yields
            // "haveVisit".
            String findType = StringUtil.split(cmd, ":")[1];
            if (findType.equals("haveVisit")) {
                // When the visit list is empty, an error command is sent back through onCommand,
                // where it reaches the final handleCommand branch. It is not passed on as a find
                // command.
                if (MapDataStore.getInstance().getRecentNames().length == 0) {
                    onCommand(this, "error:数据库中没有此项数据");
                } else {
                    this.handleCommand(src, cmd);
                }
            } else
                this.handleCommand(src, cmd);
        } else if (cmd.equals("backOK")) {
            // After the shared handling, refreshes the city label and the search row (its text
            // and its command), and only if they changed.
            this.handleCommand(src, cmd);
            // A null city leaves the label unchanged, and an unchanged name skips the setText.
            String currentCity = MapDataStore.getInstance().getCityName();
            if ((currentCity != null)
                    && !currentCity.equals(cityLabel.getText())) {
                cityLabel.setText(currentCity);
            }
            String[] queries = MapDataStore.getInstance()
                    .getRecentNames();
            // Only the newest entry, at index 0, is used. The text and the action are updated
            // together so that choosing the row searches the shown name.
            if ((queries != null) && (queries.length > 0)
                    && !queries[0].equals(searchItem.getText())) {
                searchItem.setText(queries[0]);
                searchItem.setAction("findWhereOK:" + queries[0]);
            }
            // This nested onCommand call takes the final else branch, so the page steps back once
            // after a route search.
            if (src != null && src instanceof String
                    && ((String) src).startsWith("FINDROUTE_REQ")) {
                // 路径查询返回后,再返回上一步
                onCommand(src, "back:backForelet");
            }
        } else {
            this.handleCommand(src, cmd);
        }
    }
    /**
     * This works like the highlight swap in CityGuideScreen, but afterwards it also passes the
     * focused item's corners to UiUtils.keepInside.
     */
    public final void setFocused(Component comp) {
        if (focused != null) {
            focused.setBorder((Border) null);
        }
        super.setFocused(comp);
        if (focused != null) {
            focused.setBorder(accentFill);
        }
        if (focused == null) {
            return;
        }
        // The top-left corner is passed first and the bottom-right corner second, both in the
        // parent's coordinates, so both ends of the item are checked against its parent.
        UiUtils.keepInside(focused.getParent(), focused.getX(), focused.getY());
        UiUtils.keepInside(focused.getParent(), focused.getX() + focused.getWidth(),
                focused.getY() + focused.getHeight());
    }
    private void buildCityBar() {
        IconText cityPrompt = new IconText("当前城市:");
        cityPrompt.measure();
        cityPrompt.setPosition(10, 5);
        cityPrompt.setTextColor(0xffffffff);
        panel.add(cityPrompt);

        String currentCity = MapDataStore.getInstance().getCityName();
        cityLabel = new IconText(
                currentCity == null ? "无" : currentCity);
        cityLabel.setSize(panel.getWidth() - cityPrompt.getX()
                - cityPrompt.getWidth() - 10, lineHeight);
        cityLabel.setPosition(cityPrompt.getX() + cityPrompt.getWidth() + 5, 5);
        cityLabel.setAlignment(8);
        cityLabel.setTextColor(0xffff0000);
        panel.add(cityLabel);
    }
    private void buildSearchBar() {
        IconText searchPrompt = new IconText("搜索:");
        searchPrompt.measure();
        // With cityLabel at y 5 and a height of 20, the prompt sits at y 30.
        searchPrompt.setPosition(10, cityLabel.getY()
                + cityLabel.getHeight() + 5);
        searchPrompt.setTextColor(0xffffffff);
        panel.add(searchPrompt);

        String[] queries = MapDataStore.getInstance()
                .getRecentNames();
        searchItem = new ToggleView(
                (queries == null || queries.length == 0) ? "无" : queries[0]);
        searchItem.setListener(tertiaryButtonSkin);
        searchItem.setPadding(largePadding);
        searchItem.setAlignment(8);
        searchItem.setTextColor(0xffffffff);
        // The action is set only when a real name is shown. A null action makes buildMenu focus
        // the first menu item instead. A recent name that is literally "无" also gets no action.
        if (!searchItem.getText().equals("无")) {
            searchItem.setAction("findWhereOK:" + queries[0]);
        }
        searchItem.measure();
        // The row is 2 px wider than the panel and starts at x = -1, so it overhangs by one pixel
        // on each side.
        searchItem.setSize(panel.getWidth() + 2, lineHeight);
        // Continuing the example, 5 + 2 × 20 + 10 puts the row at y 55.
        searchItem.setPosition(-1, cityLabel.getY() + cityLabel.getHeight() * 2
                + 10);
        // This yellow replaces the white set above.
        searchItem.setTextColor(0xffffc800);
        panel.add(searchItem);
    }

    private void buildMenu() {
        String labelsAndCommands[] = new String[] { "输入地名", "inputWhere", "变更城市", "map:changeCity",
                "访问过的地名", "find:haveVisit"
        };
        // labelsAndCommands holds label/action pairs, so there is one item for every two strings.
        menuItems = new ToggleView[labelsAndCommands.length / 2];

        // Three items are made from six strings, stacked one lineHeight apart from y = 2.
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = new ToggleView();
            menuItems[i].setSize(this.getWidth(), this.lineHeight);
            menuItems[i].setPosition(0, i * this.lineHeight + 2);
            menuItems[i].setListener(primaryButtonSkin);
            menuItems[i].setText(labelsAndCommands[i * 2]);
            menuItems[i].setAction(labelsAndCommands[i * 2 + 1]);
            menuItems[i].setAlignment(8);
            menuItems[i].setPadding(largePadding);
            menuItems[i].setTextColor(0xffffffff);
        }
        IconText menu = new IconText();
        menu.setSize(panel.getWidth(), menuItems.length * lineHeight + 4);
        // The menu starts 5 px below the search row. With the row at y 55 and a height of 20, that
        // is y 80.
        menu.setPosition((panel.getWidth() - menu.getWidth()) / 2, searchItem
                .getY()
                + searchItem.getHeight() + 5);
        menu.addAll(menuItems);
        panel.add(menu);

        setFocused(searchItem.getAction() == null ? menuItems[0]
                : searchItem);
    }
    /**
     * The text and the action change together, so selecting the focused row searches for the new
     * place right away.
     */
    private void applySearch(String place) {
        searchItem.setText(place);
        searchItem.setAction("findWhereOK:" + place);
        this.setFocused(searchItem);
    }

}
