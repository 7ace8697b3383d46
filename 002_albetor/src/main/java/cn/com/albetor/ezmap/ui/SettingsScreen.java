/*
 * Builds a settings page with two rows: the connection mode and the gateway setting. Each row
 * shows its current value, read from Flags. Choosing a row opens a two-option popup. The chosen
 * option comes back to onCommand as a prefixed command, which updates Flags, the row's status
 * label and MapDataStore. Changing the mode also closes an open network channel. The help command
 * opens a text page, and any other command goes to handleCommand.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.conf.Flags;
import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.j2me.awt.Border;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.Menu;
import cn.com.albetor.j2me.awt.ToggleView;
import cn.com.albetor.j2me.net.NetworkConnector;

public final class SettingsScreen extends MapBaseScreen
{
    /**
     * Row i of menuItems, statusLabels and optionPopups belong together: index 0 is the connection
     * mode and index 1 the gateway. The index set through setIndex is what links a focused row to
     * its label.
     */
    ToggleView[] menuItems;
    IconText[] statusLabels;
    Menu[] optionPopups;
    IconText menuPanel;

    public final void initLayout()
    {
        super.initLayout();
        desktop.showBottomPopup(null, "确 定");
        desktop.showSidePopup(null, "菜 单");
        // The array alternates label and command, so it defines three entries.
        backPanel = createMenu(new String[] {
                                                                    "返回上一步", "back:backForelet",
                                                                    "返回主菜单", "back:menu",
                                                                    "退 出", "exit"
                                       }, 5);
        add(backPanel);
        // menuPanel must be created before buildMenu runs, because the row widths come from its
        // width. The panel spans from one lineHeight down to two lineHeights above the bottom.
        menuPanel = new IconText(loadIcon("/img/win"));
        menuPanel.setBounds(0, lineHeight, getWidth(), getHeight() - lineHeight * 2);
        menuPanel.setBackgroundColor(-14336);
        add(menuPanel);
        setTitle("系统设置");
        setBottomBar();
        buildMenu();
    }

    /**
     * A plain row command opens its popup. A prefixed command carries the chosen value after an
     * eight-character prefix; both "connect:" and "netGate:" are eight long, so "connect:net"
     * yields "net".
     */
    public final void onCommand(Object source, String command)
    {
        if (command.equals("help"))
        {
            VersionScreen helpScreen;
            (helpScreen = new VersionScreen("请检查您手机的J2ME网络设置。\n一般来说,我们推荐您使用WAP连接同时打开网关。\n连接方式：\n中国移动提供两种网络连接方式,一种是GPRS直接连接,一种是移动梦网连接,对应选项是“NET连接”和“WAP连接”,如果您的手机卡采用了包月的方式,那么使用WAP连接中国移动将不会收取您的手机上网费用。采用NET连接,虽然速度快,但是会产生少许的网络流量,具体资费请询问您当地的10086。\nWAP网关：\n当您选择“WAP连接”的时候,请检查您手机J2ME上网设置中设置了中国移动梦网的网关没有,它的IP地址为10.0.0.72。如果没有,请选择“打开网关”,不然选择“关闭网关”。如果您在设置完成后依然没有办法连接服务器,请看“关于”选项中的我们的联系方式联系我们,谢谢您的使用。",
                                                  "网络帮助")).initLayout();
            desktop.pushPage(helpScreen);
        }
        else if (command.equals("connect"))
        {
            showPopup(optionPopups[0], 1);
        }
        else if (command.equals("netGate"))
        {
            showPopup(optionPopups[1], 1);
        }
        else if (command.equals("music"))
        {
            showPopup(optionPopups[2], 1);
        }
        else if (command.startsWith("connect:"))
        {
            switchNetworkMode(command.substring(8, command.length()));
            showPopup((Menu)null, 1);
        }
        else if (command.startsWith("netGate:"))
        {
            toggleNetGate(command.substring(8, command.length()));
            showPopup((Menu)null, 1);
        }
        else
        {
            handleCommand(source, command);
        }
    }

    public final void setFocused(Component content) {
        if (this.focused != null) {
            this.focused.setBorder((Border)null);
            // Restore the previous item's status label to green (0xFF00FF00) before
            // super.setFocused moves focused to the new item.
            statusLabels[this.focused.getIndex()].setTextColor(-16711936);
        }

        super.setFocused(content);
        if (this.focused != null) {
            this.focused.setBorder(accentFill);
            // Once focused points at the new item, give it the accent border and turn its
            // status label red (0xFFFF0000). The getIndex value maps the item to its label.
            statusLabels[this.focused.getIndex()].setTextColor(-65536);
        }
    }

    private void buildMenu()
    {
        String[] labelsAndCommands = {
                                         "网络设置", "connect", "网关设置", "netGate"
                                     };
        String[] statusTexts = {
                                       Flags.tcpEnabled ? "NET" : "WAP",
                                       Flags.gatewayEnabled ? "开启" : "关闭"
                                   };
        // Each row takes two strings, a label and a command, so the four-string array yields two
        // rows. statusTexts needs one entry per row in the same order.
        menuItems = new ToggleView[labelsAndCommands.length / 2];
        statusLabels = new IconText[menuItems.length];
        for (int i = 0; i < menuItems.length; ++i)
        {
            menuItems[i] = new ToggleView(labelsAndCommands[i * 2]);
            menuItems[i].setAction(labelsAndCommands[i * 2 + 1]);
            menuItems[i].setSize(menuPanel.getWidth(), lineHeight);
            // Rows stack one lineHeight apart, below a top offset of 5, so row 1 starts at
            // lineHeight + 5.
            menuItems[i].setPosition(0, i * lineHeight + 5);
            menuItems[i].setListener(primaryButtonSkin);
            menuItems[i].setTextColor(-1);
            menuItems[i].setPadding(largePadding);
            menuItems[i].setIndex(i);
            statusLabels[i] = new IconText(statusTexts[i]);
            // The label fills the right half of its row, in the row's own coordinates. For a
            // 240-wide row it starts at 120 and is 120 wide.
            statusLabels[i].setBounds(menuItems[i].getWidth() / 2, 0, menuItems[i].getWidth() / 2, menuItems[i].getHeight());
            statusLabels[i].setIndex(i);
            statusLabels[i].setTextColor(-16711936);
            menuItems[i].add(statusLabels[i]);
        }
        menuPanel.addAll(menuItems);
        optionPopups = new Menu[menuItems.length];
        String[][] popupItems = {
                                        {
                                                "WAP", "connect:wap", "NET", "connect:net"
                                                    },
                                        {
                                                "开启", "netGate:open", "关闭", "netGate:close"
                                                    }
                                    };
        for (int i = 0; i < optionPopups.length; ++i)
        {
            // popupItems[i] serves row i, so its order must match labelsAndCommands.
            optionPopups[i] = createMenu(popupItems[i], 4);
        }
        setPopupMenus(optionPopups);
        // This highlights the first row through the overridden setFocused, after statusLabels has
        // been filled.
        setFocused(menuItems[0]);
    }

    private void switchNetworkMode(String value)
    {
        // A value other than wap or net leaves the flag as it was, but the flag is still written
        // to MapDataStore and any open channel is still reset.
        if (value.equals("wap"))
        {
            statusLabels[0].setText("WAP");
            Flags.tcpEnabled = false;
        }
        else if (value.equals("net"))
        {
            statusLabels[0].setText("NET");
            Flags.tcpEnabled = true;
        }
        MapDataStore.getInstance().setTcpEnabled(Flags.tcpEnabled);
        // With no channel there is nothing to reset, so the method returns before it closes the
        // popup.
        if (NetworkConnector.getInstance().getChannel() == null)
        {
            return;
        }
        // Close an open channel so the next request uses the new connection mode
        if (NetworkConnector.getInstance().getChannel().isOpened())
        {
            NetworkConnector.getInstance().getChannel().close();
            NetworkConnector.getInstance().clearChannel();
        }
        showPopup((Menu)null, 1);
    }

    private void toggleNetGate(String value)
    {
        // This only records the gateway choice and does not touch the network channel, unlike
        // switchNetworkMode.
        if (value.equals("open"))
        {
            statusLabels[1].setText("开启");
            Flags.gatewayEnabled = true;
        }
        else if (value.equals("close"))
        {
            statusLabels[1].setText("关闭");
            Flags.gatewayEnabled = false;
        }
        MapDataStore.getInstance().setGatewayEnabled(Flags.gatewayEnabled);
    }
}
