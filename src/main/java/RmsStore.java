/*
 * Stores string key/value pairs in a MIDP record store, each record holding the key and then the
 * value, both written with writeUTF. put looks up the key with find and overwrites that record, or
 * adds a new one. find walks record ids from the highest down. open must run before put or the
 * static readers, because getString and getInt read from whichever store was opened most recently.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key/value text records in a record store, one record per key. The static readers use the store
 * opened last.
 */
public final class RmsStore {
    /**
     * Shared by every instance, so opening another store moves the static readers to it.
     */
    private static RecordStore last;
    private RecordStore store;

    public void open(String name) throws RecordStoreException {
        this.store = RecordStore.openRecordStore(name, true);
        last = this.store;
    }

    public void put(String key, String value) throws RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(key);
            out.writeUTF(value);
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        byte[] data = bytes.toByteArray();
        // Record ids start at 1, so find can use 0 for a key that no record holds.
        int id = find(this.store, key);
        if (id > 0) {
            this.store.setRecord(id, data, 0, data.length);
        } else {
            this.store.addRecord(data, 0, data.length);
        }
    }

    public void close() throws RecordStoreException {
        this.store.closeRecordStore();
    }

    public static String getString(String key) throws RecordStoreException {
        int id = find(last, key);
        // index 1 of read's pair is the value; an absent key gives null.
        return id > 0 ? read(last.getRecord(id))[1] : null;
    }

    public static int getInt(String key, int defaultValue) throws RecordStoreException {
        String value = getString(key);
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Record id holding key, or 0.
     */
    private static int find(RecordStore rs, String key) throws RecordStoreException {
        // Scanning downward means that if two records hold the same key, the one with the highest
        // id wins.
        for (int id = rs.getNextRecordID() - 1; id > 0; id--) {
            try {
                if (key.equals(read(rs.getRecord(id))[0])) {
                    return id;
                }
            } catch (InvalidRecordIDException e) {
                // deleted ids leave gaps
            }
        }
        return 0;
    }

    private static String[] read(byte[] data) throws RecordStoreException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            return new String[]{in.readUTF(), in.readUTF()};
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }
}
