/*
 * Replacement server (stand-in) for the service's gone servers; not part of the app.
 * Frame codec: the app's packet format, written here without depending on app classes.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One frame: marker byte 2, short id, short version, int data length, then fields as short id,
 * int length, bytes. A field's type is not on the wire: the getters read the bytes the way the
 * request's field is meant (int 4 bytes big-endian, string UTF-8, string array zero-separated).
 */
final class Codec {

    static final int MARKER = 2;
    static final int MAX_FRAME = 4 * 1024 * 1024;

    final short id;
    short version = 1;
    final Map<Short, byte[]> fields = new LinkedHashMap<>();

    Codec(int id) {
        this.id = (short) id;
    }

    // ---- building ----

    Codec put(int field, byte[] v) {
        if (v != null) fields.put((short) field, v);
        return this;
    }

    Codec put(int field, String v) {
        return v == null ? this : put(field, v.getBytes(StandardCharsets.UTF_8));
    }

    Codec putByte(int field, int v) {
        return put(field, new byte[] {(byte) v});
    }

    Codec putShort(int field, int v) {
        return put(field, new byte[] {(byte) (v >> 8), (byte) v});
    }

    Codec putInt(int field, int v) {
        return put(field, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    Codec putLong(int field, long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >> (56 - 8 * i));
        return put(field, b);
    }

    /** Zero byte between the items, none at the end; the app skips empty items when reading. */
    Codec put(int field, List<String> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.write(0);
            byte[] b = items.get(i).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        return put(field, out.toByteArray());
    }

    // ---- reading ----

    boolean has(int field) {
        return fields.containsKey((short) field);
    }

    byte[] bytes(int field) {
        return fields.get((short) field);
    }

    String str(int field) {
        byte[] b = bytes(field);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** A number of 1, 2, 4 or 8 bytes, read big-endian and sign-extended; def when absent. */
    long num(int field, long def) {
        byte[] b = bytes(field);
        if (b == null || b.length == 0 || b.length > 8) return def;
        long v = b[0];
        for (int i = 1; i < b.length; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    int i(int field, int def) {
        return (int) num(field, def);
    }

    List<String> strs(int field) {
        List<String> out = new ArrayList<>();
        byte[] b = bytes(field);
        if (b == null) return out;
        int start = 0;
        for (int p = 0; p <= b.length; p++) {
            if (p == b.length || b[p] == 0) {
                if (p > start) out.add(new String(b, start, p - start, StandardCharsets.UTF_8));
                start = p + 1;
            }
        }
        return out;
    }

    // ---- wire ----

    byte[] toBytes() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            int len = 0;
            for (byte[] v : fields.values()) len += 6 + v.length;
            out.writeByte(MARKER);
            out.writeShort(id);
            out.writeShort(version);
            out.writeInt(len);
            for (Map.Entry<Short, byte[]> e : fields.entrySet()) {
                out.writeShort(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeTo(OutputStream out) throws IOException {
        out.write(toBytes());
    }

    /** Reads one frame; null at a clean end of stream. */
    static Codec read(InputStream in) throws IOException {
        int marker = in.read();
        if (marker < 0) return null;
        if (marker != MARKER) throw new IOException("bad frame marker " + marker);
        DataInputStream din = new DataInputStream(in);
        Codec f = new Codec(din.readShort());
        f.version = din.readShort();
        int left = din.readInt();
        if (left < 0 || left > MAX_FRAME) throw new IOException("bad frame length " + left);
        while (left > 0) {
            short fid = din.readShort();
            int flen = din.readInt();
            if (flen < 0 || flen > left - 6) throw new IOException("bad field length " + flen);
            byte[] v = new byte[flen];
            din.readFully(v);
            f.fields.put(fid, v);
            left -= 6 + flen;
        }
        return f;
    }

    /** Back-to-back frames, as in an HTTP body. */
    static List<Codec> readAll(byte[] body) throws IOException {
        List<Codec> out = new ArrayList<>();
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        Codec f;
        while ((f = read(in)) != null) out.add(f);
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[" + id + "]");
        for (Map.Entry<Short, byte[]> e : fields.entrySet()) {
            byte[] v = e.getValue();
            sb.append(' ').append(e.getKey()).append('=');
            if (v.length <= 8 && printable(v) == 0 && v.length != 0) {
                sb.append('#').append(num(e.getKey(), 0));
            } else if (v.length > 64) {
                sb.append('<').append(v.length).append(" bytes>");
            } else {
                sb.append('"').append(new String(v, StandardCharsets.UTF_8).replace('\0', '|')).append('"');
            }
        }
        return sb.toString();
    }

    private static int printable(byte[] v) {
        int n = 0;
        for (byte b : v) if (b >= 32 && b < 127) n++;
        return n;
    }
}
