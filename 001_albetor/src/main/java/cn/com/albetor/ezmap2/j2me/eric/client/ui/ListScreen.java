/*
 * Shows a numbered, scrollable list of labelled entries, each row issuing its paired action string
 * when chosen. layout pairs titles[i] with actions[i] and builds one ScrollNode row per action.
 * onCommand handles going back and forwards the optional command, or a "seeMapPoint:" action, to
 * whichever page is in front after going back.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.j2me.eric.draw.RectFrameIcon;
import cn.com.albetor.j2me.eric.draw.TextLabel;
import cn.com.albetor.j2me.eric.node.ScrollNode;

public final class ListScreen extends BasePage {
	String title;
	String[] actions;
	String[] titles;
	String command;
	
	/**
	 * titles must hold at least as many entries as actions, since the row count follows
	 * actions.length.
	 */
	public ListScreen(String title, String[] titles, String[] actions, String command) {
		this.title = title;
		this.titles = titles;
		this.actions = actions;
		this.command = command;
	}

	public void layout() {
		super.layout();
		setLeftSoftKey("确 定");
		setRightSoftKey("返 回");
		
		initLayout(title);
		
		// Titles and actions are interleaved as title, action pairs and read back two at a time
		// below.
		String[] items = new String[actions.length*2];
		int j =0;
		for (int i = 0; i < actions.length; i++) {
			items[j++] = titles[i];
			items[j++] = actions[i];
		}

		ScrollNode[] children;
		TextLabel[] indices = new TextLabel[(children = new ScrollNode[items.length / 2]).length];
		// Index labels are 1-based, so the first row shows "1".
		for (int i = 0; i < indices.length; i++) {
			indices[i] = new TextLabel();
			indices[i].setText(String.valueOf(i + 1));
			indices[i].setTextColor(0xffff0000);
			indices[i].computeLayout();
		}

		int offsetY = 0;
		for (int i = 0; i < children.length; i++) {
			children[i] = new ScrollNode(items[i * 2]);
			children[i].setCommand(items[i * 2 + 1]);

			children[i].setGap(8);
			children[i].setContentAlign(16);
			children[i].setIndex(i);
			children[i].setMargin(alignOrder);
			children[i].setTextColor(borderColor);
			children[i].setFocusTextColor(focusColor);
			children[i].setFocusBackColor(highlightColor);
			children[i].setFocusBorder(new RectFrameIcon(textColor, 1));
			children[i].measure();
			// Each row is at least as tall as the title label, 10 pixels narrower than the slider,
			// and placed at x 5.
			if (children[i].getHeight() > titleLabel.getHeight()) {
				children[i].setSize(contentSlider.getWidth() - 10, children[i].getHeight());
			} else {
				children[i].setSize(contentSlider.getWidth() - 10, titleLabel.getHeight());
			}
			children[i].setIcon(indices[i]);
			children[i].setPosition(5, offsetY);
			offsetY += children[i].getHeight();
			children[i].setText(items[i * 2]);
		}
		contentSlider.addChildren(children);
		// The slider only grows, so a short list keeps its original height.
		if (offsetY > contentSlider.getHeight()) {
			contentSlider.setSize(contentSlider.getWidth(), offsetY);
		}
		// When a scroll bar is shown, every row gives up another 10 pixels of width to make room
		// for it.
		if (enableScrollBar()) {
			for (int i = 0; i < children.length; i++) {
				children[i].setSize(children[i].getWidth() - 10, children[i].getHeight());
			}
		}
		if (children.length > 0) {
			setFocusedNode(children[0]);
		}
	}

	public void onCommand(Object sender, String action) {
		if (action.equals("softRightKey")) {
			if(dialog != null) {
				showDialog(null, 0);
			} else if(optionsMenu != null) {
				showDialog(optionsMenu, 2);
			} else {
				goBack(sender);
				// When a command is given, it goes to the page that is in front after going back.
				if(command != null) {
					app.getForelet().onCommand(null, command);
				}
			}
		} else if(action.startsWith("seeMapPoint:")) {
			goBack(sender);
			app.getForelet().onCommand(null, action);
			return;
		} else {
			handleCommand(sender, action);
		}
	}
}
