import java.util.Vector;

import javax.microedition.rms.RecordStore;

// A store kept as the one record of the MIDP record store of its name. Reads and writes go to
// memory; close() and closeAll() save what was written.
public class TMyMMCFile extends TMyFile {
    // Every store still open.
    private static Vector openStores = new Vector();

    // The record store, null once closed.
    private RecordStore store;

    // True once something was written, so that close() saves.
    private boolean modified = false;

    private TMyMMCFile(String name) throws Exception {
        store = RecordStore.openRecordStore(name, true);

        if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            write(record, 0, record.length);
            seek(0);
            modified = false;
        }

        openStores.addElement(this);
    }

    //==========================================================================
    // Opens the store of the given name, empty when it does not exist yet.
    public static TMyFile openStore(String name) throws Exception {
        return new TMyMMCFile(name);
    }

    //==========================================================================
    // Low memory device: total memory under 300000 bytes, as in Common.
    public static boolean isLowMemory() {
        return Runtime.getRuntime().totalMemory() < 300000;
    }

    //==========================================================================
    // Saves and closes every store still open.
    public static void closeAll() {
        while (!openStores.isEmpty()) {
            ((TMyMMCFile) openStores.elementAt(0)).close();
        }
    }

    //==========================================================================
    public void write(byte[] b, int off, int len) {
        super.write(b, off, len);
        modified = true;
    }

    //==========================================================================
    // Saves what was written and closes the store; closing it again does nothing.
    public void close() {
        if (store == null) {
            return;
        }

        openStores.removeElement(this);

        try {
            if (modified) {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, size);
                } else {
                    store.addRecord(data, 0, size);
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        store = null;
    }
}
