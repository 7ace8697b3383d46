/*
 * Growable byte buffer with separate read and write positions. Writes append big-endian 1 to 4
 * byte integers, packed length prefixes and UTF-8 text at writePos, and the array doubles when it
 * runs out of room. Reads take the same layouts from readPos. Strings and byte arrays are stored
 * as a packed length + 1 followed by the payload, so 0 means null and 1 means empty. Reads check
 * nothing except array bounds, so they must follow the write order exactly.
 */
package cn.com.albetor.j2me.awt;

public final class DataStream
{
    /**
     * Appends the decoded chars of b[first, first + size) to s. Returns false on a truncated
     * sequence, on a missing 10xxxxxx continuation byte, or on a lead byte of 0x80-0xBF or of 0xF0
     * and above; chars decoded before the failure stay in s. Only the 1 to 3 byte forms are read,
     * so each result fits in one char.
     */
    public static boolean decodeUtf8(byte[] b, int first, int size, StringBuffer s)
    {
        try
        {
            int ceil = first + size;
            for (int i = first; i < ceil;)
            {
                int c = b[i] & 0xff;
                int j = c >> 4;
                if (j < 8)
                { // 0xxxxxxx
                    ++i;
                    s.append((char) c);
                }
                else if (j == 12 || j == 13)
                { // 110x xxxx 10xx xxxx
                    i += 2;
                    if (i > ceil)
                    {
                        return false;
                    }
                    byte u2 = b[i - 1];
                    if ((u2 & 0xc0) != 0x80)
                    {
                        return false;
                    }
                    s.append((char) (((c & 0x1f) << 6) | (u2 & 0x3f)));
                }
                else if (j == 14)
                { // 1110 xxxx 10xx xxxx 10xx xxxx
                    i += 3;
                    if (i > ceil)
                    {
                        return false;
                    }
                    byte u1 = b[i - 2];
                    byte u2 = b[i - 1];
                    if ((u1 & 0xc0) != 0x80 || (u2 & 0xc0) != 0x80)
                    {
                        return false;
                    }
                    // Example: E4 B8 AD gives (4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
                    s.append((char) (((c & 0x0f) << 12) | ((u1 & 0x3f) << 6) | (u2 & 0x3f)));
                }
                else
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Counts encoded bytes for the chars at indexes offset up to, but not including, length. Char
     * 0 counts as 2 bytes because it takes the two-byte form, which matches encodeUtf8.
     */
    private static int utf8Length(String value, int offset, int length)
    {
        int total = 0;
        for (int i = offset; i < length; ++i)
        {
            char c = value.charAt(i);
            if (c >= 0x01 && c <= 0x7F)
            { // 0xxxxxxx
                total += 1;
            }
            else if (c > 0x07FF)
            { // 1110 xxxx 10xx xxxx 10xx xxxx
                total += 3;
            }
            else
            { // 110x xxxx 10xx xxxx
                total += 2;
            }
        }
        return total;
    }

    /**
     * Writes exactly the bytes that utf8Length counted, starting at b[index]; the caller must
     * already have made room. Char 0 becomes C0 80, which decodeUtf8 turns back into 0.
     */
    private static void encodeUtf8(String value, int offset, int length,
            byte[] b, int index)
    {
        for (int i = offset; i < length; ++i)
        {
            char c = value.charAt(i);
            if (c >= 0x01 && c <= 0x7F)
            { // 0xxxxxxx
                b[index++] = (byte) c;
            }
            else if (c > 0x07FF)
            { // 1110 xxxx 10xx xxxx 10xx xxxx
                b[index++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
                b[index++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                b[index++] = (byte) (0x80 | (c & 0x3f));
            }
            else
            { // 110x xxxx 10xx xxxx
                b[index++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
                b[index++] = (byte) (0x80 | (c & 0x3f));
            }
        }
    }

    /**
     * Only bytes below writePos are meaningful, and writes keep writePos at or below data.length.
     */
    byte[] data;

    int writePos;

    /**
     * Next byte to read; reads advance it without comparing it to writePos.
     */
    int readPos;

    public DataStream()
    {
        this(32);
    }

    private DataStream(int initialSize)
    {
        data = new byte[initialSize];
        writePos = 0;
        readPos = 0;
    }

    /**
     * Wraps the given array as is, with every byte already readable; the first write that needs
     * more room grows into a new array.
     */
    public DataStream(byte[] data)
    {
        this.data = data;
        writePos = data.length;
        readPos = 0;
    }

    public final int available()
    {
        return writePos - readPos;
    }

    /**
     * 当缓冲区容量不够时，按倍数扩大缓冲区，直到不小于所需的大小
     * 
     * @param required 需要的容量
     */
    private void ensureCapacity(int required)
    {
        int length = data.length;
        if (required <= length)
            return;

        // Example: length 32 with need 100 grows to 128. Only bytes below writePos are kept. A
        // wrapped empty array starts the doubling from 1.
        if (length == 0)
            length = 1;
        while (length < required)
        {
            length *= 2;
        }

        byte[] newData = new byte[length];
        System.arraycopy(data, 0, newData, 0, writePos);
        data = newData;
    }

    /**
     * Copies length bytes starting at readPos; an out-of-range request throws from
     * System.arraycopy before readPos moves.
     */
    public final void readBytes(byte[] b, int offset, int length)
    {
        System.arraycopy(data, readPos, b, offset, length);
        readPos += length;
    }

    public final boolean readBoolean()
    {
        return data[readPos++] != 0;
    }

    public final byte readByte()
    {
        return data[readPos++];
    }

    public final int readUnsignedByte()
    {
        return data[readPos++] & 0xff;
    }

    public final char readChar()
    {
        return (char) readUnsignedShort();
    }

    public final short readShort()
    {
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort()
    {
        int i = readPos;
        readPos += 2;
        byte[] d = data;
        // Big-endian: bytes 0x12 0x34 give 0x1234.
        return ((d[i] & 0xff) << 8) + (d[i + 1] & 0xff);
    }

    public final int readMedium()
    {
        int i = readPos;
        readPos += 3;
        byte[] d = data;
        return ((d[i] & 0xff) << 16) + ((d[i + 1] & 0xff) << 8)
                + (d[i + 2] & 0xff);
    }

    public final int readInt()
    {
        int i = readPos;
        readPos += 4;
        byte[] d = data;
        return ((d[i] & 0xff) << 24) + ((d[i + 1] & 0xff) << 16)
                + ((d[i + 2] & 0xff) << 8) + (d[i + 3] & 0xff);
    }

    /**
     * Reverses writePackedInt by looking at the first byte. 0x80-0xFF means a one-byte value minus
     * 0x80, 0x40-0x7F a two-byte value minus 0x4000, and 0x20-0x3F a four-byte value minus
     * 0x20000000. A first byte below 0x20 returns 0 and consumes nothing.
     */
    private int readPackedInt()
    {
        int u = data[readPos] & 0xff;
        if (u >= 0x80)
        {
            ++readPos;
            return u - 0x80;
        }
        else if (u >= 0x40)
        {
            // Example: bytes 0x41 0x2C read as 0x412C, and subtracting 0x4000 gives 300.
            return readUnsignedShort() - 0x4000;
        }
        else if (u >= 0x20)
        {
            return readInt() - 0x20000000;
        }
        else
        {
            return 0;
        }
    }

    public final byte[] readByteArray()
    {
        // The stored length is size + 1, so a stored 0 gives -1 and the method returns null.
        int length = readPackedInt() - 1;
        if (length < 0)
            return null;

        // Lengths over 409600 bytes return null without consuming the payload, so readPos stays at
        // the start of the payload.
        if (length > 400 * 1024)
        {
            return null;
        }

        byte[] b = new byte[length];
        readBytes(b, 0, length);
        return b;
    }

    public final String readString()
    {
        int length = readPackedInt() - 1;
        if (length < 0)
            return null;
        if (length == 0)
            return "";

        if (length > 400 * 1024)
        {
            return null;
        }

        StringBuffer s = new StringBuffer(length);

        // The decode result is not checked. readPos moves past length bytes either way, so later
        // fields stay aligned even after a malformed string.
        decodeUtf8(data, readPos, length, s);

        readPos += length;

        return s.toString();
    }

    /**
     * 写入当前位置，并更新写入位置
     */
    public final void writeBytes(byte[] data, int offset, int length)
    {
        // Grows to at least exactly the needed size, whereas the fixed-width writers ask for 32
        // bytes beyond writePos.
        if (this.data.length < writePos + length)
        {
            ensureCapacity(writePos + length);
        }
        System.arraycopy(data, offset, this.data, writePos, length);
        writePos += length;
    }

    public final void writeBoolean(boolean value)
    {
        // Asking for 32 bytes instead of 1 lets a run of small writes share one reallocation.
        if (data.length < writePos + 1)
            ensureCapacity(writePos + 32);
        data[writePos++] = (byte) (value ? 1 : 0);
    }

    public final void writeByte(int value)
    {
        if (data.length < writePos + 1)
            ensureCapacity(writePos + 32);
        data[writePos++] = (byte) value;
    }

    public final void writeShort(int value)
    {
        int i = writePos;
        if (data.length < i + 2)
            ensureCapacity(i + 32);
        // High byte first, as readUnsignedShort expects; only the low 16 bits of value are kept.
        data[i] = (byte) (value >>> 8);
        data[i + 1] = (byte) value;
        writePos += 2;
    }

    public final void writeMedium(int value)
    {
        int i = writePos;
        if (data.length < i + 3)
            ensureCapacity(i + 32);
        data[i] = (byte) (value >>> 16);
        data[i + 1] = (byte) (value >>> 8);
        data[i + 2] = (byte) value;
        writePos += 3;
    }

    /**
     * 写入4个byte
     * 
     * <pre>
     *   data[i]   -> (byte)(value >>> 24)
     *   data[i+1] -> (byte)(value >>> 16)
     *   data[i+2] -> (byte)(value >>> 8)
     *   data[i+3] -> (byte)value
     * </pre>
     */
    public final void writeInt(int value)
    {
        int i = writePos;
        if (data.length < i + 4)
            ensureCapacity(i + 32);
        data[i] = (byte) (value >>> 24);
        data[i + 1] = (byte) (value >>> 16);
        data[i + 2] = (byte) (value >>> 8);
        data[i + 3] = (byte) value;
        writePos += 4;
    }

    /**
     * 根据value的大小选用1、2或4个byte写入
     */
    private void writePackedInt(int value)
    {
        // Values below 0x80 take one byte, below 0x4000 two bytes, and below 0x20000000 four
        // bytes. Adding the range's base sets the tag bits that readPackedInt checks. Example: 300
        // becomes 0x412C, written as 0x41 0x2C.
        if (value >= 0x20000000 || value < 0)
            writeByte(0);
        if (value >= 0x00004000)
        {
            writeInt(value += 0x20000000);
        }
        else if (value >= 0x00000080)
        {
            writeShort(value += 0x00004000);
        }
        else
        {
            value += 0x80;
            writeByte(value);
        }
    }

    public final void writeByteArray(byte[] value)
    {
        // A null array writes a zero prefix and no payload, which readByteArray returns as null.
        writePackedBytes(value, 0, value != null ? value.length : 0);
    }

    private void writePackedBytes(byte[] data, int offset, int length)
    {
        if (data == null)
        {
            writePackedInt(0);
            return;
        }

        writePackedInt(length + 1);
        writeBytes(data, offset, length);
    }

    public final void writeString(String value)
    {
        writeUtf8(value, 0, value != null ? value.length() : 0);
    }

    private void writeUtf8(String value, int offset, int length)
    {
        if (value == null)
        {
            writePackedInt(0);
            return;
        }

        // The byte count has to be known before encoding because the length prefix comes before
        // the payload.
        int bytesLength = utf8Length(value, offset, length);
        writePackedInt(bytesLength + 1); // write length of string data.

        int i = writePos;
        if (data.length < i + bytesLength)
            ensureCapacity(i + bytesLength);
        // Encodes straight into data after reserving space, so no temporary array is created.
        encodeUtf8(value, offset, length, data, i);
        writePos += bytesLength;
    }

    /**
     * 从当前读取位置开始，返回所有可用的数据的拷贝
     */
    public final byte[] toByteArray()
    {
        byte[] newData = new byte[writePos - readPos];
        System.arraycopy(data, readPos, newData, 0, newData.length);
        return newData;
    }

    /**
     * Clear all data in the buffer and reset both read and write
     * position to zero.<br/>
     */
    public final void reset()
    {
        // The bytes stay in the array and the array keeps its size; later writes overwrite them.
        writePos = 0;
        readPos = 0;
    }

    /**
     * 以可用数据创建一个新的 DataStream buffer, buffer 中的数据为当前可用数据，长度为
     * available()。
     * 
     * @return a new DataStream buffer.
     */
    public final DataStream slice()
    {
        // The copy starts at readPos, so the new stream's read position 0 lines up with this
        // stream's current one, and its writePos equals available().
        return new DataStream(toByteArray());
    }
}
