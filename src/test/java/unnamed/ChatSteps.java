package unnamed;

import java.util.Vector;

/**
 * Steps for the chat and chat-room tests (J35-J47): the chat tabs and their messages, the chat
 * text box and the rooms tab, read through the canvas's fields (SiteSteps) and driven with keys.
 */
final class ChatSteps {

   private ChatSteps() {
   }

   static Object tabs() throws Exception {
      return AppHarness.field("tabManager");
   }

   static Vector bindings() throws Exception {
      return (Vector) SiteSteps.read(tabs(), "bindings");
   }

   static int current() throws Exception {
      return (Integer) SiteSteps.read(tabs(), "current");
   }

   /** The chat (ChatTarget) of the tab shown, or null when the tab is no chat. */
   static Object chat() throws Exception {
      Vector tabs = bindings();
      int current = current();
      // current may be -1 or past the end of the tabs, and then this returns null rather than
      // throwing.
      return current < 0 || current >= tabs.size() ? null : SiteSteps.read(tabs.elementAt(current), "chat");
   }

   /** The open chat tab with this title (room name, contact, group chat members), or null. */
   static Object chat(String header) throws Exception {
      // Scans a copy, so the app adding or closing a tab meanwhile cannot break the iteration.
      for (Object binding : new Vector<Object>(bindings())) {
         Object chat = SiteSteps.read(binding, "chat");
         if (chat != null && header.equals(SiteSteps.read(chat, "header"))) {
            return chat;
         }
      }
      return null;
   }

   static String header(Object chat) throws Exception {
      return (String) SiteSteps.read(chat, "header");
   }

   /** The lines of a chat as the user reads them: "sender: text", or the text alone for a notice. */
   static Vector<String> lines(Object chat) throws Exception {
      Vector<String> lines = new Vector<>();
      Vector messages = (Vector) SiteSteps.read(chat, "messages");
      // Holds the chat's lock while copying, so the copy does not interleave with code that
      // changes messages under the same lock.
      synchronized (chat) {
         for (Object m : messages) {
            Object[] message = (Object[]) m;
            // message[1] is the sender, or null for a notice, and message[2] is the text. A sender
            // with text "hi" gives "sender: hi", a notice just "hi".
            lines.add(message[1] == null ? (String) message[2] : message[1] + ": " + message[2]);
         }
      }
      return lines;
   }

   /** Waits until the chat shows this line. */
   static void waitLine(Object chat, String line) throws Exception {
      // lines() rebuilds the list on each poll, so messages that arrive later are seen.
      AppHarness.waitUntil(5000, () -> lines(chat).contains(line));
   }

   /** FIRE in the chat shown opens its text box; the text is written there and sent (Submit). */
   static void write(String text) throws Exception {
      AppHarness.press(AppHarness.FIRE);
      AppHarness.enterText(text);
   }

   /** Gives a command of the chat text box (a canvas field, e.g. "emoticonsCommand") as its menu does. */
   static void boxCommand(String command) throws Exception {
      // The command is given only once the chat text box is on screen.
      AppHarness.waitUntil(5000, () -> AppHarness.current() == AppHarness.field("chatInputBox"));
      SiteSteps.call(AppHarness.canvas, "commandAction", AppHarness.field(command), AppHarness.field("chatInputBox"));
      Thread.sleep(150);
   }

   /** The text in the chat text box. */
   static String boxText() throws Exception {
      return (String) SiteSteps.call(AppHarness.field("chatInputBox"), "getString");
   }

   /** Options of the chat shown, then the menu rows with these text ids in turn. */
   static void chatMenu(int... ids) throws Exception {
      SiteSteps.options();
      for (int id : ids) {
         // Each row is picked only once its menu shows it, since a menu may open some time after
         // the previous pick.
         pickWhenShown(SiteSteps.text(id));
      }
   }

   /** Waits for a menu (participants, members) with this row, then picks it. */
   static void pickWhenShown(String label) throws Exception {
      AppHarness.waitUntil(5000, () -> SiteSteps.menu() != null && SiteSteps.labels().contains(label));
      SiteSteps.pick(label);
   }

   /** Goes through the tabs (RIGHT) to the chat-rooms tab (state 55). */
   static void toRoomsTab() throws Exception {
      toTab(AppHarness.RIGHT, 55);
   }

   /** Goes through the tabs with this key (LEFT or RIGHT), one tab a key, until one of this state shows. */
   static void toTab(int key, int state) throws Exception {
      // Takes at most 8 presses. Each one waits until current changes, so a key the app ignores
      // fails the wait instead of being counted as a tab.
      for (int i = 0; i < 8 && AppHarness.state() != state; i++) {
         int before = current();
         AppHarness.press(key);
         AppHarness.waitUntil(3000, () -> current() != before);
      }
      // Fails here if 8 tabs went by without reaching the state.
      AppHarness.waitForState(state);
   }

   static Object rooms() throws Exception {
      return AppHarness.field("roomList");
   }

   /** The rows of the rooms tab shown, as "name" or "name info" (a room with its user count). */
   static Vector<String> roomRows() throws Exception {
      Vector<String> rows = new Vector<>();
      Object panel = rooms();
      // Reads under the panel's lock, so the rows are not changed mid-copy by code that locks it
      // too.
      synchronized (panel) {
         for (Object row : (Vector) SiteSteps.read(panel, "visible")) {
            Object info = SiteSteps.read(row, "info");
            // A row named Lobby with info 3 gives "Lobby 3"; with no info it gives "Lobby".
            rows.add(SiteSteps.read(row, "name") + (info == null ? "" : " " + info));
         }
      }
      return rows;
   }

   /** The row (ListItem) of the rooms tab shown with this name, or null; with kind 0 any kind. */
   static Object roomRow(String name, int kind) throws Exception {
      Object panel = rooms();
      synchronized (panel) {
         for (Object row : (Vector) SiteSteps.read(panel, "visible")) {
            // kind 0 matches any kind. joinLobby passes 1 for the category and 2 for the room.
            if (name.equals(SiteSteps.read(row, "name")) && (kind == 0 || kind == (Integer) SiteSteps.read(row, "kind"))) {
               return row;
            }
         }
      }
      return null;
   }

   /** Moves the selection of the rooms tab (DOWN) to the row with this name (kind as roomRow). */
   static void selectRoom(String name, int kind) throws Exception {
      AppHarness.waitUntil(5000, () -> roomRow(name, kind) != null);
      Object panel = rooms();
      for (int i = 0; i < 30; i++) {
         Vector visible = (Vector) SiteSteps.read(panel, "visible");
         Object before = SiteSteps.read(panel, "selectedIndex");
         // Compared by identity with the row roomRow finds.
         if (visible.elementAt((Integer) before) == roomRow(name, kind)) {
            return;
         }
         AppHarness.press(AppHarness.DOWN);
         // Waits for the selection to move before checking again; after 30 steps without reaching
         // the row, this fails.
         AppHarness.waitUntil(3000, () -> !before.equals(SiteSteps.read(panel, "selectedIndex")));
      }
      throw new AssertionError("no row " + name + " in " + roomRows());
   }

   /** In the rooms tab: opens the category General and joins the room Lobby with FIRE. */
   static void joinLobby() throws Exception {
      toRoomsTab();
      selectRoom("General", 1);
      // FIRE is pressed only while Lobby is not yet listed, so a category already opened is left
      // as it is.
      if (roomRow("Lobby", 2) == null) {
         AppHarness.press(AppHarness.FIRE);
      }
      selectRoom("Lobby", 2);
      AppHarness.press(AppHarness.FIRE);
      // Done only when state 6 shows the chat named Lobby.
      AppHarness.waitUntil(5000, () -> AppHarness.state() == 6 && chat() != null && "Lobby".equals(SiteSteps.read(chat(), "chatName")));
   }

   /** From the contact list (state 10): the contact's menu (FIRE) and Chat; the chat tab opens. */
   static void chatWith(String username) throws Exception {
      SiteSteps.selectContact(username);
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.pick(SiteSteps.text(237));
      // Done only when state 6 shows the chat whose header is this user.
      AppHarness.waitUntil(5000, () -> AppHarness.state() == 6 && chat() != null && username.equals(header(chat())));
   }
}
