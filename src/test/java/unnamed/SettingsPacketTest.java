/*
 * Checks that the packet format survives a round trip: a packet holding one field of each value
 * type is turned into bytes, read back with readFrom or split with parseAll, and compared field by
 * field. The second test corrupts a serialized packet and expects readFrom to throw. Each test
 * builds its own packets, so nothing is shared between them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The packet format every exchange with the server rests on. */
public class SettingsPacketTest {

   /**
    * Fields 1 to 7 each hold a different value type. The accented string makes its UTF-8 form
    * longer than its five characters, and the negative short checks that the sign survives.
    */
   private static SettingsPacket sample() {
      SettingsPacket p = new SettingsPacket((short) 922);
      p.version = 3;
      p.putField(new PacketField((short) 1, (byte) 7));
      p.putField(new PacketField((short) 2, 123456));
      p.putField(new PacketField((short) 3, (short) -5));
      p.putField(new PacketField((short) 4, 9876543210L));
      p.putField(new PacketField((short) 5, "h\u00e9llo"));
      p.putField(new PacketField((short) 6, new String[]{"a", "bc"}));
      p.putField(new PacketField((short) 7, new byte[]{0, 1, 2}));
      return p;
   }

   @Test
   public void fieldsOfEveryTypeComeBackThroughReadFromAndParseAll() {
      byte[] one = sample().toBytes();
      SettingsPacket back = new SettingsPacket();
      back.readFrom(new ByteArrayInputStream(one));
      assertEquals(922, back.id);
      assertEquals(3, back.version);
      assertEquals(7, back.getByteField((short) 1).byteValue());
      assertEquals(123456, back.getIntField((short) 2).intValue());
      assertEquals(-5, back.getShortField((short) 3).shortValue());
      assertEquals(9876543210L, back.getLongField((short) 4).longValue());
      assertEquals("h\u00e9llo", back.getStringField((short) 5));
      assertArrayEquals(new String[]{"a", "bc"}, back.getStringArrayField((short) 6));
      assertArrayEquals(new byte[]{0, 1, 2}, back.getBytesField((short) 7));
      // Field 8 was never put, so the lookup must give null rather than a default value.
      assertNull(back.getField((short) 8));
      // an empty piece (two zeros in a row) is skipped; the pieces after it stay
      SettingsPacket gap = new SettingsPacket((short) 1);
      gap.putField(new PacketField((short) 6, new String[]{"ann", "", "bob"}));
      SettingsPacket gapBack = new SettingsPacket();
      gapBack.readFrom(new ByteArrayInputStream(gap.toBytes()));
      assertArrayEquals(new String[]{"ann", "bob"}, gapBack.getStringArrayField((short) 6));

      // Two copies of the same frame sit back to back, so parseAll must end the first at its own
      // length and read the second from the next byte.
      byte[] two = new byte[one.length * 2];
      System.arraycopy(one, 0, two, 0, one.length);
      System.arraycopy(one, 0, two, one.length, one.length);
      SettingsPacket[] all = SettingsPacket.parseAll(two);
      assertEquals(2, all.length);
      assertEquals(7, all[1].getFieldCount());
      assertEquals("h\u00e9llo", all[1].getStringField((short) 5));
      // An empty buffer yields null, not an empty array.
      assertNull(SettingsPacket.parseAll(new byte[0]));
   }

   @Test
   public void readFromRefusesAWrongMarkerAndAFieldLengthPastTheData() {
      byte[] data = sample().toBytes();
      // Byte 0 is the frame marker, and overwriting it with 3 must make readFrom throw.
      data[0] = 3;
      try {
         new SettingsPacket().readFrom(new ByteArrayInputStream(data));
         fail("wrong marker accepted");
      } catch (Exception expected) {
      }

      SettingsPacket p = new SettingsPacket((short) 1);
      p.putField(new PacketField((short) 1, 5));
      byte[] bad = p.toBytes();
      // the field's length (after marker, id, version, data length and field id) claims 200 bytes
      bad[9 + 2 + 3] = (byte) 200;
      try {
         new SettingsPacket().readFrom(new ByteArrayInputStream(bad));
         fail("field length past the data accepted");
      } catch (Exception expected) {
         // The exact message is compared, so rewording the error in SettingsPacket breaks this
         // test.
         assertEquals("Invalid field length", expected.getMessage());
      }
   }
}
