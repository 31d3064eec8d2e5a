/*
 * Persists application state in MIDP record stores through static methods. Class loading reads
 * settings from store "49", a list of id/value packets from "50" and a profile from "46" into
 * static fields, in declaration order. Getters fill missing entries with defaults in memory,
 * saveSetting and updateRecord rewrite their whole store, and saveProfile overwrites record 1.
 * Storage errors are swallowed, leaving null, false or the in-memory state as the result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RmsStorage {

   private static SettingsPacket settings = loadSettings();
   private static Vector records = loadRecords();
   public static SettingsPacket profile = loadProfile();

   public static Vector getRecords() {
      return records;
   }

   /**
    * Keeps at most one pair: the store is cleared first, then record 1 gets line and record 2 gets
    * col as decimal text, which readRecordString reads back. Once autoLogin is set, including by a
    * failed write here, nothing is written and false is returned.
    */
   public static final boolean logEntry(int line, long col) {
      RecordStore rs = null;
      deleteStore("32");

      if (BrowserCanvas.autoLogin) {
         return false;
      } else {
         try {
            rs = RecordStore.openRecordStore("32", true);
            byte[] bytes = String.valueOf(line).getBytes();
            rs.addRecord(bytes, 0, bytes.length);
            bytes = String.valueOf(col).getBytes();
            rs.addRecord(bytes, 0, bytes.length);
            return true;
         } catch (Exception ex) {
            deleteStore("32");
            BrowserCanvas.autoLogin = true;
            return false;
         } finally {
            closeStore(rs);
         }

      }
   }

   public static final void deleteStore(String key) {
      try {
         RecordStore.deleteRecordStore(key);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns record 1 of the named store in the default charset; the store is created if absent,
    * and an empty store or any error gives null, with finally closing the store on every path.
    */
   public static String readStringRecord(String store) {
      RecordStore rs = null;

      String text;
      try {
         rs = RecordStore.openRecordStore(store, true);
         if (rs.getNumRecords() == 0) {
            return null;
         }

         text = new String(rs.getRecord(1));
      } catch (Exception e) {
         return null;
      } finally {
         closeStore(rs);
      }

      return text;
   }

   /**
    * Falls back to an empty packet; if parsing fails partway, the fields read before the error
    * remain.
    */
   private static SettingsPacket loadSettings() {
      SettingsPacket sp = new SettingsPacket();
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("49", true);
         if (rs.getNumRecords() > 0) {
            sp.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
         }
      } catch (Exception e) {
         return sp;
      } finally {
         closeStore(rs);
      }

      return sp;
   }

   private static void closeStore(RecordStore rs) {
      try {
         if (rs == null) {
            return;
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Each record holds one serialized packet; an unreadable record ends the load, keeping the
    * packets already added.
    */
   private static Vector loadRecords() {
      Vector v = new Vector();
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("50", true);
         if (rs.getNumRecords() > 0) {
            RecordEnumeration e = rs.enumerateRecords(null, null, false);

            while(e.hasNextElement()) {
               SettingsPacket sp = new SettingsPacket();
               sp.readFrom(new ByteArrayInputStream(e.nextRecord()));
               v.addElement(sp);
            }
         }
      } catch (Exception ex) {
         return v;
      } finally {
         closeStore(rs);
      }

      return v;
   }

   /**
    * Returns field 2 of the first packet whose field 1 equals id. Unknown ids get value 1 both in
    * memory and in store "50"; for example fetchOrCreate(7) on an empty list returns 1 and leaves
    * one entry 7 to 1.
    */
   public static int fetchOrCreate(int id) {
      int len = records.size();

      for(int i = 0; i < len; ++i) {
         SettingsPacket sp = (SettingsPacket)records.elementAt(i);
         if (sp.getIntField((short)1).intValue() == id) {
            return sp.getIntField((short)2).intValue();
         }
      }

      SettingsPacket created;
      (created = new SettingsPacket()).putField(new PacketField((short)1, id));
      created.putField(new PacketField((short)2, 1));
      records.addElement(created);
      // updateRecord finds the entry just added, replaces it with an equal one and writes the
      // list.
      updateRecord(id, 1);
      return 1;
   }

   /**
    * Missing ids get a default cached in settings but not written to store "49"; only saveSetting
    * persists. Examples: 12 gives 12, 23 gives 8, 24 gives 7, 10 gives 2, an unlisted id gives 1.
    * The id is cast to short, so ids above 32767 map to a different key.
    */
   public static int getSettingOrDefault(int id) {
      int value = 0;
      if (settings.getIntField((short)id) == null) {
         switch (id) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18:
               value = 0;
               break;
            case 10:
            case 15:
               value = 2;
               break;
            case 12:
               value = 12;
               break;
            case 22:
               value = 1;
               break;
            case 23:
               value = 8;
               break;
            case 24:
               value = 7;
               break;
            case 25:
               value = 1;
               break;
            default:
               value = 1;
         }

         settings.putField(new PacketField((short)id, value));
         return value;
      } else {
         return settings.getIntField((short)id).intValue();
      }
   }

   /**
    * Updates the in-memory value first, then deletes store "49" and writes the whole settings
    * packet as its single record; if the write fails the new value exists only in memory.
    */
   public static synchronized void saveSetting(int id, int value) {
      settings.putField(new PacketField((short)id, value));
      RecordStore rs = null;
      deleteStore("49");

      try {
         rs = RecordStore.openRecordStore("49", true);
         byte[] e = settings.toBytes();
         rs.addRecord(e, 0, e.length);
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(rs);
      }

   }

   /**
    * Replaces the entry with a matching field 1, or appends a new one, then rebuilds store "50"
    * with one record per entry in list order. Example: [3 to 4, 5 to 6] updated with (3, 9)
    * becomes [5 to 6, 3 to 9].
    */
   public static synchronized void updateRecord(int id, int value) {
      synchronized(records) {
         boolean found = false;
         if (records.size() > 0) {
            int len = records.size();

            for(int i = 0; i < len; ++i) {
               SettingsPacket entry = (SettingsPacket)records.elementAt(i);
               if (entry.getIntField((short)1).intValue() == id) {
                  found = true;
                  SettingsPacket replacement;
                  (replacement = new SettingsPacket()).putField(new PacketField((short)1, id));
                  replacement.putField(new PacketField((short)2, value));
                  // The updated entry moves to the end of the list.
                  records.removeElementAt(i);
                  records.addElement(replacement);
                  break;
               }
            }

            if (!found) {
               SettingsPacket added;
               (added = new SettingsPacket()).putField(new PacketField((short)1, id));
               added.putField(new PacketField((short)2, value));
               records.addElement(added);
            }
         } else {
            // An empty list is handled like the not-found case.
            SettingsPacket added;
            (added = new SettingsPacket()).putField(new PacketField((short)1, id));
            added.putField(new PacketField((short)2, value));
            records.addElement(added);
         }

         RecordStore rs = null;
         // Deleting first means records from an earlier, longer list cannot linger.
         deleteStore("50");

         try {
            rs = RecordStore.openRecordStore("50", true);
            int len = records.size();

            for(int j = 0; j < len; ++j) {
               byte[] bytes = ((SettingsPacket)records.elementAt(j)).toBytes();
               rs.addRecord(bytes, 0, bytes.length);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            closeStore(rs);
         }

      }
   }

   /**
    * Opens without creating, so a missing store or unreadable record leaves an empty packet; each
    * absent field then gets a default: empty string for 1 to 4, 9, 10, 12 and 14, int 1 for 5 and
    * 8, int 0 for 7, "en-US" for 6, short 1 for 11 and short 0 for 13.
    */
   private static SettingsPacket loadProfile() {
      RecordStore rs = null;
      SettingsPacket sp = new SettingsPacket();

      try {
         rs = RecordStore.openRecordStore("46", false);
         sp.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
      } catch (Exception e) {
         ;
      } finally {
         closeStore(rs);
      }

      if (sp.getField((short)1) == null) {
         sp.putField(new PacketField((short)1, ""));
      }

      if (sp.getField((short)2) == null) {
         sp.putField(new PacketField((short)2, ""));
      }

      if (sp.getField((short)3) == null) {
         sp.putField(new PacketField((short)3, ""));
      }

      if (sp.getField((short)12) == null) {
         sp.putField(new PacketField((short)12, ""));
      }

      if (sp.getField((short)4) == null) {
         sp.putField(new PacketField((short)4, ""));
      }

      if (sp.getField((short)5) == null) {
         sp.putField(new PacketField((short)5, 1));
      }

      if (sp.getField((short)6) == null) {
         sp.putField(new PacketField((short)6, "en-US"));
      }

      if (sp.getField((short)7) == null) {
         sp.putField(new PacketField((short)7, 0));
      }

      if (sp.getField((short)8) == null) {
         sp.putField(new PacketField((short)8, 1));
      }

      if (sp.getField((short)9) == null) {
         sp.putField(new PacketField((short)9, ""));
      }

      if (sp.getField((short)10) == null) {
         sp.putField(new PacketField((short)10, ""));
      }

      if (sp.getField((short)11) == null) {
         sp.putField(new PacketField((short)11, (short)1));
      }

      if (sp.getField((short)13) == null) {
         sp.putField(new PacketField((short)13, (short)0));
      }

      if (sp.getField((short)14) == null) {
         sp.putField(new PacketField((short)14, ""));
      }

      return sp;
   }

   /**
    * Overwrites record 1 when the store has records, so repeated saves keep the profile in record
    * 1, which loadProfile reads.
    */
   public static void saveProfile() {
      RecordStore rs = null;

      try {
         byte[] e = profile.toBytes();
         rs = RecordStore.openRecordStore("46", true);
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, e, 0, e.length);
         } else {
            rs.addRecord(e, 0, e.length);
         }
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(rs);
      }

   }

   /**
    * True when store "37" is missing or unreadable; otherwise true only if profile field 1 equals
    * the stored text.
    */
   public static boolean isVerified() {
      String codeVerifier = null;
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("37", false);
         codeVerifier = new String(rs.getRecord(1));
      } catch (Exception e) {
         ;
      } finally {
         closeStore(rs);
      }

      return codeVerifier == null || profile.getStringField((short)1) != null && profile.getStringField((short)1).equals(codeVerifier);
   }

   /**
    * Clears both stores, writes the packet to "33" and the current profile field 1 to "37", which
    * isVerified later compares against; a failure in the first write does not stop the second.
    */
   public static void storeSession(SettingsPacket sp) {
      RecordStore rs = null;
      deleteStore("33");
      deleteStore("37");

      try {
         byte[] e = sp.toBytes();
         rs = RecordStore.openRecordStore("33", true);
         rs.addRecord(e, 0, e.length);
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(rs);
      }

      try {
         rs = RecordStore.openRecordStore("37", true);
         byte[] b = profile.getStringField((short)1).getBytes();
         rs.addRecord(b, 0, b.length);
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(rs);
      }

   }

   /**
    * Record numbers start at 1: as written by logEntry, 1 holds the line and 2 the col. An empty
    * store or any error gives null.
    */
   public static final String readRecordString(int record) {
      RecordStore rs = null;

      String s;
      try {
         rs = RecordStore.openRecordStore("32", true);
         if (rs.getNumRecords() == 0) {
            return null;
         }

         s = new String(rs.getRecord(record));
      } catch (Exception e) {
         return null;
      } finally {
         closeStore(rs);
      }

      return s;
   }
}
