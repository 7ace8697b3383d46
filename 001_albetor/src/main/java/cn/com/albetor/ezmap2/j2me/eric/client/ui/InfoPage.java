/*
 * Shows a titled, scrollable block of text and, when the text contains the 电话 marker, lets the
 * user dial the digits found on that line. layout builds the rows into contentSlider, and
 * handleEvent scrolls the slider in gapSize steps. In onCommand, the "call" command opens a
 * TextInputForm prefilled with the digits, and that form's "callOK" reply is passed to
 * DeviceUtils.dial. hasCall is read by layout and may be cleared there, so it stays true only when
 * the marker is present.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.node.TextInputForm;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Node;
import cn.com.albetor.j2me.eric.node.StyledNode;
import cn.com.albetor.j2me.eric.utils.InputEvent;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;
import cn.com.albetor.j2me.eric.utils.StringUtil;

public final class InfoPage extends BasePage {
	String title;
	String separator;
	String content;
	/**
	 * Cleared by layout when content lacks the 电话 marker, so it shows whether calling is offered
	 * only after layout has run.
	 */
	boolean hasCall;

	public InfoPage(String title, String content) {
		// Uses the "$" separator, which layout treats as plain line-by-line text rather than
		// heading and value pairs, and offers no call.
		this(title, "$", content, false);
	}

	public InfoPage(String title, String separator, String content, boolean hasCall) {
		this.title = title;
		this.separator = separator;
		this.content = content;
		this.hasCall = hasCall;
	}

	public void layout() {
		super.layout();
		if(hasCall) {
			boolean hasPhone = content.indexOf("电话") != -1;
			if(hasPhone) {
				setLeftSoftKey("打电话");
			} else {
				setLeftSoftKey(null);
				hasCall = false;
			}
		} else {
			setLeftSoftKey(null);
		}
		setRightSoftKey("返 回");
		
		initLayout(title);
		

		String[] items;
		IconText[] children;
		// With "$", each newline-separated line becomes one stacked row, wrapped to the slider
		// width minus one barHeight; the slider height becomes the sum of the row heights and the
		// slider is moved back to the top.
		if(separator.equals("$")) {
			int offsetY = 0;
			int maxWidth = contentSlider.getWidth()
					- MapController.instance.getSettings().barHeight;
			items = StringUtil.split(content, "\n");
			for (int i = 0; i < items.length; i++) {
				IconText p = new IconText(items[i]);
				p.setPosition(0, offsetY);
				p.setMargin(alignOrder);
				p.getTextComponent().setWrapWidth(maxWidth);
				p.measure();
				contentSlider.addChild(p);
				offsetY += p.getHeight();
			}
			contentSlider.setSize(contentSlider.getWidth(), offsetY);
			contentSlider.setPosition(0, 0);
		} else {
			items = StringUtil.split(content, separator);
			children = new IconText[items.length];
			int offsetY = 0;
			int maxWidth = contentPanel.getWidth() - 20;
			// wrapWidth is the slider width minus one and a half barHeight, e.g. 240 - 20 - 10 =
			// 210 when barHeight is 20.
			int wrapWidth = contentSlider.getWidth()
					- MapController.instance.getSettings().barHeight
					- MapController.instance.getSettings().barHeight / 2;
			for (int i = 0; i < children.length; i++) {
				children[i] = new IconText(items[i]);
				children[i].getTextComponent().setWrapWidth(wrapWidth);
				children[i].setMargin(alignOrder);
				children[i].measure();
				if (i % 2 == 0) {
					children[i].setTextStyle(focusColor);
					children[i].setPosition(maxWidth / 2 - children[i].getWidth() / 2, offsetY);
				} else {
					children[i].setTextStyle(borderColor);
					children[i].setPosition(0, offsetY);
					if (children[i].getWidth() < wrapWidth) {
						children[i].setSize(wrapWidth, children[i].getHeight());
					}
				}
				offsetY += children[i].getHeight();
			}
			contentSlider.addChildren(children);
			contentSlider.setSize(maxWidth, offsetY);
		}

		enableScrollBar();

		// The slider is given the "call" command and the focus, so activating it issues the "call"
		// action handled in onCommand.
		if(hasCall) {
			contentSlider.setCommand("call");
			setFocusedNode(contentSlider);
		}
	}

	public void handleEvent(InputEvent event) {
		super.handleEvent(event);
		// While a dialog is open, keys go to the dialog only and the content does not scroll.
		if(dialog != null) return;
		// key events 2 and 4 scroll the content by gapSize
		if(event.eventType == 11) {
			if(event.keyCode>1&&event.keyCode<=16){
				// Content that already fits listPanel is never scrolled.
				if(contentSlider.getHeight() <= listPanel.getHeight()) return;
				if(event.keyCode == 4) {
					// diffY is how far the slider's bottom extends past listPanel, and each step
					// is gapSize or the smaller remainder. With 100 pixels hidden and gapSize 40,
					// y goes 0, -40, -80, -100 and then stops.
					int diffY = contentSlider.getY() + contentSlider.getHeight() - listPanel.getHeight();
					if(diffY > 0) {
						contentSlider.setPosition(contentSlider.getX(), contentSlider.getY() - ((diffY-gapSize<=0)?diffY:gapSize));
					}
				} else if(event.keyCode == 2) {
					// Scrolling up moves by gapSize but clamps at 0, e.g. y -20 with gapSize 40
					// goes to 0, not 20.
					int diffY = contentSlider.getY();
					if(diffY < 0) {
						contentSlider.setPosition(contentSlider.getX(), ((diffY+gapSize>=0)? 0:(contentSlider.getY()+gapSize)));
					}
				}
			}
		}
	}

	public void onCommand(Object sender, String action) {
		if (action.equals("softRightKey")) {
			if(dialog == null) {
				if(optionsMenu != null) {
					showDialog(optionsMenu, 2);
				} else {
					goBack(sender);
				}
			} else {
				showDialog(null, 0);
			}
			return;
		}
		if (action.equals("call")) {
			// Takes the first 电话 occurrence up to the next newline (or the end of content) and
			// keeps only its digits, e.g. "电话:010-5550" yields "0105550".
			int phoneIndex = content.indexOf("电话");
			int lineEnd = content.indexOf('\n', phoneIndex);
			if (lineEnd == -1) {
				lineEnd = content.length();
			}
			String phoneText = content.substring(phoneIndex, lineEnd);
			char[] chars = phoneText.toCharArray();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < chars.length; i++) {
				if(Character.isDigit(chars[i])) {
					buf.append(chars[i]);
				}
			}
			// The number is first shown for editing, and the form reports back with the "callOK"
			// action.
			TextInputForm p = new TextInputForm("callOK");
			app.showScreen(p);
			p.setString(buf.toString());
			return;
		}
		if (action.equals("callOK")) {
			try {
				// sender is cast to String here, and any exception while dialing only shows a
				// popup.
				DeviceUtils.dial((String) sender);
			} catch (Exception e) {
				showHiddenPopup("电话号码错误");
			}
			return;
		}
		handleCommand(sender, action);
	}

	/**
	 * Does not call the base version: it only moves the focus flag and syncs the scroll bar to the
	 * slider's y, without scrolling the focused node into view.
	 */
	public void setFocusedNode(Node node) {
		if (focusedNode != null && focusedNode instanceof StyledNode) {
			((StyledNode) focusedNode).setFocused(false);
		}
		focusedNode = node;
		if (node != null && node instanceof StyledNode) {
			((StyledNode) node).setFocused(true);
		}
		if(scrollBar != null) {
			scrollBar.setOffset(contentSlider.getY());
		}
	}

	/**
	 * Restores the soft keys when the page returns to the front; the left key depends only on the
	 * 电话 marker in content, not on hasCall.
	 */
	public void onEnter() {
		String text = null;
		boolean hasPhone = content.indexOf("电话") != -1;
		if(hasPhone) {
			text = "打电话";
		}
		setLeftSoftKey(text);
		setRightSoftKey("返 回");
	}

}
