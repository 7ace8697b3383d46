/*
 * Dialog that asks for a friend's phone number and the user's nickname, then sends a
 * recommendation message. mode picks the notice text and the way the message is sent. For either
 * SMS mode, the text goes to the current page as a "sendMessageToFriend" command. For MMS, it goes
 * to MapManager.sendRequest. The text and MMS messages include the city name from MapDataStore and
 * the shared static nearbyNames.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapManager;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

final class ShareFriendForm extends cn.com.albetor.j2me.awt.DialogForm {
  private TextField phoneField;
  private TextField nicknameField;
  /**
   * Only MODE_SMS_TEXT, MODE_SMS_PROMO and MODE_MMS lead to a message being sent on OK.
   */
  int mode;

  public static int MODE_SMS_TEXT = 11;
  public static int MODE_SMS_PROMO = 12;
  public static int MODE_MMS = 13;
  /**
   * Static value shared by every instance. It is appended right after the city name in text and
   * MMS messages, and nothing is appended when it is null.
   */
  public static String nearbyNames;

  public ShareFriendForm(int mode) {
    super("推荐给好友");
    this.mode = mode;
  }

  public final void onOpen() {
    setCommands("确 定", "取 消");
    // The phone field takes at most 11 digits and the nickname at most 8 characters.
    phoneField = new TextField("请输入朋友电话号码", "", 11,
                               TextField.NUMERIC);
    append(phoneField);
    nicknameField = new TextField("请输入你的昵称", "", 8,
                                  TextField.ANY);
    append(nicknameField);
    // Every mode except MMS shows the SMS charge notice.
    if (mode != this.MODE_MMS) {
      append("注意\n发送短信，电信运营商会按标准扣除您的手机话费，手机话费的标准是1条1～1.5毛。\n不论任何情况，软件都不会扣除您手机的任何话费。");
    }
    else {
      append("注意\n发送彩信时,因为是服务器代为发送,可能会收取您一定费用,具体请来电咨询,不过费用一定不多,请放心发送。");
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      String phoneNumber = phoneField.getString();
      String nickname = nicknameField.getString();
      if (phoneNumber == null || phoneNumber.length() == 0) {
        showAlert("错误信息",
                  "请输入朋友电话号码");
        return;
      }
      if (nickname == null || nickname.length() == 0) {
        showAlert("错误信息",
                  "请输入你的昵称");
        return;
      }
      // Each message starts with this greeting and the nickname.
      String firstMessage = "你好,我是" + nickname;
      if (mode == this.MODE_SMS_TEXT) {
        String msg =
            ",我使用的《轻松地图》手机电子地图软件,在www.appsite.example可以下载,也可以登陆WAP网站http:// wap" +
            ".appsite.example 下载";
        // The location is the current city, then the nearby names last shown, if any.
        String location = "我现在在" +
            MapDataStore.getInstance().getCityName() + (nearbyNames == null ? "" : nearbyNames);
        // Final order: greeting, comma, location, then the download text.
        msg = firstMessage + "," + location + msg;
        // The canvas is restored before getCurrentPage is called. The command string is
        // "sendMessageToFriend:" followed by the phone number, a colon and the message, and the
        // numeric field keeps colons out of the number.
        rootPanel.restoreCanvas();
        rootPanel.getCurrentPage().
            onCommand(this, "sendMessageToFriend:" +
              phoneNumber + ":" + msg);
      }
      else if (mode == this.MODE_SMS_PROMO) {
        // The promo text has no location part, so it ignores the city and nearbyNames.
        String msg = firstMessage +
            ",我现在使用《轻松地图》手机电子地图软件,只要支持Java的手机都可以用。嘿嘿,去www.appsite.example下载吧,也可以登陆WAP网站http:// wap" +
            ".appsite.example 下载";
        rootPanel.restoreCanvas();
        rootPanel.getCurrentPage().
            onCommand(this, "sendMessageToFriend:" +
              phoneNumber + ":" + msg);

      }
      else if (mode == this.MODE_MMS) {
        String msg =
            ",我使用的《轻松地图》手机电子地图软件,在www.appsite.example可以下载,也可以登陆WAP网站http:// wap" +
            ".appsite.example 下载";
        String location = "我现在在" +
            MapDataStore.getInstance().getCityName() + (nearbyNames == null ? "" : nearbyNames);
        msg = firstMessage + "," + location + msg;
        rootPanel.restoreCanvas();
        // The MMS is passed straight to MapManager with the phone number and message, not sent as
        // a page command.
        MapManager.getInstance().
            sendRequest(phoneNumber, msg);
      }
    }
    else {
      // Any command other than OK closes the dialog without checking the fields.
      rootPanel.restoreCanvas();
    }
  }

};
