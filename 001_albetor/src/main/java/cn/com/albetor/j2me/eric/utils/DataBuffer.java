/*
 * Serializes booleans, bytes, shorts, ints and strings into a growable byte array and reads them
 * back in the same order, with multi-byte numbers stored big-endian. Writes append at writePos and
 * enlarge the array by doubling, while reads consume from readPos with no checks beyond what array
 * indexing throws. Strings are stored as a variable-length count of bytes plus one, followed by
 * UTF-8 style bytes, so null and empty strings stay distinct. A buffer can be filled and then
 * copied out with toByteArray(), or it can wrap an existing byte array and be read from the start.
 */
package cn.com.albetor.j2me.eric.utils;

public final class DataBuffer {

    /**
     * Backing array; only bytes from readPos up to writePos hold unread data, and growing replaces
     * this array with a larger one.
     */
    byte[] buf;
    int    writePos;
    int    readPos;

    //utf decode
    private static boolean decodeUtf8(byte[] bytes, int offset, int length, StringBuffer sb) {
        try {
            int end = offset + length;
            while (offset < end) {
                // Dispatch is on the top nibble of the lead byte: 0 to 7 is a single byte, 12 and
                // 13 start two-byte sequences, and 14 starts three-byte ones, while continuation
                // nibbles 8 to 11 and nibble 15 fail.
                int b = bytes[offset] & 0xFF;
                switch (b >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    offset++;
                    sb.append((char) b);
                    break;
                case 12:
                case 13:
                    // 110x xxxx 10xx xxxx
                    offset += 2;
                    // A sequence cut off by end fails, and any characters already appended to sb
                    // stay there.
                    if (offset > end) {
                        return false;
                    }
                    // Example: the bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                    int b2 = bytes[offset - 1];
                    if ((b2 & 0xC0) != 0x80) {
                        return false;
                    }
                    sb.append((char) (((b & 0x1F) << 6) | (b2 & 0x3F)));
                    break;
                case 14:
                    // 1110 xxxx 10xx xxxx 10xx xxxx
                    offset += 3;
                    if (offset > end) {
                        return false;
                    }
                    int b2A = bytes[offset - 2];
                    int b3 = bytes[offset - 1];
                    if ((b2A & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
                        return false;
                    }
                    sb.append((char) (((b & 0x0F) << 12) | ((b2A & 0x3F) << 6) | (b3 & 0x3F)));
                    break;
                default:
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    //utf encode
    private static int utf8Length(String s, int offset, int length) {
        int sum = 0;
        // Bytes per char are 1 for 0x01 to 0x7F, 3 above 0x7FF, and otherwise 2, so char 0 takes
        // two bytes (C0 80) and is never written as a zero byte. i runs from offset up to length,
        // so length acts as an end index.
        for (int i = offset; i < length; i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                sum++;
            } else if (c > 0x07FF) {
                sum += 3;
            } else {
                sum += 2;
            }
        }
        return sum;
    }

    //utf encode
    private static void encodeUtf8(String s, int offset, int length, byte[] bytes, int index) {
        // Must write exactly as many bytes as utf8Length counts, because writeChars reserves only
        // that much space first.
        for (int i = offset; i < length; i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                bytes[index++] = (byte) c;
            } else if (c > 0x07FF) {
                bytes[index++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                bytes[index++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                bytes[index++] = (byte) (0x80 | (c & 0x3F));
            } else {
                bytes[index++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                bytes[index++] = (byte) (0x80 | (c & 0x3F));
            }
        }
    }

    public DataBuffer() {
        this(32);
    }

    private DataBuffer(int capacity) {
        buf = new byte[capacity];
        writePos = 0;
        readPos = 0;
    }

    /**
     * Wraps the given array itself and marks all of it as written, so remaining() starts at
     * data.length.
     */
    public DataBuffer(byte[] data) {
        buf = data;
        writePos = buf.length;
        readPos = 0;
    }

    public final int remaining() {
        return writePos - readPos;
    }

    public final byte[] getBuffer() {
        return buf;
    }

    private void grow(int length) {
        int currentCapacity = buf.length;
        if (length <= currentCapacity) {
            return;
        }

        int newCapacity = currentCapacity;
        // Doubles the current capacity until it reaches length; for example, a capacity of 32 that
        // must hold 70 bytes becomes 64, then 128.
        while (newCapacity < length) {
            newCapacity *= 2;
        }

        byte[] b = new byte[newCapacity];
        // Only the written prefix is copied, so bytes beyond writePos do not carry over.
        System.arraycopy(buf, 0, b, 0, writePos);
        buf = b;
    }

    public final void readBytes(byte[] buffer, int pos, int length) {
        System.arraycopy(buf, readPos, buffer, pos, length);
        readPos += length;
    }

    public final boolean readBoolean() {
        return (buf[readPos++] != 0) ? true : false;
    }

    public final byte readByte() {
        return buf[readPos++];
    }

    public final short readShort() {
        // Sign-extends the result, so the bytes FF FE read as -2.
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort() {
        int readAt = readPos;
        readPos += 2;
        return (((buf[readAt] & 0xFF) << 8) + (buf[readAt + 1] & 0xFF));
    }

    public final int readInt() {
        int readAt = readPos;
        readPos += 4;
        return (((buf[readAt] & 0xFF) << 24) + ((buf[readAt + 1] & 0xFF) << 16)
                + ((buf[readAt + 2] & 0xFF) << 8) + (buf[readAt + 3] & 0xFF));
    }

    private int readVarInt() {
        int currentByte;
        // A lead byte of 0x80 or more holds a one-byte value of 0 to 0x7F. A lead byte from 0x40
        // to 0x7F starts a two-byte value, and one from 0x20 to 0x3F starts a four-byte value,
        // each with its prefix subtracted. For example, 40 C8 decodes to 0x40C8 - 0x4000 = 200.
        if ((currentByte = buf[readPos] & 0xFF) >= 0x80) {
            readPos += 1;
            return (currentByte - 0x80);
        } else if (currentByte >= 0x40) {
            return (readUnsignedShort() - 0x4000);
        } else if (currentByte >= 0x20) {
            return (readInt() - 0x20000000);
        } else {
            // A lead byte below 0x20 yields 0 and leaves readPos where it was.
            return 0;
        }
    }

    public final String readString() {
        // The stored count is the number of bytes plus one: 0 means null, 1 means an empty string,
        // and 3 means two bytes follow.
        int length = readVarInt() - 1;
        if (length < 0) {
            // null string
            return null;
        } else if (length == 0) {
            return "";
        } else if (length > 409600) {
            // UTF chars overflow
            return null;
        }

        // readPos then moves past the declared byte count, whatever decodeUtf8 managed to decode.
        StringBuffer sb = new StringBuffer(length);
        decodeUtf8(this.buf, readPos, length, sb);
        readPos += length;
        return sb.toString();
    }

    public final void writeBoolean(boolean b) {
        if (buf.length < writePos + 1) {
            // Growing to writePos + 32 leaves room for several more small writes before the array
            // must be copied again.
            grow(writePos + 32);
        }
        buf[writePos++] = (byte) (b ? 0x01 : 0x00);
    }

    public final void writeByte(int b) {
        if (buf.length < writePos + 1) {
            grow(writePos + 32);
        }
        buf[writePos++] = (byte) b;
    }

    public final void writeShort(int s) {
        final int writeAt = writePos;
        if (buf.length < writePos + 2) {
            grow(writePos + 32);
        }

        buf[writeAt] = (byte) (s >>> 8);
        buf[writeAt + 1] = (byte) s;
        writePos += 2;
    }

    public final void writeInt(int i) {
        final int writeAt = writePos;
        if (buf.length < writePos + 4) {
            grow(writePos + 32);
        }

        buf[writeAt] = (byte) (i >>> 24);
        buf[writeAt + 1] = (byte) (i >>> 16);
        buf[writeAt + 2] = (byte) (i >>> 8);
        buf[writeAt + 3] = (byte) i;
        writePos += 4;
    }

    private void writeVarInt(int i) {
        if (i >= 0x20000000 || i < 0) {
            //zero marker byte
            writeByte(0);
        }
        // The thresholds mirror readVarInt: below 0x80 the value takes one byte with the top bit
        // set, below 0x4000 two bytes starting with bits 01, and larger values four bytes starting
        // with 001. For example, 5 is written as 0x85.
        if (i >= 0x4000) {
            //4 bytes
            writeInt(i + 0x20000000);
        } else if (i >= 0x80) {
            //2 bytes
            writeShort(i + 0x4000);
        } else {
            //1 byte
            writeByte(i + 0x80);
        }
    }

    public final void writeString(String s) {
        writeChars(s, 0, s != null ? s.length() : 0);
    }

    private void writeChars(String s, int offset, int length) {
        if (s == null) {
            writeVarInt(0);
            return;
        }

        int byteLength = utf8Length(s, offset, length);
        // The prefix is written before the space check, so the check below covers only the
        // character bytes; for example, "ab" is written as 0x83 then 61 62.
        writeVarInt(byteLength + 1);

        final int writeAt = writePos;
        if (buf.length < writePos + byteLength) {
            grow(writePos + byteLength);
        }

        encodeUtf8(s, offset, length, buf, writeAt);
        writePos += byteLength;
    }

    public final byte[] toByteArray() {
        // Copies only the unread range, so a buffer that has only been written to yields exactly
        // the bytes written.
        byte[] b = new byte[(writePos - readPos)];
        System.arraycopy(buf, readPos, b, 0, b.length);
        return b;
    }

    public final void reset() {
        // Keeps the array and its capacity; old bytes are overwritten by later writes.
        writePos = 0;
        readPos = 0;
    }

}
