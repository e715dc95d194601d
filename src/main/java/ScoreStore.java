import javax.microedition.rms.RecordStore;

// keeps the game's save string in the host's record store: one store, one record
class ScoreStore
{
    static final String STORE_NAME = "ChicagoWars";

    // gives the saved string, or null while nothing has been saved
    static String load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try
            {
                if(store.getNumRecords() == 0)
                    return null;
                byte data[] = store.getRecord(1);
                return data == null ? "" : new String(data, "UTF-8");
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    // replaces the saved string
    static void save(String s)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try
            {
                byte data[] = s.getBytes("UTF-8");
                if(store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
