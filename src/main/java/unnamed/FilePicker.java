package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The phone-file picker (state 47), through JSR-75 FileConnection. It lists the memory roots and
 * folders; OK (proceed) opens the selected folder or reads the selected file into payload, which
 * the canvas then sends like a camera photo. Folders and files are read on a thread of their own.
 */
public final class FilePicker implements Runnable {
   /** 0: only picture files (.jpg, .jpeg, .png, .gif) are listed; otherwise every file. */
   public int mode;
   /** 0 browsing, 1 reading the chosen file, 2 file read (payload and selection set). */
   public int state;
   /** Status line at the bottom (e.g. the wait text while a folder or file is read), or null. */
   public String label;
   /** Name of the file read, null while none is. */
   public String selection;
   /** The bytes of the file read. */
   public byte[] payload;

   private BrowserCanvas canvas;
   /** Folder listed, as a file URL path without "file:///"; "" lists the roots. */
   private String path = "";
   /** Names in the folder; sub-folders end with "/", ".." leads up. */
   private Vector entries = new Vector();
   private int selected;
   private int top;
   /** Rows that fit on the screen, from the last paint. */
   private int rows = 1;
   /** Folder to list or file to read on the thread. */
   private String target;
   private Image preview;

   public FilePicker(BrowserCanvas canvas) {
      this.canvas = canvas;
   }

   /** Lists the memory roots. */
   public final void start() {
      this.open("");
   }

   /**
    * OK while browsing: opens the selected folder, goes up with "..", or reads the selected file.
    */
   public final void proceed() {
      // Keys are ignored while a file is read or shown (state 1 or 2) and in an empty list.
      if (this.state != 0 || this.entries.isEmpty()) {
         return;
      }

      String name = (String) this.entries.elementAt(this.selected);
      if (name.equals("..")) {
         // The path ends in "/", so dropping it and cutting after the previous "/" gives the
         // parent. "E:/Photos/" becomes "E:/", and "E:/" becomes "", which lists the roots.
         String folder = this.path.substring(0, this.path.length() - 1);
         this.open(folder.indexOf('/') == -1 ? "" : folder.substring(0, folder.lastIndexOf('/') + 1));
      } else if (name.endsWith("/")) {
         this.open(this.path + name);
      } else {
         // State 1 is set before the thread starts, so navigation stops while the file is read.
         this.state = 1;
         this.open(this.path + name);
      }
   }

   // Lists a folder (a path ending in "/" or "") or reads a file, on a new thread.
   private void open(String target) {
      this.label = StringTable.text(238);
      // The thread reads target when it starts. Each call starts a new thread.
      this.target = target;
      new Thread(this).start();
   }

   public final void run() {
      String target = this.target;
      try {
         if (target.length() == 0 || target.endsWith("/")) {
            Vector names = new Vector();
            Enumeration list;
            if (target.length() == 0) {
               list = FileSystemRegistry.listRoots();
            } else {
               // ".." is entry 0 in every folder but not in the roots list.
               names.addElement("..");
               FileConnection folder = (FileConnection) Connector.open("file:///" + target, Connector.READ);
               try {
                  list = folder.list();
               } finally {
                  folder.close();
               }
            }

            while (list.hasMoreElements()) {
               String name = (String) list.nextElement();
               // Folders are always listed, so the picture filter never hides a way down.
               if (name.endsWith("/") || this.mode != 0 || FilePicker.isPicture(name)) {
                  names.addElement(name);
               }
            }

            // Path, entries and selection change together under the paint and move lock, so a new
            // list is never paired with an old selection.
            synchronized (this) {
               this.path = target;
               this.entries = names;
               this.selected = 0;
               this.top = 0;
               this.label = null;
            }
         } else {
            FileConnection file = (FileConnection) Connector.open("file:///" + target, Connector.READ);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
               InputStream in = file.openInputStream();
               try {
                  // The whole file is held in memory as payload.
                  byte[] buffer = new byte[4096];
                  int count;
                  while ((count = in.read(buffer)) != -1) {
                     bytes.write(buffer, 0, count);
                  }
               } finally {
                  in.close();
               }
            } finally {
               file.close();
            }

            // State 2 is set last, after payload, preview and selection, so a paint that sees 2
            // finds them all set.
            this.payload = bytes.toByteArray();
            this.preview = this.makePreview();
            this.selection = target.substring(target.lastIndexOf('/') + 1);
            this.label = this.selection;
            this.state = 2;
         }
      } catch (Exception e) {
         // On any failure the picker goes back to browsing the folder it listed, with the error as
         // the status line.
         this.state = 0;
         this.payload = null;
         this.label = e.getMessage() != null ? e.getMessage() : e.toString();
      }

      this.canvas.addRedrawFlags(Integer.MAX_VALUE);
   }

   private static boolean isPicture(String name) {
      String lower = name.toLowerCase();
      return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif");
   }

   // The picture shrunk to the screen, keeping its proportions; null when it cannot be shown.
   private Image makePreview() {
      try {
         Image image = Image.createImage(this.payload, 0, this.payload.length);
         int width = BrowserCanvas.screenWidth - 8;
         // The box is the screen less the header, the status row and 12 pixels of margin.
         int height = BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - BrowserCanvas.textRowHeight - 12;
         if (image.getWidth() > width || image.getHeight() > height) {
            // Comparing the cross products tells which side limits without dividing. For 640x480
            // into 232x200, 128000 > 111360, so the width limits and the height becomes
            // 480*232/640 = 174.
            if (image.getWidth() * height > image.getHeight() * width) {
               height = image.getHeight() * width / image.getWidth();
            } else {
               width = image.getWidth() * height / image.getHeight();
            }

            image = StringTable.scaleImage(image, width, height);
         }

         return image;
      } catch (Throwable e) {
         return null;
      }
   }

   public final synchronized void moveUp() {
      if (this.state == 0 && this.selected > 0) {
         --this.selected;
      }
   }

   public final synchronized void moveDown() {
      if (this.state == 0 && this.selected < this.entries.size() - 1) {
         ++this.selected;
      }
   }

   /** One screen of entries up; false when the selection did not move. */
   public final synchronized boolean moveLeft() {
      if (this.state != 0 || this.selected == 0) {
         return false;
      }

      // Rows comes from the last paint. With 5 rows, selection 3 moves to 0.
      this.selected = Math.max(0, this.selected - this.rows);
      return true;
   }

   /** One screen of entries down; false when the selection did not move. */
   public final synchronized boolean moveRight() {
      if (this.state != 0 || this.selected >= this.entries.size() - 1) {
         return false;
      }

      this.selected = Math.min(this.entries.size() - 1, this.selected + this.rows);
      return true;
   }

   /**
    * Full screen: the folder as title, then its entries or the file read, and the status line.
    * Back in browsing after a file was read (Cancel), the folder is read again.
    */
   public final synchronized void paint(Graphics g) {
      // Browsing with a selection set means the shown file was left. The folder is listed again,
      // and the lock holds the thread's update until this paint ends.
      if (this.state == 0 && this.selection != null) {
         this.selection = null;
         this.preview = null;
         this.open(this.path);
      }

      int width = BrowserCanvas.screenWidth;
      int height = BrowserCanvas.screenHeight;
      int titleHeight = BrowserCanvas.headerHeight;
      g.setClip(0, 0, width, height);
      int[] colours = StringTable.createGradient(StringTable.getSetting(62), StringTable.getSetting(63), titleHeight);
      for (int i = 0; i < titleHeight; ++i) {
         g.setColor(colours[i]);
         g.drawLine(0, i, width, i);
      }

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(StringTable.getSetting(64));
      String title = this.path.length() > 0 ? this.path : StringTable.text(129);
      g.drawString(StringTable.fitText(title, width - 8, g), width / 2, (titleHeight - BrowserCanvas.getLineHeight(g)) / 2, 17);
      StringTable.drawPanel(g, 0, titleHeight, 2, width, height - titleHeight, false, false);
      // When there is a status line, a text row is kept free for it at the bottom.
      int bottom = this.label != null ? height - BrowserCanvas.textRowHeight - 4 : height - 2;
      int rowHeight = BrowserCanvas.textRowHeight + 4;
      if (this.state == 2 && this.preview != null) {
         g.drawImage(this.preview, width / 2, titleHeight + (bottom - titleHeight) / 2, 3);
      } else if (this.state == 0) {
         // At least one row is shown, so paging always moves the selection.
         this.rows = Math.max(1, (bottom - titleHeight - 2) / rowHeight);
         // Top follows the selection so the selected entry stays on screen.
         if (this.selected < this.top) {
            this.top = this.selected;
         } else if (this.selected >= this.top + this.rows) {
            this.top = this.selected - this.rows + 1;
         }

         g.setClip(2, titleHeight + 2, width - 4, bottom - titleHeight - 2);
         int y = titleHeight + 2;
         for (int i = this.top; i < this.entries.size() && i < this.top + this.rows; ++i) {
            if (i == this.selected) {
               g.setColor(Util.getSetting(76));
               g.fillRect(2, y, width - 4, rowHeight);
               g.setColor(Util.getSetting(77));
            } else {
               g.setColor(StringTable.getSetting(120));
            }

            // 12 pixels on the right are kept for the scroll arrows.
            g.drawString(StringTable.fitText((String) this.entries.elementAt(i), width - 8 - 12, g), 4, y + 2, 20);
            y += rowHeight;
         }

         g.setClip(0, 0, width, height);
         if (this.top > 0) {
            StringTable.drawUpArrow(g, width - 2 - 12, titleHeight + 2);
         }

         if (this.top + this.rows < this.entries.size()) {
            StringTable.drawDownArrow(g, width - 2 - 12, bottom - 12);
         }
      }

      g.setClip(0, 0, width, height);
      if (this.label != null) {
         StringTable.drawStatusBar(g, 2, height - BrowserCanvas.textRowHeight - 4, width - 4, BrowserCanvas.textRowHeight + 2);
         g.setColor(0xFFFFFF);
         g.drawString(StringTable.fitText(this.label, width - 8, g), 4, height - BrowserCanvas.textRowHeight - 3, 20);
      }
   }
}
