package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Picks the records whose first int equals a key. Item records (kind 1, store "31") start with
 * the item id and header records (kind 0, store "30") with the parent id, so both are matched on
 * that leading int.
 */
public final class RecordFilter implements javax.microedition.rms.RecordFilter {
    public int kind;
    public int key;

    public RecordFilter(int kind, int key) {
        this.kind = kind;
        this.key = key;
    }

    public boolean matches(byte[] candidate) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(candidate));
            // Only the leading int is compared and kind plays no part, so a record from either
            // store matches when it starts with key.
            return in.readInt() == this.key;
        } catch (Exception e) {
            // A record shorter than four bytes fails readInt and is never matched.
            return false;
        }
    }
}
