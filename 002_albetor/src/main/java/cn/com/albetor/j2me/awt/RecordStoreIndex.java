/*
 * Looks up records in a RecordStore by name, using the parallel arrays names and recordIds; a
 * negative id marks a name that has no record. The arrays start empty and the store starts null,
 * so lookups return null until both are filled.
 */
package cn.com.albetor.j2me.awt;

import javax.microedition.rms.RecordStore;

public final class RecordStoreIndex
{
    RecordStore store;

    String[] names;

    int[] recordIds;

    public RecordStoreIndex()
    {
        this.names = new String[0];
        this.recordIds = new int[0];
    }

    private int indexOf(String name)
    {
        // Searches from the end, so when a name appears more than once its last entry wins.
        for (int i = names.length - 1; i >= 0; --i)
        {
            if (name.equals(names[i]))
                return i;
        }
        return -1;
    }

    public final byte[] readRecord(String name)
    {
        int index = indexOf(name);
        if (index < 0)
            return null;

        int recordId = recordIds[index];
        if (recordId < 0)
            return null;

        try
        {
            // Record 1 holds the index, so entry i's record is i + 2; recordIds[i] only tells
            // whether it has one.
            return store.getRecord(index + 2);
        }
        catch (Exception e)
        {
            // Any failure in the store, including an unset store, results in null.
            return null;
        }
    }
}
