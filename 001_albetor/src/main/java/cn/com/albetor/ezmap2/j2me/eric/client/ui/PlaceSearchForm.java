package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.core.map.PlaceRecord;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.node.TextInputForm;
import cn.com.albetor.j2me.eric.node.LabeledNode;
import cn.com.albetor.j2me.eric.node.StyledNode;

/**
 * 地名搜索页面
 */
public final class PlaceSearchForm extends BasePage {

    LabeledNode keywordInput;
    StyledNode buttons[];
    PlaceRecord query;
    String resultCommand;

    public PlaceSearchForm(String command) {
        this.resultCommand = command;
    }

    /**
     * An empty result command means a found place is shown directly rather than returned to a
     * calling page.
     */
    public PlaceSearchForm() {
        this.resultCommand = "";
    }

    public final void layout() {
        super.layout();
        setLeftSoftKey("确 定");
        setRightSoftKey("菜 单");
        initLayout("查找地名");

        optionsMenu = createMenuList(new String[]{"返 回", "backForelet", "帮 助", "help"});

        String[] menu = {"历史记录", "hostory", "变更城市", "changeCity", "查找", "ok"};

        query = new PlaceRecord();
        query.setCity(MapController.instance.getStore().getCity());
        query.setProvince(MapController.instance.getStore().getProvince());
        // The caption shows the city as "province , city" and is kept in that form whenever the city
        // changes.
        keywordInput = new LabeledNode(query.getProvince() + " , " + query.getCity(), blackPen, redPen, contentSlider.getWidth(), titleLabel.getHeight(), 2);
        keywordInput.setPosition(0, 0);
        keywordInput.setCommand("input");

        StyledNode city = keywordInput.getCaption();
        city.setIcon(cityLabel);
        
        StyledNode input = keywordInput.getValueNode();
        input.setMargin(alignOrder);
        contentSlider.addChild(keywordInput);

        buttons = createTextItems(menu, contentSlider, 1);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setPosition(buttons[i].getX(), buttons[i].getY() + keywordInput.getHeight());
        }

        setFocusedNode(keywordInput);

        int bottom = buttons[buttons.length - 1].getY() + buttons[buttons.length - 1].getHeight();
        if (bottom > contentSlider.getHeight()) {
            contentSlider.setSize(contentSlider.getWidth(), bottom);
        }

        // A new query has no keyword yet, so the hint text fills the field.
        if (query.getKeyword() == null) {
            keywordInput.setText("请输入您想查询的地名");
        }
    }

    public final void onCommand(Object result, String command) {
        if (command.equals("changeCity")) {
            MapController.instance.requestChangeProvince("changeCityOK");
        } else if (command.equals("changeCityOK")) {
            query.setProvince(MapController.instance.getStore().getProvince());
            query.setCity(MapController.instance.getStore().getCity());
            // Changing the city clears the keyword and the found flag, so the next "ok" searches
            // again in the new city.
            query.setKeyword("");
            keywordInput.getCaption().setText(query.getProvince() + " , " + query.getCity());
            keywordInput.setText("请输入您想查询的地名");
            query.setFound(false);
        } else if (command.equals("help")) {
            InfoPage guide = new InfoPage("查找地名",
                    "    当您输入关键字后,会向服务器发送信息,并下载一个带有关键字的地名列表." +
                    "当您选择后显示该地点地图\n" +
                    "    当您选择历史记录时,会有2种类型的历史记录显示,一种是关键字历史记录," +
                    "一种是曾经选择过的地名的历史记录.当您选择第一种的时候,会下载带有该关键字的地名列表." +
                    "当您选择第二种的时候,会直接显示该地名地图");
            guide.layout();
            app.setForelet(guide);
        } else if (command.equals("input")) {
            TextInputForm input = new TextInputForm("inputOK");
            input.setString(query.getKeyword());
            app.showScreen(input);
        } else if (command.equals("inputOK")) {
            String keyword = (String) result;
            // Editing the keyword makes an earlier result stale, so the found flag is cleared.
            // This assumes the keyword is non-null whenever found is set.
            if (query.isFound() && !query.getKeyword().equals(keyword)) {
                query.setFound(false);
            }
            query.setKeyword(keyword);
            if (query.getKeyword() != null) {
                keywordInput.getCaption().setText(query.getProvince() + " , " + query.getCity());
                keywordInput.setText(query.getKeyword());
                // A non-null entry starts the search right away.
                onCommand(null, "ok");
            } else {
                keywordInput.setText("请输入您想查询的地名");
            }
        } else if (command.equals("hostory")) {
            HistoryForm history = new HistoryForm("历史记录", 1, "hostoryOK");
            history.layout();
            app.setForelet(history);
        } else if (command.equals("hostoryOK")) {
            PlaceRecord r = (PlaceRecord) result;
            // A found record with a caller is returned directly; otherwise it is searched again
            // first.
            if (r.isFound() && resultCommand.length() != 0) {
                if (goBack(result)) {
                    app.getForelet().onCommand(r.getKeyword(), resultCommand);
                }
            } else {
                MapController.instance.requestFindPlace(r, resultCommand);
            }
        } else if (command.equals("ok")) {
            // The order matters: an empty keyword is rejected, an unsearched query is sent to the
            // server, and only a found query with a caller is handed back.
            if (query.getKeyword() == null || query.getKeyword().length() == 0) {
                showHiddenPopup("请输入您想查询的地名");
            } else if (!query.isFound()) {
                MapController.instance.requestFindPlace(query, resultCommand);
            } else if (resultCommand.length() == 0) {
                MapController.instance.requestFindPlace(query, resultCommand);
            } else {
                if (goBack(result)) {
                    app.getForelet().onCommand(query.getKeyword(), resultCommand);
                }
            }

        } else {
            handleCommand(result, command);
        }
    }
}
