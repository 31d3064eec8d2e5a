import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build step: packs every <name>.txt of the source directory into the packet resource <name> of
 * the output directory, e.g. en-US.txt into en-US.
 *
 * Text format: one field per line as <field id>=<text>; blank lines and lines starting with '#'
 * are skipped. In a text, \\uXXXX, \\n and \\\\ are escapes. Every field is a string.
 *
 * Packet format (big-endian, as SettingsPacket.readFrom reads it): byte 2, short packet id 0,
 * short version 0, int length of the field records, then per field short id, int length and the
 * UTF-8 bytes of the text.
 *
 * Usage: java src/build/PackResources.java <source dir> <output dir>
 */
public class PackResources {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java PackResources.java <source dir> <output dir>");
            System.exit(2);
        }
        File source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        // listFiles returns null when the source is not a readable directory.
        File[] files = source.listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null) {
            throw new IOException("not a directory: " + source);
        }
        // listFiles gives no set order; sorting packs the files in name order.
        Arrays.sort(files);
        for (File file : files) {
            // Drops ".txt", e.g. en-US.txt becomes en-US.
            String name = file.getName().substring(0, file.getName().length() - 4);
            byte[] packet = pack(readFields(file));
            Files.write(new File(output, name).toPath(), packet);
            System.out.println("packed " + file + " -> " + new File(output, name) + " (" + packet.length + " bytes)");
        }
    }

    /** Reads the id=text lines of one file; a repeated id is an error. */
    static Map<Short, String> readFields(File file) throws IOException {
        // Insertion order, so the records are written in the order of the lines.
        Map<Short, String> fields = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            // No '=', or an empty id before it, is an error; an empty text is allowed.
            if (eq <= 0) {
                throw new IOException(file + ":" + (i + 1) + ": expected <id>=<text>");
            }
            // Spaces round the id are allowed; a non-number or a value outside -32768..32767
            // throws. The text after the first '=' is not trimmed and may hold more '='.
            short id = Short.parseShort(line.substring(0, eq).trim());
            if (fields.put(id, unescape(line.substring(eq + 1))) != null) {
                throw new IOException(file + ":" + (i + 1) + ": field " + id + " given twice");
            }
        }
        return fields;
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash that ends the text is kept as it is.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                if (next == 'u') {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                } else if (next == 'n') {
                    out.append('\n');
                } else {
                    // Any other escaped character stands for itself, so \\\\ gives one backslash.
                    out.append(next);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static byte[] pack(Map<Short, String> fields) throws IOException {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream recordOut = new DataOutputStream(records);
        for (Map.Entry<Short, String> field : fields.entrySet()) {
            byte[] data = field.getValue().getBytes(StandardCharsets.UTF_8);
            recordOut.writeShort(field.getKey());
            recordOut.writeInt(data.length);
            recordOut.write(data);
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(0);
        // The header counts only the field records; e.g. one field "Hi" gives a 2+4+2 = 8-byte
        // record and a 1+2+2+4+8 = 17-byte packet.
        out.writeInt(records.size());
        records.writeTo(out);
        out.flush();
        return packet.toByteArray();
    }
}
