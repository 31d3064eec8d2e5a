/*
 * Holds one typed value under a short id, together with a type code and the byte length its
 * payload has when serialized. Typed constructors set codes 2 to 5 and 8, while byte arrays and
 * strings are stored as raw bytes with code 1, and SettingsPacket.readFrom also produces only code
 * 1 fields. Each getter returns the value directly when the code matches, decodes it from raw
 * bytes when the code is 1, and otherwise returns null. toBytes writes only the payload, and
 * SettingsPacket adds the id and length in front.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PacketField {

   private short id;
   /**
    * Type codes used here: 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string, 8 string array.
    */
   private byte type;
   /**
    * Must equal the length of toBytes' output, because SettingsPacket writes it as the field's
    * length prefix.
    */
   private int encodedLength;
   private Object value;

   public PacketField(short id, byte value) {
      this.id = id;
      this.type = 2;
      this.encodedLength = 1;
      this.value = new Byte(value);
   }

   public PacketField(short id, int value) {
      this.id = id;
      this.type = 3;
      this.encodedLength = 4;
      this.value = new Integer(value);
   }

   public PacketField(short id, short value) {
      this.id = id;
      this.type = 4;
      this.encodedLength = 2;
      this.value = new Short(value);
   }

   public PacketField(short id, long value) {
      this.id = id;
      this.type = 5;
      this.encodedLength = 8;
      this.value = new Long(value);
   }

   public PacketField(short id, String[] values) {
      this.id = id;
      this.setStringArray(values);
   }

   public PacketField(short id, String value) {
      this.id = id;

      try {
         // Strings become UTF-8 bytes of code 1, with the platform default charset as fallback if
         // UTF-8 is refused.
         this.setBytes(value.getBytes("UTF-8"));
      } catch (Exception e) {
         this.setBytes(value.getBytes());
      }

   }

   public PacketField(short id, byte[] value) {
      this.id = id;
      this.setBytes(value);
   }

   public final short getId() {
      return this.id;
   }

   public final int getLength() {
      return this.encodedLength;
   }

   // Payload plus the short id and int length header.
   public final int getSerializedLength() {
      return this.encodedLength + 2 + 4;
   }

   public final Byte getByteValue() {
      if (this.type == 2) {
         return (Byte)this.value;
      } else if (this.type == 1) {
         // Raw bytes give their first byte; an empty array raises ArrayIndexOutOfBoundsException.
         byte[] b = (byte[])this.value;
         return new Byte(b[0]);
      } else {
         return null;
      }
   }

   public final Integer getIntValue() {
      if (this.type == 3) {
         return (Integer)this.value;
      } else if (this.type == 1) {
         try {
            // Raw bytes are read as a big-endian int from the first four bytes; fewer than four
            // cause an EOFException and so null, and extra bytes are ignored.
            DataInputStream e = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
            return new Integer(e.readInt());
         } catch (IOException ex) {
            return null;
         }
      } else {
         return null;
      }
   }

   public final Long getLongValue() {
      if (this.type == 5) {
         return (Long)this.value;
      } else if (this.type == 1) {
         try {
            // Same as the int case but needs eight bytes.
            DataInputStream e = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
            return new Long(e.readLong());
         } catch (IOException ex) {
            return null;
         }
      } else {
         return null;
      }
   }

   public final Short getShortValue() {
      if (this.type == 4) {
         return (Short)this.value;
      } else if (this.type == 1) {
         try {
            // Same as the int case but needs two bytes.
            DataInputStream e = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
            return new Short(e.readShort());
         } catch (IOException ex) {
            return null;
         }
      } else {
         return null;
      }
   }

   public final String getStringValue() {
      if (this.type == 7) {
         return (String)this.value;
      } else if (this.type == 1) {
         try {
            // Decodes raw bytes as UTF-8, falling back to the default charset.
            return new String((byte[])this.value, "UTF-8");
         } catch (Exception e) {
            return new String((byte[])this.value);
         }
      } else {
         return null;
      }
   }

   /**
    * Serializes the payload in the same big-endian layout the getters read back, returning null if
    * writing or encoding fails.
    */
   public final byte[] toBytes() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(this.encodedLength);
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         switch(this.type) {
         case 1:
            byte[] raw = (byte[])this.value;
            dos.write(raw, 0, raw.length);
            break;
         case 2:
            dos.writeByte(this.getByteValue().byteValue());
            break;
         case 3:
            dos.writeInt(this.getIntValue().intValue());
            break;
         case 4:
            dos.writeShort(this.getShortValue().shortValue());
            break;
         case 5:
            dos.writeLong(this.getLongValue().longValue());
            break;
         case 7:
            byte[] utf8 = this.getStringValue().getBytes("UTF-8");
            dos.write(utf8, 0, utf8.length);
            break;
         case 8:
            // Example: {"ab", "c"} is written as 'a', 'b', 0, 'c', four bytes, the same count
            // setStringArray stores.
            String[] strings = this.getStringArrayValue();

            // Strings are separated by a zero byte.
            for(int i = 0; i < strings.length; ++i) {
               try {
                  byte[] piece = strings[i].getBytes("UTF-8");
                  dos.write(piece, 0, piece.length);
                  if (i < strings.length - 1) {
                     dos.writeByte(0);
                  }
               } catch (Exception ex) {
                  return null;
               }
            }
         }
      } catch (IOException ex) {
         return null;
      }

      return baos.toByteArray();
   }

   /**
    * Raw bytes are split at zero bytes and empty pieces are skipped. Example: for 'a','b',0,'c'
    * the inner loop stops at offset 2 from start 0 giving "ab", then start becomes 3 and reaching
    * the array end closes "c", returning {"ab", "c"}; a double zero adds nothing between pieces.
    */
   public final String[] getStringArrayValue() {
      if (this.type == 8) {
         return (String[])this.value;
      } else if (this.type == 1) {
         try {
            Vector pieces = new Vector();
            byte[] b = (byte[])this.value;
            int offset = 0;

            for(int start = 0; start < b.length; ++start) {
               if (b[start] != 0) {
                  for(offset = 0; offset <= b.length; ++offset) {
                     if (start + offset < b.length) {
                        if (b[start + offset] == 0) {
                           String piece = new String(b, start, offset, "UTF-8");
                           pieces.addElement(piece);
                           break;
                        }
                     } else if (start + offset == b.length) {
                        String piece = new String(b, start, offset, "UTF-8");
                        pieces.addElement(piece);
                        break;
                     }
                  }
               }

               // Jumps past the piece just read; the loop's ++start then also steps over the zero
               // that ended it.
               start += offset;
               offset = 0;
            }

            String[] result = new String[pieces.size()];
            pieces.copyInto(result);
            return result;
         } catch (IOException ex) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Counts the UTF-8 size of every string plus one byte between neighbours, so {"ab", "c"} gives
    * 2 + 1 + 1 = 4.
    */
   private void setStringArray(String[] data) {
      this.type = 8;
      this.encodedLength = 0;

      for(int i = 0; i < data.length; ++i) {
         try {
            this.encodedLength += data[i].getBytes("UTF-8").length;
         } catch (Exception e) {
            this.encodedLength += data[i].getBytes().length;
         }

         if (i < data.length - 1) {
            ++this.encodedLength;
         }
      }

      this.value = data;
   }

   private void setBytes(byte[] inputData) {
      this.type = 1;
      // Keeps a private copy, so later changes to the caller's array do not alter this field.
      byte[] b = new byte[inputData.length];
      System.arraycopy(inputData, 0, b, 0, inputData.length);
      this.encodedLength = b.length;
      this.value = b;
   }
}
