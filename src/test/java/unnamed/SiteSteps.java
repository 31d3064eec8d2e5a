package unnamed;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Steps for the browser tests (site pages, state 48): menus picked by label, the shown page read
 * from the canvas, links and form fields selected with the keys. Reads the app through fields;
 * methods are called through method handles (Method.invoke of a MIDlet class fails once the JDK
 * generates an accessor for it).
 */
final class SiteSteps {

   private SiteSteps() {
   }

   /**
    * Only the name and the number of arguments are matched; with two public overloads of that
    * count, the first one getMethods gives is used.
    */
   static Object call(Object target, String name, Object... args) throws Exception {
      for (Method m : target.getClass().getMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            Object[] all = new Object[args.length + 1];
            all[0] = target;
            System.arraycopy(args, 0, all, 1, args.length);
            try {
               // The unreflected handle of an instance method takes the receiver as its first
               // argument, hence target at index 0.
               return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(all);
            } catch (Exception | Error e) {
               // The app's own exceptions and errors pass through unchanged, so tests see the real
               // failure.
               throw e;
            } catch (Throwable t) {
               throw new RuntimeException(t);
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   /**
    * getDeclaredField sees only one class's own fields, so superclasses are searched in turn; a
    * field in a subclass hides one of the same name above it.
    */
   static Object read(Object target, String name) throws Exception {
      Class<?> c = target.getClass();
      while (c != null) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
         } catch (NoSuchFieldException e) {
            c = c.getSuperclass();
         }
      }
      throw new NoSuchFieldException(name);
   }

   /**
    * Hands the app's own link scheme to the server (before it starts), so its pages offer the
    * in-page actions: the prefix the app's in-page command handler tests before it cuts out
    * action(param), read from the app's source.
    */
   static void appScheme() throws Exception {
      // The path is relative, so the tests must run from the project root.
      String source = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/java/unnamed/BrowserCanvas.java")), "UTF-8");
      // Matches only the literal form if (command.startsWith("word:")); reformatting that line in
      // the app makes this fail.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("if \\(command\\.startsWith\\(\"(\\w+):\"\\)\\)").matcher(source);
      if (!m.find()) {
         throw new AssertionError("no in-page command prefix in the app's source");
      }
      System.setProperty("stubs.appScheme", m.group(1));
   }

   /** The app's text of this id (the labels the user sees). */
   static String text(int id) throws Exception {
      // Loaded through the canvas's class loader so that it is the same StringTable class the
      // running app uses.
      Class<?> table = AppHarness.canvas.getClass().getClassLoader().loadClass("unnamed.StringTable");
      try {
         // A static method, so there is no receiver argument.
         return (String) MethodHandles.publicLookup().unreflect(table.getMethod("text", int.class)).invoke(id);
      } catch (Exception e) {
         throw e;
      } catch (Throwable t) {
         throw new RuntimeException(t);
      }
   }

   /** The menu on top of the canvas, or null. */
   static Object menu() throws Exception {
      Vector stack = (Vector) AppHarness.field("dialogStack");
      // The last element is the topmost menu.
      return stack.isEmpty() ? null : stack.lastElement();
   }

   static Vector<String> labels() throws Exception {
      Vector<String> labels = new Vector<>();
      for (Object item : (Vector) read(menu(), "items")) {
         labels.add((String) read(item, "label"));
      }
      return labels;
   }

   /** Moves to the row of the top menu with this label and presses FIRE. */
   static void pick(String label) throws Exception {
      // the menu (or submenu) opens once the host has handed on the key that asked for it
      try {
         // On timeout, the error names the labels actually shown.
         AppHarness.waitUntil(3000, () -> menu() != null && labels().contains(label));
      } catch (AssertionError e) {
         throw new AssertionError("no " + label + " in " + (menu() == null ? null : labels()));
      }
      Object menu = menu();
      // At most 60 presses; the loop compares the label of the selected row, not its index.
      for (int i = 0; i < 60 && !label.equals(labels().elementAt((Integer) read(menu, "selectedIndex"))); i++) {
         Object before = read(menu, "selectedIndex");
         AppHarness.press(AppHarness.DOWN);
         // one row at a time: the host hands keys to the app on its own thread
         AppHarness.waitUntil(3000, () -> !before.equals(read(menu, "selectedIndex")));
      }
      AppHarness.press(AppHarness.FIRE);
   }

   /**
    * Presses Options (the left soft key of the contact list, a chat or a page) once the screen
    * shows it: just after a menu closes, the key still has the menu's command until the repaint.
    */
   static void options() throws Exception {
      // An identity comparison: the soft key must hold the very options command object.
      AppHarness.waitUntil(5000, () -> ((Object[]) AppHarness.field("softKeys"))[0] == AppHarness.field("optionsCommand"));
      AppHarness.press(AppHarness.LEFT_SOFT);
   }

   /** Presses Back (the right soft key of a page with an earlier page) once the screen shows it. */
   static void back() throws Exception {
      AppHarness.waitUntil(5000, () -> ((Object[]) AppHarness.field("softKeys"))[1] == AppHarness.field("pageBackCommand"));
      AppHarness.press(AppHarness.RIGHT_SOFT);
   }

   /** Opens the Options menu of the contact list and picks these labels in turn. */
   static void fromContactList(int... ids) throws Exception {
      options();
      for (int id : ids) {
         pick(text(id));
      }
   }

   /** The browser tab shown (PageLoader), or null. */
   static Object loader() throws Exception {
      Object tabs = AppHarness.field("tabManager");
      Vector bindings = (Vector) read(tabs, "bindings");
      int current = (Integer) read(tabs, "current");
      // An index of -1 or one past the bindings means no tab, which gives null.
      return current < 0 || current >= bindings.size() ? null : read(bindings.elementAt(current), "page");
   }

   /** The page shown (HtmlPage), or null. */
   static Object page() throws Exception {
      Object loader = loader();
      return loader == null ? null : read(loader, "current");
   }

   static String url() throws Exception {
      return (String) read(page(), "pageUrl");
   }

   /** The address of a site page, as the app builds it. */
   static final String SITE = "http://www.messenger.example/sites/index.php?";

   /** Waits until a page whose URL contains part is laid out and shown (state 48). */
   static void waitPage(String part) throws Exception {
      // page() is checked for null before its fields are read; the && order matters.
      AppHarness.waitUntil(10000, () -> AppHarness.state() == 48 && page() != null && (Boolean) read(page(), "loaded")
            && ((String) read(page(), "pageUrl")).contains(part));
   }

   /** The words on the page: its texts, link texts, field values, options and button captions. */
   static String words() throws Exception {
      StringBuilder b = new StringBuilder();
      for (Object item : (Vector) read(page(), "items")) {
         b.append(itemText(item)).append(' ');
      }
      // Runs of whitespace, including line breaks inside texts, collapse to one space.
      return b.toString().replaceAll("\\s+", " ");
   }

   private static String itemText(Object item) throws Exception {
      // Pairs of (item field, property) tried in order; the first non-null item field decides the
      // text.
      String[] parts = {"labelField", "text", "buttonField", "value", "textField", "value", "areaField", "text"};
      for (int i = 0; i < parts.length; i += 2) {
         Object field = read(item, parts[i]);
         if (field != null) {
            return String.valueOf(read(field, parts[i + 1]));
         }
      }
      Object list = read(item, "listField");
      if (list != null) {
         Vector options = (Vector) read(list, "items");
         // The label of the chosen option; an empty list gives "".
         return options.isEmpty() ? "" : String.valueOf(read(options.elementAt((Integer) read(list, "selected")), "label"));
      }
      return "";
   }

   /** The form item (FormItem) the selected link or field starts with, or null. */
   static Object selected() throws Exception {
      Object page = page();
      int index = (Integer) read(page, "selectedIndex");
      if (index < 0) {
         return null;
      }
      // selectedIndex counts links, not items; each link names the item it starts at.
      Object entry = ((Vector) read(page, "links")).elementAt(index);
      return ((Vector) read(page, "items")).elementAt((Integer) read(entry, "firstItem"));
   }

   /** The text of the selected link or the name of the selected field. */
   static String selectedName() throws Exception {
      Object item = selected();
      if (item == null) {
         return null;
      }
      // Fields report their name (a text field its key); anything else falls back to its shown
      // text.
      for (String[] p : new String[][] {{"textField", "key"}, {"checkField", "name"}, {"listField", "name"}, {"areaField", "name"}}) {
         if (read(item, p[0]) != null) {
            return (String) read(read(item, p[0]), p[1]);
         }
      }
      return itemText(item);
   }

   /** Presses DOWN until the selected link or field has this text or name (from the top: UP first). */
   static void select(String name) throws Exception {
      Object page = page();
      for (int i = 0; i < 40 && !name.equals(selectedName()); i++) {
         // A key may scroll without moving the selection, so both values are watched.
         String before = read(page, "selectedIndex") + "/" + read(page, "scrollOffset");
         AppHarness.press(AppHarness.DOWN);
         // each key moves the selection or scrolls the page once the host has handed it on
         AppHarness.waitUntil(3000, () -> !before.equals(read(page, "selectedIndex") + "/" + read(page, "scrollOffset")));
      }
      if (!name.equals(selectedName())) {
         throw new AssertionError("no " + name + " on " + words());
      }
   }

   /** The contact list rows as "kind:title/description". */
   static Vector<String> rows() throws Exception {
      Vector<String> rows = new Vector<>();
      for (Object r : (Vector) read(AppHarness.field("contactList"), "items")) {
         rows.add(read(r, "kind") + ":" + read(r, "title") + "/" + read(r, "description"));
      }
      return rows;
   }

   /** The selected row of the contact list (a Record). */
   static Object selectedRow() throws Exception {
      Object list = AppHarness.field("contactList");
      return ((Vector) read(list, "items")).elementAt((Integer) read(list, "selectedIndex"));
   }

   /** Moves the contact list selection (state 10) to the row of this username. */
   static void selectContact(String username) throws Exception {
      Object list = AppHarness.field("contactList");
      // At most 30 rows are tried; the username is matched against the description column.
      for (int i = 0; i < 30; i++) {
         Object row = ((Vector) read(list, "items")).elementAt((Integer) read(list, "selectedIndex"));
         if (username.equals(read(row, "description"))) {
            return;
         }
         Object before = read(list, "selectedIndex");
         AppHarness.press(AppHarness.DOWN);
         AppHarness.waitUntil(3000, () -> !before.equals(read(list, "selectedIndex")));
      }
      throw new AssertionError("no row of " + username + " in " + rows());
   }

   /** Options, Close tab, then LEFT until the contact list (state 10) shows. */
   static void closeTab() throws Exception {
      options();
      pick(text(76));
      ChatSteps.toTab(AppHarness.LEFT, 10);
   }

   /**
    * From the contact list (state 10, on the selected row): Options, then the menu labels of
    * these ids; the page tab must show url (the whole address the app asked for) with the server
    * page of this title. The tab is closed again.
    */
   static void opens(String url, String title, int... path) throws Exception {
      fromContactList(path);
      waitPage(url);
      // waitPage only checks that the URL contains this text; here the whole address must be
      // equal.
      org.junit.Assert.assertEquals(url, url());
      org.junit.Assert.assertEquals(title, read(page(), "title"));
      closeTab();
   }
}
