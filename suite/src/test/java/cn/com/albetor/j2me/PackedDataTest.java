package cn.com.albetor.j2me;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.com.albetor.j2me.awt.DataStream;
import cn.com.albetor.j2me.eric.utils.DataBuffer;

/**
 * The packed strings that the servers' replies carry: length + 1 in 1, 2 or 4 bytes (0 = null),
 * then modified UTF-8; DataBuffer (part 001) and DataStream (part 002) read them alike.
 */
public class PackedDataTest {
	static String text(int length, char c) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) {
			s.append(c);
		}
		return s.toString();
	}

	@Test
	public void lengthWidthsRoundTrip() {
		// lengths + 1 of 127 fit in one byte, 128 take two, 0x4000 take four
		String[] values = { null, "", "ab", text(126, 'a'), text(127, 'a'), text(0x3FFE, 'a'), text(0x3FFF, 'a'), "北京 路\u0000" };
		int[] heads = { 1, 1, 1, 1, 2, 2, 4, 1 };
		for (int i = 0; i < values.length; i++) {
			DataBuffer b = new DataBuffer();
			b.writeString(values[i]);
			b.writeShort(-11012);
			DataStream s = new DataStream();
			s.writeString(values[i]);
			s.writeShort(-11012);
			int bytes = values[i] == null ? 0 : values[i].getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
			if (values[i] != null && values[i].indexOf('\u0000') >= 0) {
				bytes++; // char 0 takes two bytes in modified UTF-8
			}
			assertEquals(values[i], heads[i] + bytes + 2, b.toByteArray().length);
			assertArrayEquals(b.toByteArray(), s.toByteArray());
			DataBuffer rb = new DataBuffer(b.toByteArray());
			assertEquals(values[i], rb.readString());
			assertEquals(-11012, rb.readShort());
			DataStream rs = new DataStream(s.toByteArray());
			assertEquals(values[i], rs.readString());
			assertEquals(-11012, rs.readShort());
		}
	}
}
