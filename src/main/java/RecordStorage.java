import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Persistent storage backed by a named RMS record store.
 */
public class RecordStorage {
    /**
     * Static fields, so every RecordStorage instance shares one store handle and the most recently
     * given name.
     */
    private static RecordStore store;
    private static String storeName;

    /**
     * Constructor with store name
     * @param name Record store name
     */
    public RecordStorage(String name){
    	storeName = name;
    }

    /**
     * Save int array to record store
     * @param saveWhat Array of integers to save
     * @param record Record ID
     * @return true if an existing record was overwritten
     */
    public boolean saveInts(int[] saveWhat, int record){
        int count;
        byte data[];
        if((count = saveWhat.length) <= 0)
            return false;
        // Four bytes per int, so five values make a 20-byte record.
        data = new byte[4 * count];
        for(int i = 0; i < count; i++)
            packInt(saveWhat[i], data, 4 * i);
        try {
            store = RecordStore.openRecordStore(storeName, false);
            store.setRecord(record, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch(RecordStoreNotFoundException _ex) {
            try {
                if(store != null) {
                    try {
                        store.closeRecordStore();
                    }
                    catch(RecordStoreException _ex2) { }
                    store = null;
                }
                int r = 0;
                store = RecordStore.openRecordStore(storeName, true);
                // Add records until the requested record ID exists
                while(r < record)
                    r = store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            catch (RecordStoreException ex){
                ex.printStackTrace();
                return false;
            }
            // After creating records the method still returns false, because nothing existing was
            // overwritten.
            return false;
        } 
        catch (InvalidRecordIDException ex){
            try {
                if(store != null) {
                    try {
                        store.closeRecordStore();
                    }
                    catch(RecordStoreException _ex2) { }
                    store = null;
                }
                int r = 0;
                store = RecordStore.openRecordStore(storeName, true);
                // Same filling loop as for a missing store: adds copies of data until the
                // requested ID exists.
                while(r < record)
                    r = store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            catch (RecordStoreException ex1){
                ex1.printStackTrace();
                return false;
            }
            return false;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
	
    /**
     * Load int array from record store
     * @param loadTo Array to load data into
     * @param record Record ID
     * @return true if successful
     */
    public boolean loadInts(int[] loadTo, int record){
    	int count;
        byte[] data;
        if((count = loadTo.length) <= 0 )
            return false;
        try {
            // Opens without creating, so a missing store gives false rather than an empty store.
            store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(record);
            store.closeRecordStore();
            // Reads loadTo.length ints; a record shorter than 4 * count bytes throws an unchecked
            // index exception that this catch does not handle.
            for(int i = 0; i < count; i++)
                loadTo[i] = unpackInt(data, 4 * i);

            return true;
        }
        catch(RecordStoreException _ex){
            // getRecord may fail after the store was opened, so it is closed again
            try {
                store.closeRecordStore();
            }
            catch(Exception _ex2) { }
            return false;
        }
    }

    /**
     * Pack int to byte array (little-endian)
     */
    private void packInt(int value, byte saveTo[], int offset){
        for(int i = 0; i < 4; i++)
        {
            // Lowest byte goes first, so 0x01020304 is stored as 04 03 02 01.
            saveTo[offset] = (byte)(value & 0xff);
            value >>= 8;
            offset++;
        }
    }

    /**
     * Unpack int from byte array (little-endian)
     */
    private int unpackInt(byte loadFrom[], int offset){
        int v = 0;
        // Starts at the highest byte and walks down, rebuilding what packInt wrote.
        offset += 3;
        for(int i = 0; i < 4; i++)
        {
            // Masking with 0xff stops sign extension of negative bytes.
            v = v << 8 | loadFrom[offset] & 0xff;
            offset--;
        }
        return v;
    }

    /**
     * Save byte array to record store
     * @param saveWhat Byte array to save
     * @param record Record ID
     * @return true if an existing record was overwritten
     */
    public boolean saveBytes(byte[] saveWhat, int record){
        try {
            store = RecordStore.openRecordStore(storeName, false);
            store.setRecord(record, saveWhat, 0, saveWhat.length);
            store.closeRecordStore();
            return true;
        }
        catch(RecordStoreNotFoundException _ex) {
            try {
                if(store != null) {
                    try {
                        store.closeRecordStore();
                    }
                    catch(RecordStoreException _ex2) { }
                    store = null;
                }
                int r = 0;
                store = RecordStore.openRecordStore(storeName, true);
                // An empty saveWhat is not rejected here, unlike saveInts; filler records get the
                // same bytes.
                while(r < record)
                    r = store.addRecord(saveWhat, 0, saveWhat.length);
                store.closeRecordStore();
            }
            catch (RecordStoreException ex){
                ex.printStackTrace();
                return false;
            }
            return false;
        } 
        catch (InvalidRecordIDException ex){
            try {
                if(store != null) {
                    try {
                        store.closeRecordStore();
                    }
                    catch(RecordStoreException _ex2) { }
                    store = null;
                }
                int r = 0;
                store = RecordStore.openRecordStore(storeName, true);
                while(r < record)
                    r = store.addRecord(saveWhat, 0, saveWhat.length);
                store.closeRecordStore();
            }
            catch (RecordStoreException ex1){
                ex1.printStackTrace();
                return false;
            }
            return false;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Load byte array from record store
     * @param loadTo Array to load data into
     * @param record Record ID
     * @return true if successful
     */
    public boolean loadBytes(byte[] loadTo, int record){
        int count;
        byte[] data;
        if((count = loadTo.length) <= 0 )
            return false;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(record);
            store.closeRecordStore();
            // Copies loadTo.length bytes; a longer target than the stored record fails with an
            // unchecked index exception.
            for(int i = 0; i < count; i++)
                loadTo[i] = data[i];

            return true;
        }
        catch(RecordStoreException _ex){
            // getRecord may fail after the store was opened, so it is closed again
            try {
                store.closeRecordStore();
            }
            catch(Exception _ex2) { }
            return false;
        }
    }
}
