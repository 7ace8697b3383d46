/*
 * Lists stored history and hands the chosen record back to the page that opened it. layout() reads
 * place keyword names in mode 1 or route names in mode 2 from the store, reverses them into
 * label/"selectOK" pairs and builds text items, or shows an empty popup. On "selectOK", onCommand
 * maps the focused index back to the store slot, fetches that record, returns with goBack and
 * passes the record to the new foreground page with resultCommand.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.j2me.eric.node.StyledNode;

public final class HistoryForm extends BasePage {

    // 1: 地名查找历史, 2: 路径历史
    int mode;
    /**
     * Command used to deliver the selected record to the previous page.
     */
    String resultCommand;
    StyledNode items[];
    String title;

    public HistoryForm(String title, int mode, String resultCommand) {
        this.mode = mode;
        this.resultCommand = resultCommand;
        this.title = title;
    }

    public final void layout() {
        super.layout();
        setLeftSoftKey("确 定");
        setRightSoftKey("菜 单");
        initLayout(title);
        String[] items = {"返 回", "backForelet", "主菜单", "backMenu", "帮 助", "help"};
        optionsMenu = createMenuList(items);

        int historySize = 0;
        // Mode 1 reads keyword history and mode 2 reads route history; any other mode leaves the
        // size at 0 and shows the empty popup.
        if (mode == 1) {
            items = MapController.instance.getStore().getWhereNames();
            if (items != null) {
                historySize = items.length;
                String[] keywords = new String[historySize * 2];
                // 最新的记录排在最前
                for (int i = 0, j = historySize - 1; i < historySize; i++, j--) {
                    keywords[i * 2] = items[j];
                    keywords[i * 2 + 1] = "selectOK";
                }
                items = keywords;
            }
        } else if (mode == 2) {
            items = MapController.instance.getStore().getWayNames();
            if (items != null) {
                historySize = items.length;
                String[] routes = new String[historySize * 2];
                for (int i = 0, j = historySize - 1; i < historySize; i++, j--) {
                    routes[i * 2] = items[j];
                    routes[i * 2 + 1] = "selectOK";
                }
                items = routes;
            }
        }

        if (historySize != 0) {
            // The field items is distinct from the local String array of pairs.
            this.items = createTextItems(items, contentSlider, 8);
            if (this.items.length > 0) {
                setFocusedNode(this.items[0]);
            }
        } else {
            // The popup carries "backForelet", so dismissing it leads back.
            showPopup("对不起,没有找到历史记录", "backForelet");
        }
    }

    public final void onCommand(Object result, String command) {
        if (command.equals("selectOK")) {
            if (mode == 1) {
                if (goBack(result)) {
                    // Index i maps back to slot items.length-1-i, undoing the reversal; with 3
                    // entries the top item (index 0) reads slot 2. This relies on one node per
                    // history entry.
                    app.getForelet().onCommand(MapController.instance.getStore().getWhere(items.length - 1 - focusedNode.getIndex()), resultCommand);
                }
            } else if (mode == 2) {
                if (goBack(result)) {
                    app.getForelet().onCommand(MapController.instance.getStore().getWay(items.length - 1 - focusedNode.getIndex()), resultCommand);
                }
            }
        } else {
            handleCommand(result, command);
        }
    }
}
