/*
 * Groups PacketFields by short id under a packet id and version, and converts to and from a binary
 * layout: marker byte 2, short id, short version, int data length, then for each field a short id,
 * int length and payload, all big-endian. readFrom turns every field into raw bytes, so the typed
 * getters decode on demand through PacketField. toBytes writes fields in the Hashtable's
 * enumeration order. Any exception during reading or writing is rethrown unchecked via
 * sneakyThrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SettingsPacket {

   public short version;
   public short id;
   private Hashtable fields;
   public PageLoader extra;

   public SettingsPacket() {
      this.fields = new Hashtable();
   }

   public SettingsPacket(short packetId) {
      this.fields = new Hashtable();
      this.id = packetId;
   }

   public final PacketField getField(short fieldId) {
      return (PacketField)this.fields.get(new Short(fieldId));
   }

   /**
    * A field with the same id replaces the earlier one.
    */
   public final void putField(PacketField field) {
      this.fields.put(new Short(field.getId()), field);
   }

   public final Byte getByteField(short fieldId) {
      PacketField field;
      return (field = this.getField(fieldId)) == null ? null : field.getByteValue();
   }

   public final Short getShortField(short fieldId) {
      PacketField field;
      return (field = this.getField(fieldId)) == null ? null : field.getShortValue();
   }

   public final Integer getIntField(short fieldId) {
      PacketField field;
      return (field = this.getField(fieldId)) == null ? null : field.getIntValue();
   }

   public final Long getLongField(short fieldId) {
      PacketField field;
      return (field = this.getField(fieldId)) == null ? null : field.getLongValue();
   }

   public final String getStringField(short fieldId) {
      PacketField field;
      return (field = this.getField(fieldId)) == null ? null : field.getStringValue();
   }

   public final byte[] getBytesField(short fieldId) {
      PacketField field;
      return (field = this.getField(fieldId)) == null ? null : field.toBytes();
   }

   public final String[] getStringArrayField(short fieldId) {
      PacketField field;
      return (field = this.getField(fieldId)) == null ? null : field.getStringArrayValue();
   }

   public final int getFieldCount() {
      return this.fields.size();
   }

   private int getDataLength() {
      int length = 0;

      PacketField field;
      // Each field counts six header bytes plus its payload.
      for(Enumeration e = this.fields.elements(); e.hasMoreElements(); length += field.getSerializedLength()) {
         field = (PacketField)e.nextElement();
      }

      return length;
   }

   // Header: marker byte, id, version and data length.
   private int getTotalLength() {
      // Example: one int field gives 9 + 6 + 4 = 19 bytes.
      return 1 + 2 + 2 + 4 + this.getDataLength();
   }

   /**
    * Replaces all fields with those read; id and version are set before the fields, and a failure
    * after the marker check keeps whatever was read up to that point.
    */
   public final void readFrom(InputStream is) {
      try {
         DataInputStream dis = new DataInputStream(is);
         byte marker = dis.readByte();
         if (marker != 2) {
            throw new IOException("Invalid packet id:2");
         } else {
            this.id = dis.readShort();
            this.version = dis.readShort();
            this.fields = new Hashtable();

            int fieldLength;
            for(int remainingFieldBytes = dis.readInt(); remainingFieldBytes > 0; remainingFieldBytes -= 2 + 4 + fieldLength) {
               short fieldId = dis.readShort();
               fieldLength = dis.readInt();
               // Each field must fit in the declared data left. Example: data length 10 allows one
               // field of length 4 (6 + 4 = 10); length 5 would need 11 bytes and is rejected.
               if (fieldLength < 0 || fieldLength > remainingFieldBytes - 2 - 4) {
                  throw new IOException("Invalid field length");
               }

               byte[] data = readBytes(dis, fieldLength);
               // Stored as raw bytes of code 1 whatever its original type.
               this.putField(new PacketField(fieldId, data));
            }

         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Reads packets back to back until the buffer is empty; an empty buffer returns null, and a
    * malformed packet throws, discarding those already parsed.
    */
   public static SettingsPacket[] parseAll(byte[] data) {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      Vector parsed = new Vector();

      while(bais.available() > 0) {
         SettingsPacket packet = new SettingsPacket();
         packet.readFrom(bais);
         parsed.addElement(packet);
      }

      int count;
      if ((count = parsed.size()) == 0) {
         return null;
      } else {
         SettingsPacket[] packets = new SettingsPacket[count];
         parsed.copyInto(packets);
         return packets;
      }
   }

   public final byte[] toBytes() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream(this.getTotalLength());
         DataOutputStream dos = new DataOutputStream(baos);
         // write(int) emits the low byte, the marker 2 that readFrom checks.
         dos.write(2);
         dos.writeShort(this.id);
         dos.writeShort(this.version);
         // readFrom trusts this total and each field's length, so every getLength must equal the
         // size its toBytes returns.
         dos.writeInt(this.getDataLength());
         Enumeration e = this.fields.elements();

         while(e.hasMoreElements()) {
            PacketField field = (PacketField)e.nextElement();
            dos.writeShort(field.getId());
            dos.writeInt(field.getLength());
            byte[] fieldData = field.toBytes();
            dos.write(fieldData, 0, fieldData.length);
         }

         return baos.toByteArray();
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   // Reads the given number of bytes, growing the buffer only as data arrives.
   private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
      // The 4096 cap keeps a large declared length from being allocated before the data exists.
      byte[] buf = new byte[Math.min(length, 4096)];
      ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
      int left = length;

      while(left > 0) {
         int n = dis.read(buf, 0, Math.min(left, buf.length));
         if (n < 0) {
            throw new EOFException();
         }

         out.write(buf, 0, n);
         left -= n;
      }

      return out.toByteArray();
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked at runtime, so the original exception propagates unchanged; the
      // RuntimeException return type only lets callers write throw sneakyThrow(t).
      throw (T) thrown;
   }
}
