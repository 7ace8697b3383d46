/*
 * Builds a payment screen in one of two layouts and handles its commands. When payRequired is set
 * and payType matches a channel label, layout shows the expiry time, phone and that channel's
 * address, plus confirm and change buttons and the tips text. Otherwise it shows the expiry time,
 * notice, an editable phone field, the footer and one button per channel. The "pay" and
 * "changePay" commands each build a fresh PayPage in the other layout, lay it out and make it the
 * foreground through Screen2.app.setForelet. "paymentOK" starts a MessageSender for the selected
 * channel, and the "paymentokok" command hands the channel and phone to
 * MapController.sendPaymentConfirm.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.ui;

import cn.com.albetor.ezmap2.j2me.eric.client.ui.node.PhoneInputForm;
import cn.com.albetor.j2me.eric.node.LabeledNode;
import cn.com.albetor.j2me.eric.node.IconText;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.InputEvent;

public final class PayPage extends BasePage {

	String payType;
	String notice;
	String phone;
	String tips;
	String footer;
	String expireTime;
	/**
	 * Chooses the confirmation layout, but only when payType also matches a channel label.
	 */
	boolean payRequired;
	/**
	 * Set by layout from the payType match and reassigned by the "pay" command from the focused
	 * channel button.
	 */
	cn.com.albetor.ezmap2.j2me.eric.client.core.TextEntry selectedChannel;
	cn.com.albetor.ezmap2.j2me.eric.client.core.TextEntry[] payChannels;
	/**
	 * Only created by the selection layout; the confirmation layout never assigns it.
	 */
	LabeledNode phoneItem;

	/**
	 * Only stores the arguments; nothing is built until layout() runs, as the "pay" and
	 * "changePay" branches do before setForelet.
	 */
	public PayPage(
		String expireTime,
		boolean payRequired,
		String notice,
		String phone,
		String tips,
		String footer,
		String payType,
		cn.com.albetor.ezmap2.j2me.eric.client.core.TextEntry[] payChannels) {
		this.expireTime = expireTime;
		this.payRequired = payRequired;
		this.notice = notice;
		this.phone = phone;
		this.tips = tips;
		this.footer = footer;
		this.payType = payType;
		this.payChannels = payChannels;
	}

	public final void layout() {
		super.layout();
		setLeftSoftKey("确 定");
		setRightSoftKey("返 回");
		initLayout("支付界面");
		int y = 0;
		// find payType
		for (int i = 0; i < payChannels.length; i++) {
			if (payChannels[i].label.equals(payType)) {
				selectedChannel = payChannels[i];
				break;
			} // end if
		} // end for
		// pay required
		if (payRequired && selectedChannel != null) {
			{ // expire time
				IconText label =
					new IconText(
						"使用到期时间:"
							+ expireTime
							+ "\n请确认正确的手机号码:"
							+ phone
							+ "\n请确认正确的手机归属地运营商:"
							+ selectedChannel.address);
				// Wrapping 20 pixels short of the slider width and placing the label at x=5 keeps
				// the text inside the content area.
				label.getTextComponent().setWrapWidth(contentSlider.getWidth() - 20);
				label.measure();
				label.setPosition(5, y);
				contentSlider.addChild(label);
				y += label.getHeight();
			}
			// 4 / 2 gives two buttons, one for each label/command pair in s.
			cn.com.albetor.j2me.eric.node.StyledNode[] buttons =
				new cn.com.albetor.j2me.eric.node.StyledNode[4 / 2];
			{
				// Even entries are labels and odd entries are commands, so button j uses s[j*2]
				// and s[j*2+1]; for j=1 that is "修改支付" with "changePay".
				String[] s = { "确认支付", "paymentOK", "修改支付", "changePay" };
				for (int j = 0; j < buttons.length; j++) {
					buttons[j] = new cn.com.albetor.j2me.eric.node.StyledNode(s[j * 2]);
					buttons[j].setCommand(s[j * 2 + 1]);
					buttons[j].setAlign(8);
					buttons[j].setContentAlign(16);
					buttons[j].setZ(j);
					buttons[j].setMargin(alignOrder);
					buttons[j].setTextColor(borderColor);
					buttons[j].setFocusTextColor(focusColor);
					buttons[j].setFocusBackColor(highlightColor);
					buttons[j].setFocusBorder(blackPen);
					buttons[j].setSize(contentSlider.getWidth() - 10, titleLabel.getHeight());
					buttons[j].setPosition(5, y);
					// y accumulates each node's height, so the elements stack vertically in the
					// order they are built.
					y += buttons[j].getHeight();
				} // end for
			}
			setFocusedNode(buttons[0]);
			contentSlider.addChildren(buttons);
			{
				IconText label = new IconText(tips);
				label.getTextComponent().setWrapWidth(contentSlider.getWidth() - 20);
				label.measure();
				label.setPosition(5, y);
				contentSlider.addChild(label);
				y += label.getHeight();
				// Growing the slider to the content height is what lets handleEvent detect that
				// the content is taller than listPanel and scroll it.
				if (y > contentSlider.getHeight()) {
					contentSlider.setSize(contentSlider.getWidth(), y);
				}
			}
			// narrow the buttons to leave room for the scroll bar
			if (enableScrollBar()) {
				for (int j = 0; j < buttons.length; j++) {
					buttons[j].setSize(buttons[j].getWidth() - 10, buttons[j].getHeight());
				} // end for
			}
			// Returning here skips the channel-selection layout below.
			return;
		} // end if
		{
			IconText label =
				new IconText(
					"使用到期时间:" + expireTime);
			label.getTextComponent().setWrapWidth(contentSlider.getWidth() - 20);
			label.measure();
			label.setPosition(5, y);
			contentSlider.addChild(label);
			y += label.getHeight();
		}
		{
			IconText label = new IconText(notice);
			label.getTextComponent().setWrapWidth(contentSlider.getWidth() - 20);
			label.measure();
			label.setPosition(5, y);
			contentSlider.addChild(label);
			y += label.getHeight();
		}
		{
			phoneItem =
				new LabeledNode(
					"本机号码",
					blackPen,
					redPen,
					contentSlider.getWidth() - 20,
					titleLabel.getHeight(),
					8);
			phoneItem.setText(phone);
			phoneItem.setCommand("changePhone");
			phoneItem.setPosition(5, y);
			contentSlider.addChild(phoneItem);
			y += phoneItem.getHeight();
		}
		{
			IconText label = new IconText(footer);
			label.getTextComponent().setWrapWidth(contentSlider.getWidth() - 20);
			label.measure();
			label.setPosition(5, y);
			label.setTextStyle(0xFFFF0000);
			contentSlider.addChild(label);
			y += label.getHeight();
		}
		// Stays null when no channel button belongs to selectedChannel.
		cn.com.albetor.j2me.eric.node.StyledNode focused = null;
		cn.com.albetor.j2me.eric.node.StyledNode[] channelButtons =
			new cn.com.albetor.j2me.eric.node.StyledNode[payChannels.length];
		for (int k = 0; k < channelButtons.length; k++) {
			channelButtons[k] =
				new cn.com.albetor.j2me.eric.node.StyledNode(payChannels[k].address);
			channelButtons[k].setCommand("pay");
			channelButtons[k].setAlign(8);
			channelButtons[k].setContentAlign(16);
			// Z holds the channel index; the "pay" command reads it back with focusedNode.getZ()
			// to index payChannels, so it must equal k.
			channelButtons[k].setZ(k);
			channelButtons[k].setMargin(alignOrder);
			channelButtons[k].setTextColor(borderColor);
			channelButtons[k].setFocusTextColor(focusColor);
			channelButtons[k].setFocusBackColor(highlightColor);
			channelButtons[k].setFocusBorder(blackPen);
			channelButtons[k].setSize(contentSlider.getWidth() - 10, titleLabel.getHeight());
			channelButtons[k].setPosition(5, y);
			y += channelButtons[k].getHeight();
			// A reference comparison works because selectedChannel is taken directly from
			// payChannels.
			if (payChannels[k] == selectedChannel) {
				focused = channelButtons[k];
			} // end if
		} // end for
		contentSlider.addChildren(channelButtons);
		// Focus the selected channel; with none, focus the phone field when no number is known,
		// otherwise the first channel, or the phone field when there is no channel.
		setFocusedNode(selectedChannel == null ? (phone == null || phone.length() == 0 || channelButtons.length == 0 ? phoneItem : channelButtons[0]) : focused);
		if (y > contentSlider.getHeight()) {
			contentSlider.setSize(contentSlider.getWidth(), y);
		}
		if (enableScrollBar()) {
			for (int k = 0; k < channelButtons.length; k++) {
				channelButtons[k].setSize(channelButtons[k].getWidth() - 10, channelButtons[k].getHeight());
			} // end for
		} // end if
	}

	/**
	 * Dispatches on the command string. With no dialog open, the right soft key shows optionsMenu
	 * if one exists and otherwise goes back; with a dialog open, showDialog(null, 0) closes it.
	 */
	public final void onCommand(Object sender, String cmd) {
		if (cmd.equals("softRightKey")) {
			if (dialog == null) {
				// back
				if (optionsMenu != null) {
					showDialog(optionsMenu, 2);
				} else {
					goBack(sender);
				}
			} else {
				showDialog(null, 0);
			}
			return;
		}
		if (cmd.equals("changePhone")) {
			// show edit window
			PhoneInputForm form =
				new PhoneInputForm(
					"请输入手机号码",
					"changePhoneOK");
			app.showScreen(form);
			// The form's field is filled with the current number after the form is shown.
			form.phoneField.setString(phone);
		} else if (cmd.equals("changePhoneOK")) {
			// For "changePhoneOK" the sender carries the new number as a String.
			phone = (String) sender;
			phoneItem.setText(phone);
			return;
		} else if (cmd.equals("changePay")) {
			// Rebuilding with payRequired false returns to channel selection; passing payType on
			// lets that channel's button take focus.
			PayPage page =
				new PayPage(
					expireTime,
					false,
					notice,
					phone,
					tips,
					footer,
					payType,
					payChannels);
			page.layout();
			Screen2.app.setForelet(page);
			return;
		} else if (cmd.equals("pay")) {
			// An empty phone field shows a popup and stays on this page.
			if (phoneItem.getText() == null
				|| phoneItem.getText().length() == 0) {
				showHiddenPopup("请输入手机号码!");
				return;
			}
			phone = phoneItem.getText();
			// The focused node is a channel button here, and its Z is its index in payChannels.
			selectedChannel =
				payChannels[focusedNode.getZ()];
			PayPage page =
				new PayPage(
					expireTime,
					true,
					notice,
					phone,
					tips,
					footer,
					selectedChannel.label,
					payChannels);
			page.layout();
			Screen2.app.setForelet(page);
			return;
		} else if (cmd.equals("paymentOK")) {
			// Guards against confirming when no channel was ever selected.
			if (selectedChannel == null) {
				return;
			}
			// ok popup
			showHiddenPopup(
				"短信发送中,请耐心等待返回,或者点击确定隐藏本条提示");
			// Sends with the channel's tag and extra, passing "paymentokok" as the command name
			// that this class handles below.
			cn.com.albetor.ezmap2.j2me.eric.client.core.MessageSender messageSender =
				new cn.com.albetor.ezmap2.j2me.eric.client.core.MessageSender(
					selectedChannel.tag,
					selectedChannel.extra,
					"paymentokok");
			messageSender.start();
			return;
		} else if (cmd.equals("paymentokok")) {
			// Uses the selectedChannel and phone held by this page at the time the command
			// arrives.
			cn.com.albetor.ezmap2.j2me.eric.client.core.MapController.instance.sendPaymentConfirm(selectedChannel, phone);
			return;
		} else if (cmd.equals("backOK")) {
			// No branch here matches "backForelet", so the re-entered call passes it on to
			// handleCommand.
			onCommand(null, "backForelet");
		} else {
			handleCommand(sender, cmd);
		}
	}

	// scrolls the content with the up and down keys
	public final void handleEvent(InputEvent keyboard) {
		// The base handler runs first; this scrolling is skipped while a dialog is open.
		super.handleEvent(keyboard);
		if (dialog != null) {
			return;
		}
		if (keyboard.eventType == 11
			&& keyboard.keyCode > 1
			&& keyboard.keyCode <= 16) {
			int i;
			// When the content fits inside the panel there is nothing to scroll.
			if (contentSlider.getHeight() <= listPanel.getHeight()) {
				return;
			}
			if (keyboard.keyCode == 4) {
				// i is how far the content extends below the panel. It moves up by gapSize, or by
				// only i when that is smaller; for example, y=-10, height 300, panel 200 and
				// gapSize 40 give i=90 and a new y of -50.
				i =
					contentSlider.getY()
						+ contentSlider.getHeight()
						- listPanel.getHeight();
				if (i > 0) {
					contentSlider.setPosition(
						contentSlider.getX(),
						contentSlider.getY()
							- (i - gapSize <= 0 ? i : gapSize));
				}
			} else if (keyboard.keyCode == 2) {
				// Moving down by gapSize is clamped at 0; for example, y=-30 with gapSize 40
				// becomes 0.
				i = contentSlider.getY();
				if (i < 0) {
					contentSlider.setPosition(
						contentSlider.getX(),
						i + gapSize >= 0 ? 0 : contentSlider.getY() + gapSize);
				}
			} else {
				return;
			}
		}
	}
}
