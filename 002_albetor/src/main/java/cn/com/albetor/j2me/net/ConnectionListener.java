/*
 * Callback through which a channel hands over each received response.
 */
package cn.com.albetor.j2me.net;

import cn.com.albetor.j2me.awt.DataStream;

public interface ConnectionListener {
	  void onReceived(BaseChannel channel, DataStream response);
}
