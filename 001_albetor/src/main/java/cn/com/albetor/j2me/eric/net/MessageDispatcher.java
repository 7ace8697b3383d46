/*
 * Decodes a server message of a given negative type from the buffer and forwards its fields to the
 * current page. The page gets the matching positive tag, for example -23 becomes 23. Fields are
 * read even when page is null, so the buffer still moves past the message. Type -102 opens a
 * payment page directly. It returns false for unknown types, so the caller can handle those
 * itself.
 */
package cn.com.albetor.j2me.eric.net;

import cn.com.albetor.ezmap2.j2me.eric.client.core.TextEntry;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.BasePage;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.PayPage;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DataBuffer;

public final class MessageDispatcher {

	public final static boolean dispatch(int txType, DataBuffer buf,
			BasePage page) {

		// Reads three strings in order: title, content and separator.
		if (txType == -21) {
			String title = buf.readString();
			String content = buf.readString();
			String separator = buf.readString();
			if (page != null) {
				page.onDataMessage(title, 21, content, separator);
			}
			return true;
		}

		else if (txType == -23) {
			String title = buf.readString();
			// A short count followed by count title/action string pairs.
			int count = buf.readShort();
			String[] titles = new String[count];
			String[] actions = new String[count];
			for (int i = 0; i < titles.length; i++) {
				titles[i] = buf.readString();
				actions[i] = buf.readString();
			}
			if (page != null) {
				page.onDataMessage(title, 23,
						titles, actions);
			}
			return true;
		} else if (txType == -24) {
			String node = buf.readString();
			String key = buf.readString();
			boolean isExp = buf.readBoolean();
			if (page != null) {
				page.onDataMessage(node, 24,
						key, new Boolean(isExp));
			}
			return true;
		} else if (txType == -31) {
			String tip = buf.readString();
			String url = buf.readString();
			if (page != null) {
				page.onMessage(tip, 31, "$platform:"
						+ url);
			}
			return true;
		} else if (txType == -25) {
			String title = buf.readString();
			String command = buf.readString();
			if (page != null)
				page.onMessage(title, 25, command);
			return true;
		} else if (txType == -26) {
			String title = buf.readString();
			String command = buf.readString();
			if (page != null) {
				// The buffer is passed on unread after the two strings, so the page consumes the
				// rest of this message itself.
				page.onDataMessage(title, 26, command,
						buf);
			}
			return true;
		}

		else if (txType == -102) {
			String appName = buf.readString();
			boolean needTelphone = buf.readBoolean();
			String span = buf.readString();
			String infoId = buf.readString();
			String backId = buf.readString();
			String telURL = buf.readString();
			String sendMoneyURL = buf.readString();
			// The entry count is a single byte, unlike the short count used by type -23. Each
			// entry then reads four strings in a fixed order.
			int cnt = buf.readByte();
			TextEntry[] payents = new TextEntry[cnt];
			for (int i = 0; i < payents.length; i++) {
				payents[i] = new TextEntry();
				payents[i].label = buf.readString();
				payents[i].address = buf.readString();
				payents[i].tag = buf.readString();
				payents[i].extra = buf.readString();
			}
			// Unlike the other types this one ignores page, lays out a new PayPage and makes it
			// the foreground element.
			PayPage af = new PayPage(appName, needTelphone, span, infoId,
					backId, telURL, sendMoneyURL, payents);
			af.layout();
			Screen2.app.setForelet(af);
			return true;
		} else if (txType == -27) {
			String message = buf.readString();
			if (page != null)
				page.onCommand(message, 27);
			return true;
		} else
			return false;
	}
}
