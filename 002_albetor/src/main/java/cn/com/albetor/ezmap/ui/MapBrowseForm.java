/*
 * Shows the map-browse screen: a panel with the current city and two action buttons, one to view
 * the map and one to change city. The city label starts from the city name in MapDataStore. When a
 * "backOK" command returns from a CHANGEAREA_REQ, any new city name is saved to the store and the
 * label is refreshed from it. setFocused moves the accent border from the old focused component to
 * the new one.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.j2me.awt.Border;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.ToggleView;
import javax.microedition.lcdui.Graphics;

public final class MapBrowseForm extends MapBaseScreen {
  private IconText panel;
  private IconText cityText;
  private ToggleView[] items;

  /**
   * Sets up the confirm and menu popups, the back menu and the content panel in that order, then
   * builds the city row and the buttons inside the panel.
   */
  public final void initLayout() {
    super.initLayout();
    desktop.showBottomPopup(null, "确 定");
    desktop.showSidePopup(null, "菜 单");
    //返回面板
    backPanel = createMenu(new String[] {
        "返回上一步", "back:backForelet", "返回主菜单", "back:menu", "退 出", "exit"},
                           5);
    add(backPanel);

    //地图菜单
    panel = new IconText(loadIcon("/img/win"));
    // The panel fills the space between the top row and the bottom bar. For example, with
    // lineHeight 20 and height 208, it is placed at y 20 and is 168 high.
    panel.setBounds(0, lineHeight, getWidth(), getHeight() - lineHeight * 2);
    add(panel);
    setTitle("地图浏览");

    //当前城市
    buildCityRow();

    //地图菜单
    buildMapItems();
    setBottomBar();
  }

  public final String[] getImageKeys() {
    return new String[] {"/img/win", "/img/btm", "/img/top"};
  }

  public final void setFocused(Component c) {
    // The border is cleared before super changes focus; otherwise the old component would keep its
    // highlight after it loses focus.
    if (focused != null) {
      focused.setBorder( (Border) null);
    }
    super.setFocused(c);
    if (focused != null) {
      focused.setBorder(accentFill);
    }
  }

  public final void onCommand(Object src, String cmd) {
    if (cmd.equals("backOK")) {
      handleCommand(src, cmd);
      // After a city-change request, src has the form "CHANGEAREA_REQ:<city>". Element [1] of the
      // split is the chosen city, so src must contain a colon.
      if (src != null && src instanceof String &&
          ( (String) src).startsWith("CHANGEAREA_REQ")) {
        //选择城市,直接回来了,没修改城市
        String cityName = StringUtil.split( (String) src, ":")[1];
        // If the same city was chosen, the label already matches and nothing is stored.
        if (cityName.equals(MapDataStore.getInstance().getCityName())) {
          return;
        }
        MapDataStore.getInstance().setCityName(cityName);
      }
      String cityName = MapDataStore.getInstance().getCityName();
      // A null city is shown as "无" rather than left blank.
      this.cityText.setText(cityName == null ? "无" : cityName);
    }
    else {
      handleCommand(src, cmd);
    }
  }

  private void buildCityRow() {
    IconText cityPrompt = new IconText("当前城市:");
    // measure() runs first so that the prompt's width is valid when the city text is sized and
    // placed next to it.
    cityPrompt.measure();
    cityPrompt.setPosition(10, 5);
    cityPrompt.setTextColor(-1);
    panel.add(cityPrompt);
    String city = MapDataStore.getInstance().getCityName();
    this.cityText = new IconText(city == null ? "无" : city);

    // For example, with panel width 176 and a prompt at x 10 that is 60 wide, the text is 96 wide
    // at x 75. Its right edge is at 171, which leaves a 5-pixel margin, and the right alignment
    // keeps the name flush against that margin.
    cityText.setSize(panel.getWidth() - cityPrompt.getX() - cityPrompt.getWidth() - 10, lineHeight);
    cityText.setPosition(cityPrompt.getX() + cityPrompt.getWidth() + 5, 5);
    cityText.setAlignment(Graphics.RIGHT);
    cityText.setTextColor(0xffff0000);
    panel.add(cityText);
  }

  private void buildMapItems() {
    String[] labelsAndCommands = {
        "浏览此地图", "map:view", "变更城市", "map:changeCity"
    };
    // The array holds label and command pairs, so there are 4 / 2 = 2 buttons.
    items = new ToggleView[labelsAndCommands.length / 2];
    for (int i = 0; i < items.length; i++) {
      items[i] = new ToggleView();
      items[i].setSize(panel.getWidth(), lineHeight);
      items[i].setPosition(0, i * lineHeight + 2);
      items[i].setListener(primaryButtonSkin);
      items[i].setText(labelsAndCommands[i * 2]);
      items[i].setAction(labelsAndCommands[i * 2 + 1]);
      items[i].setAlignment(Graphics.RIGHT);
      items[i].setTextColor(0xffffffff);
      items[i].setPadding(largePadding);
    }
    IconText iconPanel = new IconText();
    // Each item sits at i * lineHeight + 2, so a height of count * lineHeight + 4 leaves 2 pixels
    // above and below. The container is as wide as the panel, so the centring expression gives x
    // 0.
    iconPanel.setSize(panel.getWidth(), items.length * lineHeight + 4);
    iconPanel.setPosition( (panel.getWidth() - iconPanel.getWidth()) / 2, lineHeight + 10);
    iconPanel.addAll(items);
    panel.add(iconPanel);

    // The first button gets focus, which also gives it the accent border.
    setFocused(items[0]);
  }

}
