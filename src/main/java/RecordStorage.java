import java.util.Vector;

import javax.microedition.rms.RecordStore;

// Simple record store wrapper for reading, updating, and persisting key/value data.
public class RecordStorage {
    
    public static String storeName = "RMS-PB-V500-A";
    /**
     * keys and values are parallel; index i in both is entry i and matches pair i in the store.
     */
    public static Vector keys = new Vector();
    public static Vector values = new Vector();
 
    // Sets the record store name to use for persistence.
    public static void setStoreName(String name) {
        storeName = name;
    }
 
    // Returns whether the record store exists on the device.
    public static boolean storeExists() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) return false;
        
        for (int i = 0; i < stores.length; i++) {
            if (storeName.equals(stores[i])) {
                return true;
            }
        }
        return false;
    }
 
    // Loads stored key/value pairs into memory.
    public static boolean load() {
        if (!storeExists()) return false;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int recordCount = store.getNumRecords();
            
            // With an odd record count the last unpaired record is ignored.
            for (int i = 0; i < recordCount >> 1; i++) {
                String key = new String(store.getRecord((i << 1) + 0 + 1));
                byte[] value = store.getRecord((i << 1) + 1 + 1);
                putBytes(key, value);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            return false;
        }
        return true;
    }
 
    // Writes all key/value pairs, overwriting existing records and appending new ones.
    public static void saveAll() {
        byte[] bytes = null;
        byte[] value = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int recordCount = store.getNumRecords();
            
            // The first recordCount/2 entries overwrite stored pairs by position and the rest are
            // appended. This is correct only while memory order matches store order.
            for (int i = 0; i < recordCount / 2; i++) {
                bytes = ((String) keys.elementAt(i)).getBytes();
                value = (byte[]) values.elementAt(i);
                store.setRecord(i * 2 + 0 + 1, bytes, 0, bytes.length);
                store.setRecord(i * 2 + 1 + 1, value, 0, value.length);
            }
            for (int i = 0; i < keys.size() - recordCount / 2; i++) {
                bytes = ((String) keys.elementAt(i + recordCount / 2)).getBytes();
                value = (byte[]) values.elementAt(i + recordCount / 2);
                store.addRecord(bytes, 0, bytes.length);
                store.addRecord(value, 0, value.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }
 
    // Rewrites the stored record pair for a single key already present in the store.
    public static void saveKey(String p_key) {
        byte[] bytes = null;
        byte[] value = null;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int recordCount = store.getNumRecords();
            // Only entries whose index is below the stored pair count are written; a key added
            // since the last saveAll is not saved here.
            for (int i = 0; i < recordCount / 2; i++) {
                // The comparison does not lower-case p_key, and stored keys are lower case, so a
                // mixed-case name never matches.
                if (keys.elementAt(i).equals(p_key)) {
                    bytes = ((String) keys.elementAt(i)).getBytes();
                    value = (byte[]) values.elementAt(i);
                    store.setRecord(i * 2 + 0 + 1, bytes, 0, bytes.length);
                    store.setRecord(i * 2 + 1 + 1, value, 0, value.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }
 
    // Finds the stored value for a key, or null if not present.
    public static byte[] findValue(String key) {
        // Lookups ignore case because putBytes also lower-cases keys.
        key = key.toLowerCase();
        for (int i = 0; i < keys.size(); i++)
            if (((String) keys.elementAt(i)).equals(key))
                return (byte[]) values.elementAt(i);
        return null;
    }
 
    // Reads and decodes a string value for the given key.
    public static String getString(String key) {
        byte[] bytes;
        if ((bytes = findValue(key)) != null)
            return new String(bytes);
        else
            return null; 
    }
 
    // Reads and decodes an integer value with a simple checksum validation.
    public static int getInt(String key) {
        byte[] bytes;
        if ((bytes = findValue(key)) != null) {
            int b1, b2, b3, b4;

            // Turns each signed byte into 0 to 255; fewer than 5 bytes, as from putString, throws
            // ArrayIndexOutOfBoundsException.
            b1 = bytes[0]>=0?bytes[0]:bytes[0]+256;
            b2 = bytes[1]>=0?bytes[1]:bytes[1]+256;
            b3 = bytes[2]>=0?bytes[2]:bytes[2]+256;
            b4 = bytes[3]>=0?bytes[3]:bytes[3]+256;
            
            // The sum ranges from 66 to 126, so the stored byte is never negative. For example, 1
            // gives bytes 0,0,0,1 and 15+64+32+14 = 125.
            int crc = 15-(b1&0xF) + 64-(b2&0xF) + 32-(b3&0xF) + 15-(b4&0xF);
            
            int crc_read = bytes[4]>=0?bytes[4]:bytes[4]+256;

            if (crc != crc_read) {
            	System.out.println("CRC-fail in variable '" + key + "'");
                // A mismatch reads as 0, the same as a missing key.
                return 0;
            }

            // Big-endian reassembly; b1<<24 restores the sign of negative values.
            return (b1<<24) + (b2<<16) + (b3<<8) + (b4<<0);
        } else {
            return 0;
        }
    }
 
    public static void putString(String key, String value) {
        byte[] bytes;
        bytes = value.getBytes();
        putBytes(key, bytes);
    }
 
    // Encodes and stores an integer value with a simple checksum.
    public static void putInt(String key, int value) {
        byte b1, b2, b3, b4, crc;
        b1 = (byte)((value >> 24) & 0xFF);
        b2 = (byte)((value >> 16) & 0xFF);
        b3 = (byte)((value >>  8) & 0xFF);
        b4 = (byte)((value >>  0) & 0xFF);
        
        // Must use the same formula as getInt, or every stored int reads back as 0.
        crc =(byte)( ((15-(b1&0xF) + 64-(b2&0xF) + 32-(b3&0xF) + 15-(b4&0xF))) & 0xFF);
        putBytes(key, new byte[] { b1, b2, b3, b4, crc});
    }
 
    // Stores a value under the lower-cased key, replacing any existing value.
    public static void putBytes(String key, byte[] value) {
        key = key.toLowerCase();
        for (int i = 0; i < keys.size(); i++) {
            if (((String) keys.elementAt(i)).equals(key)) {
                // Replacing keeps the index, so the entry keeps its record pair in the store.
                values.setElementAt(value, i);
                return;
            }
        }
        keys.addElement(key);
        values.addElement(value);
    }
}
