/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no package serves:
 * only what the suite calls. A phone gives the real one.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
