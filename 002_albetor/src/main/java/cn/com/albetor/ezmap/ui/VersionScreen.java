/*
 * Shows a text inside a fixed window, with an optional image handed over through the static src,
 * and scrolls it step pixels per key press. src is used once: initLayout places it beside the text
 * and then sets it to null.
 */
package cn.com.albetor.ezmap.ui;

import cn.com.albetor.j2me.awt.ImageComponent;
import cn.com.albetor.j2me.awt.IconText;
import cn.com.albetor.j2me.awt.InputEvent;

/**
 * 可上下滚动的文字说明界面
 */
public final class VersionScreen extends MapBaseScreen {
	// 传递过来的图片面板
	public static ImageComponent src;

	String title = "\u8f7b\u677e\u5730\u56fe v1.1.0";

	private IconText outer;
	private IconText inner;

	private int step = 12;

	/**
	 * 构造方法
	 * 
	 * @param text
	 *            显示的文字
	 */
	public VersionScreen(String text) {
		outer = new IconText();
		inner = new IconText(text);
	}

	/**
	 * 构造方法
	 * 
	 * @param text
	 *            显示的文字
	 * @param title
	 *            界面标题
	 */
	public VersionScreen(String text, String title) {
		this(text);
		this.title = title;
	}

	public void initLayout() {
		super.initLayout();

		// 设置软键
		desktop.showBottomPopup(null, "\u8fd4 \u56de");
		desktop.showSidePopup(null, "\u83dc \u5355");

		// 生成菜单
		String menu[] = { "\u8fd4\u56de\u4e0a\u4e00\u6b65", "back:backForelet", "\u8fd4\u56de\u4e3b\u83dc\u5355",
				"back:menu", "\u9000 \u51fa", "exit" };
		backPanel = createMenu(menu, 5);
		add(backPanel);

		setBackgroundColor(0xe1e1e1);

		// 剪辑文字属性
		int h = getHeight() - 2 * lineHeight;
		outer.setBackground(loadIcon("/img/win"));
		outer.setPosition(0, lineHeight);
		outer.setSize(getWidth(), h);
		inner.getLabel().setMaxWidth(outer.getWidth() - 26);
		inner.setPadding(smallPadding); // 添加间隔
		inner.setAction("back:backForelet");
		inner.setTextColor(-1);
		// Cleared after use so a later VersionScreen does not show the same image.
		if (src != null) {
			inner.setIcon(src);
			inner.setLayoutFlags(4);
			inner.setAlignment(2);
			src = null;
		}
		inner.measure();
		setFocused(inner);

		outer.add(inner);

		add(outer);

		setTitle(title);

		setBottomBar();
	}

	public String[] getImageKeys() {
		return new String[] { "/img/win", "/img/btm", "/img/top" };
	}

	public void onKeyEvent(InputEvent event) {
		super.onKeyEvent(event);

		// 上下键滚动文字
		if (event.eventType == 11) {
			// Only key codes 2 to 16 pass this check, and only codes 4 and 2 scroll. Text that
			// fits inside the window never scrolls.
			if (event.keyCode > 1 && event.keyCode <= 0x10) {
				if (inner.getHeight() <= outer.getHeight()) {
					return;
				}

				if (event.keyCode == 4) {
					// h is how far the text's bottom lies below the window. For example, y=0,
					// height 300 and window 168 give 132: presses move 12 each, and the last one
					// moves only what is left.
					int h = inner.getY() + inner.getHeight() - outer.getHeight();
					if (h > 0) {
						// 向上滚动一个步长, 不超过剩余的高度
						if (h - step <= 0) {
							inner.setPosition(inner.getX(), inner.getY() - h);
						} else {
							inner.setPosition(inner.getX(), inner.getY() - step);
						}
					}
				} else if (event.keyCode == 2) {
					// 向回滚动, 最多回到顶部
					int y = inner.getY();
					// y at or above 0 means the top is already shown. A move never passes 0; for
					// example, y=-5 returns to 0.
					if (y >= 0) {
						return;
					}

					if (y + step >= 0) {
						inner.setPosition(inner.getX(), 0);
					} else {
						inner.setPosition(inner.getX(), inner.getY() + step);
					}
				}
			}
		}
	}

	// 处理菜单命令
	public void onCommand(Object src, String cmd) {
		// Every command goes to the shared handler.
		handleCommand(src, cmd);
	}
}
