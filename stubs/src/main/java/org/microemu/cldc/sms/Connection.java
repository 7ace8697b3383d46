/*
 * Stand-in for the phone's SMS: MicroEmulator opens "sms://" through this
 * class. Each message sent is recorded (SENT) and printed, never sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	/** Each message sent, as "address text". */
	public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

	private String url;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection conn = new Connection();
		conn.url = name;
		return conn;
	}

	public Message newMessage(String type) {
		// Any type but text throws IllegalArgumentException in this stub, unlike JSR-120, where
		// MessageConnection.newMessage also makes binary messages.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text(url);
	}

	public void send(Message msg) throws IOException {
		String line = msg.getAddress() + " " + ((TextMessage) msg).getPayloadText();
		SENT.add(line);
		System.out.println("SMS " + line);
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private final String address;
		private String text;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
