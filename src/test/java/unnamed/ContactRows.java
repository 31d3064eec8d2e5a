package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the rows of the app's contact list (MenuList records) through fields; menus are read and
 * picked with SiteSteps.
 */
final class ContactRows {

   private ContactRows() {
   }

   static List<Object> rows() throws Exception {
      Vector items = (Vector) SiteSteps.read(AppHarness.field("contactList"), "items");
      // Copies under the list's lock, so later reads use a snapshot the app cannot change.
      synchronized (items) {
         return new ArrayList<Object>(items);
      }
   }

   static Object value(Object row, String field) throws Exception {
      return SiteSteps.read(row, field);
   }

   static int intValue(Object row, String field) throws Exception {
      // Cast through Number so that any numeric field type works.
      return ((Number) value(row, field)).intValue();
   }

   /** The contact row (kind 1) with this display name, or null. */
   static Object contact(String name) throws Exception {
      for (Object row : rows()) {
         if (intValue(row, "kind") == 1 && name.equals(value(row, "name"))) {
            return row;
         }
      }
      return null;
   }

   /** The group row (kind 0) with this label, or null. */
   static Object group(String label) throws Exception {
      for (Object row : rows()) {
         if (intValue(row, "kind") == 0 && label.equals(value(row, "label"))) {
            return row;
         }
      }
      return null;
   }

   static int selected() throws Exception {
      return (Integer) SiteSteps.read(AppHarness.field("contactList"), "selectedIndex");
   }

   /** Moves the selection with UP or DOWN until it is on this row. */
   static void select(Object row) throws Exception {
      // The direction is chosen once from where the row lies. For a null row (no such contact)
      // indexOf is -1, so UP is pressed until the wait fails.
      int key = rows().indexOf(row) < selected() ? AppHarness.UP : AppHarness.DOWN;
      // Compared by identity with the row found, and 30 presses at most.
      for (int i = 0; i < 30 && rows().get(selected()) != row; i++) {
         int before = selected();
         AppHarness.press(key);
         // the host hands keys to the app on its own thread
         AppHarness.waitUntil(3000, () -> selected() != before);
      }
      if (rows().get(selected()) != row) {
         throw new AssertionError("row not reached");
      }
   }

   /** Waits (3 s at most) for what a key just pressed does: the host hands keys over on its own thread. */
   static void then(AppHarness.Check check) throws Exception {
      AppHarness.waitUntil(3000, check);
   }

   /** Opens the menu of the soft key (Options once the list shows it) and waits until it shows this label. */
   static void menu(int softKey, String label) throws Exception {
      if (softKey == AppHarness.LEFT_SOFT) {
         SiteSteps.options();
      } else {
         AppHarness.softKey(softKey);
      }
      then(() -> SiteSteps.menu() != null && SiteSteps.labels().contains(label));
   }

   /** Opens Options on the list and picks these texts in turn, each once its menu shows it. */
   static void fromList(int... ids) throws Exception {
      // The first id is also what Options must show before any pick.
      menu(AppHarness.LEFT_SOFT, SiteSteps.text(ids[0]));
      for (int id : ids) {
         String label = SiteSteps.text(id);
         then(() -> SiteSteps.menu() != null && SiteSteps.labels().contains(label));
         SiteSteps.pick(label);
      }
   }

   /** Selects the contact and opens its detailed menu with FIRE. */
   static void detailMenu(String name) throws Exception {
      select(contact(name));
      AppHarness.press(AppHarness.FIRE);
      then(() -> SiteSteps.menu() != null && SiteSteps.labels().contains("Edit"));
   }

   /** The text of the dialog on top (overlays), or null when none is shown. */
   static String dialog() throws Exception {
      Vector items = (Vector) AppHarness.field("overlays");
      if (items.isEmpty()) {
         return null;
      }
      StringBuilder b = new StringBuilder();
      // The paragraphs are joined with no separator between them.
      for (Object paragraph : (Vector) SiteSteps.read(items.lastElement(), "paragraphs")) {
         b.append(paragraph);
      }
      return b.toString();
   }

   /** Waits for a dialog whose text contains part, then answers it with this soft key. */
   static void answer(String part, int softKey) throws Exception {
      AppHarness.waitUntil(5000, () -> dialog() != null && dialog().contains(part));
      AppHarness.softKey(softKey);
      // Waits until that dialog is gone or replaced, so the next step never sees it.
      AppHarness.waitUntil(5000, () -> dialog() == null || !dialog().contains(part));
   }

   /** The profile field of the app (RmsStorage.profile), e.g. 1 user, 3 picture, 4 status message. */
   static String profile(int field) throws Exception {
      // Loaded through the canvas's class loader, because the host's copy of RmsStorage holds the
      // app's data, not the test loader's.
      Class<?> rms = AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.RmsStorage");
      // The field id is passed as a short.
      return (String) SiteSteps.call(rms.getField("profile").get(null), "getStringField", (short) field);
   }
}
