package unnamed;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.Main;

public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {
   public static String title;
   public static int connectionMode;
   public static String bannerText;
   public static int contentWidth;
   private static int baseY;
   public static int screenWidth;
   public static int screenHeight;
   public static int fontSize;
   public static int contentHeight;
   public static boolean active;
   public static SettingsPacket primaryPacket;
   public static SettingsPacket secondaryPacket;
   public static Image backgroundImage;
   public static Image iconImage;
   public static String message;
   public static String detail;
   public static Hashtable imageCache;
   private static Hashtable recordCache;
   private static Hashtable imageKeys;
   public static int contentTop;
   public static int contentRight;
   public static SettingsPacket activePacket;
   public static Graphics graphicsContext;
   public static Font smallFont;
   public static Font boldFont;
   public static Font plainFont;
   public static Font largeFont;
   public static int rowCount;
   public static int columnCount;
   public static int avatarLevel;
   public static int lineCount;
   public static int topOffset;
   public static int pageCount;
   public static int scrollX;
   public static int scrollY;
   public static int imageSize;
   public static String deviceModel;
   public static int retryCount;
   public static String draftText;
   public static byte commandCode;
   private static boolean idleFlag;
   public static String lastInput;
   private static String inputString;
   public static int currentState;
   public static boolean gatewayPending;
   public static String fallbackUrl;
   public static String homeUrl;
   public static String helpUrl;
   private static String errorLabel;
   private static Vector pendingMessages;
   public static int listSize;
   public static int itemHeight;
   private static int redrawFlags;
   public static boolean busy;
   public static boolean paused;
   private static int pollCount;
   private static String[] labelArray;
   public static String errorText;
   public static String infoText;
   public static boolean debug;
   public DisplayManager flowState;
   public MenuList dataStore;
   public int cacheSize;
   public GatewayThread commandSender;
   public AlertSettings alertSettings;
   public PrivacySettings bannerPanel;
   public Display display;
   public boolean soundEnabled;
   public boolean animateOn;
   private boolean formShown;
   public boolean hasMenu;
   public boolean menuOpen;
   private int selectedIndex;
   private String pendingText;
   public MenuView currentForm;
   public MenuView errorDialog;
   private Vector pendingItems;
   public int maxItems;
   public int maxEntries;
   public Hashtable entries;
   public int currentPage;
   private int lockCount;
   public Record groupBuddy;
   public Record selectedRecord;
   public Vector pageItems;
   public Vector bookmarkItems;
   public Vector listItems;
   public Vector contactItems;
   public Vector historyItems;
   public Vector mainItems;
   public Vector formItems;
   public Vector pageActionItems;
   public Vector optionItems;
   public Vector detailItems;
   public Vector buffer;
   public boolean refreshPending;
   public SettingsPacket pendingPacket;
   public InputHelper menuModel;
   private InputHelper spareModel;
   private SoundPlayer scrollState;
   public ScreenState activeBox;
   public ScreenState bottomBox;
   public Vector dialogStack;
   public Vector errorItems;
   public Form optionsForm;
   public MessageQueue messageBus;
   public Vector messageQueue;
   public Vector favouriteIds;
   public int selectedTab;
   private String pendingUrl;
   private ProgressTask requestTask;
   private RequestTask requestRunner;
   private Main main;
   private Command exitCommand;
   private Command backCommand2;
   private Command cancelCommand;
   private Command actionCommand;
   private Command clearCommand;
   private Command addCommand;
   private Command selectCommand;
   private Command closeCommand;
   private Command spareCommand;
   private Command doneCommand;
   private Command backCommand;
   private Command sendCommand;
   private Command returnCommand;
   private Command saveCommand;
   private Command dismissCommand;
   private Command optionsCommand;
   private Command editCommand;
   private Command firstTextCommand;
   private Command viewCommand;
   private Command secondTextCommand;
   private Command refreshCommand;
   private Command stopCommand;
   private Command nextCommand;
   private Command optionsBackCommand;
   private Command[] softKeys;
   private Vector savedCommands;
   private Vector savedLabels;
   private Vector savedTargets;
   private boolean repaintAll;
   private boolean pendingPaint;
   private boolean keyRepeat;
   private boolean textMode;
   private int scrollStep;
   private Thread thread;
   private TextBox inputBox;
   private TextBox textBox;
   private boolean inputPending;
   public static int currentScreen;
   public static int avatarHeight;
   public static int avatarWidth;
   public static Image avatarImage;
   public static Hashtable buddyTable;
   public static int fallbackState;
   public static Image logoImage;
   public static String logoText;
   private static String logoPath;
   public static String logoSubtitle;
   private boolean started;
   private Hashtable defaultsTable;
   private Vector frequencyList;
   public static byte sortMode;
   private Timer timer;
   private static String hostname;
   public DisplayHelper alertHandler;
   public Hashtable pageCache;
   public static ArrowNavigator arrowNavigator;
   public static String appTitle = new StringBuffer().append(
         ResourceDecoder.decode("0Mc\\a]f".getBytes())).append(" ").append(
         ResourceDecoder.decode("5Qcm".getBytes())).toString();

   static {
      active = true;
      scrollX = 12;
      imageSize = 25;
      commandCode = 1;
      lastInput = "";
      inputString = "";
      pendingMessages = new Vector();
      avatarHeight = 0;
      avatarWidth = 0;
      fallbackState = -1;
      logoImage = null;
      logoText = null;
      logoPath = null;
      logoSubtitle = null;
   }

   public BrowserCanvas(Main midlet) {
      arrowNavigator = new ArrowNavigator(this, this.getWidth(), this.getHeight() - 60, 0, 30);
      this.setFullScreenMode(Main.fullScreenFlags[0]);
      this.cacheSize = 1;
      this.soundEnabled = false;
      this.animateOn = true;
      this.hasMenu = true;
      this.selectedIndex = -1;
      this.currentPage = 1;
      this.repaintAll = true;
      this.scrollStep = 1;
      this.started = false;
      this.defaultsTable = null;
      this.alertHandler = null;
      this.pageCache = null;

      this.main = midlet;

      this.alertHandler = new DisplayHelper();
      this.alertHandler.init();
      System.gc();
      if(hostname == null) {
         hostname = System.getProperty("microedition.hostname");
      }

      bannerText = this.main.getAppProperty("MIDlet-Version");
      title = this.main.getAppProperty("BUILD");

      connectionMode = 2;
      // The default is mode 2. A stored setting 10 equal to 1 selects mode 1.
      if(RmsStorage.getSettingOrDefault(10) == 1) {
         connectionMode = 1;
      }

      this.messageBus = new MessageQueue();

      // Each packet is prepared before it is loaded. The secondary packet becomes the active one.
      preparePrimaryPacket();
      primaryPacket = loadPrimaryPacket(false);
      prepareSecondaryPacket();
      activePacket = loadSecondaryPacket(false);

      String value;
      if(deviceModel == null) {
         value = null;

         try {
            value = System.getProperty("microedition.platform");
            // The audio type probe shares this try block with the platform lookup, so a failure in
            // it is swallowed, and value may stay null.
            this.loadAudioTypes();
         } catch (Exception ex) {
            ;
         }

         // Some platforms report only a generic "j2me" name, so the device name property is tried
         // as a second source.
         if(value == null || value.toLowerCase().equals("j2me")) {
            try {
               value = System.getProperty("device.name");
            } catch (Exception ex) {

            }

            if(value != null) {
               deviceModel = value;
            }
         }

         // Sony devices get a retry count of 1. The check runs before deviceModel is overwritten
         // below, so it tests the raw platform or device name.
         if(deviceModel != null && deviceModel.indexOf("Sony") != -1) {
            retryCount = 1;
         }

         // This builds the user-agent style string, with "Unknown" when no platform name was
         // found. Because deviceModel is now non-null, this whole block runs only once per
         // process, even if more canvases are built.
         deviceModel = new StringBuffer().append(StringTable.get(193)).append("/").append(bannerText).append(" (").append(value != null?value:"Unknown").append(") kBrowser").toString();
      }

      this.maxItems = 99;
      this.maxEntries = 99;
      this.entries = new Hashtable();
      this.defaultsTable = StringTable.loadTable("allemo");
      sortMode = 0;
      try {
         this.frequencyList = new Vector();
         value = StringTable.readValue("freqmo", false, "");
         // An empty or missing stored value leaves an empty list instead of one with a single
         // empty entry.
         if(value != null && value.length() > 0) {
            this.frequencyList = StringTable.split(value, ",");
         }
      } catch (ArrayIndexOutOfBoundsException ex) {
         ;
      } catch (Exception ex) {

      }

      // split() may return null, so the list is forced back to an empty Vector. Later code can
      // then rely on it being non-null.
      if(this.frequencyList == null) {
         this.frequencyList = new Vector();
      }

      this.softKeys = new Command[2];
      this.savedCommands = new Vector();
      this.savedLabels = new Vector();
      this.savedTargets = new Vector();
      this.messageQueue = new Vector();
      buddyTable = new Hashtable();
      imageCache = new Hashtable();
      recordCache = new Hashtable();
      imageKeys = new Hashtable();
      screenWidth = this.getWidth();
      // Both fields start at the full canvas height here; when full-screen mode is on, the end of
      // the constructor lowers them by one text line (pageCount).
      baseY = screenHeight = this.getHeight();
      contentWidth = screenWidth;
      graphicsContext = Image.createImage(1, 1).getGraphics();
      graphicsContext.setFont(Font.getFont(64, 0, 8));
      topOffset = getLineHeight(graphicsContext);
      smallFont = Font.getFont(64, 0, 8);
      boldFont = Font.getFont(64, 1, 8);
      plainFont = Font.getFont(64, 0, 0);
      largeFont = Font.getFont(64, 0, 16);
      rowCount = smallFont.stringWidth("...");
      columnCount = boldFont.stringWidth("...");
      smallFont.stringWidth("(25/25)");
      avatarLevel = boldFont.stringWidth("(25/25)");
      lineCount = smallFont.stringWidth(" ");
      fontSize = topOffset + 6 + 3;
      contentHeight = screenHeight - fontSize;
      scrollY = topOffset + 6;
      contentTop = contentHeight - 4;
      contentRight = screenWidth - 4;
      // Some fonts report a tiny height. Below 6 pixels the baseline plus 3 is used instead, so a
      // text row never collapses to a few pixels.
      if(graphicsContext.getFont().getHeight() > 5) {
         pageCount = graphicsContext.getFont().getHeight();
      } else {
         pageCount = graphicsContext.getFont().getBaselinePosition() + 3;
      }

      this.pageItems = new Vector();
      this.bookmarkItems = new Vector();
      this.listItems = new Vector();
      this.contactItems = new Vector();
      this.historyItems = new Vector();
      this.mainItems = new Vector();
      this.formItems = new Vector();
      this.pageActionItems = new Vector();
      this.optionItems = new Vector();
      this.detailItems = new Vector();
      this.buffer = new Vector();
      this.optionsForm = new Form(StringTable.get(130));
      // Two line heights plus padding: with a line height of 12 this gives ((12 + 6) << 1) - 2 =
      // 34. The shift binds looser than the addition, so the sum is doubled before 2 is taken off.
      imageSize = (getLineHeight(graphicsContext) + 6 << 1) - 2;
      // This replaces the default of 12 set in the static initializer with the stored setting.
      scrollX = RmsStorage.getSettingOrDefault(12);
      this.dialogStack = new Vector();
      this.errorItems = new Vector();
      this.started = true;
      this.resetIdleTimer();

      System.gc();

      this.display = Display.getDisplay(this.main);
      // The first form is shown only when flags 5 and 8 are both 1 and both stored strings 1 and 2
      // are non-empty. Any other case opens form 4.
      if(RmsStorage.profile.getIntField((short) 5).intValue() == 1 && RmsStorage.profile.getIntField((short) 8).intValue() == 1 && RmsStorage.profile.getStringField((short) 1).length() > 0 && RmsStorage.profile.getStringField((short) 2).length() > 0) {
         this.showForm(1, StringTable.get(177));
      } else {
         this.showForm(4, StringTable.get(177));
      }

      // The worker thread starts only after every table, font and menu field above is set, because
      // run() may read any of them at once.
      this.thread = new Thread(this);
      this.thread.start();
      Object unused = null;
      // The height is taken again after full-screen mode and the form have been applied. It
      // reserves one text row (pageCount) at the bottom, which shrinks the usable height.
      if(Main.fullScreenFlags[0]) {
         baseY = screenHeight = this.getHeight() - pageCount;
      }
   }

   public final void addRedrawFlags(int flags) {
      // While either overlay box is open, bit 16 is added so the overlay is redrawn together with
      // the requested areas.
      if(this.activeBox != null || this.bottomBox != null) {
         redrawFlags |= 16;
      }

      redrawFlags |= flags;
      this.repaint();
   }

   public static int getLineHeight(Graphics graphics) {
      // A baseline of 4 or less is treated as unreliable, and the full font height is used
      // instead. Otherwise the baseline position counts as the line height.
      return graphics.getFont().getBaselinePosition() <= 4?graphics.getFont().getHeight():graphics.getFont().getBaselinePosition();
   }

   public final void closeFirstMenu() {
      if(this.activeBox != null) {
         // The box is closed and cleared while holding its own monitor. A thread that also locks
         // this box then never sees it half-closed.
         synchronized(this.activeBox) {
            this.activeBox.close();
            this.activeBox = null;
         }
      }
   }

   public final void closeSecondMenu() {
      if(this.bottomBox != null) {
         synchronized(this.bottomBox) {
            this.bottomBox.close();
            this.bottomBox = null;
         }
      }
   }

   public final void buildMainMenu2() {
      this.formShown = false;
      currentState = 15;
      this.currentForm = new MenuView(StringTable.get(183), currentState, null, null);
      // The stored strings 1 and 2 prefill the form only when flag 8 is 1. Otherwise null is
      // passed for both.
      int saved = RmsStorage.profile.getIntField((short)8).intValue() == 1 ? 1 : 0;
      this.currentForm.fill(saved != 0 ? RmsStorage.profile.getStringField((short)1) : null, saved != 0 ? RmsStorage.profile.getStringField((short)2) : null, null, null, null);
   }

   /**
    * This is a counted lock. Only the change from idle to busy calls notify(), so a waiter wakes
    * once per busy period and not once per increment.
    */
   public final void incrementLock() {
      synchronized(this) {
         ++this.lockCount;
         if(!idleFlag) {
            idleFlag = true;

            try {
               this.notify();
            } catch (Exception ex) {
               ;
            }
         }

      }
   }

   public final void decrementLock() {
      synchronized(this) {
         --this.lockCount;
         // The count may go below zero if decrements outnumber increments. Any value of zero or
         // less clears the busy flag.
         if(this.lockCount <= 0) {
            idleFlag = false;
         }

      }
   }

   /**
    * This forces the counter back to zero whatever the pending increments, for example after an
    * aborted operation.
    */
   public final synchronized void resetLock() {
      this.lockCount = 0;
      idleFlag = false;
   }

   /**
    * Every command is first detached from the canvas and the text boxes, and only then rebuilt. A
    * second call therefore never leaves the old instances attached. inputBox and textBox must
    * already exist, or this throws.
    */
   public final void removeCommands() {
      this.removeCommand(this.addCommand);
      this.removeCommand(this.backCommand2);
      this.removeCommand(this.actionCommand);
      this.removeCommand(this.selectCommand);
      this.removeCommand(this.clearCommand);
      this.removeCommand(this.backCommand);
      this.removeCommand(this.exitCommand);
      this.removeCommand(this.cancelCommand);
      this.removeCommand(this.closeCommand);
      this.removeCommand(this.sendCommand);
      this.removeCommand(this.returnCommand);
      this.removeCommand(this.editCommand);
      this.removeCommand(this.firstTextCommand);
      this.removeCommand(this.viewCommand);
      this.removeCommand(this.secondTextCommand);
      this.removeCommand(this.optionsCommand);
      this.removeCommand(this.saveCommand);
      this.removeCommand(this.dismissCommand);
      this.removeCommand(this.refreshCommand);
      this.removeCommand(this.stopCommand);
      this.removeCommand(this.nextCommand);
      this.removeCommand(this.doneCommand);
      this.removeCommand(this.optionsBackCommand);
      this.inputBox.removeCommand(this.clearCommand);
      this.inputBox.removeCommand(this.cancelCommand);
      this.textBox.removeCommand(this.addCommand);
      this.textBox.removeCommand(this.cancelCommand);
      this.textBox.removeCommand(this.firstTextCommand);
      this.textBox.removeCommand(this.secondTextCommand);
      this.textBox.setCommandListener(this);
      this.firstTextCommand = new Command(StringTable.get(154), 4, 2);
      this.secondTextCommand = new Command(StringTable.get(155), 4, 3);
      this.addCommand = new Command(StringTable.get(281), 4, 1);
      this.backCommand2 = new Command(StringTable.get(191), 4, 1);
      this.actionCommand = new Command(StringTable.get(278), 4, 1);
      this.selectCommand = new Command(StringTable.get(106), 4, 1);
      this.clearCommand = new Command(StringTable.get(88), 4, 1);
      this.backCommand = new Command(StringTable.get(53), 4, 1);
      this.exitCommand = new Command(StringTable.get(74), 2, 1);
      this.cancelCommand = new Command(StringTable.get(29), 2, 1);
      this.closeCommand = new Command(StringTable.get(121), 2, 1);
      this.sendCommand = new Command(StringTable.get(348), 4, 1);
      this.returnCommand = new Command(StringTable.get(214), 2, 1);
      this.editCommand = new Command(StringTable.get(153), 4, 1);
      this.viewCommand = new Command(StringTable.get(60), 4, 1);
      this.optionsCommand = new Command(StringTable.get(103), 4, 1);
      // This has the same label as optionsCommand, but type 2 (BACK) instead of 4 (SCREEN), so it
      // lands on the other soft key.
      this.optionsBackCommand = new Command(StringTable.get(103), 2, 1);
      this.saveCommand = new Command(StringTable.get(222), 4, 1);
      this.dismissCommand = new Command(StringTable.get(52), 2, 1);
      // The refresh command reuses text 29, the same label as cancel. Both are type 2 (BACK).
      this.refreshCommand = new Command(StringTable.get(29), 2, 1);
      this.stopCommand = new Command(StringTable.get(342), 2, 1);
      this.nextCommand = new Command(StringTable.get(251), 4, 1);
      this.doneCommand = new Command(StringTable.get(244), 2, 1);
      this.inputBox.addCommand(this.clearCommand);
      this.inputBox.addCommand(this.cancelCommand);
      this.textBox.addCommand(this.addCommand);
      this.textBox.addCommand(this.cancelCommand);
      this.textBox.addCommand(this.firstTextCommand);
      this.textBox.addCommand(this.secondTextCommand);
   }

   private ActionMenu buildConfirmMenu() {
      ActionMenu menu;
      (menu = new ActionMenu(1, StringTable.get(191))).addItem(-1, StringTable.get(242), this.commandSender.stopping?(byte)2:(byte)1, null, -1, false, null, true);
      menu.addItem(-1, StringTable.get(121), (byte)1, null, -1, false, null);
      menu.finish();
      return menu;
   }

   public final void addMenu(ActionMenu menu) {
      menu.finish();
      this.dialogStack.addElement(menu);
   }

   private ActionMenu buildItemMenu(Record record, boolean detailed, boolean actionsOnly) {
      String caption;
      if(!StringTable.isEmpty(record.nickname)) {
         caption = record.nickname;
      } else if(!StringTable.isEmpty(record.address)) {
         caption = record.address;
      } else {
         caption = StringTable.get(191);
      }

      ActionMenu menu = new ActionMenu(1, caption);
      // Style 1 is used in simple mode and style 2 otherwise. All the builders below share this
      // rule.
      int style = GatewayThread.simpleMode?1:2;
      if(!actionsOnly) {
         // Status 99 marks a special record. It gets the alternative label when it has an address,
         // and is forced to style 2 when it has none.
         if(record.status != 99) {
            menu.addItem(-1, StringTable.get(237), (byte)style, null, -1, false, null);
         } else if(record.address != null) {
            menu.addItem(-1, StringTable.get(271), (byte)style, null, -1, false, null);
         } else {
            menu.addItem(-1, StringTable.get(237), (byte)2, null, -1, false, null);
         }

         menu.addItem(-1, StringTable.get(41), (byte)style, null, -1, false, null);
         menu.addItem(-1, StringTable.get(299), (byte)style, null, -1, false, null);
         if(record.address != null) {
            menu.addItem(-1, StringTable.get(313), (byte)style, null, -1, false, null);
            menu.addItem(-1, StringTable.get(333), (byte)style, null, -1, false, null);
         }
      }

      // The short variant ends with the common items and the contact extras. The detailed or
      // actions-only variant lists record actions instead and adds no extras.
      if(!detailed && !actionsOnly) {
         menu.addItem(-1, StringTable.get(204), (byte)style, null, -1, true, null, true);
         addCommonItems(menu, true);
         // appendItems may return a different menu object, so its result is kept.
         menu = appendItems(menu, this.contactItems);
      } else {
         if(record.address != null) {
            menu.addItem(-1, StringTable.get(133), (byte)style, null, -1, false, null);
            menu.addItem(-1, StringTable.get(185), (byte)style, null, -1, false, null);
            menu.addItem(-1, StringTable.get(38), (byte)style, null, -1, false, null);
            if(record.status != 99) {
               menu.addItem(-1, StringTable.get(271), (byte)style, null, -1, false, null);
            }

            menu.addItem(-1, StringTable.get(334), (byte)style, null, -1, false, null);
            menu.addItem(-1, StringTable.get(32), (byte)1, null, 105, false, null);
         }

         menu.addItem(-1, StringTable.get(205), (byte)style, null, -1, true, null);
         menu.addItem(-1, StringTable.get(107), (byte)style, null, -1, false, null);
         menu.addItem(-1, StringTable.get(96), (byte)style, null, -1, false, null);
      }

      menu.finish();
      return menu;
   }

   private ActionMenu buildHistoryMenu(Record record) {
      int style = GatewayThread.simpleMode?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(2, record.title)).addItem(-1, record.flagged?StringTable.get(123):StringTable.get(77), (byte)1, null, -1, false, null);
      menu.addItem(-1, StringTable.get(139), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(90), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(136), (byte)style, null, -1, false, null, true);
      addCommonItems(menu, true);
      ActionMenu result;
      (result = appendItems(menu, this.historyItems)).finish();
      return result;
   }

   private ActionMenu buildListMenu() {
      int style = GatewayThread.simpleMode?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(62, null)).addItem(-1, StringTable.get(332), (byte)style, null, -1, false, null, true);
      addCommonItems(menu, true);
      ActionMenu result;
      (result = appendItems(menu, this.listItems)).finish();
      return result;
   }

   private static ActionMenu buildHelpMenu() {
      int style = GatewayThread.simpleMode?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(62, StringTable.get(235))).addItem(-1, StringTable.get(239), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(211), (byte)style, null, -1, false, String.valueOf(9));
      menu.addItem(-1, StringTable.get(43), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(237), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(187), (byte)style, null, -1, false, null);
      menu.finish();
      return menu;
   }

   private static ActionMenu buildNetworkMenu() {
      int style = GatewayThread.simpleMode?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(62, StringTable.get(183))).addItem(-1, StringTable.get(27), (byte)style, RmsStorage.profile.getIntField((short)5).intValue() == 1?StringTable.get(223):StringTable.get(221), -1, false, null);
      menu.addItem(-1, appTitle, (byte)1, null, -1, false, null);
      menu.addItem(-1, StringTable.get(252), (byte)style, RmsStorage.profile.getIntField((short)8).intValue() == 1?StringTable.get(223):StringTable.get(221), -1, false, null);
      menu.addItem(-1, StringTable.get(184), (byte)style, RmsStorage.profile.getIntField((short)7).intValue() == 1?StringTable.get(223):StringTable.get(221), -1, false, null);
      menu.finish();
      return menu;
   }

   private ActionMenu buildPageMenu() {
      int style = GatewayThread.simpleMode?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(51, RmsStorage.profile.getStringField((short)1))).addItem(-1, StringTable.get(323), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(287), (byte)style, null, -1, true, null);
      // This item appears only when the gateway enables the extra menu.
      if(GatewayThread.extraMenu) {
         menu.addItem(-1, StringTable.get(388), (byte)style, null, -1, false, null);
      }

      menu.addItem(-1, StringTable.get(210), (byte)style, null, -1, false, String.valueOf(1), false);
      menu.addItem(-1, StringTable.get(90), (byte)style, null, -1, false, null, true);
      addCommonItems(menu, true);
      ActionMenu result;
      (result = appendItems(menu, this.pageItems)).finish();
      return result;
   }

   private ActionMenu buildBookmarksMenu() {
      int style = GatewayThread.simpleMode?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(39, null)).addItem(-1, StringTable.get(225), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(79), (byte)style, null, -1, false, null, true);
      addCommonItems(menu, true);
      ActionMenu result;
      (result = appendItems(menu, this.bookmarkItems)).finish();
      return result;
   }

   private ActionMenu buildPageActionsMenu() {
      int style = GatewayThread.simpleMode?1:2;
      ActionMenu menu = new ActionMenu(10, StringTable.get(66));
      ActionMenu current = this.flowState.currentMenu();
      // The items that depend on the selection are added only when the panel has entries, so get()
      // never sees an empty list.
      if(this.bannerPanel.count() > 0) {
         ListItem item;
         if((item = this.bannerPanel.get(this.bannerPanel.selectedIndex())).kind == 1) {
            menu.addItem(-1, item.flagged?StringTable.get(123):StringTable.get(77), (byte)style, null, -1, false, null, true);
         } else if(item.kind == 2) {
            if(item.expanded) {
               menu.addItem(-1, StringTable.get(169), (byte)style, null, -1, false, null);
               menu.addItem(-1, StringTable.get(358), (byte)style, null, -1, false, null);
               menu.addItem(-1, StringTable.get(256), (byte)style, null, -1, false, null, true);
            } else {
               menu.addItem(-1, StringTable.get(169), (byte)style, null, -1, false, null);
               menu.addItem(-1, StringTable.get(358), (byte)style, null, -1, false, null);
               menu.addItem(-1, StringTable.get(267), (byte)style, null, -1, false, null, true);
            }
         } else {
            menu.addItem(-1, StringTable.get(132), (byte)style, null, -1, false, null);
         }
      }

      // The "#" entry is offered only when the current menu has items.
      if(current.items.size() != 0) {
         menu.addItem(-1, StringTable.get(9), (byte)style, null, -1, true, "#");
      }

      menu.addItem(-1, StringTable.get(270), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(91), (byte)style, null, -1, false, null, true);
      menu.addItem(-1, StringTable.get(373), (byte)style, null, -1, true, null);
      ActionMenu result;
      (result = appendItems(menu, this.pageActionItems)).finish();
      return result;
   }

   private ActionMenu buildPreferencesMenu() {
      ActionMenu menu;
      (menu = new ActionMenu(62, StringTable.get(151))).addItem(-1, StringTable.get(240), (byte)1, this.soundEnabled?StringTable.get(147):StringTable.get(293), -1, false, null);
      // Cache size 1 shows label 293, and any other value shows 147. The animation toggle below
      // uses the same mapping, while the sound toggle uses the reverse one.
      menu.addItem(-1, StringTable.get(112), (byte)1, this.cacheSize == 1?StringTable.get(293):StringTable.get(147), -1, false, null);
      menu.addItem(-1, StringTable.get(416), (byte)1, this.animateOn?StringTable.get(293):StringTable.get(147), -1, false, null);
      menu.finish();
      return menu;
   }

}
