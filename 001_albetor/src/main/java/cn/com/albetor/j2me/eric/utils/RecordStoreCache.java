/*
 * Stores byte arrays under string keys in one RMS record store. Record 1 holds an index, and the
 * value for the key at index i lives in record i + 2. The index is a short key count followed by,
 * for each key, its string and an int length, all encoded with DataBuffer. open() loads the index
 * and trims surplus records, get() reads a value, and put() either overwrites an existing key's
 * record or adds the key to the index and appends a new record.
 */
package cn.com.albetor.j2me.eric.utils;

import javax.microedition.rms.RecordStore;

public final class RecordStoreCache {

    RecordStore           store;
    /**
     * keys and lengths are parallel arrays, and position i in both describes the value held in
     * record i + 2.
     */
    String[]              keys                                 = StringUtil.EMPTY;

    int[]                 lengths                              = Sorter.EMPTY;

    /**
     * Number of records taken to exist, including the index record; appendRecord increments it
     * before attempting the add.
     */
    int                   recordCount;

    private int indexOfKey(String key) {
        for (int i = keys.length - 1; i >= 0; i--) {
            if (key.equals(keys[i])) {
                return i;
            }
        }
        return -1;
    }

    public final void open(String storeName) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            store.getSize();
            store.getSizeAvailable();
            int count = store.getNumRecords();

            recordCount = 0;
            if (count > 0) {
                // Record 1 is the index, and its key count is read as an unsigned short.
                DataBuffer buffer = new DataBuffer(store.getRecord(1));
                if (buffer.remaining() > 0) {
                    int len = buffer.readUnsignedShort();
                    String[] newKeys = new String[len];
                    int[] newLengths = new int[len];
                    for (int i = 0; i < len; i++) {
                        newKeys[i] = buffer.readString();
                        newLengths[i] = buffer.readInt();
                    }
                    keys = newKeys;
                    lengths = newLengths;
                }
                recordCount = count;
                // Records beyond the index record plus one per key are deleted from the top down;
                // for example, 3 keys and 6 records removes records 6 and 5, leaving 4.
                while (recordCount - 1 > keys.length) {
                    store.deleteRecord(recordCount--);
                }
            } else {
                keys = StringUtil.EMPTY;
                lengths = Sorter.EMPTY;
            }
        } catch (Exception ex) {
            // Any error while opening, such as an unreadable index, deletes the whole store.
            deleteStore();
        }
    }

    public final byte[] get(String key) {
        int index = 0;
        index = indexOfKey(key);
        if (index < 0) {
            return null;
        } else if (lengths[index] < 0) {
            //value size must be positive
            return null;
        }
        try {
            // Record ids are offset by two because they start at 1 and record 1 is the index; a
            // failed read returns null.
            return store.getRecord(index + 2);
        } catch (Exception ex) {
            return null;
        }
    }

    public final boolean put(String key, byte[] value) {
        return putInternal(key, value, 0, value.length);
    }

    private boolean putInternal(String key, byte[] value, int offset, int length) {
        // Refuses to write when the index lists keys but the store holds no more records than
        // keys, because the value records would then not line up with their index positions.
        if (keys.length > 0 && recordCount <= keys.length) {
            return false;
        }

        int index = indexOfKey(key);

        // For a new key the index is written first and the value appended after it, so on an empty
        // store the index becomes record 1 and the first value becomes record 2.
        if (index < 0) {
            String[] newKeys = new String[keys.length + 1];
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            newKeys[keys.length] = key;
            keys = newKeys;

            int[] newLengths = new int[lengths.length + 1];
            System.arraycopy(lengths, 0, newLengths, 0, lengths.length);
            newLengths[lengths.length] = length;
            lengths = newLengths;

            writeIndex(new DataBuffer());
            appendRecord(value, offset, length);
        } else {
            // For an existing key the record is overwritten in place, and the index is not
            // rewritten.
            writeRecord(index + 2, value, offset, length);
        }
        return true;
    }

    private void writeRecord(int id, byte[] value, int offset, int length) {
        try {
            store.setRecord(id, value, offset, length);
        } catch (Exception ex) {
        }
    }

    private void appendRecord(byte[] value, int offset, int length) {
        recordCount++;
        try {
            store.addRecord(value, offset, length);
        } catch (Exception ex) {
        }
    }

    public final void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            store = null;
        } catch (Exception ex) {
        }
    }

    private void deleteStore() {
        try {
            if (store != null) {
                String name = store.getName();
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
            }
            store = null;
        } catch (Exception ex) {
        }
    }

    private void writeIndex(DataBuffer buffer) {
        buffer.reset();
        buffer.writeShort(keys.length);
        for (int i = 0; i < keys.length; i++) {
            buffer.writeString(keys[i]);
            buffer.writeInt(lengths[i]);
        }
        // Once any record exists, the index overwrites record 1; otherwise it is appended and
        // becomes record 1.
        if (recordCount > 0) {
            writeRecord(1, buffer.getBuffer(), buffer.readPos, buffer.writePos);
        } else {
            appendRecord(buffer.getBuffer(), buffer.readPos, buffer.writePos);
        }
    }

}
