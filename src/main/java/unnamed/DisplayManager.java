package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The tabs of the main screen, in order, as Bindings: slot 1 contact list, 2 alerts, 3 private chat
 * on the own network, 4 group chat, 5 chat room, 6 private chat on another network, 7 web page,
 * 8 rooms list, 9 page with a reduced menu. Slots 3 to 6 carry a ChatTarget, 7 and 9 a PageLoader.
 * It paints the tab bar (title, position "(i/n)", presence of a chat partner) and switches the
 * canvas state with the shown tab. Its thread prepares a tab whose view has to be laid out again
 * (after a screen size change) before it is shown; busy stays set until that is done.
 */
public final class DisplayManager extends Thread {
   /** More tabs than this are refused. */
   private static final int MAX_TABS = 12;

   /** The tabs, as Binding objects; slot = tab type. */
   public Vector bindings = new Vector();
   /** Index of the shown tab. */
   public int current;
   /** Index of the main tab (the contact list), which close-others keeps. */
   public int main;
   /** Set while the shown tab is being prepared; the canvas then blanks the body. */
   public boolean busy;
   /** Set by the thread when the preparation is done. */
   public boolean ready;

   private BrowserCanvas canvas;
   /** Tab bar colours, one per pixel row. */
   private int[] titleColors;
   /** Width left for the title between the presence icon and the position counter. */
   private int titleWidth;
   private boolean work;

   /**
    * Starts with the contact list tab, which the canvas paints from contacts itself.
    */
   public DisplayManager(BrowserCanvas canvas, MenuList contacts) {
      // The contact list tab is marked ready here because it is never laid out again: relayout
      // skips tabs that have neither a chat nor a page.
      this.canvas = canvas;
      this.bindings.addElement(new Binding(1, (ChatTarget) null));
      ((Binding) this.bindings.elementAt(0)).setReady(true);
      this.main = 0;
      this.current = 0;
      // These read the header height and the screen width from BrowserCanvas, so its sizes and
      // fonts must already be set.
      this.reset();
      this.relayoutAll();
   }

   public final void run() {
      while (true) {
         try {
            synchronized (this) {
               // The flag, not the wait alone, tells whether there is work. A prepare that comes
               // before the thread waits is not lost, and a spurious wake-up goes back to waiting.
               while (!this.work) {
                  this.wait();
               }

               // This is cleared before the relayout, so a prepare made during it causes one more
               // pass.
               this.work = false;
            }

            // Only the tab shown at the time of the pass is prepared. Tabs not shown keep their
            // not-ready mark until show() reaches them.
            Binding binding = this.getBinding(this.current);
            if (binding != null && !binding.isReady()) {
               if (binding.chat != null) {
                  binding.chat.relayout();
               } else if (binding.page != null) {
                  binding.page.relayout();
               }

               binding.setReady(true);
            }

            this.ready = true;
            this.canvas.addRedrawFlags(Integer.MAX_VALUE);
         } catch (Exception e) {
            // Ready is set even when the relayout throws, so the preparation still ends. The tab
            // stays not ready and is prepared again the next time it is shown.
            this.ready = true;
         }
      }
   }

   // Lets the thread prepare the shown tab; the body stays blank (busy) until it is ready.
   private synchronized void prepare() {
      // These are set under the lock before notify, so the canvas blanks the body from this call
      // until the thread sets ready.
      this.ready = false;
      this.busy = true;
      this.work = true;
      this.notify();
   }

   public final Binding getBinding(int index) {
      synchronized (this.bindings) {
         return index >= 0 && index < this.bindings.size() ? (Binding) this.bindings.elementAt(index) : null;
      }
   }

   /** Tab type at index, -1 when there is no such tab. */
   public final int typeAt(int index) {
      Binding binding = this.getBinding(index);
      return binding != null ? binding.slot : -1;
   }

   /** The chat of the tab at index, or null. */
   public final ChatTarget getChat(int index) {
      Binding binding = this.getBinding(index);
      return binding != null ? binding.chat : null;
   }

   /** The page of the tab at index, or null. */
   public final PageLoader getPage(int index) {
      Binding binding = this.getBinding(index);
      return binding != null ? binding.page : null;
   }

   public final int indexOfPage(PageLoader page) {
      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size(); ++i) {
            if (((Binding) this.bindings.elementAt(i)).page == page) {
               return i;
            }
         }

         return -1;
      }
   }

   /** First tab of this type, -1 when none is open. */
   public final int indexOfType(int type) {
      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size(); ++i) {
            if (((Binding) this.bindings.elementAt(i)).slot == type) {
               return i;
            }
         }

         return -1;
      }
   }

   public final int getLastTabIndex() {
      return this.bindings.size() - 1;
   }

   /**
    * The chat tab of this type and name: a group chat (type 4) is found by its id, other chats by
    * their display name (a room's name). -1 when there is none.
    */
   public final int findTab(int type, String name) {
      if (name == null) {
         return -1;
      }

      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size(); ++i) {
            Binding binding = (Binding) this.bindings.elementAt(i);
            if (binding.slot == type && binding.chat != null
                  && name.equals(type == 4 ? binding.chat.chatName : binding.chat.displayName())) {
               return i;
            }
         }

         return -1;
      }
   }

   /** The private chat tab with the contact of this username, -1 when none is open. */
   public final int indexOf(String username) {
      if (username == null) {
         return -1;
      }

      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size(); ++i) {
            Binding binding = (Binding) this.bindings.elementAt(i);
            if ((binding.slot == 3 || binding.slot == 6) && username.equals(binding.chat.username())) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Opens a tab of this type at the end. The contact list, alerts and rooms tabs exist once: for
    * them an open tab is reused. focus shows the tab. False when the tab limit is reached.
    */
   public final boolean addSlot(int type, ChatTarget chat, PageLoader page, boolean focus) {
      return this.insert(type, chat, page, focus) != -1;
   }

   // addSlot, giving the index of the tab or -1.
   private int insert(int type, ChatTarget chat, PageLoader page, boolean focus) {
      int index;
      synchronized (this.bindings) {
         // The lookup and the add share one lock, so two callers cannot both open a second contact
         // list, alerts or rooms tab. Reuse comes before the size check, so a reused tab is never
         // refused at the limit.
         index = type == 1 || type == 2 || type == 8 ? this.indexOfType(type) : -1;
         if (index == -1) {
            if (this.bindings.size() >= MAX_TABS) {
               return -1;
            }

            Binding binding = page != null ? new Binding(type, page) : new Binding(type, chat);
            // New tabs start ready; only relayout() marks one for preparation.
            binding.setReady(true);
            this.bindings.addElement(binding);
            index = this.bindings.size() - 1;
         }
      }

      if (focus) {
         // This runs outside the lock, because show() redraws and may wake the thread.
         this.show(index);
      } else {
         this.canvas.addRedrawFlags(1);
      }

      return index;
   }

   /**
    * The tab of the private chat with this contact on network imType, opened when it is not yet;
    * focus 1 shows it. -1 when the tab limit is reached.
    */
   public final int openChat(Record contact, int imType, int focus) {
      // Network 1 gets tab type 3; every other network gets 6.
      int type = imType == 1 ? 3 : 6;
      String username = contact.description;
      String name = contact.name;
      int index = -1;
      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size() && index == -1; ++i) {
            Binding binding = (Binding) this.bindings.elementAt(i);
            // A tab matches on the contact id when the id is set (not -1), else on the username,
            // and on the display name only when the contact has no username.
            if (binding.slot == type && binding.chat.imType() == imType
                  && (contact.id != -1 && binding.chat.chatCid() == contact.id
                        || username != null && username.equals(binding.chat.username())
                        || username == null && name != null && name.equals(binding.chat.displayName()))) {
               index = i;
            }
         }
      }

      if (index != -1) {
         if (focus == 1) {
            this.show(index);
         }

         return index;
      }

      return this.insert(type, new ChatTarget(this.canvas, contact, imType), null, focus == 1);
   }

   /**
    * The tab of a chat room (chatType 3, tab type 5) or group chat (chatType 2, tab type 4),
    * opened when it is not yet; its chat is marked joined. -1 when the tab limit is reached.
    */
   public final int openRoom(int chatType, String name, String title, int imType, boolean focus) {
      int type = chatType == 3 ? 5 : 4;
      int index = this.findTab(type, name);
      if (index != -1) {
         if (focus) {
            this.show(index);
         }
      } else if ((index = this.insert(type, new ChatTarget(this.canvas, chatType, name, title, imType), null, focus)) == -1) {
         return -1;
      }

      // Joined is set on a reused tab as well as a new one.
      this.getChat(index).joined = true;
      return index;
   }

   /**
    * Adds a notice line to the chat called chatName: first a tab of this type, then any chat of
    * this chatType with that name; with no name, the chat shown now.
    */
   public final void addNotice(String chatName, int type, int chatType, String text, int colour, String style) {
      ChatTarget chat = null;
      if (chatName == null) {
         chat = this.getChat(this.current);
      } else {
         int index = this.findTab(type, chatName);
         if (index != -1) {
            chat = this.getChat(index);
         } else {
            // Without a tab of the given type, any tab whose chat has this chatType and chat name
            // takes the notice, whatever its tab type.
            synchronized (this.bindings) {
               for (int i = 0; i < this.bindings.size() && chat == null; ++i) {
                  ChatTarget candidate = ((Binding) this.bindings.elementAt(i)).chat;
                  if (candidate != null && candidate.chatType() == chatType && chatName.equals(candidate.chatName)) {
                     chat = candidate;
                  }
               }
            }
         }
      }

      if (chat != null) {
         chat.addMessage(2, null, text, null, (short) 6, -1, colour, null, false, style, 0);
         this.canvas.addRedrawFlags(Integer.MAX_VALUE);
      }
   }

   /**
    * Shows the tab at index and puts the canvas in its state: 10 contact list, 50 alerts, 6 chat,
    * 48 page, 55 rooms list.
    */
   public final void show(int index) {
      Binding binding = this.getBinding(index);
      if (binding == null) {
         return;
      }

      this.current = index;
      switch (binding.slot) {
      case 1:
         BrowserCanvas.currentState = 10;
         break;
      case 2:
         BrowserCanvas.currentState = 50;
         break;
      case 7:
      case 9:
         BrowserCanvas.currentState = 48;
         break;
      case 8:
         BrowserCanvas.currentState = 55;
         break;
      default:
         // Types 3 to 6 land here and always carry a chat. Showing a chat clears its unread count,
         // which the tab bar uses to bold the counter.
         BrowserCanvas.currentState = 6;
         binding.chat.markRead();
      }

      // The state is set before prepare(), so the canvas switches at once and shows a blank body
      // until the thread is done.
      if (!binding.isReady()) {
         this.prepare();
      }

      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   /** LEFT (1) shows the previous tab, RIGHT (2) the next one; both wrap around. */
   public final void switchPage(int direction) {
      int count = this.bindings.size();
      if (count < 2) {
         return;
      }

      // Count is added before the modulo to keep the result non-negative. With 4 tabs and current
      // 0, LEFT gives (0+4-1)%4 = 3.
      this.show(direction == 1 ? (this.current + count - 1) % count : (this.current + 1) % count);
   }

   /** Closes the tab at index and shows its left neighbour if it was shown. The last tab stays. */
   public final void close(int index) {
      synchronized (this.bindings) {
         if (index < 0 || index >= this.bindings.size() || this.bindings.size() == 1) {
            return;
         }

         this.bindings.removeElementAt(index);
         // Closing a tab left of main shifts main one place left. Closing main itself keeps its
         // index, which now names the next tab, unless main was last; then it steps back. With
         // tabs 0..3 and main 1, closing 0 makes main 0.
         if (index < this.main || this.main >= this.bindings.size()) {
            this.main = this.main > 0 ? this.main - 1 : 0;
         }

         if (index < this.current) {
            --this.current;
         } else if (index == this.current) {
            // Closing the shown first tab shows the new first tab.
            this.current = index > 0 ? index - 1 : 0;
         }
      }

      this.show(this.current);
   }

   /** Closes every tab but the shown one and the main one. */
   public final void closeOthers() {
      synchronized (this.bindings) {
         Binding shown = this.getBinding(this.current);
         Binding home = this.getBinding(this.main);
         // Removing from the end keeps the indices of the tabs still to be visited. Shown and home
         // are kept by identity; when they are the same tab, only that tab remains, at index 0.
         for (int i = this.bindings.size() - 1; i >= 0; --i) {
            Object binding = this.bindings.elementAt(i);
            if (binding != shown && binding != home) {
               this.bindings.removeElementAt(i);
            }
         }

         // Both indices are taken again from the objects, since the removals shifted them.
         this.main = this.bindings.indexOf(home);
         this.current = this.bindings.indexOf(shown);
      }

      this.show(this.current);
   }

   /** visible false closes the tab at index, true shows it; -1 does nothing. */
   public final void setVisible(int index, boolean visible) {
      if (index == -1) {
         return;
      }

      if (visible) {
         this.show(index);
      } else {
         this.close(index);
      }
   }

   /** Moves the main tab to position index; false when it is already there or index is out of range. */
   public final boolean reorderTab(int index) {
      synchronized (this.bindings) {
         if (index < 0 || index >= this.bindings.size() || index == this.main) {
            return false;
         }

         // The shown tab is held by identity because moving main shifts positions. With 4 tabs,
         // main 0 and current 2, moving main to 3 makes current 1.
         Binding shown = this.getBinding(this.current);
         Object home = this.bindings.elementAt(this.main);
         this.bindings.removeElementAt(this.main);
         this.bindings.insertElementAt(home, index);
         this.main = index;
         this.current = this.bindings.indexOf(shown);
         return true;
      }
   }

   /** The windows menu (id 47): one entry per other tab, valued with its index. */
   public final ActionMenu buildMenu() {
      ActionMenu menu = new ActionMenu(47, StringTable.text(9));
      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size(); ++i) {
            if (i != this.current) {
               // The value is the tab index when the menu is built; closing or moving tabs
               // afterwards changes what it refers to.
               menu.addItem(-1, this.titleAt(i), (byte) 1, null, i, false, null);
            }
         }
      }

      menu.build();
      return menu;
   }

   /** Presence change of a contact (from the contact list): its private chats show it. */
   public final void updatePresence(int contactId, int presence) {
      boolean changed = false;
      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size(); ++i) {
            ChatTarget chat = ((Binding) this.bindings.elementAt(i)).chat;
            // Only private chats (chatType 1) carry a presence.
            if (chat != null && chat.chatType() == 1 && chat.chatCid() == contactId) {
               chat.presence = presence;
               changed = true;
            }
         }
      }

      if (changed) {
         // Only the tab bar shows presence, so flag 1 is raised instead of a full redraw.
         this.canvas.addRedrawFlags(1);
      }
   }

   /**
    * Paints the tab bar: the title of the shown tab, its position "(i/n)" in bold when another tab
    * has unread messages, and the presence icon of a private chat. A page tab whose load was cut by
    * a disconnect is reloaded here once the session is back.
    */
   public final void paint(Graphics g) {
      int width = BrowserCanvas.screenWidth;
      int height = BrowserCanvas.headerHeight;
      // The gradient has one colour per header row, so it is made again when the header grew
      // taller than the array.
      if (this.titleColors == null || this.titleColors.length < height) {
         this.reset();
      }

      g.setClip(0, 0, width, height);
      for (int i = 0; i < height; ++i) {
         g.setColor(this.titleColors[i]);
         g.drawLine(0, i, width, i);
      }

      int count;
      int shown;
      boolean unread = false;
      Binding binding;
      // Count, index and unread state are read in one lock so the counter "(i/n)" stays
      // consistent. The drawing happens outside the lock.
      synchronized (this.bindings) {
         count = this.bindings.size();
         shown = this.current;
         binding = this.getBinding(shown);
         for (int i = 0; i < count; ++i) {
            ChatTarget chat = ((Binding) this.bindings.elementAt(i)).chat;
            if (i != shown && chat != null && chat.unread > 0) {
               unread = true;
            }
         }
      }

      if (binding == null) {
         // The clip is given back to the full screen on every path, since the body is painted
         // after the tab bar.
         g.setClip(0, 0, width, BrowserCanvas.screenHeight);
         return;
      }

      int left = 4;
      if (binding.chat != null && binding.chat.chatType() == 1 && binding.chat.presence != 0) {
         // Anchor 20 is TOP|LEFT. The icon is 12 pixels wide, and with a 4-pixel gap it moves the
         // title 16 pixels right; the title width shrinks by the same amount.
         StringTable.drawIcon(g, DisplayManager.presenceIcon(binding.chat.presence), left, (height - 12) / 2, 20);
         left += 12 + 4;
      }

      g.setColor(StringTable.getSetting(64));
      if (count > 1) {
         g.setFont(unread ? BrowserCanvas.boldFont : BrowserCanvas.smallFont);
         // Anchor 24 is TOP|RIGHT: the counter ends 4 pixels from the right edge, inside the space
         // relayoutAll() keeps free.
         g.drawString(new StringBuffer("(").append(shown + 1).append("/").append(count).append(")").toString(), width - 4,
               (height - BrowserCanvas.getLineHeight(g)) / 2, 24);
      }

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString(StringTable.fitText(this.titleAt(shown), this.titleWidth - (left - 4), g), left, (height - BrowserCanvas.getLineHeight(g)) / 2, 20);
      g.setClip(0, 0, width, BrowserCanvas.screenHeight);
      if (binding.page != null) {
         // Resume is called on every paint of a page tab.
         binding.page.resume();
      }
   }

   /** Title of the tab at index as the tab bar and the windows menu show it. */
   private String titleAt(int index) {
      // The index must name an open tab.
      Binding binding = this.getBinding(index);
      switch (binding.slot) {
      case 1:
         return StringTable.text(193);
      case 2:
         return StringTable.text(152);
      case 8:
         return StringTable.text(66);
      default:
         if (binding.page != null) {
            return binding.page.getTitle();
         }

         return binding.chat.header;
      }
   }

   // Skin icons of the presence values, as the contact list draws them.
   private static int presenceIcon(int presence) {
      switch (presence) {
      case 3:
         return 10;
      case 4:
         return 9;
      case 99:
         return 11;
      default:
         return 8;
      }
   }

   /** Takes the tab bar width again after a screen size change. */
   public final void relayoutAll() {
      // The title gets the screen width less the 4-pixel margins on both sides, the widest
      // two-digit counter in bold, and a 4-pixel gap. With a 240-pixel screen and a 40-pixel
      // counter, that leaves 188.
      this.titleWidth = BrowserCanvas.screenWidth - 8 - BrowserCanvas.boldFont.stringWidth("(25/25)") - 4;
   }

   /** The view of the tab at index has to be laid out again; the shown tab is prepared at once. */
   public final void relayout(int index) {
      Binding binding = this.getBinding(index);
      // The contact list, alerts and rooms tabs have no view to lay out and stay ready.
      if (binding == null || binding.chat == null && binding.page == null) {
         return;
      }

      binding.setReady(false);
      if (index == this.current) {
         this.prepare();
      }
   }

   /** Reads the tab bar colours from the skin again. */
   public final void reset() {
      this.titleColors = StringTable.createGradient(StringTable.getSetting(62), StringTable.getSetting(63), BrowserCanvas.headerHeight);
   }

   /** Frees the pages that the page tabs not shown keep for Back and prefetching. */
   public final void release() {
      synchronized (this.bindings) {
         for (int i = 0; i < this.bindings.size(); ++i) {
            PageLoader page = ((Binding) this.bindings.elementAt(i)).page;
            // The shown page is kept because it is on screen.
            if (page != null && i != this.current) {
               page.release();
            }
         }
      }
   }

   /** Closes every tab but the contact list, e.g. when another user logs in. */
   public final void clear() {
      synchronized (this.bindings) {
         for (int i = this.bindings.size() - 1; i >= 0; --i) {
            if (((Binding) this.bindings.elementAt(i)).slot != 1) {
               this.bindings.removeElementAt(i);
            }
         }

         // Only the contact list tab is left, so it is both main and shown at index 0.
         this.main = 0;
         this.current = 0;
      }

      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }
}
