/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no package serves:
 * only what the suite calls. A phone gives the real one.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);

	String getPayloadText();
}
