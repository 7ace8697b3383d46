/*
 * Lets the user set a start place and a destination, then request a route. The two place fields
 * start from the route values held in MapDataStore. A "change:" command opens an input page, and a
 * later "backOK" writes the returned place into whichever field has focus. "findWay" checks both
 * fields, stores them back into MapDataStore, then builds and sends a FINDROUTE_REQ request.
 * setFocused also passes the focused item's corners to UiUtils.keepInside.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.j2me.awt.Border;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.Menu;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.ToggleView;
import cn.com.albetor.j2me.awt.UiUtils;
import javax.microedition.lcdui.Graphics;

public final class RouteForm extends MapBaseScreen {
  private IconText panel;
  private IconText fromItem;
  private IconText toItem;
  private ToggleView[] items;

  public final void initLayout() {
    super.initLayout();
    desktop.showBottomPopup(null, "确 定");
    desktop.showSidePopup(null, "菜 单");

    //返回面板
    backPanel = createMenu(new String[] {
        "返回上一步", "back:backForelet", "返回主菜单", "back:menu", "退 出", "exit"},
                           5);
    add(backPanel);
    //设置标题
    setTitle("行程路径");

    //路线菜单
    panel = new IconText(loadIcon("/img/win"));
    panel.setBounds(0, lineHeight, getWidth(), getHeight() - lineHeight * 2);
    add(panel);

    buildRouteItems();
    setBottomBar();
  }

  public final String[] getImageKeys() {
    return new String[] {"/img/win", "/img/btm", "/img/top"};
  }

  public final void onCommand(Object src, String cmd) {
    // Passing a null menu to showPopup hides the popup menu.
    if (cmd.equals("hidden")) {
      //隐藏菜单
      showPopup((Menu)null, 0);
    }
    else if (cmd.startsWith("change:")) {
      // The part after the colon names the field, "formWhere" or "toWhere". openPlaceEditor
      // ignores any other value.
      String type = StringUtil.split(cmd, ":")[1];
      openPlaceEditor(type);
    }
    else if (cmd.equals("findWay")) {
      //查询路径
      String fromWhere = fromItem.getText();
      String toWhere = toItem.getText();
      // The error is reported by sending an "error:" command back through onCommand. That command
      // falls through to handleCommand, and no request is sent.
      if (fromWhere == null || fromWhere.length() == 0) {
        this.onCommand(this, "error:请输入出发地点");
        return;
      }
      if (toWhere == null || toWhere.length() == 0) {
        this.onCommand(this, "error:请输入目的地点");
        return;
      }
      // The places are stored before sending. When the form is rebuilt later, buildRouteItems
      // reads them back as field labels.
      MapDataStore.getInstance().setRouteFrom(fromWhere);
      MapDataStore.getInstance().setRouteTo(toWhere);
      // Integer.parseInt throws NumberFormatException if MapProtocol.netVersion is not a decimal
      // integer. The city sent with the request is the one currently in MapDataStore.
      String request =
          MapProtocol.buildRequest(true, getWidth(), getHeight(), true,
                                   Integer.parseInt(MapProtocol.
          netVersion),
                                   MapProtocol.imageFormat,
                                   MapDataStore.getInstance().getCityName(),
                                   "FINDROUTE_REQ", 0, 0, -1, -1, -1, null, null,
                                   null, null, null, null, null, null,
                                   fromWhere, toWhere, null, -1, -1, null, null,
                                   null, null, null, null, null, null, null);

      this.sendRequest(request, "viewMapOK", "FINDROUTE_REQ");
    }
    else if (cmd.equals("flashFrom")) {
      //出发地点
      //输入出发地点
      String fromWhere = (String)src;
      fromItem.setText(fromWhere);
    }
    else if (cmd.equals("flashTo")) {
      //目的地点
      //输入目的地地点
      String toWhere = (String)src;
      toItem.setText(toWhere);
    }
    else if (cmd.equals("backOK")) {
      handleCommand(src, cmd);
      // A returned src has the form "<prefix>:<place>". The field that receives the place depends
      // on focus: items[1] is the start place and items[3] is the destination. If another item has
      // focus, the place is discarded.
      if (src instanceof String) {
        String place = StringUtil.split( (String) src, ":")[1];
        if (this.focused == items[1]) {
          onCommand(place, "flashFrom");
        }
        else if (this.focused == items[3]) {
          onCommand(place, "flashTo");
        }
      }
    }
    else {
      handleCommand(src, cmd);
    }
  }

  public final void setFocused(Component c) {
    if (focused != null) {
      focused.setBorder( (Border) null);
    }
    super.setFocused(c);
    if (focused != null) {
      focused.setBorder(accentFill);
    }
    if (focused == null) {
      return;
    }
    // keepInside is called first with the item's top-left corner and then with its bottom-right
    // corner, both relative to its parent.
    UiUtils.keepInside(focused.getParent(), focused.getX(), focused.getY());
    //try to adjust client view
    int x0 = focused.getX();
    int y0 = focused.getY();
    int w = focused.getWidth();
    int h = focused.getHeight();
    UiUtils.keepInside(focused.getParent(), x0 + w, y0 + h);
  }

  //创建路线菜单项
  private void buildRouteItems() {
    String from = MapDataStore.getInstance().getRouteFrom();
    String to = MapDataStore.getInstance().getRouteTo();
    if (from == null || from.length() == 0) {
      from = "修改出发地";
    }
    if (to == null || to.length() == 0) {
      to = "修改目的地";
    }
    // The array holds label and command pairs for five rows: heading, start place, heading,
    // destination and the search button. The "null" strings are never used, because heading rows
    // get no action.
    String[] labelsAndCommands = new String[] {
        "出发地:", "null", from, "change:formWhere", "目的地:", "null", to,
        "change:toWhere",
        "搜索路线", "findWay"};
    items = new ToggleView[labelsAndCommands.length / 2];
    //创建
    for (int i = 0; i < items.length; i++) {
      // The 2-pixel offset matches the +4 height of the list panel. For example, with lineHeight
      // 20, row 3 sits at y 62.
      int y0 = i * lineHeight;
      y0 += 2;
      items[i] = new ToggleView();
      items[i].setPosition(0, y0);
      items[i].setText(labelsAndCommands[i * 2]);
      items[i].setAlignment(Graphics.RIGHT);
      items[i].setSize(getWidth(), lineHeight);
      if (i == 0 || i == 2) {
        //标题
        items[i].setPadding(smallPadding);
        items[i].setTextColor(0xff0000ff);
      }
      else {
        items[i].setPadding(largePadding);
        // The two place fields use the tertiary skin, and only the search button at index 4 uses
        // the primary skin.
        items[i].setListener( (i == 1 || i == 3) ? tertiaryButtonSkin : primaryButtonSkin);
        items[i].setAction(labelsAndCommands[ (i * 2) + 1]);
        items[i].setTextColor(0xffffffff);
      }
    }

    //路线选项
    IconText listPanel = new IconText();
    listPanel.setSize(panel.getWidth(), items.length * lineHeight + 4);
    listPanel.setPosition( (panel.getWidth() - listPanel.getWidth()) / 2, 5);
    listPanel.addAll(items);
    panel.add(listPanel);

    // The start-place field gets focus first, so a "backOK" right after opening fills the start
    // place.
    setFocused(items[1]);

    //bind widget
    fromItem = items[1];
    fromItem.setTextColor(0xffffc800);
    toItem = items[3];
    toItem.setTextColor(0xffffc800);
  }

  private static void openPlaceEditor(String type) {
    //地点修改
    MainScreen form = null;
    // Both accepted types open a new MainScreen. initLayout runs before pushPage, so the page is
    // laid out before it is shown.
    if (type.equals("formWhere")) {
      //输入出发地点
      form = new MainScreen();
    }
    else if (type.equals("toWhere")) {
      //输入目的地地点
      form = new MainScreen();
    }
    else {
      return;
    }
    form.initLayout();
    desktop.pushPage(form);
  }

}
