package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One conversation shown in a chat tab: a private chat with a contact, a chat room (chatType 3) or
 * a group chat (chatType 2). It keeps the last messages, wraps them into screen lines and paints
 * the visible ones below the tab bar. Emoticon codes listed with a message are drawn as their
 * images (BrowserCanvas.getEmoticon), which also covers received pictures put there by putImage.
 */
public final class ChatTarget {
   /** Older messages are dropped beyond this count. */
   private static final int MAX_MESSAGES = 60;
   /** Fields of one stored message, an Object[] of this size. */
   private static final int M_DIR = 0;
   private static final int M_SENDER = 1;
   private static final int M_TEXT = 2;
   private static final int M_CODES = 3;
   private static final int M_COLOUR = 4;
   private static final int M_STYLE = 5;
   private static final int M_OWN = 6;
   /**
    * Length of the message array; the M_ constants above are indexes into it.
    */
   private static final int M_SIZE = 7;

   /** Room name or group-chat id; null for a private chat. */
   public String chatName;
   /** Title shown on the tab bar and as the header of the chat menu. */
   public String header;
   /** Community group of a room (site pages use it as cid); 0 when the room has none. */
   public int chatId;
   /** Text colour chosen with the style picker; -1 is the default colour. */
   public int chatIndex = -1;
   /** False while a room or group chat has not been (re)joined, e.g. after a disconnect. */
   public boolean joined = true;
   /** Presence of the contact of a private chat (1, 3, 4 or 99); 0 when unknown. */
   public int presence;
   /** Received messages not seen yet; painting the chat clears it. */
   public int unread;

   private BrowserCanvas canvas;
   private Record contact;
   private int type;
   private int network;
   private Vector messages = new Vector();
   /** Wrapped screen lines, each an Object[] {message, Vector tokens, Integer height, Boolean first}. */
   private Vector lines = new Vector();
   /** Index of the first visible line. */
   private int top;
   /** Width the lines were wrapped for. */
   private int wrapWidth;

   /**
    * A private chat with a contact on one network (imType 1 is the own network).
    */
   public ChatTarget(BrowserCanvas canvas, Record contact, int imType) {
      this.canvas = canvas;
      this.contact = contact;
      this.network = imType;
      this.type = 1;
      // The presence is taken from the contact once, when the chat is created.
      this.presence = contact.state;
      this.header = this.displayName();
      // The width is remembered so paint can tell when the screen width has changed and the lines
      // must be wrapped again.
      this.wrapWidth = ChatTarget.lineWidth();
   }

   /**
    * A chat room (chatType 3) or group chat (chatType 2) known by its name or id.
    */
   public ChatTarget(BrowserCanvas canvas, int chatType, String chatName, String title, int imType) {
      this.canvas = canvas;
      this.chatName = chatName;
      this.type = chatType;
      this.network = imType;
      this.header = title != null ? title : chatName;
      this.wrapWidth = ChatTarget.lineWidth();
   }

   /** 3 = chat room, 2 = group chat, 1 = private chat. */
   public final int chatType() {
      return this.type;
   }

   /** Network of the chat; 1 is the own network. */
   public final int imType() {
      return this.network;
   }

   /** Contact id of a private chat, -1 when the partner is not a listed contact. */
   public final int chatCid() {
      return this.contact != null ? this.contact.id : -1;
   }

   /** The contact's name for a private chat, the title for a room or group chat. */
   public final String displayName() {
      if (this.contact == null) {
         return this.header;
      }

      return this.contact.name != null ? this.contact.name : this.contact.description;
   }

   /** Own-network username of the partner, or null. */
   public final String username() {
      return this.contact != null ? this.contact.description : null;
   }

   /** Mobile number of the partner, or null. */
   public final String phone() {
      return this.contact != null ? this.contact.title : null;
   }

   /** The partner's account name on the network imType, or null. */
   public final String accountFor(int imType) {
      return this.contact != null ? this.contact.getAttribute(String.valueOf(imType)) : null;
   }

   public final synchronized void markRead() {
      this.unread = 0;
   }

   /**
    * Adds one line to the conversation. direction: 0 sent by the user, 1 received, 2 notice
    * (shown without a sender). keywords and extra list the emoticon codes (space separated) that
    * occur in text. colour is an RGB value, -1 for the default. style is the font style code
    * ("0" plain, 1 bold, 2 italic, 4 underlined; anything else is plain). ctype, time and flags
    * are not shown.
    */
   public final synchronized void addMessage(int direction, String sender, String text, String keywords, short ctype, int time, int colour,
         String extra, boolean own, String style, int flags) {
      String codes = keywords;
      if (extra != null) {
         // Either list may be null. If both are null, codes stays null and the message shows no
         // emoticons.
         codes = codes == null ? extra : new StringBuffer(codes).append(" ").append(extra).toString();
      }

      Object[] message = new Object[M_SIZE];
      message[M_DIR] = new Integer(direction);
      message[M_SENDER] = sender;
      // Null text is stored as "" because split reads its length.
      message[M_TEXT] = text == null ? "" : text;
      message[M_CODES] = codes;
      message[M_COLOUR] = new Integer(colour);
      message[M_STYLE] = new Integer(ChatTarget.parseStyle(style));
      message[M_OWN] = own ? Boolean.TRUE : Boolean.FALSE;
      // A view scrolled to its end follows the new message.
      boolean following = this.top >= this.lastTop();
      this.messages.addElement(message);
      this.wrap(message);
      // Messages are wrapped in order, so the oldest message's lines are always at the start of
      // lines. top drops by one per removed line so the same lines stay in view, but never below
      // 0.
      if (this.messages.size() > MAX_MESSAGES) {
         Object[] oldest = (Object[]) this.messages.elementAt(0);
         this.messages.removeElementAt(0);
         while (this.lines.size() > 0 && ((Object[]) this.lines.elementAt(0))[0] == oldest) {
            this.lines.removeElementAt(0);
            if (this.top > 0) {
               --this.top;
            }
         }
      }

      if (following) {
         this.top = this.lastTop();
      }

      // Only received messages count as unread; the user's own lines and notices do not.
      if (direction == 1) {
         ++this.unread;
      }
   }

   /** Wraps every message again for the current screen width. */
   public final synchronized void relayout() {
      boolean following = this.top >= this.lastTop();
      this.wrapWidth = ChatTarget.lineWidth();
      this.lines.removeAllElements();
      for (int i = 0; i < this.messages.size(); ++i) {
         this.wrap((Object[]) this.messages.elementAt(i));
      }

      // A view that was not at the end is clamped, because rewrapping at a new width can leave
      // fewer lines.
      this.top = following ? this.lastTop() : Math.min(this.top, this.lastTop());
   }

   public final synchronized boolean scrollUp() {
      if (this.top == 0) {
         return false;
      }

      --this.top;
      return true;
   }

   public final synchronized boolean scrollDown() {
      if (this.top >= this.lastTop()) {
         return false;
      }

      ++this.top;
      return true;
   }

   /** Moves up by one screen of lines. */
   public final synchronized boolean pageUp() {
      if (this.top == 0) {
         return false;
      }

      // Moves up by as many whole lines as fit in the view height, counting from the line just
      // above top.
      int room = ChatTarget.viewHeight();
      while (this.top > 0) {
         room -= this.lineHeight(this.top - 1);
         if (room < 0) {
            break;
         }

         --this.top;
      }

      return true;
   }

   /** Moves down by one screen of lines, stopping where the last line is at the bottom. */
   public final synchronized boolean pageDown() {
      int last = this.lastTop();
      if (this.top >= last) {
         return false;
      }

      // Moves down by as many whole lines as fit in the view height, but never past lastTop.
      int room = ChatTarget.viewHeight();
      while (this.top < last) {
         room -= this.lineHeight(this.top);
         if (room < 0) {
            break;
         }

         ++this.top;
      }

      return true;
   }

   public final synchronized boolean scrollToTop() {
      if (this.top == 0) {
         return false;
      }

      this.top = 0;
      return true;
   }

   public final synchronized boolean scrollToBottom() {
      int last = this.lastTop();
      if (this.top == last) {
         return false;
      }

      this.top = last;
      return true;
   }

   /**
    * Draws the visible lines between the tab bar and the bottom of the screen, with arrows when
    * more lines are above or below. Showing the chat marks it read.
    */
   public final synchronized void paint(Graphics g) {
      int width = BrowserCanvas.screenWidth;
      int bottom = BrowserCanvas.screenHeight;
      this.unread = 0;
      // The lines are wrapped again only when the screen width differs from the width they were
      // wrapped for.
      if (this.wrapWidth != ChatTarget.lineWidth()) {
         this.relayout();
      }

      g.setClip(0, BrowserCanvas.headerHeight, width, bottom - BrowserCanvas.headerHeight);
      StringTable.drawPanel(g, 0, BrowserCanvas.headerHeight, 2, width, bottom - BrowserCanvas.headerHeight, false, false);
      // The panel covers the whole area. Lines are then clipped inside its 2-pixel frame, so the
      // last line may be cut off.
      g.setClip(2, BrowserCanvas.headerHeight + 2, width - 4, bottom - BrowserCanvas.headerHeight - 4);
      int y = BrowserCanvas.headerHeight + 2;
      int index = this.top;
      while (index < this.lines.size() && y < bottom - 2) {
         Object[] line = (Object[]) this.lines.elementAt(index);
         this.paintLine(g, line, 4, y);
         y += ((Integer) line[2]).intValue();
         ++index;
      }

      g.setClip(0, 0, width, bottom);
      if (this.top > 0) {
         StringTable.drawUpArrow(g, width - 2 - 12, BrowserCanvas.headerHeight + 2);
      }

      // The down arrow also shows when the last painted line runs past the bottom.
      if (index < this.lines.size() || y > bottom - 2) {
         StringTable.drawDownArrow(g, width - 2 - 12, bottom - 2 - 12);
      }
   }

   private void paintLine(Graphics g, Object[] line, int x, int y) {
      Object[] message = (Object[]) line[0];
      Vector tokens = (Vector) line[1];
      int height = ((Integer) line[2]).intValue();
      boolean first = ((Boolean) line[3]).booleanValue();
      Font textFont = ChatTarget.textFont(message);
      int textColour = ChatTarget.textColour(message);
      for (int i = 0; i < tokens.size(); ++i) {
         Object token = tokens.elementAt(i);
         if (token instanceof ImageSet) {
            ImageSet emoticon = (ImageSet) token;
            // Anchor 20 is TOP|LEFT. Subtracting the image height makes images and words share the
            // line's bottom edge.
            g.drawImage(emoticon.image, x, y + height - emoticon.image.getHeight(), 20);
            x += emoticon.image.getWidth() + textFont.stringWidth(" ");
            continue;
         }

         String word = (String) token;
         // Only the first token of a message's first line is the "sender:" prefix. It is bold, in
         // colour setting 61 for own messages and setting 120 otherwise.
         if (first && i == 0 && ChatTarget.hasSender(message)) {
            g.setFont(BrowserCanvas.boldFont);
            g.setColor(((Boolean) message[M_OWN]).booleanValue() ? StringTable.getSetting(61) : StringTable.getSetting(120));
         } else {
            g.setFont(textFont);
            g.setColor(textColour);
         }

         g.drawString(word, x, y + height - g.getFont().getHeight(), 20);
         // The gap uses the current font, which matches how wrap measured the bold prefix.
         x += g.getFont().stringWidth(word) + g.getFont().stringWidth(" ");
      }
   }

   // Splits one message into lines that fit wrapWidth; emoticon codes become image tokens.
   private void wrap(Object[] message) {
      Font textFont = ChatTarget.textFont(message);
      int space = textFont.stringWidth(" ");
      Vector tokens = new Vector();
      int x = 0;
      int height = textFont.getHeight();
      boolean first = true;
      if (ChatTarget.hasSender(message)) {
         String prefix = new StringBuffer(String.valueOf(message[M_SENDER])).append(":").toString();
         tokens.addElement(prefix);
         // The prefix is measured in the bold font plus one space, just as paintLine draws it.
         x = BrowserCanvas.boldFont.stringWidth(prefix) + space;
         height = Math.max(height, BrowserCanvas.boldFont.getHeight());
      }

      Vector words = this.split((String) message[M_TEXT], (String) message[M_CODES]);
      for (int i = 0; i < words.size(); ++i) {
         Object word = words.elementAt(i);
         int wordWidth;
         int wordHeight;
         if (word instanceof ImageSet) {
            wordWidth = ((ImageSet) word).image.getWidth();
            wordHeight = ((ImageSet) word).image.getHeight();
         } else {
            wordWidth = textFont.stringWidth((String) word);
            wordHeight = textFont.getHeight();
         }

         // The check on x keeps a line from ever being ended while still empty. A word that does
         // not fit starts the next line.
         if (x > 0 && x + wordWidth > this.wrapWidth) {
            this.lines.addElement(new Object[]{message, tokens, new Integer(height), first ? Boolean.TRUE : Boolean.FALSE});
            first = false;
            tokens = new Vector();
            x = 0;
            height = textFont.getHeight();
         }

         // A word longer than a whole line is cut into pieces that fit.
         while (word instanceof String && wordWidth > this.wrapWidth) {
            String rest = (String) word;
            int fit = 1;
            // fit starts at 1, so every piece holds at least one character and the loop always
            // ends, even when one character is wider than the line.
            while (fit < rest.length() && textFont.substringWidth(rest, 0, fit + 1) <= this.wrapWidth) {
               ++fit;
            }

            tokens.addElement(rest.substring(0, fit));
            this.lines.addElement(new Object[]{message, tokens, new Integer(height), first ? Boolean.TRUE : Boolean.FALSE});
            first = false;
            tokens = new Vector();
            height = textFont.getHeight();
            word = rest.substring(fit);
            wordWidth = textFont.stringWidth((String) word);
         }

         tokens.addElement(word);
         x += wordWidth + space;
         height = Math.max(height, wordHeight);
      }

      // The last line is always added, so even empty text gives one line.
      this.lines.addElement(new Object[]{message, tokens, new Integer(height), first ? Boolean.TRUE : Boolean.FALSE});
   }

   // Words of text: every code of codes found in the text (even inside a word) whose emoticon has
   // an image becomes that ImageSet, the rest is split at spaces.
   private Vector split(String text, String codes) {
      Vector found = new Vector();
      if (codes != null) {
         int start = 0;
         while (start < codes.length()) {
            int end = codes.indexOf(' ', start);
            if (end == -1) {
               end = codes.length();
            }

            if (end > start) {
               String code = codes.substring(start, end);
               ImageSet emoticon = this.canvas.getEmoticon(code);
               if (emoticon != null && emoticon.image != null) {
                  // found holds pairs of code and ImageSet, which is why the loop below steps by
                  // 2.
                  found.addElement(code);
                  found.addElement(emoticon);
               }
            }

            start = end + 1;
         }
      }

      Vector words = new Vector();
      StringBuffer word = new StringBuffer();
      int length = text.length();
      int pos = 0;
      while (pos < length) {
         ImageSet emoticon = null;
         String code = null;
         for (int k = 0; k < found.size(); k += 2) {
            String candidate = (String) found.elementAt(k);
            // When several codes match at pos, the longest one wins. A code is never cut short by
            // a shorter code that is its prefix.
            if (text.startsWith(candidate, pos) && (code == null || candidate.length() > code.length())) {
               code = candidate;
               emoticon = (ImageSet) found.elementAt(k + 1);
            }
         }

         if (emoticon != null) {
            if (word.length() > 0) {
               words.addElement(word.toString());
               word.setLength(0);
            }

            words.addElement(emoticon);
            pos += code.length();
         } else {
            char c = text.charAt(pos++);
            // Runs of white space end a word but never give empty words.
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
               if (word.length() > 0) {
                  words.addElement(word.toString());
                  word.setLength(0);
               }
            } else {
               word.append(c);
            }
         }
      }

      if (word.length() > 0) {
         words.addElement(word.toString());
      }

      return words;
   }

   // The first line index that still fills the view down to the last line.
   private int lastTop() {
      int room = ChatTarget.viewHeight();
      int index = this.lines.size();
      while (index > 0) {
         room -= this.lineHeight(index - 1);
         if (room < 0) {
            break;
         }

         --index;
      }

      return index;
   }

   private int lineHeight(int index) {
      return ((Integer) ((Object[]) this.lines.elementAt(index))[2]).intValue();
   }

   private static boolean hasSender(Object[] message) {
      // Notices (direction 2) and messages without a sender get no prefix.
      return ((Integer) message[M_DIR]).intValue() != 2 && message[M_SENDER] != null;
   }

   private static Font textFont(Object[] message) {
      return Font.getFont(Font.FACE_PROPORTIONAL, ((Integer) message[M_STYLE]).intValue(), Font.SIZE_SMALL);
   }

   private static int textColour(Object[] message) {
      int colour = ((Integer) message[M_COLOUR]).intValue();
      return colour >= 0 ? colour : StringTable.getSetting(120);
   }

   private static int parseStyle(String style) {
      try {
         int value = Integer.parseInt(style);
         // Style values are the Font style bits: plain 0, bold 1, italic 2, underlined 4. So 0 to
         // 7 are their combinations. Other numbers, null and text that is not a number all give
         // plain.
         return value >= 0 && value <= 7 ? value : 0;
      } catch (Exception e) {
         return 0;
      }
   }

   // Text width of a line: the screen less the margins and the scroll arrows.
   private static int lineWidth() {
      // 4 pixels of margin on each side and 12 for the arrows. A 240-pixel screen gives 220.
      return BrowserCanvas.screenWidth - 4 - 4 - 12;
   }

   private static int viewHeight() {
      // The 2-pixel frame at the top and at the bottom of the panel.
      return BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - 4;
   }
}
