/*
 * Builds a query form with start, destination and time rows, each opening another screen to pick a
 * value, plus a query row that sends a HANGBANXINXI_REQ request. The static pickTarget records
 * which row opened CityInputScreen, so the inputOK reply is written to the matching row.
 * pickTarget is reset to 0 after each reply. The time list is pushed as a MapMenuScreen, and
 * backOK with a "flyInfo:" source string sets a row directly.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.ezmap.map.MapDataStore;
import cn.com.albetor.ezmap.map.MapProtocol;
import cn.com.albetor.j2me.awt.Component;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.StringUtil;
import cn.com.albetor.j2me.awt.ToggleView;

/**
 * 路径界面的处理
 */
public final class RouteScreen extends MapBaseScreen {

	// 选择地点的类型
	public static int pickTarget;

	// 主面板
	IconText mainPanel;
	/**
	 * buildRouteForm points these three fields at rows 2, 4 and 6.
	 */
	IconText startField; // 出发地文本输入区域
	IconText toField; // 目的地文本输入区域
	IconText timeField; // 可选择时间的区域

	public void initLayout() {
		super.initLayout();

		// 设置软键
		desktop.showBottomPopup(null, "\u786e \u5b9a");
		desktop.showSidePopup(null, "\u83dc \u5355");

		// 生成菜单
		String menu[] = { "\u8fd4\u56de\u4e0a\u4e00\u6b65", "back:backForelet", "\u8fd4\u56de\u4e3b\u83dc\u5355", "back:menu",
				"\u9000 \u51fa", "exit" };
		backPanel = createMenu(menu, 5);
		add(backPanel);

		setTitle("\u9009\u62e9\u822a\u7ebf");

		// 底部状态栏
		setBottomBar();

		mainPanel = new IconText(loadIcon("/img/win"));
		// Fills the space between the title line and the bottom line, each lineHeight tall.
		mainPanel.setBounds(0, lineHeight, getWidth(), getHeight() - lineHeight * 2);
		mainPanel.setBackgroundColor(-1);
		add(mainPanel);

		buildRouteForm();
	}

	public String[] getImageKeys() {
		return new String[] { "/img/win", "/img/btm", "/img/top" };
	}

	public void setFocused(Component com) {
		if (focused != null) {
			focused.setBorder(null);
		}

		super.setFocused(com);

		if (focused != null) {
			focused.setBorder(accentFill);
		}
	}

	// 处理用户选择的命令
	public void onCommand(Object src, String cmd) {
		// Both start and destination must be set. Besides empty text, the destination row's
		// initial label also counts as unset, so a destination must be picked first.
		if (cmd.equals("findFly")) {
			// 查询航班信息
			String start = startField.getText();
			String end = toField.getText();

			if (start == null || start.length() == 0 || start.equals("\u8bbe\u7f6e\u51fa\u53d1\u5730")) {
				onCommand(this, "error:\u8bf7\u8bbe\u7f6e\u51fa\u53d1\u5730");

				return;
			} else if (end == null || end.length() == 0 || end.equals("\u8bbe\u7f6e\u76ee\u7684\u5730")) {
				onCommand(this, "error:\u8bf7\u8bbe\u7f6e\u76ee\u7684\u5730");

				return;
			}

			// The time is the row text as shown, which is the initial label when no day was
			// picked.
			String time = timeField.getText();
			// start, end and time go into three of the later argument slots of the request.
			String req = MapProtocol.buildRequest(true, getWidth(), getHeight(), true,
					Integer.parseInt(MapProtocol.netVersion), MapProtocol.imageFormat,
					MapDataStore.getInstance().getCityName(), "HANGBANXINXI_REQ", -1,
					-1, -1, -1, -1, null, null, null, null, null, null, null, null,
					null, null, null, -1, -1, null, null, start, end, time, null, null,
					null, null);
			sendRequest(req, cmd, "HANGBANXINXI_REQ");
		} else if (cmd.equals("backOK")) {
			// Only a String source of the form "flyInfo:row:value" is handled, where row is start,
			// to or time. For example, "flyInfo:time:X" sets the time row to X, and other row
			// names are ignored.
			if (src instanceof String) {
				if (((String) src).startsWith("flyInfo:")) {
					// 设置航班某项内容
					String fields[] = StringUtil.split(((String) src), ":");

					IconText field = null;
					if (fields[1].equals("start")) {
						field = startField;
					} else if (fields[1].equals("to")) {
						field = toField;
					} else if (fields[1].equals("time")) {
						field = timeField;
					} else {
						return;
					}

					field.setText(fields[2]);
				}
			}
		} else if (cmd.startsWith("inputOK:")) {
			// 取得用户选择的航班始发地
			if (pickTarget == 1) {
				// For example, "inputOK:X" sets the start row text to X.
				startField.setText(cmd.substring("inputOK:".length(), cmd.length()));
			} else if (pickTarget == 2) {
				// 取得用户选择的航班目的地
				toField.setText(cmd.substring("inputOK:".length(), cmd.length()));
			}
			// The pick is done: a later city change saves the city again.
			pickTarget = 0;
		} else if (cmd.equals("changeStart")) {
			// 修改起始地
			pickTarget = 1;

			// 跳转到地点搜索界面
			CityInputScreen screen = new CityInputScreen();
			// pickTarget is set before the picker is shown, so its inputOK reply lands in the
			// start row.
			desktop.showForm(screen);
		} else if (cmd.equals("changeTo")) {
			// 修改目的地
			pickTarget = 2;

			// 跳转到地点搜索界面
			CityInputScreen screen = new CityInputScreen();
			desktop.showForm(screen);
		} else if (cmd.equals("changeTime")) {
			// 修改时间
			String items[] = { "\u9009\u62e9\u822a\u7ebf\u65f6\u95f4", "\u4eca\u5929", "\u660e\u5929", "\u540e\u5929",
					"\u7b2c\u56db\u5929", "\u7b2c\u4e94\u5929", "\u7b2c\u516d\u5929", "\u7b2c\u4e03\u5929" };

			// The request type is passed to the menu screen. initLayout runs before pushPage.
			MapMenuScreen screen = new MapMenuScreen(items, "HANGBANXINXI_REQ");
			screen.initLayout();
			desktop.pushPage(screen);
		} else {
			handleCommand(src, cmd);
		}
	}

	/**
	 * 构建路径表单
	 */
	private void buildRouteForm() {
		// Label and command pairs; "null" as a command marks a plain label row. That gives eight
		// rows, with labels at 0, 1, 3 and 5 and actions at 2, 4, 6 and 7.
		String labelsAndCommands[] = { "\u5f53\u524d\u57ce\u5e02:", "null", "\u51fa\u53d1\u5730", "null",
				MapDataStore.getInstance().getCityName(), "changeStart", "\u76ee\u7684\u5730",
				"null", "\u8bbe\u7f6e\u76ee\u7684\u5730", "changeTo", "\u9009\u62e9\u822a\u7ebf\u65f6\u95f4", "null",
				"\u4eca\u5929", "changeTime", "\u67e5\u8be2", "findFly" };

		ToggleView rows[] = new ToggleView[labelsAndCommands.length / 2];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ToggleView(labelsAndCommands[i * 2]);

			if (!labelsAndCommands[i * 2 + 1].equals("null")) {
				rows[i].setAction(labelsAndCommands[i * 2 + 1]);
				rows[i].setTextColor(-1);

				// 按钮的样式
				rows[i].setListener(primaryButtonSkin);
			} else {
				// Row 0 is skipped here and given its own colour after the loop.
				if (i != 0) {
					rows[i].setTextColor(-16776961);
				}

				rows[i].setAlignment(8);
			}

			rows[i].setPadding(largePadding); // 添加左边距
			rows[i].measure();
			// Even rows from 2 on and the last row span the panel width, so exactly the action
			// rows 2, 4, 6 and 7 are full width. The other rows are as wide as their text.
			rows[i].setSize(
					(i % 2 == 0 && i != 0 || i == rows.length - 1 ? mainPanel
							.getWidth() + 2 : rows[i].getWidth() + 2), lineHeight);
			// Rows stack one lineHeight apart from the panel top, starting one pixel left.
			rows[i].setPosition(-1, lineHeight * i);
		}
		rows[0].setTextColor(-14336);

		mainPanel.addAll(rows);

		// 生成当前城市名字
		IconText city = new IconText(MapDataStore.getInstance().getCityName());
		city.measure();
		city.setTextColor(-65536);
		// The city name goes 5 pixels to the right of row 0's text, on the same line.
		city.setPosition(rows[0].getX() + rows[0].getWidth() + 5, rows[0].getY());
		mainPanel.add(city);

		startField = rows[2];
		toField = rows[4];
		timeField = rows[6];

		// Focus starts on the start row.
		setFocused(rows[2]);
	}
}
