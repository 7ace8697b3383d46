/*
 * Collects a start and an end place and asks MapController to find a route between them. Each
 * input opens a PlaceSearchForm that returns the chosen name through "input1OK" or "input2OK", and
 * the history button opens HistoryForm in mode 2, which returns a whole PlaceInfo. On "ok" the
 * input texts are compared with route; if either differs, a fresh PlaceInfo for the store's
 * current province and city is started. requestFindWay is called only when both ends are set.
 * layout() must run before onCommand, because inputs, buttons and route are created there.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceInfo;
import cn.com.albetor.j2me.eric.node.LabeledNode;
import cn.com.albetor.j2me.eric.node.StyledNode;

/**
 * 路径搜索页面
 */
public final class RouteSearchForm extends BasePage {

    /**
     * Route last loaded or searched; "ok" compares the inputs against it to decide whether to
     * start a new one.
     */
    PlaceInfo route;
    LabeledNode inputs[];
    StyledNode buttons[];

    public final void layout() {
        super.layout();
        setLeftSoftKey("确 定");
        setRightSoftKey("菜 单");
        initLayout("搜索路径");

        optionsMenu = createMenuList(new String[]{"返 回", "backForelet", "帮 助", "help"});

        String[] menu = {"出发地", "input1", "目的地", "input2"};
        inputs = new LabeledNode[menu.length / 2];
        for (int i = 0; i < inputs.length; i++) {
            // Each input is 2 pixels narrower than the slider and sits at x 1, stacked at y = i
            // times its height.
            inputs[i] = new LabeledNode(menu[i * 2], blackPen, redPen, contentSlider.getWidth() - 2, titleLabel.getHeight(), 8);
            inputs[i].setPosition(1, i * inputs[i].getHeight());
            inputs[i].setCommand(menu[i * 2 + 1]);

            StyledNode input = inputs[i].getValueNode();
            input.setMargin(alignOrder);
        }
        contentSlider.addChildren(inputs);

        menu = new String[]{"历史记录", "hostory", "查找", "ok"};
        buttons = createTextItems(menu, contentSlider, 1);
        for (int i = 0; i < buttons.length; i++) {
            // Buttons start just below the second input.
            buttons[i].setPosition(buttons[i].getX(), buttons[i].getY() + inputs[1].getHeight() + inputs[1].getY());
        }

        setFocusedNode(inputs[0]);

        int bottom = buttons[buttons.length - 1].getY() + buttons[buttons.length - 1].getHeight();
        if (bottom > contentSlider.getHeight()) {
            contentSlider.setSize(contentSlider.getWidth(), bottom);
        }

        // The last slot of the stored routes (the newest) seeds the form; without one, a blank
        // route for the current city is used.
        String[] ways = MapController.instance.getStore().getWayNames();
        route = MapController.instance.getStore().getWay(ways == null ? -1 : ways.length - 1);
        if (route == null) {
            route = new PlaceInfo();
            route.setProvince(MapController.instance.getStore().getProvince());
            route.setCity(MapController.instance.getStore().getCity());
        }
        // Null ends leave the matching input blank.
        if (route.getFrom() != null) {
            inputs[0].setText(route.getFrom());
        }
        if (route.getTo() != null) {
            inputs[1].setText(route.getTo());
        }
    }

    public final void onCommand(Object result, String command) {
        if (command.equals("help")) {
            InfoPage guide = new InfoPage("查找地名",
                    "    当您选择出发地/目的地的时候,会转到查找地名界面,选择一个地名后转回搜索路径界面." +
                    "点击查找后,用红色的线段在地图上表示搜索到的路径,您放大,缩小地图,上下左右移动不会消失\n" +
                    "    当您选择历史记录的时候,您曾经搜索过的路径会以列表的形式表示(xx -> xx),选择后显示地图");
            guide.layout();
            app.setForelet(guide);
        } else if (command.equals("input1")) {
            // The non-empty result command makes the search page return the found keyword here
            // instead of only showing it.
            PlaceSearchForm search = new PlaceSearchForm("input1OK");
            search.layout();
            app.setForelet(search);
        } else if (command.equals("input2")) {
            PlaceSearchForm search = new PlaceSearchForm("input2OK");
            search.layout();
            app.setForelet(search);
        } else if (command.equals("input1OK")) {
            inputs[0].setText((String) result);
            if (inputs[1].getText() != null && inputs[1].getText().length() != 0) {
                // buttons[1] is the "查找" button, so once both ends are filled the focus jumps to
                // search.
                setFocusedNode(buttons[1]);
            }
        } else if (command.equals("input2OK")) {
            inputs[1].setText((String) result);
            if (inputs[0].getText() != null && inputs[0].getText().length() != 0) {
                setFocusedNode(buttons[1]);
            }
        } else if (command.equals("hostory")) {
            HistoryForm history = new HistoryForm("历史记录", 2, "hostoryOK");
            history.layout();
            app.setForelet(history);
        } else if (command.equals("hostoryOK")) {
            // A history entry is a whole route (its city and both ends): it becomes the form's
            // route, its ends are copied into the inputs and the search runs at once.
            PlaceInfo r = (PlaceInfo) result;
            route = r;
            inputs[0].setText(r.getFrom());
            inputs[1].setText(r.getTo());
            // Both texts now equal the route's ends, so "ok" keeps this PlaceInfo and its stored
            // city instead of building a new one.
            onCommand(null, "ok");
        } else if (command.equals("ok")) {
            boolean input1Changed = false;
            boolean input2Changed = false;
            boolean input1Set = false;
            boolean input2Set = false;

            if (inputs[0].getText() != null && inputs[0].getText().length() != 0) {
                input1Set = true;
                // Example: route A to B and the user picks C as the start, so a new route for the
                // current city is made with C to B.
                if (!inputs[0].getText().equals(route.getFrom())) {
                    input1Changed = true;
                }
            }
            if (inputs[1].getText() != null && inputs[1].getText().length() != 0) {
                input2Set = true;
                if (!inputs[1].getText().equals(route.getTo())) {
                    input2Changed = true;
                }
            }
            if (input1Changed || input2Changed) {
                route = new PlaceInfo();
                route.setProvince(MapController.instance.getStore().getProvince());
                route.setCity(MapController.instance.getStore().getCity());
            }

            // An end left blank keeps the route's old value, but the search below still needs both
            // inputs set.
            if (input1Set) {
                route.setFrom(inputs[0].getText());
            }
            if (input2Set) {
                route.setTo(inputs[1].getText());
            }

            if (input1Set && input2Set) {
                MapController.instance.requestFindWay(route);
            } else {
                showHiddenPopup("请设置一条路线");
            }
        } else {
            handleCommand(result, command);
        }
    }
}
