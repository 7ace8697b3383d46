/*
 * Contract for the HTTP and socket transports: ConnectionManager binds one, sets its query,
 * connects when needed, then sends. isRunning decides whether failures are shown to the user.
 */
package cn.com.albetor.j2me.eric.net;

import cn.com.albetor.ezmap2.j2me.eric.client.core.MapController;

public interface Transport {

	public void connect() throws Exception;

	public void setQuery(String query);

	public void send(byte[] data, boolean saveRecord) throws Exception;

	public boolean isConnected();

	public void disconnect() throws Exception;

	public boolean isRunning();

	public void bind(MapController controller, ConnectionManager manager,
			int transportMode);
}
