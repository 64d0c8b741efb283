/*
 * Keeps string values in numbered records of one MIDP record store, opening it for each save or
 * load and closing it afterwards. ensureRecord runs first and adds a placeholder "0" to an empty
 * store, so record 1 exists. Exceptions are swallowed, and loads fall back to "0".
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    private static RecordStore store = null;

    /**
     * Closes any store already held, so the static field only ever refers to one open store.
     */
    private static boolean open()
    {
        if(store != null)
        {
            close();
        }
        boolean state;
        try
        {
            store = RecordStore.openRecordStore("D139083B", true);
            state = true;
        }
        catch(Exception ex)
        {
            state = false;
        }
        return state;
    }

    private static void close()
    {
        try
        {
            store.closeRecordStore();
            store = null;
        }
        catch(Exception ex)
        {
        }
    }

    private static boolean ensureRecord()
    {
        boolean ready = false;
        open();
        try
        {
            // Record IDs start at 1, so this placeholder becomes record 1.
            if(store.getNumRecords() < 1)
            {
                store.addRecord("0".getBytes(), 0, 1);
            }
            ready = true;
        }
        catch(Exception ex)
        {
            close();
        }
        return ready;
    }

    public static void saveRecord(int recordId, String value)
    {
        if(!ensureRecord())
        {
            return;
        }
        try
        {
            // If recordId was never added, setRecord throws and the value is dropped without
            // notice.
            store.setRecord(recordId, value.getBytes(), 0, value.getBytes().length);
        }
        catch(Exception ex)
        {
        }
        close();
    }

    public static String loadRecord(int recordId)
    {
        if(!ensureRecord())
        {
            return "0";
        }
        String value = "";
        try
        {
            byte[] bytes = store.getRecord(recordId);
            for(int k = 0; k < bytes.length;)
            {
                // Each byte is cast straight to char, so bytes above 0x7F become chars from U+FF80
                // upward rather than decoded text.
                value += (char)bytes[k];
                k++;
            }

        }
        catch(Exception ex)
        {
            close();
            return "0";
        }
        close();
        if(value.length() < 1)
        {
            return "0";
        } else
        {
            return value;
        }
    }
}
