/*
 * Part of the stand-in for the map server that can't be had: writes replies in
 * the byte layout that part 001's DataBuffer reads (big-endian; strings as a
 * packed length+1 then modified UTF-8, 0 = null).
 */
package standin;

import java.io.ByteArrayOutputStream;

/** A reply body for Ezmap2MIDlet, written the way its DataBuffer reads it. */
public final class Wire {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public Wire writeByte(int b) {
		out.write(b);
		return this;
	}

	public Wire writeBoolean(boolean b) {
		return writeByte(b ? 1 : 0);
	}

	public Wire writeShort(int s) {
		out.write(s >>> 8);
		out.write(s);
		return this;
	}

	public Wire writeInt(int i) {
		out.write(i >>> 24);
		out.write(i >>> 16);
		out.write(i >>> 8);
		out.write(i);
		return this;
	}

	public Wire writeBytes(byte[] b) {
		out.write(b, 0, b.length);
		return this;
	}

	/** A pixel coordinate as the client's signed short; fails loudly rather than wrap. */
	public Wire writeCoord(int v) {
		if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) {
			throw new IllegalArgumentException("coordinate out of short range: " + v);
		}
		return writeShort(v);
	}

	/** 1 byte 0x80+v below 0x80, 2 bytes 0x4000+v below 0x4000, else 4 bytes 0x20000000+v. */
	private void writePacked(int v) {
		if (v >= 0x4000) {
			writeInt(v + 0x20000000);
		} else if (v >= 0x80) {
			writeShort(v + 0x4000);
		} else {
			writeByte(v + 0x80);
		}
	}

	/** Packed (byte length + 1), then modified UTF-8 (char 0 as C0 80); null is a packed 0. */
	public Wire writeString(String s) {
		if (s == null) {
			writePacked(0);
			return this;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0x0001 && c <= 0x007F) {
				b.write(c);
			} else if (c > 0x07FF) {
				b.write(0xE0 | ((c >> 12) & 0x0F));
				b.write(0x80 | ((c >> 6) & 0x3F));
				b.write(0x80 | (c & 0x3F));
			} else {
				b.write(0xC0 | ((c >> 6) & 0x1F));
				b.write(0x80 | (c & 0x3F));
			}
		}
		writePacked(b.size() + 1);
		return writeBytes(b.toByteArray());
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
