package cn.com.albetor.j2me.eric.net;

import cn.com.albetor.ezmap2.j2me.eric.client.core.TextEntry;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.BasePage;
import cn.com.albetor.ezmap2.j2me.eric.client.ui.PayPage;
import cn.com.albetor.j2me.eric.node.Screen2;
import cn.com.albetor.j2me.eric.utils.DataBuffer;

/**
 * Maps negative server transaction codes onto page callbacks, passing the positive code on.
 */
public final class MessageDispatcher {

	/**
	 * Returns false for an unknown code so the caller can handle it; reads happen even when page
	 * is null, keeping the buffer position in step.
	 */
	public final static boolean dispatch(int txType, DataBuffer buf,
			BasePage page) {

		if (txType == -21) {
			String node = buf.readString();
			String id = buf.readString();
			String value = buf.readString();
			if (page != null) {
				page.onDataMessage(node, 21, id, value);
			}
			return true;
		}

		else if (txType == -23) {
			String node = buf.readString();
			// A short count followed by count title/action string pairs.
			int count = buf.readShort();
			String[] titles = new String[count];
			String[] actions = new String[count];
			for (int i = 0; i < titles.length; i++) {
				titles[i] = buf.readString();
				actions[i] = buf.readString();
			}
			if (page != null) {
				page.onDataMessage(node, 23,
						titles, actions);
			}
			return true;
		} else if (txType == -24) {
			String node = buf.readString();
			String key = buf.readString();
			boolean isExp = buf.readBoolean();
			if (page != null) {
				// The flag is boxed because onDataMessage takes objects.
				page.onDataMessage(node, 24,
						key, new Boolean(isExp));
			}
			return true;
		} else if (txType == -31) {
			String node = buf.readString();
			String name = buf.readString();
			if (page != null) {
				page.onMessage(node, 31, "$platform:"
						+ name);
			}
			return true;
		} else if (txType == -25) {
			String node = buf.readString();
			String bg = buf.readString();
			if (page != null)
				page.onMessage(node, 25, bg);
			return true;
		} else if (txType == -26) {
			String node = buf.readString();
			String key = buf.readString();
			if (page != null) {
				// The rest of the buffer is handed over unread for the page to parse.
				page.onDataMessage(node, 26, key,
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
			// Entry count is one byte; each entry is four strings in label, address, tag, extra
			// order.
			int cnt = buf.readByte();
			TextEntry[] payents = new TextEntry[cnt];
			for (int i = 0; i < payents.length; i++) {
				payents[i] = new TextEntry();
				payents[i].label = buf.readString();
				payents[i].address = buf.readString();
				payents[i].tag = buf.readString();
				payents[i].extra = buf.readString();
			}
			PayPage af = new PayPage(appName, needTelphone, span, infoId,
					backId, telURL, sendMoneyURL, payents);
			af.layout();
			// Opens the pay page directly, whether or not a page was passed in.
			Screen2.app.setForelet(af);
			return true;
		} else if (txType == -27) {
			String node = buf.readString();
			if (page != null)
				page.onCommand(node, 27);
			return true;
		} else
			return false;
	}
}
