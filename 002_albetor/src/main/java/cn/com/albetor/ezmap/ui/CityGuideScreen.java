/*
 * Builds a city guide page and routes its menu commands. initLayout places a panel below the title
 * row, then fills it with a current-city bar and a four-entry menu whose items carry command
 * strings that come back through onCommand. Two entries build a MapProtocol request for the city
 * held by MapDataStore and pass it to sendRequest, one opens a RouteScreen, and every other
 * command goes to the inherited handleCommand. The city label is read from MapDataStore at layout
 * and again when a MapMenuScreen reports backOK.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.j2me.awt.Border;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.ToggleView;

public final class CityGuideScreen extends MapBaseScreen {
    /**
     * The primary panel listing the guide menu entries.
     */
    IconText panel;
    /**
     * Displays the currently selected city at the top of the screen.
     */
    IconText cityLabel;

    public final void initLayout() {
        super.initLayout();

        desktop.showBottomPopup(null, "确 定");
        desktop.showSidePopup(null, "菜 单");

        // The array pairs each label with its command string. The menu is added to the screen
        // itself, not to the panel.
        backPanel = this.createMenu(
                new String[] { "返回上一步", "back:backForelet", "返回主菜单",
                        "back:menu", "退 出", "exit" }, 5);
        this.add(backPanel);

        setTitle("城市指南");

        panel = new IconText(loadIcon("/img/win"));

        // The panel leaves one lineHeight free at the top and one at the bottom. For example, a
        // height of 320 and a lineHeight of 20 give y = 20 and a height of 280.
        panel.setBounds(0, lineHeight, this.getWidth(), this.getHeight() - lineHeight
                * 2);
        this.add(panel);

        // The order is required. Both builders add to the panel created above, and buildGuideMenu
        // ends by focusing its first item, so the focus is set only after the items exist.
        buildCityBar();
        buildGuideMenu();
        setBottomBar();
    }

    public final String[] getImageKeys() {
        return new String[] { "/img/win", "/img/btm", "/img/top" };
    }

    /**
     * The old focus loses its border before super changes the focus, and the new one gets
     * accentFill, so only one item is highlighted at a time.
     */
    public final void setFocused(Component comp) {
        if (focused != null) {
            focused.setBorder((Border) null);
        }
        super.setFocused(comp);
        if (focused != null) {
            focused.setBorder(accentFill);
        }
    }

    public final void onCommand(Object src, String cmd) {
        if (cmd.equals("backOK")) {
            // The label is refreshed only when the backOK comes from a MapMenuScreen. For any
            // other source, only the shared handling and the popup labels below run.
            if (src instanceof MapMenuScreen) {
                // 更新显示的当前城市名
                String cityName = MapDataStore.getInstance()
                        .getCityName();
                cityLabel.setText(cityName);
            }
            this.handleCommand(src, cmd);
            // The popup labels are set again after handleCommand, so the page shows its own OK and
            // menu labels once more.
            desktop.showBottomPopup(null, "确 定");
            desktop.showSidePopup(null, "菜 单");
        } else if (cmd.equals("goCity")) {
            // The arguments are positional. The city comes from MapDataStore, and the request type
            // string is also passed again to sendRequest. Integer.parseInt throws
            // NumberFormatException if netVersion is not numeric.
            String reqString = MapProtocol.buildRequest(true, this.getWidth(),
                    this.getHeight(), true, Integer.parseInt(MapProtocol
                            .netVersion), MapProtocol
                            .imageFormat, MapDataStore.getInstance()
                            .getCityName(), "LIUNANZINAN_REQ", -1, -1, -1,
                    -1, -1, null, null, null, null, null, null, null, null,
                    null, null, null, -1, -1, null, null, null, null, null,
                    null, null, null, null);
            this.sendRequest(reqString, cmd, "LIUNANZINAN_REQ");
        } else if (cmd.equals("flyInfo")) {
            // initLayout must run before the page is pushed, because pushPage does not build it.
            RouteScreen routeScreen = new RouteScreen();
            routeScreen.initLayout();
            desktop.pushPage(routeScreen);
        } else if (cmd.equals("weatherInfo")) {
            // This request is built the same way as the goCity one, except for the request type.
            String reqString = MapProtocol.buildRequest(true, this.getWidth(),
                    this.getHeight(), true, Integer.parseInt(MapProtocol
                            .netVersion), MapProtocol
                            .imageFormat, MapDataStore.getInstance()
                            .getCityName(), "TIANQIYUBAO_REQ", -1, -1, -1, -1,
                    -1, null, null, null, null, null, null, null, null, null,
                    null, null, -1, -1, null, null, null, null, null, null,
                    null, null, null);
            this.sendRequest(reqString, cmd, "TIANQIYUBAO_REQ");
        } else
            this.handleCommand(src, cmd);
    }
    /**
     * The prompt is measured first so that its width is known before the label is placed. The
     * label starts 5 px after the prompt and fills the rest of the row, less a 10 px margin. For
     * example, with a panel width of 240, a prompt at x 10 and a width of 70, the label is at x 85
     * with a width of 150.
     */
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
    /**
     * labelsAndCommands holds label/action pairs. Items are stacked one lineHeight apart, starting
     * 2 pixels down.
     */
    private void buildGuideMenu() {
        String labelsAndCommands[] = new String[] { "城市指南", "goCity", "变更城市", "map:changeCity",
                "航班信息", "flyInfo", "天气预报", "weatherInfo"
        };
        // There are eight strings and two per item, so four items are made.
        ToggleView[] items = new ToggleView[labelsAndCommands.length / 2];

        for (int i = 0; i < items.length; i++) {
            items[i] = new ToggleView();
            items[i].setAction(labelsAndCommands[i * 2 + 1]);
            // Rows are stacked from y = 2. With a lineHeight of 20, the rows sit at 2, 22, 42 and
            // 62.
            items[i].setPosition(0, i * this.lineHeight + 2);
            items[i].setText(labelsAndCommands[i * 2]);
            items[i].setAlignment(8);
            items[i].setSize(this.getWidth(), this.lineHeight);
            items[i].setListener(primaryButtonSkin);
            items[i].setPadding(largePadding);
            items[i].setTextColor(0xffffffff);
        }
        IconText menu = new IconText();
        // The height is 4 × lineHeight + 4, which leaves 2 px below the last row, matching the 2
        // px above the first.
        menu.setSize(panel.getWidth(), items.length * lineHeight + 4);
        // The menu is as wide as the panel, so x works out to 0. The menu is placed 25 px down,
        // below the city bar.
        menu.setPosition((panel.getWidth() - menu.getWidth()) / 2, 25);
        menu.addAll(items);
        panel.add(menu);

        // The goCity entry gets the initial focus.
        setFocused(items[0]);
    }
}
