package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import main.Main;

/**
 * Main canvas that paints the current screen, stacked menus, overlays and notices, and keeps the
 * two soft keys in step with whatever ends up on top.
 * <p>
 * The main canvas dispatches every soft-key command. Most actions depend on currentState, which
 * selects the active view, and on currentScreen, which records the pending prompt or confirmation.
 * Both are shared statics.
 * <p>
 * Key input is routed by checking, in order, an active input box, any overlay, the dialog stack,
 * and then the current state.
 * <p>
 * Start-up sequence, main loop, emoticon and avatar caches, stored item settings and key/pointer
 * dispatch.
 */
public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {
   public static String buildName;
   public static int connectionMode;
   public static String appVersion;
   public static int contentWidth;
   private static int bodyHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static int headerHeight;
   public static int contentHeight;
   public static boolean active;
   public static SettingsPacket primaryPacket;
   public static SettingsPacket secondaryPacket;
   public static Image backgroundImage;
   public static Image iconImage;
   public static String nickname;
   public static String dataPath;
   public static Hashtable imageCache;
   private static Hashtable avatarImages;
   private static Hashtable pendingAvatars;
   public static int listViewHeight;
   public static int listViewWidth;
   public static SettingsPacket activePacket;
   public static Graphics graphicsContext;
   public static Font smallFont;
   public static Font boldFont;
   public static Font plainFont;
   public static Font largeFont;
   public static int ellipsisWidth;
   public static int boldEllipsisWidth;
   public static int boldCounterWidth;
   public static int spaceWidth;
   public static int lineHeight;
   public static int textRowHeight;
   public static int scrollX;
   public static int scrollY;
   public static int imageSize;
   public static String userAgent;
   public static int cameraMode;
   public static String draftText;
   public static byte commandCode;
   private static boolean locked;
   public static String lastInput;
   private static String inputString;
   public static int currentState;
   public static boolean gatewayPending;
   public static String fallbackUrl;
   public static String homeUrl;
   public static String helpUrl;
   private static String pendingHint;
   private static Vector searchTerms;
   public static int listSize;
   public static int itemHeight;
   // bit flags telling paint() which parts to redraw; Integer.MAX_VALUE redraws everything
   private static int redrawFlags;
   /** Requests made while a paint runs; that paint may clear them, so the next one serves them. */
   private static int lateFlags;
   private static volatile boolean painting;
   public static boolean busy;
   public static boolean paused;
   private static int idleCounter;
   private static String[] uploadResult;
   public static String savedUid;
   public static String savedSessionId;
   public static boolean autoLogin;
   public DisplayManager tabManager;
   public MenuList contactList;
   public int pictureCacheSetting;
   public GatewayThread gateway;
   public AlertList alertList;
   public RoomList roomList;
   public Display display;
   public boolean picturesOff;
   public boolean animateOn;
   private boolean formShown;
   public boolean blinkPhase;
   public boolean menuOpen;
   private int pendingChatType;
   private String pendingChatName;
   public MenuView form;
   public MenuView introForm;
   private Vector audioTypes;
   public int presence;
   public int lastPresence;
   public Hashtable imageMap;
   public int imServiceId;
   private int lockCount;
   public Record groupBuddy;
   public Record currentBuddy;
   public Vector pageItems;
   public Vector bookmarkItems;
   public Vector listItems;
   public Vector contactItems;
   public Vector historyItems;
   public Vector mainItems;
   public Vector formItems;
   public Vector pageActionItems;
   public Vector detailItems;
   public Vector subItems;
   public Vector bottomItems;
   public boolean exiting;
   public SettingsPacket imAccountPacket;
   public IconPicker emoticonPicker;
   private IconPicker iconPicker;
   /** The picker of state 61, which nothing fills. */
   private IconPicker pickerHelper;
   private SoundPlayer soundPlayer;
   public StatusBox activeBox;
   public StatusBox bottomBox;
   /** The dialogs to be drawn. */
   public Vector dialogStack;
   public Vector overlays;
   public Form optionsForm;
   public MessageQueue messageBus;
   public Vector messages;
   public Vector recentIds;
   public int pendingAction;
   private String pendingTarget;
   private CameraView cameraView;
   private FilePicker filePicker;
   private Main midlet;
   private Command exitCommand;
   private Command optionsCommand;
   private Command cancelCommand;
   private Command goCommand;
   private Command okCommand;
   private Command submitCommand;
   private Command selectCommand;
   private Command exitAppCommand;
   private Command activeCommand;
   private Command refreshCommand;
   private Command captureCommand;
   private Command yesCommand;
   private Command noCommand;
   private Command acceptCommand;
   private Command declineCommand;
   private Command menuCommand;
   private Command attachCommand;
   private Command emoticonsCommand;
   private Command textStyleCommand;
   private Command insertCommand;
   private Command pageBackCommand;
   private Command shareCommand;
   private Command joinCommand;
   private Command infoCommand;
   private Command[] softKeys;
   private Vector pendingQueue;
   private Vector keywords;
   private Vector extraKeywords;
   private boolean needsStartup;
   private boolean probingCamera;
   private boolean needsRefresh;
   private boolean clearingEmoticons;
   private int probeStep;
   private Thread thread;
   private TextBox inputBox;
   private TextBox chatInputBox;
   private boolean awaitingInput;
   public static int currentScreen;
   public static int avatarHeight;
   public static int avatarWidth;
   public static Image avatarImage;
   public static Hashtable buddyTable;
   public static int fallbackState;
   public static Image logoImage;
   public static String logoText;
   private static String chatRoomName;
   public static String logoSubtitle;
   private boolean keysEnabled;
   private Hashtable emoticonTable;
   private Vector frequentEmoticons;
   public static byte timerTick;
   private Timer idleTimer;
   private static String hostname;
   public StepTracker stepTracker;
   public Hashtable pageCache;
   public static ArrowNavigator arrowNavigator;
   /**
    * The label is assembled at class load from two decoded parts joined by a space, and is
    * compared by value in commandAction.
    */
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
      searchTerms = new Vector();
      avatarHeight = 0;
      avatarWidth = 0;
      fallbackState = -1;
      logoImage = null;
      logoText = null;
      chatRoomName = null;
      logoSubtitle = null;
   }

   public BrowserCanvas(Main midlet) {
      arrowNavigator = new ArrowNavigator(this, this.getWidth(), this.getHeight() - 60, 0, 30);
      this.setFullScreenMode(Main.fullScreenFlags[0]);
      this.pictureCacheSetting = 1;
      this.picturesOff = false;
      this.animateOn = true;
      this.blinkPhase = true;
      this.pendingChatType = -1;
      this.imServiceId = 1;
      this.needsStartup = true;
      this.probeStep = 1;
      this.keysEnabled = false;
      this.emoticonTable = null;
      this.stepTracker = null;
      this.pageCache = null;

      this.midlet = midlet;

      this.stepTracker = new StepTracker();
      this.stepTracker.init();
      System.gc();
      if(hostname == null) {
         hostname = System.getProperty("microedition.hostname");
      }

      appVersion = this.midlet.getAppProperty("MIDlet-Version");
      buildName = this.midlet.getAppProperty("BUILD");

      connectionMode = 2;
      // The default is mode 2. A stored setting 10 equal to 1 selects mode 1.
      if(RmsStorage.getSettingOrDefault(10) == 1) {
         connectionMode = 1;
      }

      this.messageBus = new MessageQueue();

      // Each packet is prepared before it is loaded. The secondary packet becomes the active one.
      resetStores();
      primaryPacket = loadSettingsProfile(false);
      loadCachedProfile();
      activePacket = loadProfileRecord(false);

      String value;
      if(userAgent == null) {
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
               userAgent = value;
            }
         }

         // Sony devices get a retry count of 1. The check runs before userAgent is overwritten
         // below, so it tests the raw platform or device name.
         if(userAgent != null && userAgent.indexOf("Sony") != -1) {
            cameraMode = 1;
         }

         // This builds the user-agent style string, with "Unknown" when no platform name was
         // found. Because userAgent is now non-null, this whole block runs only once per
         // process, even if more canvases are built.
         userAgent = new StringBuffer().append(StringTable.get(193)).append("/").append(appVersion).append(" (").append(value != null?value:"Unknown").append(") kBrowser").toString();
      }

      this.presence = 99;
      this.lastPresence = 99;
      this.imageMap = new Hashtable();
      this.emoticonTable = StringTable.loadTable("allemo");
      timerTick = 0;
      try {
         this.frequentEmoticons = new Vector();
         value = StringTable.readValue("freqmo", false, "");
         // An empty or missing stored value leaves an empty list instead of one with a single
         // empty entry.
         if(value != null && value.length() > 0) {
            this.frequentEmoticons = StringTable.split(value, ",");
         }
      } catch (ArrayIndexOutOfBoundsException ex) {
         ;
      } catch (Exception ex) {

      }

      // split() may return null, so the list is forced back to an empty Vector. Later code can
      // then rely on it being non-null.
      if(this.frequentEmoticons == null) {
         this.frequentEmoticons = new Vector();
      }

      this.softKeys = new Command[2];
      this.pendingQueue = new Vector();
      this.keywords = new Vector();
      this.extraKeywords = new Vector();
      this.messages = new Vector();
      buddyTable = new Hashtable();
      imageCache = new Hashtable();
      avatarImages = new Hashtable();
      pendingAvatars = new Hashtable();
      screenWidth = this.getWidth();
      // Both fields start at the full canvas height here; when full-screen mode is on, the end of
      // the constructor lowers them by one text line (textRowHeight).
      bodyHeight = screenHeight = this.getHeight();
      contentWidth = screenWidth;
      graphicsContext = Image.createImage(1, 1).getGraphics();
      graphicsContext.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      lineHeight = getLineHeight(graphicsContext);
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      ellipsisWidth = smallFont.stringWidth("...");
      boldEllipsisWidth = boldFont.stringWidth("...");
      smallFont.stringWidth("(25/25)");
      boldCounterWidth = boldFont.stringWidth("(25/25)");
      spaceWidth = smallFont.stringWidth(" ");
      headerHeight = lineHeight + 6 + 3;
      contentHeight = screenHeight - headerHeight;
      scrollY = lineHeight + 6;
      listViewHeight = contentHeight - 4;
      listViewWidth = screenWidth - 4;
      // Some fonts report a tiny height. Below 6 pixels the baseline plus 3 is used instead, so a
      // text row never collapses to a few pixels.
      if(graphicsContext.getFont().getHeight() > 5) {
         textRowHeight = graphicsContext.getFont().getHeight();
      } else {
         textRowHeight = graphicsContext.getFont().getBaselinePosition() + 3;
      }

      this.pageItems = new Vector();
      this.bookmarkItems = new Vector();
      this.listItems = new Vector();
      this.contactItems = new Vector();
      this.historyItems = new Vector();
      this.mainItems = new Vector();
      this.formItems = new Vector();
      this.pageActionItems = new Vector();
      this.detailItems = new Vector();
      this.subItems = new Vector();
      this.bottomItems = new Vector();
      this.optionsForm = new Form(StringTable.get(130));
      // Two line heights plus padding: with a line height of 12 this gives ((12 + 6) << 1) - 2 =
      // 34. The shift binds looser than the addition, so the sum is doubled before 2 is taken off.
      imageSize = (getLineHeight(graphicsContext) + 6 << 1) - 2;
      // This replaces the default of 12 set in the static initializer with the stored setting.
      scrollX = RmsStorage.getSettingOrDefault(12);
      this.dialogStack = new Vector();
      this.overlays = new Vector();
      this.keysEnabled = true;
      this.resetIdleTimer();

      System.gc();

      this.display = Display.getDisplay(this.midlet);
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
      // The height is taken again after full-screen mode and the form have been applied. It
      // reserves one text row (textRowHeight) at the bottom, which shrinks the usable height.
      if(Main.fullScreenFlags[0]) {
         bodyHeight = screenHeight = this.getHeight() - textRowHeight;
      }
   }

   public final void addRedrawFlags(int flags) {
      // While either overlay box is open, bit 16 is added so the overlay is redrawn together with
      // the requested areas.
      if(this.activeBox != null || this.bottomBox != null) {
         redrawFlags |= 16;
      }

      redrawFlags |= flags;
      if(painting) {
         lateFlags |= flags;
      }
      this.repaint();
   }

   public static int getLineHeight(Graphics graphics) {
      // A baseline of 4 or less is treated as unreliable, and the full font height is used
      // instead. Otherwise the baseline position counts as the line height.
      return graphics.getFont().getBaselinePosition() <= 4?graphics.getFont().getHeight():graphics.getFont().getBaselinePosition();
   }

   public final void closeBusyBox() {
      if(this.activeBox != null) {
         // The box is closed and cleared while holding its own monitor. A thread that also locks
         // this box then never sees it half-closed.
         synchronized(this.activeBox) {
            this.activeBox.close();
            this.activeBox = null;
         }
      }
   }

   public final void closeStatusStrip() {
      if(this.bottomBox != null) {
         synchronized(this.bottomBox) {
            this.bottomBox.close();
            this.bottomBox = null;
         }
      }
   }

   public final void showLoginForm() {
      this.formShown = false;
      currentState = 15;
      this.form = new MenuView(StringTable.text(183), currentState, null, null);
      // The stored strings 1 and 2 prefill the form only when flag 8 is 1. Otherwise null is
      // passed for both.
      int saved = RmsStorage.profile.getIntField((short)8).intValue() == 1 ? 1 : 0;
      this.form.updateEntry(saved != 0 ? RmsStorage.profile.getStringField((short)1) : null, saved != 0 ? RmsStorage.profile.getStringField((short)2) : null, null, null, null);
   }

   /**
    * This is a counted lock. Only the change from idle to busy calls notify(), so a waiter wakes
    * once per busy period and not once per increment.
    */
   public final void incrementLock() {
      synchronized(this) {
         ++this.lockCount;
         if(!locked) {
            locked = true;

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
            locked = false;
         }

      }
   }

   /**
    * This forces the counter back to zero whatever the pending increments, for example after an
    * aborted operation.
    */
   public final synchronized void resetLock() {
      this.lockCount = 0;
      locked = false;
   }

   /**
    * Every command is first detached from the canvas and the text boxes, and only then rebuilt. A
    * second call therefore never leaves the old instances attached. inputBox and textBox must
    * already exist, or this throws.
    */
   public final void removeCommands() {
      // The host throws on removing a null command (MIDP ignores it); all are null before the first call.
      if(this.submitCommand != null) {
      this.removeCommand(this.submitCommand);
      this.removeCommand(this.optionsCommand);
      this.removeCommand(this.goCommand);
      this.removeCommand(this.selectCommand);
      this.removeCommand(this.okCommand);
      this.removeCommand(this.captureCommand);
      this.removeCommand(this.exitCommand);
      this.removeCommand(this.cancelCommand);
      this.removeCommand(this.exitAppCommand);
      this.removeCommand(this.yesCommand);
      this.removeCommand(this.noCommand);
      this.removeCommand(this.attachCommand);
      this.removeCommand(this.emoticonsCommand);
      this.removeCommand(this.textStyleCommand);
      this.removeCommand(this.insertCommand);
      this.removeCommand(this.menuCommand);
      this.removeCommand(this.acceptCommand);
      this.removeCommand(this.declineCommand);
      this.removeCommand(this.pageBackCommand);
      this.removeCommand(this.shareCommand);
      this.removeCommand(this.joinCommand);
      this.removeCommand(this.refreshCommand);
      this.removeCommand(this.infoCommand);
      this.inputBox.removeCommand(this.okCommand);
      this.inputBox.removeCommand(this.cancelCommand);
      this.chatInputBox.removeCommand(this.submitCommand);
      this.chatInputBox.removeCommand(this.cancelCommand);
      this.chatInputBox.removeCommand(this.emoticonsCommand);
      this.chatInputBox.removeCommand(this.insertCommand);
      }
      this.chatInputBox.setCommandListener(this);
      this.emoticonsCommand = new Command(StringTable.text(154), 4, 2);
      this.insertCommand = new Command(StringTable.text(155), 4, 3);
      this.submitCommand = new Command(StringTable.text(281), 4, 1);
      this.optionsCommand = new Command(StringTable.text(191), 4, 1);
      this.goCommand = new Command(StringTable.text(278), 4, 1);
      this.selectCommand = new Command(StringTable.text(106), 4, 1);
      this.okCommand = new Command(StringTable.get(88), 4, 1);
      this.captureCommand = new Command(StringTable.text(53), 4, 1);
      this.exitCommand = new Command(StringTable.text(74), 2, 1);
      this.cancelCommand = new Command(StringTable.get(29), 2, 1);
      this.exitAppCommand = new Command(StringTable.text(121), 2, 1);
      this.yesCommand = new Command(StringTable.text(348), 4, 1);
      this.noCommand = new Command(StringTable.text(214), 2, 1);
      this.attachCommand = new Command(StringTable.text(153), 4, 1);
      this.textStyleCommand = new Command(StringTable.text(60), 4, 1);
      this.menuCommand = new Command(StringTable.text(103), 4, 1);
      // This has the same label as menuCommand, but type 2 (BACK) instead of 4 (SCREEN), so it
      // lands on the other soft key.
      this.infoCommand = new Command(StringTable.text(103), 2, 1);
      this.acceptCommand = new Command(StringTable.text(222), 4, 1);
      this.declineCommand = new Command(StringTable.text(52), 2, 1);
      // The page back command reuses text 29, the same label as cancel. Both are type 2 (BACK).
      this.pageBackCommand = new Command(StringTable.text(29), 2, 1);
      this.shareCommand = new Command(StringTable.text(342), 2, 1);
      this.joinCommand = new Command(StringTable.text(251), 4, 1);
      this.refreshCommand = new Command(StringTable.text(244), 2, 1);
      this.inputBox.addCommand(this.okCommand);
      this.inputBox.addCommand(this.cancelCommand);
      this.chatInputBox.addCommand(this.submitCommand);
      this.chatInputBox.addCommand(this.cancelCommand);
      this.chatInputBox.addCommand(this.emoticonsCommand);
      this.chatInputBox.addCommand(this.insertCommand);
   }

   private ActionMenu buildOfflineMenu() {
      ActionMenu menu;
      (menu = new ActionMenu(1, StringTable.text(191))).addItem(-1, StringTable.text(242), this.gateway.syncing?(byte)2:(byte)1, null, -1, false, null, true);
      menu.addItem(-1, StringTable.get(121), (byte)1, null, -1, false, null);
      menu.build();
      return menu;
   }

   public final void addMenu(ActionMenu menu) {
      menu.build();
      this.dialogStack.addElement(menu);
   }

   private ActionMenu buildItemMenu(Record record, boolean detailed, boolean actionsOnly) {
      String caption;
      if(!StringTable.isEmpty(record.name)) {
         caption = record.name;
      } else if(!StringTable.isEmpty(record.description)) {
         caption = record.description;
      } else {
         caption = StringTable.get(191);
      }

      ActionMenu menu = new ActionMenu(1, caption);
      // Style 1 is used in simple mode and style 2 otherwise. All the builders below share this
      // rule.
      int style = GatewayThread.sessionActive?1:2;
      if(!actionsOnly) {
         // Status 99 marks a special record. It gets the alternative label when it has an address,
         // and is forced to style 2 when it has none.
         if(record.state != 99) {
            menu.addItem(-1, StringTable.get(237), (byte)style, null, -1, false, null);
         } else if(record.description != null) {
            menu.addItem(-1, StringTable.get(271), (byte)style, null, -1, false, null);
         } else {
            menu.addItem(-1, StringTable.get(237), (byte)2, null, -1, false, null);
         }

         menu.addItem(-1, StringTable.get(41), (byte)style, null, -1, false, null);
         menu.addItem(-1, StringTable.get(299), (byte)style, null, -1, false, null);
         if(record.description != null) {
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
         if(record.description != null) {
            menu.addItem(-1, StringTable.get(133), (byte)style, null, -1, false, null);
            menu.addItem(-1, StringTable.get(185), (byte)style, null, -1, false, null);
            menu.addItem(-1, StringTable.get(38), (byte)style, null, -1, false, null);
            if(record.state != 99) {
               menu.addItem(-1, StringTable.get(271), (byte)style, null, -1, false, null);
            }

            menu.addItem(-1, StringTable.get(334), (byte)style, null, -1, false, null);
            menu.addItem(-1, StringTable.get(32), (byte)1, null, 105, false, null);
         }

         menu.addItem(-1, StringTable.get(205), (byte)style, null, -1, true, null);
         menu.addItem(-1, StringTable.get(107), (byte)style, null, -1, false, null);
         menu.addItem(-1, StringTable.get(96), (byte)style, null, -1, false, null);
      }

      menu.build();
      return menu;
   }

   private ActionMenu buildHistoryMenu(Record record) {
      int style = GatewayThread.sessionActive?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(2, record.title)).addItem(-1, record.checked?StringTable.text(123):StringTable.text(77), (byte)1, null, -1, false, null);
      menu.addItem(-1, StringTable.get(139), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(90), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(136), (byte)style, null, -1, false, null, true);
      addCommonItems(menu, true);
      ActionMenu result;
      (result = appendItems(menu, this.historyItems)).build();
      return result;
   }

   private ActionMenu buildListMenu() {
      int style = GatewayThread.sessionActive?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(62, null)).addItem(-1, StringTable.get(332), (byte)style, null, -1, false, null, true);
      addCommonItems(menu, true);
      ActionMenu result;
      (result = appendItems(menu, this.listItems)).build();
      return result;
   }

   private static ActionMenu buildPrivacyMenu() {
      int style = GatewayThread.sessionActive?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(62, StringTable.get(235))).addItem(-1, StringTable.get(239), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(211), (byte)style, null, -1, false, String.valueOf(9));
      menu.addItem(-1, StringTable.get(43), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(237), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(187), (byte)style, null, -1, false, null);
      menu.build();
      return menu;
   }

   private static ActionMenu buildLoginMenu() {
      int style = GatewayThread.sessionActive?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(62, StringTable.text(183))).addItem(-1, StringTable.text(27), (byte)style, RmsStorage.profile.getIntField((short)5).intValue() == 1?StringTable.text(223):StringTable.text(221), -1, false, null);
      menu.addItem(-1, appTitle, (byte)1, null, -1, false, null);
      menu.addItem(-1, StringTable.get(252), (byte)style, RmsStorage.profile.getIntField((short)8).intValue() == 1?StringTable.get(223):StringTable.get(221), -1, false, null);
      menu.addItem(-1, StringTable.get(184), (byte)style, RmsStorage.profile.getIntField((short)7).intValue() == 1?StringTable.get(223):StringTable.get(221), -1, false, null);
      menu.build();
      return menu;
   }

   private ActionMenu buildPageMenu() {
      int style = GatewayThread.sessionActive?1:2;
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
      (result = appendItems(menu, this.pageItems)).build();
      return result;
   }

   private ActionMenu buildBookmarksMenu() {
      int style = GatewayThread.sessionActive?1:2;
      ActionMenu menu;
      (menu = new ActionMenu(39, null)).addItem(-1, StringTable.get(225), (byte)style, null, -1, false, null);
      menu.addItem(-1, StringTable.get(79), (byte)style, null, -1, false, null, true);
      addCommonItems(menu, true);
      ActionMenu result;
      (result = appendItems(menu, this.bookmarkItems)).build();
      return result;
   }

   private ActionMenu buildRoomsMenu() {
      int style = GatewayThread.sessionActive?1:2;
      ActionMenu menu = new ActionMenu(10, StringTable.get(66));
      ActionMenu current = this.tabManager.buildMenu();
      // The items that depend on the selection are added only when the panel has entries, so get()
      // never sees an empty list.
      if(this.roomList.getCount() > 0) {
         ListItem item;
         if((item = this.roomList.getRoom(this.roomList.selectedIndex())).kind == 1) {
            menu.addItem(-1, item.checked?StringTable.text(123):StringTable.text(77), (byte)style, null, -1, false, null, true);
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
      (result = appendItems(menu, this.pageActionItems)).build();
      return result;
   }

   private ActionMenu buildPreferencesMenu() {
      ActionMenu menu;
      (menu = new ActionMenu(62, StringTable.text(151))).addItem(-1, StringTable.text(240), (byte)1, this.picturesOff?StringTable.text(147):StringTable.text(293), -1, false, null);
      // Cache size 1 shows label 293, and any other value shows 147. The animation toggle below
      // uses the same mapping, while the sound toggle uses the reverse one.
      menu.addItem(-1, StringTable.get(112), (byte)1, this.pictureCacheSetting == 1?StringTable.get(293):StringTable.get(147), -1, false, null);
      menu.addItem(-1, StringTable.get(416), (byte)1, this.animateOn?StringTable.get(293):StringTable.get(147), -1, false, null);
      menu.build();
      return menu;
   }

    private ActionMenu buildSettingsMenu() {
        boolean online = GatewayThread.sessionActive;
        String label;
        // Byte state 1 is used while a gateway session is active and 2 otherwise. The other menus
        // in this class build their style the same way.
        byte style = (byte) ((online) ? 1 : 2);

        ActionMenu menu = new ActionMenu(54, StringTable.get(288));
        menu.addItem(-1, StringTable.get(59), style, null, -1, false, null);
        menu.addItem(-1, StringTable.get(405), style, null, -1, false, null);
        menu.addItem(-1,StringTable.get(235), style, null, -1, true, null);
        menu.addItem(-1, StringTable.get(183), (byte) 1, null, -1, true,
                null);
        menu.addItem(-1, StringTable.get(151), (byte) 1, null, -1, true,
                null);
        label = (RmsStorage.getSettingOrDefault(2) == 1) ? StringTable
                .text(223) : StringTable.text(221);
        menu.addItem(-1, StringTable.get(302), (byte) 1, label, -1, false,
                null);
        menu.addItem(-1, StringTable.get(57), (byte) 1, null, -1, false,
                null);
        // The value shown is the part of profile string field 6 after its last '-'; with no '-',
        // lastIndexOf gives -1 and the whole string is shown.
        menu.addItem(
                -1,
                StringTable.get(172),
                (byte) 1,
                RmsStorage.profile.getStringField((short) 6).substring(
                        RmsStorage.profile.getStringField((short) 6)
                                .lastIndexOf('-') + 1), -1, true, null);
        menu.addItem(-1, StringTable.get(71), style, null, -1, false, null);
        // This item appears only when the first mode is available, and it comes before the footer
        // and the appended extras.
        if (StringTable.isFirstModeAvailable())
            menu.addItem(-1, StringTable.get(48), (byte) 1, null, -1, true,
                    null);
        menu.addItem(-1, appTitle, (byte) 1, null, -1, false, null);

        // Extras from mainItems go in after every fixed item, so their stored indexes count
        // against the finished fixed list.
        menu = BrowserCanvas.appendItems(menu, mainItems);
        menu.build();

        return menu;
    }

    private static ActionMenu buildAccountMenu() {
        boolean online = GatewayThread.sessionActive;
        byte style = (byte) ((online) ? 1 : 2);

        ActionMenu menu = new ActionMenu(62, StringTable.get(92));
        menu.addItem(-1, StringTable.get(69), style, null, -1, false, null);
        menu.addItem(-1, StringTable.get(5), style,  null, -1, false, null);
        menu.addItem(-1, StringTable.get(36), style, null, -1, false, null);
        menu.addItem(-1, StringTable.get(313), style, null, -1, false, null);
        menu.build();

        return menu;
    }

    /**
     * Without buddy entries, label 296, kind 0 and the unchecked third value are kept. The title
     * is still looked up by imServiceId.
     */
    public final ActionMenu buildImAccountMenu() {
        int autoSignIn = 0;
        boolean removable = false;
        String label = StringTable.get(296);
        byte kind = 0;

        if (buddyTable != null && !buddyTable.isEmpty()) {
            ImService service = findItemById(imServiceId);

            // Only account states 1 and 2 enable the last item, and state 2 also switches the first
            // label to 297.
            if (service.accountState == 1 || service.accountState == 2) {
                removable = true;
                if (service.accountState == 2)
                    label = StringTable.get(297);
            }
            // The third item shows the 223 text when the stored value for this kind is 1, and the
            // 221 text otherwise.
            if (RmsStorage.fetchOrCreate(service.kind) == 1)
                autoSignIn = 1;
            kind = service.kind;
        }

        ActionMenu menu = new ActionMenu(24 , findItemById(imServiceId).text);
        menu.addItem(-1, label, (byte) 1, null, kind, false, null);
        menu.addItem(-1, StringTable.get(108), (byte) 1, null, -1, false,
                null, true);
        menu.addItem(-1, StringTable.get(27), (byte) 1, (autoSignIn != 0) ? StringTable
                .text(223) : StringTable.text(221), -1, false, null);
        menu.addItem(-1, StringTable.get(255), (byte) ((removable) ? 1 : 2), null,
                -1, false, null);

        menu.build();
        return menu;
    }

    private ActionMenu buildGroupMenu(String title, boolean flag) {
        ActionMenu menu = new ActionMenu(8, title);
        // The extra leading item is added only while screen 33 is current. Record items follow in
        // the order given by getHeaders.
        if (currentScreen == 33)
            menu.addItem(-1, StringTable.get(218), (byte) 1, null, -1, false,
                    null);
        Vector headers = contactList.getHeaders();

        for (int i = 0; i < headers.size(); i++)
            menu.addItem(-1, ((Record) headers.elementAt(i)).label, (byte) 1,
                    null, ((Record) headers.elementAt(i)).parentId, false, null);
        menu.build();
        return menu;
    }

    private ActionMenu buildPresenceMenu() {
        ActionMenu menu = new ActionMenu(9, StringTable.get(234));
        // The extra value of each item is the presence code it stands for: 1, 4, 3 or 99. The
        // entry whose code equals the current presence is marked "*".
        menu.addItem(8, StringTable.get(224), (byte) 1,
                presence == 1 ? "*" : null, 1, false, null);
        menu.addItem(9, StringTable.get(28), (byte) 1,
                presence == 4 ? "*" : null, 4, false, null);
        menu.addItem(10, StringTable.get(35), (byte) 1,
                presence == 3 ? "*" : null, 3, false, null);
        menu.addItem(11, StringTable.get(26), (byte) 1,
                presence == 99 ? "*" : null, 99, false, null);
        menu.build();
        return menu;
    }

    /**
     * Both parameters are unused. buddyTable must be non-null here, since elements() is called on
     * it directly.
     */
    private static ActionMenu buildFilteredMenu(boolean flag, String title) {
        ActionMenu menu = new ActionMenu(27, title);
        Enumeration enumeration = buddyTable.elements();

        while (enumeration.hasMoreElements()) {
            ImService service = (ImService) enumeration.nextElement();

            // Only accountState-0 entries are listed. Hashtable enumeration order is not insertion
            // order, so the item order is not fixed.
            if (service.accountState == 0)
                menu.addItem(-1, service.text, (byte) 1, null, service.kind,
                        false, null);
        }

        menu.build();
        return menu;
    }

    private ActionMenu buildBuddyMenu() {
        boolean anySignedIn = false;
        boolean allSetUp = true;
        ActionMenu menu = new ActionMenu(27, StringTable.get(188));

        if (buddyTable != null && !buddyTable.isEmpty()) {
            Enumeration enumeration = buddyTable.elements();

            while (enumeration.hasMoreElements()) {
                ImService service = (ImService) enumeration.nextElement();

                // Account states other than 0, 1 and 2 are ignored. State 0 only clears allSetUp, state 1
                // adds a plain entry, and accountState 2 adds an entry and sets anySignedIn.
                switch (service.accountState) {
                    case 0:
                        allSetUp = false;
                        break;

                    case 1:
                        menu.addItem(-1, service.text, (byte) 1, null,
                                service.kind, true, null);
                        break;

                    case 2:
                        anySignedIn = true;
                        menu.addItem(-1, service.text, (byte) 1, null,
                                service.kind, true, null);
                        break;
                }
            }

            // This uses a non-short-circuit '&', so both sides are always evaluated; the result is
            // the same as with '&&'. The item is added only when entries of accountState 1 were found
            // and none of accountState 2.
            if (anySignedIn == false & menu.items.size() > 0) {
                menu.addItem(-1, StringTable.get(294), (byte) 1, null, -1,
                        false, null);
            }

            if (anySignedIn)
                menu.addItem(-1, StringTable.get(295), (byte) 1, null, -1,
                        false, null);
            // A menu that is still empty at this point is swapped for one listing the accountState-0
            // entries, and that menu is built instead. If buddyTable is null or empty, the menu is
            // returned without build().
            if (menu.items.size() > 0) {
                // The item for accountState-0 entries is offered only when at least one such entry
                // exists.
                if (!allSetUp)
                    menu.addItem(-1, StringTable.get(14), (byte) 1, null,
                            -1, true, null);
            } else {
                menu = buildFilteredMenu(false, StringTable.get(14));
            }

            menu.build();
        }

        return menu;
    }

    private static ActionMenu buildResolutionMenu() {
        // Setting 8 selects the marked entry, 0 to 8. Each size entry is enabled (state 1) only
        // when its stored record value is non-zero, and shown in state 2 otherwise.
        int selected = RmsStorage.getSettingOrDefault(8);
        ActionMenu menu = new ActionMenu(36, StringTable.get(50));
        menu.addItem(-1, StringTable.get(49), (byte) 1,
                selected == 0 ? "*" : null, 0, false, null);
        menu.addItem(-1, "120x160",
                (byte) ((loadRecordValue(1) != 0) ? 1 : 2),
                selected == 1 ? "*" : null, 1, false, null);
        menu.addItem(-1, "240x320",
                (byte) ((loadRecordValue(2) != 0) ? 1 : 2),
                selected == 2 ? "*" : null, 2, false, null);
        menu.addItem(-1, "288x352",
                (byte) ((loadRecordValue(3) != 0) ? 1 : 2),
                selected == 3 ? "*" : null, 3, false, null);
        menu.addItem(-1, "480x640",
                (byte) ((loadRecordValue(4) != 0) ? 1 : 2),
                selected == 4 ? "*" : null, 4, false, null);
        menu.addItem(-1, "160x120",
                (byte) ((loadRecordValue(5) != 0) ? 1 : 2),
                selected == 5 ? "*" : null, 5, false, null);
        menu.addItem(-1, "320x240",
                (byte) ((loadRecordValue(6) != 0) ? 1 : 2),
                selected == 6 ? "*" : null, 6, false, null);
        menu.addItem(-1, "352x288",
                (byte) ((loadRecordValue(7) != 0) ? 1 : 2),
                selected == 7 ? "*" : null, 7, false, null);
        menu.addItem(-1, "640x480",
                (byte) ((loadRecordValue(8) != 0) ? 1 : 2),
                selected == 8 ? "*" : null, 8, false, null);
        menu.build();
        return menu;
    }

    private static ActionMenu buildCameraMenu() {
        ActionMenu menu = new ActionMenu(62, StringTable.get(48));
        // Both items carry the same extra value 0, so they can be told apart only by their
        // position.
        menu.addItem(-1, StringTable.get(50), (byte) 1, null, 0, false,
                null);
        menu.addItem(-1, StringTable.get(51), (byte) 1, null, 0, false,
                null);
        menu.build();
        return menu;
    }

    /**
     * currentScreen is briefly set to 55, then left equal to i when the method returns. Only i ==
     * 26 leaves out the last item and uses title 326.
     */
    private static ActionMenu buildModeMenu(int mode) {
        currentScreen = 55;
        ActionMenu menu = null;
        if (mode == 26)
            menu = new ActionMenu(28, StringTable.get(326));
        else if (mode == 55) {
            menu = new ActionMenu(28, StringTable.get(55));
        } else {
            menu = new ActionMenu(28, StringTable.get(292));
        }
        // The rest of this method reads currentScreen only through mode, so the value left for
        // callers is mode.
        currentScreen = mode;

        menu.addItem(-1, StringTable.get(130), (byte) ((StringTable.isFirstModeAvailable()) ? 1 : 2), null,
                -1, false, null);
        menu.addItem(-1, StringTable.get(129), (byte) ((StringTable.isSecondModeAvailable()) ? 1 : 2), null,
                -1, false, null);
        if (mode != 26) {
            menu.addItem(-1, StringTable.get(131), (byte) 1, null, -1, false, null);
        }
        menu.build();
        return menu;
    }

    private ActionMenu buildDetailMenu() {
        // The menu depends on the kind of the current target. Kind 3 uses bottomItems as extras,
        // kind 2 uses subItems, and other kinds use detailItems only when type is 1; otherwise no
        // extras are added.
        ChatTarget chat = tabManager.getChat(tabManager.current);
        Vector extras = null;
        ActionMenu menu = new ActionMenu(29, StringTable.get(191));
        menu.addItem(-1, StringTable.get(342), (byte) 1, null, -1, false,
                null, true);
        if (chat.chatId > 0)
            menu.addItem(-1, StringTable.get(403), (byte) 1, null, -1, true,
                    null);
        if (chat.chatType() == 3) {
            menu.addHeader(chat.header);

            menu.addItem(-1, StringTable.get(330), (byte) 1, null, 102,
                    true, "*");
            menu.addItem(-1, StringTable.get(237), (byte) 1, null, 101, true,
                    null);
            menu
                    .addItem(-1, StringTable.get(418), (byte) 1, null, 103, true, null);
            menu
                    .addItem(-1, StringTable.get(133), (byte) 1, null, 100, true, null);
            menu
                    .addItem(-1, StringTable.get(45), (byte) 1, null, 106, true, null);
            menu
                    .addItem(-1, StringTable.get(404), (byte) 1, null, 108, true, null);
            menu
                    .addItem(-1, StringTable.get(313), (byte) 1, null, 1000, true, null);
            menu
                    .addItem(-1, StringTable.get(171), (byte) 1, null, 104, true, null);
            menu.addItem(-1, StringTable.get(32), (byte) 1, null, 105, true,
                    null);
            menu.addItem(-1, StringTable.get(259), (byte) 1, null, -1, false,
                    null);
            menu.addItem(-1, StringTable.get(358), (byte) 1, null, -1, false, null);
            menu.addItem(-1, StringTable.get(267), (byte) 1, null, -1, false, null, true);
            extras = bottomItems;
        } else if (chat.chatType() == 2) {
            menu.addHeader(StringTable.get(135));
            if (chat.imType() == 1)
                menu.addItem(-1, StringTable.get(330), (byte) 1, null, 102,
                        true, "*");
            if (chat.imType() == 1) {
                menu.addItem(-1, StringTable.get(16), (byte) 1, null,
                        chat.imType(), true, null);
                menu.addItem(-1, StringTable.get(237), (byte) 1, null, 101,
                        true, null);
                menu.addItem(-1, StringTable.get(418), (byte) 1, null, 103,
                        true, null);
            } else {
                Vector activeIds;
                // Type 1 always gets these items. Other types get them only if the type appears
                // among the active item ids. Each id is parsed from its string form, so a
                // non-numeric id throws NumberFormatException.
                if ((activeIds = getActiveItemIds()).size() > 0)
                    for (int i = 0; i < activeIds.size(); i++)
                        if (chat.imType() == Integer.parseInt(activeIds
                                .elementAt(i).toString())) {
                            menu.addItem(-1, StringTable.get(16), (byte) 1,
                                    null, chat.imType(), true, null);
                            menu.addItem(-1, StringTable.get(237), (byte) 1,
                                    null, 101, true, null);
                            menu.addItem(-1, StringTable.get(418), (byte) 1,
                                    null, 103, true, null);
                        }
            }
            menu.addItem(-1, StringTable.get(292), (byte) 1, null, -1, true, null);
            if (chat.imType() == 1) {
                menu.addItem(-1, StringTable.get(45), (byte) 1, null, 106,
                        true, null, true);

                menu.addItem(-1, StringTable.get(313), (byte) 1, null, 1000,
                        true, null);
                menu.addItem(-1, StringTable.get(133), (byte) 1, null, 100,
                        true, null);
                menu.addItem(-1, StringTable.get(32), (byte) 1, null, 105,
                        true, null);
                menu.addItem(-1, StringTable.get(259), (byte) 1, null, -1,
                        false, null);
            }
            extras = subItems;
        } else {
            menu.addHeader(StringTable.get(237));

            if (chat.imType() == 1) {
                menu.addItem(-1, StringTable.get(418), (byte) 1, null, 103,
                        false, null);
                menu.addItem(-1, StringTable.get(329), (byte) 1, null, -1,
                        false, null);
                menu.addItem(-1, StringTable.get(185), (byte) 1, null, -1,
                        false, null);
                menu.addItem(-1, StringTable.get(133), (byte) 1, null, -1,
                        false, null);
            }
            if (chat.imType() == 1) {
                menu.addItem(-1, StringTable.get(16), (byte) 1, null,
                        chat.imType(), true, null);
            } else {
                Vector activeIds;
                if ((activeIds = getActiveItemIds()).size() > 0)
                    for (int j = 0; j < activeIds.size(); j++)
                        if (chat.imType() == Integer.parseInt(activeIds
                                .elementAt(j).toString()))
                            menu.addItem(-1, StringTable.get(16), (byte) 1,
                                    null, chat.imType(), true, null);
            }
            // The two branches differ only in the final argument given to addItem.
            if (chat.imType() == 1) {
                menu.addItem(-1, StringTable.get(292), (byte) 1, null, -1, true,
                        null);
            } else {
                menu.addItem(-1, StringTable.get(292), (byte) 1, null, -1, true,
                        null, true);
            }

            if (chat.imType() == 1) {
                menu.addItem(-1, StringTable.get(45), (byte) 1, null, 106,
                        false, null);
                menu.addItem(-1, StringTable.get(404), (byte) 1, null, 108,
                        false, null);
                menu.addItem(-1, StringTable.get(313), (byte) 1, null, 1000,
                        false, null);
                menu.addItem(-1, StringTable.get(32), (byte) 1, null, -1,
                        false, null, true);
                extras = detailItems;
            }
        }
        // These closing items are common to every kind and come before the extras, so extra
        // indexes count them too.
        menu.addItem(-1, StringTable.get(9), (byte) 1, null, -1, true,
                "#");

        if (chat.chatType() == 3)
            menu.addItem(-1, StringTable.get(270), (byte) 1, null, -1,
                    false, null);
        menu.addItem(-1, StringTable.get(194), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, StringTable.get(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, StringTable.get(75), (byte) 1, null, -1, false, null);

        menu = appendItems(menu, extras);
        menu.build();

        return menu;
    }

    // Inserts each extra item at its stored position, or at the end if that position is past the last item.
    private static ActionMenu appendItems(ActionMenu menu, Vector items) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                IdLabel item = (IdLabel) items.elementAt(i);

                // Checked first because with zero items the "size() - 1" test below would compare
                // against -1.
                if (menu.items.size() == 0)
                    menu.addItemAt(-1, 0, item.text, (byte) 1, null,
                            item.id, false, null, false);
                else if (item.position > menu.items.size() - 1)
                    menu.addItemAt(-1, menu.items.size(), item.text,
                            (byte) 1, null, item.id, false, null, false);
                else
                    menu.addItemAt(-1, item.position, item.text, (byte) 1,
                            null, item.id, false, null, false);
            }
        }
        return menu;
    }

    /**
     * The description item is added only when a description exists and the record type is not 99.
     * Each listed entry carries its imType as the item value, not its kind.
     */
    private static ActionMenu buildTargetMenu(Record record) {
        ActionMenu menu = new ActionMenu(25, StringTable.get(237));
        if (record.description != null && record.type != 99)
            menu.addItem(-1, StringTable.get(63), (byte) 1,
                    null, 1, false, null);
        Enumeration enumeration = buddyTable.elements();

        while (enumeration.hasMoreElements()) {
            ImService service = (ImService) enumeration.nextElement();
            // An accountState-2 entry is listed only when the record has an attribute keyed by the
            // entry's kind and that attribute's integer value is not 99.
            if (service.accountState == 2
                    && record.getAttribute(String.valueOf(service.kind)) != null
                    && record.getIntAttribute(String.valueOf(service.kind)) != 99)
                menu.addItem(-1, service.text, (byte) 1, null, service.imType,
                        false, null);
        }
        menu.build();
        return menu;
    }

    /**
     * When withOpenLink is true, item 73 leads the menu. Extras from formItems are then inserted by their
     * stored index.
     */
    private ActionMenu buildListOptionsMenu(boolean withOpenLink) {
        ActionMenu menu = new ActionMenu(46, StringTable.get(191));
        if (withOpenLink)
            menu.addItem(-1, StringTable.get(73), (byte) 1,
                    null, -1, false, null, true);
        menu.addItem(-1, StringTable.get(373), (byte) 1, null, -1, true,
                null);

        menu.addItem(-1, StringTable.get(76), (byte) 1, null, -1, false,
                null);

        menu = appendItems(menu, formItems);
        menu.build();

        return menu;
    }

    private ActionMenu buildCurrentMenu() {
        return tabManager.buildMenu();
    }

    private static ActionMenu buildSoundMenu() {
        boolean online = GatewayThread.sessionActive;
        byte style = (byte) ((online) ? 1 : 2);
    ActionMenu menu = new ActionMenu(29, null);
    menu.addItem(-1, StringTable.get(402), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(66), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(400), style, null, -1, false, null, false);
    menu.addItem(-1, StringTable.get(401), style, null, -1, false, null);
    menu.build();
    return menu;
}

private static ActionMenu buildBrowseMenu() {
    boolean online = GatewayThread.sessionActive;
    byte style = (byte) ((online) ? 1 : 2);
    ActionMenu menu = new ActionMenu(62, null);
    menu.addItem(-1, StringTable.get(210), style, null, -1, false, String.valueOf(1));
    menu.addItem(-1, StringTable.get(377), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(374), style, null, -1, false, String.valueOf(7));
    menu.addItem(-1, StringTable.get(382), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(209), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(390), style, null, -1, true, null);
    menu.addItem(-1, StringTable.get(55), style, null, -1, true, null);
    menu.addItem(-1, StringTable.get(371), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(54), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(92), style, null, -1, true, null);
    menu.build();
    return menu;
}

private static ActionMenu buildCallMenu() {
    boolean online = GatewayThread.sessionActive;
    byte style = (byte) ((online) ? 1 : 2);
    ActionMenu menu = new ActionMenu(61, StringTable.get(44));
    menu.addItem(-1, StringTable.get(41), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(299), style, null, -1, false, null);
    menu.build();
    return menu;
}

private static ActionMenu buildAddContactMenu() {
    boolean online = GatewayThread.sessionActive;
    byte style = (byte) ((online) ? 1 : 2);

    ActionMenu menu = new ActionMenu(62, StringTable.get(12));
    menu.addItem(-1, StringTable.get(40), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(39), style, null, -1, false, null);
    menu.addItem(-1, StringTable.get(15), style, null, -1, false, null);

    // At most one 372 item is added: the loop stops at the first accountState-2 entry. A null buddyTable
    // is skipped here.
    if (buddyTable != null) {
        Enumeration enumeration = buddyTable.elements();
        while (enumeration.hasMoreElements()) {
            ImService service = (ImService) enumeration.nextElement();

            if (service.accountState == 2) {
                menu.addItem(-1, StringTable.get(372), style,
                        null, -1, false, null);
                break;
            }
        }
    }

    menu.build();
    return menu;
}

    private ActionMenu buildToolsMenu() {
        boolean online = GatewayThread.sessionActive;
        byte style = (byte) ((online) ? 1 : 2);
        ActionMenu menu = new ActionMenu(62, null);
        menu.addItem(-1, StringTable.get(12), style, null,
                -1, true, null);
        // The label follows contactList.showHiddenRecords, with 359 shown when it is set and 360
        // when it is not.
        menu.addItem(-1, ((contactList).showHidden) ? StringTable
                .text(359) : StringTable.text(360), style, null, -1,
                false, null);
        menu.addItem(-1, StringTable.get(324), style, null, -1, false,
                null);
        menu.build();
        return menu;
    }

    private ActionMenu buildInfoMenu() {
        ActionMenu menu = new ActionMenu(62, StringTable.get(373));
        menu = addCommonItems(menu, false);
        menu.build();
        return menu;
    }

    /**
     * All items here except 121 follow the session state through style. Item 121 is always enabled and
     * appears only when withExit is true.
     */
    private static ActionMenu addCommonItems(ActionMenu menu,
                                             boolean withExit) {
        boolean online = GatewayThread.sessionActive;
        byte style = (byte) ((online) ? 1 : 2);
        menu.addItem(-1, StringTable.get(195), style, null, -1,
                false, String.valueOf(3));
        menu.addItem(-1, StringTable.get(190), style, null,
                -1, true, null);
        menu.addItem(-1, StringTable.get(128), style, null,
                -1, true, null);
        menu.addItem(-1, StringTable.get(158), style, null,
                -1, false, null);
        menu.addItem(-1, StringTable.get(140), style, null,
                -1, false, String.valueOf(7));
        menu.addItem(-1, StringTable.get(367), style, null,
                -1, false, null);
        menu.addItem(-1, StringTable.get(194), style, null,
                -1, false, null);
        menu.addItem(-1, StringTable.get(385), style, null,
                -1, false, null);
        menu.addItem(-1, StringTable.get(192), style, null,
                -1, false, null, true);

        // The 188 item appears only when buddyTable holds at least one entry.
        if (buddyTable != null && !buddyTable.isEmpty()) {
            menu.addItem(-1, StringTable.get(188), style, null,
                    -1, true, null);
        }
        menu.addItem(-1, StringTable.get(44), style, null,
                -1, true, null);

        menu.addItem(-1, StringTable.get(396), style, null,
                -1, false, null);

        menu.addItem(-1, StringTable.get(288), style, null,
                -1, true, null);
        // The two 145 items differ only in the final addItem argument; when withExit is set, 121
        // follows.
        if (withExit) {
            menu.addItem(-1, StringTable.get(145), style, null,
                    -1, false, null, true);
            menu.addItem(-1, StringTable.get(121), (byte) 1, null,
                    -1, false, null);
        } else {
            menu.addItem(-1, StringTable.get(145), style, null,
                    -1, false, null);
        }
        return menu;
    }

 /**
  * Returns the top menu, or null when none is open; the stack is locked while read.
  */
 public final ActionMenu getTopDialog() {
  synchronized (dialogStack) {
   if (dialogStack.isEmpty()) {
    return null;
   } else {
    return (ActionMenu) dialogStack.lastElement();
   }
  }
 }


 /**
  * Returns the top overlay, or null when none is shown; the list is locked while read.
  */
 private AlertDialog getTopOverlay() {
  synchronized (overlays) {
   if (overlays.isEmpty()) {
    return null;
   } else {
    return (AlertDialog) overlays.lastElement();
   }
  }
 }


 /**
  * Removes the top menu; an empty stack is left as is.
  */
 private void popDialog() {
  synchronized (dialogStack) {
   if (!dialogStack.isEmpty()) {
    dialogStack.removeElementAt(dialogStack.size() - 1);
   }
  }
 }


 public final void popOverlay() {
  synchronized (overlays) {
   if (!overlays.isEmpty()) {
    overlays.removeElementAt(overlays.size() - 1);
   }
  }
 }


 public final void clearDialogs() {
  synchronized (dialogStack) {
   dialogStack.removeAllElements();
  }
 }


 /**
  * Sets the value of the first item in the top menu with a matching key; later duplicates and
  * unmatched keys are left unchanged. The stack must not be empty and is read without its lock.
  */
 private void setFieldValue(String key, String value) {
  ActionMenu menu = (ActionMenu) dialogStack.elementAt(dialogStack.size() - 1);
  int size = menu.items.size();

  for (int index = 0; index < size; ++index) {
   if (((ChoiceItem) menu.items.elementAt(index)).label.equals(key)) {
    ((ChoiceItem) menu.items.elementAt(index)).value = value;
    return;
   }
  }

 }


 /**
  * Repaints only the parts selected by redrawFlags and then clears them; the soft key bar and
  * media player are drawn after the labelled block, so an early break still paints them.
  */
 public final void paint(Graphics graphics) {
  painting = true;
  paintBody:
  {
   try {
    int contentHeight = 0;
    boolean updateKeys = true;
    Binding binding = null;
    if (this.tabManager != null) {
     binding = this.tabManager.getBinding(this.tabManager.current);
    }

    if (redrawFlags != 0) {
     // A full redraw sets every bit, so it passes the first clause even though bit 64 is set in
     // it; any other redraw without bit 64 stops list scrolling first.
     if ((redrawFlags == Integer.MAX_VALUE || (redrawFlags & 64) <= 0) && currentState != 10 && this.contactList != null && this.contactList.size() > 0) {
      this.contactList.stopScroll();
      this.contactList.redrawSelected();
     }

     // a queued notice is shown only while nothing else covers the screen
     if ((!this.messages.isEmpty() || !this.pendingQueue.isEmpty()) && this.activeBox == null && this.bottomBox == null && this.overlays.isEmpty() && this.dialogStack.isEmpty() && this.display.getCurrent() != this.inputBox && this.display.getCurrent() != this.chatInputBox && (currentState == 10 || currentState == 6 || currentState == 50)) {
      // Queued messages are shown before pending items; only one notice is raised per paint.
      if (!this.messages.isEmpty()) {
       QueuedMessage message = (QueuedMessage) this.messages.firstElement();
       if (message.kind == 2) {
        if (message.stage == 1) {
         if (message.variant == 0) {
          this.addItem(message.sender, 43, message.text == null ? StringTable.text(152) : message.text, currentState, 7, -1);
         } else if (message.variant == 1) {
          this.addItem(message.sender, 43, message.text == null ? StringTable.text(337) : message.text, currentState, 7, -1);
         }
        }
       } else if (message.kind == 1) {
        if (message.requestType == 1) {
         this.addItem(message.requestSender, 51, message.requestText == null ? StringTable.text(241) : message.requestText, currentState, 9, -1);
        } else if (message.requestType == 2) {
         this.addItem(message.requestSender, 51, message.requestText == null ? StringTable.text(241) : message.requestText, currentState, 8, -1);
        }
       }

       // The notice now covers the screen, so everything is redrawn on the next pass.
       this.addRedrawFlags(Integer.MAX_VALUE);
      } else if (!this.pendingQueue.isEmpty()) {
       // The notice has no screen of its own: OK opens its link, not the handler of the screen an
       // earlier dialog left behind (51 after a friend request failed on the empty queue).
       currentScreen = -1;
       synchronized (this.pendingQueue) {
        this.addItem(this.peekPending().getStringField((short) 4), currentScreen, StringTable.text(124), currentState, 5, -1);
       }

       this.addRedrawFlags(Integer.MAX_VALUE);
      }
     }

     // The body is repainted on a full redraw, on bit 2 alone, when none of the overlay bits 4, 8
     // and 16 is set, or whenever a bottom box is present.
     if (redrawFlags == Integer.MAX_VALUE || redrawFlags == 2 || (redrawFlags & 4) <= 0 && (redrawFlags & 16) <= 0 && (redrawFlags & 8) <= 0 || this.bottomBox != null) {
      // Something covers the body and only the body was asked for, so the list stops scrolling and
      // the rest of this pass is skipped, soft key update included.
      if (redrawFlags != Integer.MAX_VALUE && (!this.overlays.isEmpty() || !this.dialogStack.isEmpty() || this.activeBox != null) && (redrawFlags & 4) == 0 && (redrawFlags & 16) == 0 && (redrawFlags & 8) == 0) {
       if (this.contactList != null && this.contactList.size() > 0) {
        this.contactList.stopScroll();
        this.contactList.redrawSelected();
       }
       break paintBody;
      }

      // States 10, 6, 50, 55 and 48 are drawn by tabManager in the branch further down.
      if (currentState != 10 && currentState != 6 && currentState != 50 && currentState != 55 && currentState != 48) {
       if (currentState == 45) {
        if (this.cameraView.state > 0) {
         this.cameraView.paint(graphics);
         contentHeight = screenHeight;
        }
       } else if (currentState == 47) {
        this.filePicker.paint(graphics);
        contentHeight = screenHeight;
       } else if (currentState != 7 && currentState != 59 && currentState != 61) {
        // The form is kept while its state matches currentState; it is rebuilt only when the state
        // changes.
        if (this.form != null && this.form.type == currentState) {
         if (this.form == null && currentState == 60) {
          this.clearCommands();
          this.form = new MenuView(StringTable.text(386), currentState, null, null, logoImage, logoText, logoSubtitle);
         }
        } else {
         switch (currentState) {
          case 1:
           this.form = new MenuView(StringTable.text(372), currentState, null, this.contactList.getHeaders());
           break;
          case 9:
           this.form = new MenuView(StringTable.text(87), currentState, null, null);
           break;
          case 13:
          case 54:
           this.form = new MenuView(StringTable.text(86), currentState, null, null);
           break;
          case 14:
           this.form = new MenuView(StringTable.text(126), currentState, null, null);
           break;
          case 15:
           this.showLoginForm();
           break;
          case 23:
           this.form = new MenuView(StringTable.text(158), currentState, null, null);
           break;
          case 30:
           this.form = new MenuView(StringTable.text(248), currentState, chatRoomName, null, logoImage, logoText, logoSubtitle);
           break;
          case 40:
           this.form = new MenuView(StringTable.text(262), currentState, null, null);
           break;
          case 41:
           this.form = new MenuView(StringTable.text(8), currentState, null, null);
           break;
          case 43:
           this.form = new MenuView(StringTable.text(340), currentState, null, null);
           break;
          case 49:
           this.form = new MenuView(StringTable.text(341), currentState, null, null);
           break;
          case 52:
           this.form = new MenuView(StringTable.text(15), currentState, null, this.contactList.getHeaders());
           break;
          case 57:
           this.form = new MenuView(StringTable.text(11), currentState, null, this.contactList.getHeaders());
           break;
          case 60:
           this.clearCommands();
           this.form = new MenuView(StringTable.text(386), currentState, null, null, logoImage, logoText, logoSubtitle);
           break;
          case 62:
           this.form = new MenuView(StringTable.text(248), currentState, null, null);
           break;
          default:
           break;
         }
        }

        // The error form for state 49 is built on demand and reused while the state stays 49.
        if ((this.introForm == null || this.introForm.type != currentState) && currentState == 49) {
         this.introForm = new MenuView(StringTable.getString(193), currentState, null, null);
        }

        switch (currentState) {
         case 36:
         case 49:
          this.introForm.paint(graphics);
          break;
         case 60:
          if (this.form != null) {
           this.form.paint(graphics);
          }
          break;
         default:
          if (this.form != null) {
           this.form.paint(graphics);
          }
          break;
        }

        contentHeight = screenHeight;
       } else {
        inputPane:
        {
         if (currentState == 61) {
          this.pickerHelper.paintInput(graphics, null, this.emoticonTable.size());
         } else if (currentState == 7) {
          String term;
          // paintInput returns a term only once one has been entered, otherwise null.
          if ((term = this.emoticonPicker.paintInput(graphics, searchTerms, this.emoticonTable.size())) != null) {
           if (this.getEmoticon(term) == null) {
            StringBuffer buffer = new StringBuffer();
            boolean complete = false;
            if (searchTerms.size() < 5 && !this.isEnteredWord(term)) {
             int limit;
             // The target count is the helper's limit only when that is below 5 and at least two
             // terms short of 5; otherwise 5. Limit 3 with no terms yet gives 3; limit 3 with 4
             // terms gives 5.
             if (this.emoticonPicker.getLimit() < 5 && 5 > searchTerms.size() + 1) {
              limit = this.emoticonPicker.getLimit();
             } else {
              limit = 5;
             }

             searchTerms.addElement(term);
             // Submission fires only when the count hits the target exactly; terms are joined with
             // spaces and the trailing space trimmed, so "a", "b", "c" becomes "a b c".
             if (searchTerms.size() == limit) {
              complete = true;

              for (int index = 0; index < searchTerms.size(); ++index) {
               buffer.append(searchTerms.elementAt(index).toString());
               buffer.append(" ");
              }
             }
            }

            if (complete) {
             this.setHint(buffer.toString().trim(), 0);
            }
           }

           // needsRefresh is set under the canvas monitor before notifyAll, so a thread waiting on
           // this canvas sees it when it wakes.
           synchronized (this) {
            try {
             redrawFlags = 2;
             this.needsRefresh = true;
             this.notifyAll();
             this.setSoftKeys(this.attachCommand, this.exitCommand);
             this.activeCommand = this.attachCommand;
            } catch (Exception e) {
             // A failure here falls through to the common ending below, which sets contentHeight
             // and may keep the soft keys as they are.
             break inputPane;
            }
            // Soft keys were just set for the input screen, so the generic soft key update below
            // is skipped.
            break paintBody;
           }
          }
         } else if (currentState == 59) {
          this.iconPicker.paintInput(graphics, null, this.emoticonTable.size());
         }
        }

        contentHeight = screenHeight;
        // A partial redraw of an input screen leaves the soft keys untouched.
        if (redrawFlags != Integer.MAX_VALUE) {
         updateKeys = false;
        }
       }
      } else {
       // Bit 1 repaints the tabManager frame; when it is the only bit, the pass ends here with
       // flags cleared.
       if ((redrawFlags & 1) > 0) {
        this.tabManager.paint(graphics);
        if (redrawFlags == 1) {
         redrawFlags = 0;
         break paintBody;
        }

        // Once the flow reports ready, the busy display is dropped.
        if (this.tabManager.ready && this.tabManager.busy) {
         this.tabManager.busy = false;
        }

        // While busy, the body is framed and blanked and all commands are removed, so no key can
        // act until it finishes.
        if (this.tabManager.busy) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         StringTable.drawPanel(graphics, 0, headerHeight, 2, screenWidth, screenHeight - headerHeight, false, false);
         StringTable.clearArea(graphics, 0, headerHeight, screenWidth, screenHeight - headerHeight);
         this.clearCommands();
         break paintBody;
        }
       }

       if ((redrawFlags & 2) > 0 || (redrawFlags & 64) > 0 || (redrawFlags & 128) > 0) {
        int viewType;
        if ((viewType = this.tabManager.typeAt(this.tabManager.current)) == 1) {
         // Bit 64 on a partial redraw passes true to paintList; a full redraw always passes false.
         if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 64) > 0) {
          contentHeight = this.contactList.paintList(graphics, true);
         } else {
          contentHeight = this.contactList.paintList(graphics, false);
         }

         if (redrawFlags != Integer.MAX_VALUE) {
          updateKeys = false;
         }
        } else if (viewType == 2) {
         this.alertList.paint(graphics);
         contentHeight = screenHeight;
         if (redrawFlags != Integer.MAX_VALUE) {
          updateKeys = false;
         }
        } else if (viewType == 8) {
         // A refresh is requested only when the panel is empty and the sender does not already
         // report message 713.
         if (this.roomList.getCount() == 0 && !this.gateway.hasMessage((short) 713)) {
          this.gateway.requestRoomCategories();
         }

         this.roomList.paint(graphics);
         contentHeight = screenHeight;
        } else if (viewType != 7 && viewType != 9) {
         this.tabManager.getChat(this.tabManager.current).paint(graphics);
         contentHeight = screenHeight;
         if (redrawFlags != Integer.MAX_VALUE) {
          updateKeys = false;
         }
        } else {
         // View types 7 and 9 draw the target's overlay beneath a full-screen tabManager paint; a
         // binding must exist here.
         PageLoader target = binding.page;
         if (target.current != null) {
          target.current.paint(graphics);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         this.tabManager.paint(graphics);
         if (redrawFlags == 128) {
          updateKeys = false;
         }

         contentHeight = screenHeight;
        }
       }
      }
     }

     int menuLeft = 3;
     // Menus start just below the bottom box when it is shown, otherwise 2 pixels from the top.
     int menuTop = this.bottomBox != null ? this.bottomBox.height + 2 : 2;
     if (this.activeBox != null) {
      synchronized (this.activeBox) {
       // Bit 16 on a partial redraw repaints only the active box and ends the pass with flags
       // cleared.
       if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 16) > 0) {
        this.activeBox.paint(graphics, false);
        redrawFlags = 0;
        break paintBody;
       }

       this.activeBox.paint(graphics, true);
      }
     } else if (!this.overlays.isEmpty()) {
      synchronized (this.overlays) {
       if (redrawFlags == Integer.MAX_VALUE) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        StringTable.clearArea(graphics, 0, 0, screenWidth, screenHeight);
       }

       ((AlertDialog) this.overlays.lastElement()).paint(graphics, 0);
       // Bit 8 on a partial redraw repaints only the top overlay and ends the pass.
       if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 8) > 0) {
        redrawFlags = 0;
        break paintBody;
       }
      }
     } else if (!this.dialogStack.isEmpty()) {
      synchronized (this.dialogStack) {
       int size = this.dialogStack.size();

       // stacked menus are offset; only the topmost is repainted unless everything is redrawn
       for (int index = 0; index < size; ++index) {
        if (index == size - 1) {
         if (redrawFlags == Integer.MAX_VALUE) {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          StringTable.clearArea(graphics, 0, 0, screenWidth, screenHeight);
         }

         ((ActionMenu) this.dialogStack.elementAt(index)).paint(graphics, menuLeft, menuTop);
        } else if (redrawFlags == Integer.MAX_VALUE) {
         ((ActionMenu) this.dialogStack.elementAt(index)).paint(graphics, menuLeft, menuTop);
        }

        // Each deeper menu moves 10 pixels right: the third menu in the stack starts at left 23.
        menuLeft += 10;
       }

       // Bit 4 on a partial redraw keeps the current soft keys.
       if (redrawFlags != Integer.MAX_VALUE && (redrawFlags & 4) > 0) {
        updateKeys = false;
       }
      }
     }

     if (this.bottomBox != null) {
      synchronized (this.bottomBox) {
       // The flag is true when the box fits in the room left below the content; with screenHeight
       // 320, headerHeight 16 and contentHeight 0 it must be under 302 pixels.
       // The contact list leaves its own clip set; the strip may sit outside it (over the top).
       graphics.setClip(0, 0, screenWidth, screenHeight);
       this.bottomBox.paint(graphics, this.bottomBox.height < screenHeight - headerHeight - 2 - contentHeight);
       if (redrawFlags == 16) {
        updateKeys = false;
       }
      }
     }

     // Flags are cleared on every path; a request made during this paint is served by the next.
     if (!updateKeys) {
      redrawFlags = 0;
     } else {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Bit 32 alone only repaints the soft key bar, which happens after this block.
      if (redrawFlags == 32) {
       redrawFlags = 0;
      } else {
       ActionMenu topDialog = this.getTopDialog();
       AlertDialog topOverlay = this.getTopOverlay();
       // Soft keys follow what is on top, in this priority: active box, overlay, menu, then the
       // screen state.
       if (this.activeBox != null) {
        // An active box of type 4 keeps the soft keys it already has.
        if (this.activeBox.type != 4) {
         this.setSoftKeys(this.cancelCommand, null);
         this.activeCommand = this.cancelCommand;
        }
       } else if (topOverlay != null) {
        switch (topOverlay.type) {
         case 1:
          this.setSoftKeys(this.okCommand, null);
          this.activeCommand = this.okCommand;
          break;
         case 2:
          this.setSoftKeys(this.cancelCommand, null);
          this.activeCommand = this.cancelCommand;
          break;
         case 3:
          this.setSoftKeys(this.okCommand, this.cancelCommand);
          this.activeCommand = this.okCommand;
          break;
         case 5:
          this.setSoftKeys(this.yesCommand, this.noCommand);
          this.activeCommand = this.yesCommand;
          break;
         case 6:
          this.setSoftKeys(this.okCommand, this.declineCommand);
          this.activeCommand = this.okCommand;
          break;
         case 7:
          this.setSoftKeys(this.menuCommand, null);
          this.activeCommand = this.menuCommand;
          break;
         case 8:
          this.setSoftKeys(this.acceptCommand, this.declineCommand);
          this.activeCommand = this.acceptCommand;
          break;
         case 9:
          this.setSoftKeys(this.yesCommand, this.noCommand);
          this.activeCommand = this.yesCommand;
          break;
         case 10:
          this.setSoftKeys(this.exitCommand, null);
          this.activeCommand = this.menuCommand;
          break;
         default:
          this.setSoftKeys(this.goCommand, this.cancelCommand);
          this.activeCommand = this.goCommand;
          break;
        }
       } else if (topDialog != null) {
        this.setSoftKeys(this.goCommand, this.cancelCommand);
        this.activeCommand = this.goCommand;
       } else {
        switch (currentState) {
         case 1:
         case 9:
         case 13:
         case 14:
         case 15:
         case 23:
         case 30:
         case 40:
         case 41:
         case 43:
         case 52:
         case 54:
         case 57:
         case 60:
         case 62:
          // Item types 5 and 10 get Clear as the main key; others get Edit, or Close on type 12
          // items in list states.
          if (this.form.getItemType(this.form.focusIndex()) != 5 && this.form.getItemType(this.form.focusIndex()) != 10) {
           // In state 9 the item labelled with string 197 offers only Cancel.
           if (currentState == 9 && this.form.labelAt(this.form.focusIndex()).compareTo(StringTable.text(197)) == 0) {
            this.setSoftKeys(this.cancelCommand, null);
            break;
           }

           if (currentState != 57 && currentState != 52 && currentState != 30 && currentState != 1 || this.form.getItemType(this.form.focusIndex()) != 12) {
            if (currentState == 15) {
             this.setSoftKeys(this.selectCommand, this.exitAppCommand);
            } else if (currentState == 41) {
             this.setSoftKeys(this.selectCommand, null);
            } else if (currentState == 60) {
             this.setSoftKeys(this.selectCommand, this.infoCommand);
            } else {
             this.setSoftKeys(this.selectCommand, this.cancelCommand);
            }

            this.activeCommand = this.selectCommand;
            break;
           }

           this.setSoftKeys(this.goCommand, this.cancelCommand);
           this.activeCommand = this.goCommand;
           break;
          }

          if (currentState == 54) {
           this.setSoftKeys(this.okCommand, this.exitAppCommand);
          } else if (currentState == 15) {
           this.setSoftKeys(this.okCommand, this.exitAppCommand);
          } else if (currentState == 41) {
           this.setSoftKeys(this.okCommand, null);
          } else if (currentState == 60) {
           this.setSoftKeys(this.okCommand, this.infoCommand);
          } else {
           this.setSoftKeys(this.okCommand, this.cancelCommand);
          }

          this.activeCommand = this.okCommand;
          break;
         case 6:
          switch (this.tabManager.typeAt(this.tabManager.current)) {
           case 4:
           case 5:
            // During a session the right key returns; for views 4 and 5 not yet joined, view 5
            // offers Join and view 4 only Back.
            if (GatewayThread.sessionActive) {
             if (!this.tabManager.getChat(this.tabManager.current).joined) {
              if (this.tabManager.typeAt(this.tabManager.current) == 4) {
               this.setSoftKeys(null, this.exitCommand);
               this.activeCommand = this.exitCommand;
               break;
              }

              this.setSoftKeys(this.joinCommand, this.exitCommand);
              this.activeCommand = this.joinCommand;
              break;
             }

             this.setSoftKeys(this.optionsCommand, this.shareCommand);
             this.activeCommand = this.shareCommand;
             break;
            }

            this.setSoftKeys(this.optionsCommand, null);
            this.activeCommand = this.optionsCommand;
            break;
           default:
            if (GatewayThread.sessionActive) {
             this.setSoftKeys(this.optionsCommand, this.shareCommand);
             this.activeCommand = this.shareCommand;
             break;
            }

            this.setSoftKeys(this.optionsCommand, null);
            this.activeCommand = this.optionsCommand;
            break;
          }
          break;
         case 7:
         case 61:
          this.setSoftKeys(this.attachCommand, this.exitCommand);
          this.activeCommand = this.attachCommand;
          break;
         case 10:
          this.setSoftKeys(this.optionsCommand, null);
          this.activeCommand = this.optionsCommand;
          break;
         case 36:
          this.setSoftKeys(this.exitCommand, null);
          break;
         case 45:
          if (this.cameraView.state == 2) {
           this.setSoftKeys(this.okCommand, this.exitCommand);
           this.activeCommand = this.okCommand;
           break;
          }

          this.setSoftKeys(this.exitCommand, null);
          break;
         case 47:
          if (this.filePicker.state == 0) {
           this.setSoftKeys(this.okCommand, this.exitCommand);
           this.activeCommand = this.okCommand;
           break;
          }

          if (this.filePicker.selection != null) {
           this.setSoftKeys(this.okCommand, this.cancelCommand);
           this.activeCommand = this.okCommand;
           break;
          }

          this.setSoftKeys(this.cancelCommand, null);
          this.activeCommand = this.cancelCommand;
          break;
         case 48:
          // A pending target offers Close and Cancel; the extra key appears only once its history
          // holds more than one entry.
          if (binding.page.pending) {
           this.setSoftKeys(this.goCommand, this.cancelCommand);
           this.activeCommand = this.goCommand;
           break;
          }

          if (binding.page.history.size() > 1) {
           this.setSoftKeys(this.optionsCommand, this.pageBackCommand);
          } else {
           this.setSoftKeys(this.optionsCommand, null);
          }

          this.activeCommand = this.optionsCommand;
          break;
         case 49:
          this.setSoftKeys(this.okCommand, this.exitAppCommand);
          this.activeCommand = this.okCommand;
          break;
         case 50:
          this.setSoftKeys(this.optionsCommand, null);
          this.activeCommand = this.optionsCommand;
          break;
         case 55:
          if (GatewayThread.sessionActive) {
           this.setSoftKeys(this.optionsCommand, this.refreshCommand);
          } else {
           this.setSoftKeys(this.optionsCommand, null);
          }

          this.activeCommand = this.optionsCommand;
          break;
         case 59:
          this.setSoftKeys(this.goCommand, this.exitCommand);
          this.activeCommand = this.goCommand;
          break;
         default:
          break;
        }
       }

       redrawFlags = 0;
      }
     }
    }
   } catch (Exception e) {
   }
  }

  // in full screen mode the soft key labels are drawn by the canvas itself
  if (Main.fullScreenFlags[0]) {
   graphics.setFont(smallFont);
   // The bar sits at the bottom, one font height plus 2 pixels tall: canvas height 320 with a
   // 14-pixel font puts it at 304.
   int barTop = this.getHeight() - graphics.getFont().getHeight() - 2;
   graphics.setColor(0);
   graphics.fillRoundRect(0, barTop, this.getWidth(), this.getHeight() - barTop, 0, 0);
   graphics.setColor(16777215);
   if (this.softKeys[0] != null) {
    graphics.drawString(" " + this.softKeys[0].getLabel(), 0, barTop, 0);
   }

   if (this.softKeys[1] != null) {
    String label = this.softKeys[1].getLabel();
    // The right label is right-aligned, leaving a space's width of margin.
    graphics.drawString(label, this.getWidth() - graphics.getFont().stringWidth(label + " "), barTop, 0);
   }
  }

  if (Main.fullScreenFlags[1]) {
   arrowNavigator.paint(graphics);
  }
  painting = false;
  if (lateFlags != 0) {
   int late = lateFlags;
   lateFlags = 0;
   this.addRedrawFlags(late);
  }
 }


 /** MIDP passes over a null command here; the host throws, so it is not handed on. */
 public void removeCommand(Command cmd) {
  if (cmd != null) {
   super.removeCommand(cmd);
  }
 }

 /**
  * Records the pair of soft keys and installs them as commands only when the pair changed, so an
  * unchanged pair is not removed and re-added on every paint.
  */
 private void setSoftKeys(Command first, Command second) {
  if (this.softKeys[0] != first || this.softKeys[1] != second) {
   this.clearCommands();
   if (first != null) {
    this.addCommand(first);
   }

   if (second != null) {
    this.addCommand(second);
   }

  }

  this.softKeys[0] = first;
  this.softKeys[1] = second;
  // In full screen mode the labels are painted by this canvas, so the commands are removed again
  // and a repaint is requested to show the new labels.
  if (Main.fullScreenFlags[0]) {
   this.repaint();
   this.removeCommand(first);
   this.removeCommand(second);
  }

 }


 /**
  * Forgets the recorded pair without touching installed commands, so the next setSoftKeys sees a
  * change and reinstalls them.
  */
 private void clearSoftKeys() {
  this.softKeys[0] = null;
  this.softKeys[1] = null;
 }

  private void clearCommands() {
    removeCommand(goCommand);
    removeCommand(optionsCommand);
    removeCommand(exitCommand);
    removeCommand(selectCommand);
    removeCommand(okCommand);
    removeCommand(exitAppCommand);
    removeCommand(cancelCommand);
    removeCommand(captureCommand);
    removeCommand(yesCommand);
    removeCommand(noCommand);
    removeCommand(attachCommand);
    removeCommand(menuCommand);
    removeCommand(acceptCommand);
    removeCommand(declineCommand);
    removeCommand(pageBackCommand);
    removeCommand(shareCommand);
    removeCommand(joinCommand);
    removeCommand(refreshCommand);
    removeCommand(infoCommand);
    clearSoftKeys();
  }

  public final void setLabels(String primary, String secondary) {
    synchronized (keywords) {
      keywords.removeAllElements();
      if (primary != null) {
        // the lock object stays: the words go into the same vector
        Vector words = Util.split(primary.trim(), " ");
        for (int i = 0; i < words.size(); i++) {
          keywords.addElement(words.elementAt(i));
        }
      }
    }
    synchronized (extraKeywords) {
      extraKeywords.removeAllElements();
      if (secondary != null) {
        Vector words = Util.split(secondary.trim(), " ");
        for (int i = 0; i < words.size(); i++) {
          extraKeywords.addElement(words.elementAt(i));
        }
      }
    }
    rebuildVisibleItems();
  }

  public static int indexOfCode(short code, String text) {
    if (text == null || text.length() == 0) {
      return -1;
    }
    return text.indexOf(code + " ");
  }

  private static void saveRecordValue(int storeId, int value) {
    RecordStore store = null;
    try {
      switch (storeId) {
        case 1:
          store = RecordStore.openRecordStore("17", true);
          break;
        case 2:
          store = RecordStore.openRecordStore("18", true);
          break;
        case 3:
          store = RecordStore.openRecordStore("19", true);
          break;
        case 4:
          store = RecordStore.openRecordStore("20", true);
          break;
        case 5:
          store = RecordStore.openRecordStore("21", true);
          break;
        case 6:
          store = RecordStore.openRecordStore("22", true);
          break;
        case 7:
          store = RecordStore.openRecordStore("23", true);
          break;
        case 8:
          store = RecordStore.openRecordStore("24", true);
          break;
      }
      byte[] bytes = String.valueOf(value).getBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(store);
    }
  }

  private static int loadRecordValue(int storeId) {
    int value = 0;
    RecordStore store = null;
    try {
      switch (storeId) {
        case 1:
          store = RecordStore.openRecordStore("17", true);
          break;
        case 2:
          store = RecordStore.openRecordStore("18", true);
          break;
        case 3:
          store = RecordStore.openRecordStore("19", true);
          break;
        case 4:
          store = RecordStore.openRecordStore("20", true);
          break;
        case 5:
          store = RecordStore.openRecordStore("21", true);
          break;
        case 6:
          store = RecordStore.openRecordStore("22", true);
          break;
        case 7:
          store = RecordStore.openRecordStore("23", true);
          break;
        case 8:
          store = RecordStore.openRecordStore("24", true);
          break;
      }
      byte[] record = null;
      if (store.getNumRecords() == 0) {
        byte[] bytes = String.valueOf(0).getBytes();
        store.addRecord(bytes, 0, bytes.length);
      } else {
        value = Integer.parseInt(new String(store.getRecord(1)));
      }
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(store);
    }
    return value;
  }

  // Tries a camera snapshot at the size for the given mode and records whether it worked
  private static boolean captureSnapshot(int mode) {
    Player player = null;
    try {
      try {
        player = Manager.createPlayer("capture://image");
      } catch (Exception ex) {
        player = Manager.createPlayer("capture://video");
      }
      player.realize();
      VideoControl control;
      if ( (control = (VideoControl) ( (Controllable) player).getControl(
          "VideoControl")) != null) {
        control.initDisplayMode(0, null);
        if (cameraMode == 1) {
          if (userAgent.indexOf("EricssonW300c") >= 0) {
            control.setDisplaySize(116, 108);
          } else {
            control.setDisplaySize(120, 160);
          }
        }
        player.start();
        String suffix = null;
        switch (mode) {
          case 1:
            suffix = "&width=120&height=160";
            break;
          case 2:
            suffix = "&width=240&height=320";
            break;
          case 3:
            suffix = "&width=288&height=352";
            break;
          case 4:
            suffix = "&width=480&height=640";
            break;
          case 5:
            suffix = "&width=160&height=120";
            break;
          case 6:
            suffix = "&width=320&height=240";
            break;
          case 7:
            suffix = "&width=352&height=288";
            break;
          case 8:
            suffix = "&width=640&height=480";
            break;
        }
        try {
          if (suffix != null) {
            control.getSnapshot(
                "encoding=jpeg" + suffix);
            saveRecordValue(mode, 1);
          }
        }
        catch (Exception ex) {
          saveRecordValue(mode, 0);
        }
      }
    }
    catch (Exception ex) {
      return false;
    }
    finally {
      if (player != null) {
        try {
          player.stop();
        }
        catch (Exception ex) {}
        player.close();
      }
    }
    return true;
  }

  // Stores the pair when a value is given; otherwise returns the stored value for a matching key
  public static String storeOrLoadPair(String key, String value) {
    String result = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("42", true);
      if (value != null) {
        byte[] keyBytes = key.getBytes();
        byte[] valBytes = value.getBytes();
        if (store.getNumRecords() > 0) {
          store.setRecord(1, keyBytes, 0, keyBytes.length);
          store.setRecord(2, valBytes, 0, valBytes.length);
        } else {
          store.addRecord(keyBytes, 0, keyBytes.length);
          store.addRecord(valBytes, 0, valBytes.length);
        }
      } else {
        if (store.getNumRecords() > 0) {
          String storedKey = new String(store.getRecord(1));
          if (storedKey.equals(key)) {
            result = new String(store.getRecord(2));
          }
        }
      }
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(store);
    }
    return result;
  }

  public static void saveRecord(String name, String value) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      byte[] bytes = value.getBytes();
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(store);
    }
  }

  // Keeps at most three log entries, dropping the oldest
  public static void appendLog(String entry, boolean flag) {
    RecordStore store = null;
    RecordEnumeration enumerator = null;
    String line = "CT:" + connectionMode + ":" + entry;
    try {
      store = RecordStore.openRecordStore("41", true);
      byte[] bytes = line.getBytes();
      if (store.getNumRecords() >= 3) {
        enumerator = store.enumerateRecords(null, null, false);
        int recordId = enumerator.nextRecordId();
        // the enumeration's order is not defined; the oldest entry has the lowest id
        while (enumerator.hasNextElement()) {
          recordId = Math.min(recordId, enumerator.nextRecordId());
        }
        store.deleteRecord(recordId);
      }
      store.addRecord(bytes, 0, bytes.length);
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(store);
      if (enumerator != null) {
        enumerator.destroy();
      }
    }
  }

  public static Vector loadLog() {
    Vector result = new Vector();
    RecordStore store = null;
    RecordEnumeration enumerator = null;
    try {
      store = RecordStore.openRecordStore("41", true);
      if (store.getNumRecords() > 0) {
        enumerator = store.enumerateRecords(null, null, false);
        while (enumerator.hasNextElement()) {
          String record = new String(enumerator.nextRecord());
          result.addElement(record);
        }
      }
    }
    catch (Exception ex) {
    }
    finally {
      closeStore(store);
      if (enumerator != null) {
        enumerator.destroy();
      }
    }
    return result;
  }

  public static final void closeStore(RecordStore store) {
    try {
      if (store == null) {
        return;
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }

  public final void addItem(String text, int screen, String label, int state,
                             int kind, int order) {
    currentScreen = screen;
    currentState = state;
    AlertDialog dialog = new AlertDialog(kind, label);
    dialog.callbackId = -1;
    dialog.setText(text);
    overlays.addElement(dialog);
  }

  public final void addItemWithImage(String text, int screen, String label, int state,
                                 int kind, int order, Image image) {
    currentScreen = screen;
    currentState = state;
    AlertDialog dialog = new AlertDialog(kind, label, image);
    dialog.callbackId = order;
    dialog.setText(text);
    overlays.addElement(dialog);
  }

  private synchronized void showForm(int formType, String text) {
    activeBox = new StatusBox(this, formType, text);
    display.setCurrent(this);
    if (formType == 4) {
      addRedrawFlags(16);
    } else {
      addRedrawFlags(Integer.MAX_VALUE);
    }
    activeBox.show();
  }

  private synchronized void showDialog(String text) {
    activeBox = new StatusBox(this, 3, text);
    activeBox.show();
    addRedrawFlags(Integer.MAX_VALUE);
  }

  public final synchronized void showAlert(String text) {
    bottomBox = new StatusBox(this, 5, text);
    bottomBox.show();
  }

  public final void onPause() {}

  public final  synchronized void handleBack(int level) {
    if (level == 0 && RmsStorage.getSettingOrDefault(10) == 2 && connectionMode == 1) {
      addItem(Util.getString(354), 20, Util.getString(152), currentState, 1, -1);
      return;
    }
    if (level <= 1 && active == false) {
      stepTracker.show(7, 4);
      currentState = 41;
      addRedrawFlags(Integer.MAX_VALUE);
      awaitingInput = false;
      return;
    }
    if (level <= 2 && (draftText != null || fallbackUrl != null)) {
      stepTracker.show(-1, -1);
      if (commandCode == 1) {
        addItem(draftText, 14, Util.getString(21), currentState, 1, -1);
        busy = false;
        return;
      }
      currentScreen = 14;
      requestPage(fallbackUrl, null, false, true, null);
      return;
    }
    if (level <= 3) {
      stepTracker.show(-1, -1);
      clearDialogs();
      pendingAction = 1;
      updateState();
    }
  }

  public final synchronized boolean hasItem(int type) {
    Vector configs;
    if ( (configs = RmsStorage.getRecords()) == null || configs.size() <= 0) {
      return false;
    }
    int count = configs.size();
    for (int i = 0; i < count; ++i) {
      int configType = ( (SettingsPacket) configs.elementAt(i)).getIntField( (short) 1).intValue();
      int enabled = ( (SettingsPacket) configs.elementAt(i)).getIntField( (short) 2).intValue();
      if (configType == type) {
        if (enabled == 1) {
          gateway.sendServiceSignIn( (short) 206, type, 1, false);
        }
        return true;
      }
    }
    return false;
  }

  public final synchronized void updateState() {
    Vector configs;
    boolean checking = false;
    if ( (configs = RmsStorage.getRecords()) == null || configs.size() <= 0) {
      Enumeration items = buddyTable.elements();
      while (items.hasMoreElements()) {
        ImService item = null;
        if ( (item = (ImService) items.nextElement()).accountState == 2) {
          int action = RmsStorage.fetchOrCreate(item.kind);
          if (action == 1) {
            gateway.sendServiceSignIn( (short) 206, item.kind, 1, false);
            checking = true;
          }
        }
      }
    }
    else {
      int count = configs.size();
      for (int i = 0; i < count; ++i) {
        int configType = ( (SettingsPacket) configs.elementAt(i)).getIntField( (short) 1).intValue();
        int enabled = ( (SettingsPacket) configs.elementAt(i)).getIntField( (short) 2).intValue();
        if (enabled == 1) {
          ImService item = null;
          item = findItemById(configType);
          if (item != null && (item.accountState == 2 || item.accountState == 1)) {
            checking = true;
            gateway.sendServiceSignIn( (short) 206, configType, 1, false);
          }
        }
      }
    }
    if (checking) {
      pendingAction = 4;
    }
  }

  public final  void handlePointer(int x, int y) {
    tabManager.updatePresence(x, y);
  }

  // Phone-number boxes may end with a NUL character; strip it
  private  void trimTrailingNul() {
    if (inputBox.getConstraints() == 3 &&
        inputBox.getString().length() > 0) {
      if (inputBox.getString().charAt(inputBox.getString().length() - 1) ==
          '\u0000') {
        inputBox.setString(inputBox.getString().substring(0,
            inputBox.getString().length() - 1));
      }
    }
  }

  public final synchronized void clearHint() {
    pendingHint = null;
  }

  public final synchronized void clearPending() {
    searchTerms.removeAllElements();
  }

  public final synchronized void setHint(String hint, int kind) {
    if (pendingHint == null && GatewayThread.sessionActive) {
      pendingHint = hint;
      gateway.requestEmoticons(hint, kind);
    }
  }

  private static boolean hasText(TextBox box) {
    if (box.getString() == null || box.getString().length() <= 0) {
      return false;
    }
    return true;
  }

  public final void refreshList() {
    gateway.removeMessages( (short) 713);
    gateway.removeMessages( (short) 716);
    Vector contacts;
    if ( (contacts = roomList.getContacts()) != null) {
      for (int i = 0; i < contacts.size(); i++) {
         gateway.requestRooms( ( (ListItem) contacts
                                          .elementAt(i)).id, (byte) 1);
       }
    }
  }

    /**
     * Each branch ends with addRedrawFlags(Integer.MAX_VALUE), which sets every redraw flag. A
     * branch that returns early without it leaves the screen unrefreshed until the next repaint.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == infoCommand) {
            // In state 60 the info command restores the saved state instead of dismissing the top
            // message.
            if (currentState == 60) {
                handleSoftKey(fallbackState);
            } else {
                popOverlay();
                if (messages.size() > 0) {
                    messages.removeElementAt(0);
                }
            }
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == menuCommand) {
            popOverlay();
            if (messages.size() > 0) {
                messages.removeElementAt(0);
            }
            if (!GatewayThread.loggedIn) {
                currentState = 15;
            }
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == acceptCommand) {
            if (currentScreen == 51) {
                // The message at the head of the queue is answered with flag 1 (accept). If it
                // carries a link, that page is requested before the reply is sent.
                if (((QueuedMessage) messages.elementAt(0)).link != null) {
                    requestPage(((QueuedMessage) messages.elementAt(0)).link, null, true, true, null);
                }
                gateway.answerRequest((byte) 1, ((QueuedMessage) messages.elementAt(0)).id);
                messages.removeElementAt(0);
                popOverlay();
            } else if (currentScreen == 67) {
                ActionMenu menu;
                // Choosing the built-in language saves it to the profile, clears every form and
                // dialog, and restarts the session. Any other language is downloaded first from
                // its link.
                if ((menu = getTopDialog()).codeAt(menu.selectedIndex).equals("en-US")) {
                    activePacket = loadProfileRecord(true);
                    RmsStorage.profile.putField(new PacketField((short) 6, menu.codeAt(menu.selectedIndex)));
                    RmsStorage.saveProfile();
                    removeCommands();
                    popOverlay();
                    clearDialogs();
                    this.form = null;
                    introForm = null;
                    gateway.sendLanguage("en-US");
                    addRedrawFlags(Integer.MAX_VALUE);
                } else {
                    String languageLink = menu.linkAt(menu.selectedIndex);
                    showDialog(StringTable.text(264));
                    gateway.downloadLanguagePack(languageLink);
                }
            } else if (currentScreen == 108) {
                openExternalUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
                popOverlay();
                clearDialogs();
            }
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == declineCommand) {
            if (getTopOverlay() != null && currentScreen == 51) {
                // Decline sends flag 0 for the head message, but only while an overlay is up on
                // screen 51; otherwise it just closes dialogs.
                gateway.answerRequest((byte) 0, ((QueuedMessage) messages.elementAt(0)).id);
                messages.removeElementAt(0);
            }
            popOverlay();
            clearDialogs();
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == emoticonsCommand) {
            currentState = 7;
            display.setCurrent(this);
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == textStyleCommand) {
            currentState = 59;
            display.setCurrent(this);
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == insertCommand) {
            currentState = 6;
            ChatTarget target;
            // Room (3) and group (2) chats are left or ignored through the server. Any other chat
            // type inserts the target's name into the chat text instead.
            if ((target = tabManager.getChat(tabManager.current)).chatType() != 3 && target.chatType() != 2) {
                lastInput = chatInputBox.getString().trim();
                chatInputBox.setString(new StringBuffer(String.valueOf(lastInput)).append(" ").append(target.displayName()).toString());
                currentScreen = 7;
                display.setCurrent(chatInputBox);
                return;
            }
            currentScreen = 44;
            showDialog(StringTable.text(176));
            if (target.chatType() == 3) {
                gateway.sendCommand((short) 707, target.chatName);
            } else {
                gateway.requestMembers(target.chatName, (byte) target.imType());
            }
            display.setCurrent(this);
            addRedrawFlags(Integer.MAX_VALUE);
        } else {
            if (command == attachCommand) {
                String text = chatInputBox.getString();
                if (currentState == 7) {
                    // When unregisterAll returns true, the picker text is appended to the existing
                    // chat text. Otherwise the picker text alone replaces it. An empty or blank
                    // picker text returns without changing the text box.
                    if (hasText(chatInputBox)) {
                        if (emoticonPicker.getText() == null || emoticonPicker.getText().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(new StringBuffer(String.valueOf(emoticonPicker.getText())).append(" ").toString());
                    } else if ((text = new StringBuffer(String.valueOf(emoticonPicker.getText())).append(" ").toString()).trim()
                            .length() == 0) {
                        return;
                    }
                } else if (currentState == 61) {
                    if (hasText(chatInputBox)) {
                        if (this.pickerHelper.getText() == null || this.pickerHelper.getText().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(new StringBuffer(String.valueOf(this.pickerHelper.getText())).append(" ").toString());
                    } else if ((text = new StringBuffer(String.valueOf(this.pickerHelper.getText())).append(" ").toString()).trim()
                            .length() == 0) {
                        return;
                    }
                }
                tabManager.show(tabManager.current);
                addRedrawFlags(Integer.MAX_VALUE);
                chatInputBox.setString(text);
                display.setCurrent(chatInputBox);
                return;
            }
            if (command == yesCommand) {
                if (currentScreen == 51) {
                    gateway.answerRequest((byte) 1, ((QueuedMessage) messages.elementAt(0)).id);
                    messages.removeElementAt(0);
                    popOverlay();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (currentScreen == 62) {
                    midlet.quit();
                    return;
                }
                if (currentState == 48 && currentScreen == 32) {
                    openExternalUrl(uploadResult[1]);
                    return;
                }
                if (currentScreen == 108) {
                    openExternalUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
                    popOverlay();
                    clearDialogs();
                    return;
                }
                if (currentScreen == 107) {
                    Record contact = contactList.getItem(contactList.getSelectedIndex());
                    gateway.sendSubscribe(contact.description, true);
                    popOverlay();
                    clearDialogs();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                // This default branch of OK is reached only when no screen matched; it requests
                // the profile page stored under field 5 and returns home.
                requestPage(peekPending().getStringField((short) 5), null, true, true, null);
                popOverlay();
                removeLastPending();
                // the notice is gone: the screen under it gets its soft keys back
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == noCommand) {
                if (currentScreen == 51) {
                    gateway.answerRequest((byte) 0, ((QueuedMessage) messages.elementAt(0)).id);
                    messages.removeElementAt(0);
                    popOverlay();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (currentState == 48 && currentScreen == 32) {
                    try {
                        // The platform request can throw when the device refuses it; the failure
                        // is shown as an error item rather than propagated.
                        midlet.platformRequest(uploadResult[1]);
                    } catch (Exception ex) {
                        addItem(new StringBuffer(String.valueOf(StringTable.text(317))).append(ex.getMessage()).toString(),
                                currentScreen, StringTable.text(120), currentState, 2, -1);
                    }
                } else {
                    removeLastPending();
                }
                popOverlay();
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == captureCommand) {
                cameraView.state = 1;
                cameraView.start();
                display.setCurrent(this);
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == shareCommand) {
                showCompose();
                return;
            }
            if (command == joinCommand) {
                if (tabManager.typeAt(tabManager.current) == 5) {
                    joinRoom(tabManager.getChat(tabManager.current).chatName, true);
                }
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == refreshCommand) {
                refreshList();
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == exitCommand) {
                switch (currentState) {
                    case 6:
                        {
                            tabManager.close(tabManager.current);
                            break;
                        }
                    case 7:
                        currentState = 6;
                        display.setCurrent(chatInputBox);
                        addRedrawFlags(Integer.MAX_VALUE);
                        break;
                    case 36:
                        currentState = 30;
                        break;
                    case 45:
                    case 47:
                        // States 45 and 47 share this case. 47 only drops the file picker, while
                        // 45 stops and discards the progress task; an exception from stop is
                        // ignored.
                        if (currentState == 47) {
                            filePicker = null;
                        } else if (currentState == 45) {
                            display.setCurrent(this);
                            try {
                                cameraView.stop();
                                cameraView = null;
                            } catch (Exception ex) {}
                        }
                        currentState = 6;
                        tabManager.show(tabManager.current);
                        break;
                    case 59:
                        currentState = 6;
                        display.setCurrent(chatInputBox);
                        break;
                    case 61:
                        currentState = 6;
                        display.setCurrent(chatInputBox);
                        addRedrawFlags(Integer.MAX_VALUE);
                        break;
                    default:
                        break;
                }
                popOverlay();
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == optionsCommand) {
                // While a connection is in progress and the user is not logged in, only the info
                // menu is offered, whatever the state.
                if (!GatewayThread.loggedIn && gateway.connecting) {
                    dialogStack.addElement(buildOfflineMenu());
                } else if (currentState == 6) {
                    dialogStack.addElement(buildDetailMenu());
                } else if (currentState == 10) {
                    Record contact;
                    switch ((contact = contactList.getItem(contactList.getSelectedIndex())).kind) {
                        case 0:
                            dialogStack.addElement(buildHistoryMenu(contact));
                            break;
                        case 1:
                            dialogStack.addElement(buildItemMenu(contact, false, false));
                            break;
                        case 6:
                            dialogStack.addElement(buildBookmarksMenu());
                            break;
                        case 7:
                            dialogStack.addElement(buildListMenu());
                            break;
                        case 8:
                            dialogStack.addElement(buildPageMenu());
                            break;
                        default:
                            break;
                    }
                } else if (currentState == 48) {
                    ActionMenu menu = new ActionMenu(38, StringTable.text(191));
                    PageLoader page;
                    switch ((page = tabManager.getPage(tabManager.current)).getType()) {
                        case 2:
                        case 6:
                            menu.addItem(-1, StringTable.text(278), (byte) 1, null, -1, false, null, true);
                            break;
                        case 3:
                        case 4:
                        case 8:
                            menu.addItem(-1, StringTable.text(106), (byte) 1, null, -1, false, null, true);
                            break;
                        case 5:
                        case 7:
                            menu.addItem(-1, StringTable.text(73), (byte) 1, null, -1, false, null, true);
                            break;
                        default:
                            break;
                    }
                    ActionMenu pageMenu;
                    if ((pageMenu = page.pendingMenu()) != null) {
                        int itemCount = pageMenu.count();
                        for (int index = 0; index < itemCount; index++) {
                            ChoiceItem item = (ChoiceItem) pageMenu.items.elementAt(index);
                            menu.addItem(item.value, item.label, item.link);
                        }
                        menu.setTitle(pageMenu.getTitle());
                    }
                    // Save, close-others and more apply only to chats other than type 9.
                    // Close-others keeps the main tab (the contact list, never a page) and this one.
                    if (tabManager.typeAt(tabManager.current) != 9) {
                        menu.addItem(-1, StringTable.text(244), (byte) 1, null, -1, false, null);
                        if (tabManager.current != tabManager.main) {
                            menu.addItem(-1, StringTable.text(415), (byte) 1, null, -1, false, null);
                        }
                        menu.addItem(-1, StringTable.text(373), (byte) 1, null, -1, true, null);
                    }
                    String windowTitle;
                    if ((windowTitle = tabManager.getPage(tabManager.current).getTitle()) == StringTable.text(195)
                            && GatewayThread.sessionActive) {
                        menu.addItem(-1, StringTable.text(76), (byte) 1, null, -1, false, null);
                    } else if (tabManager.current != tabManager.main) {
                        menu.addItem(-1, StringTable.text(76), (byte) 1, null, -1, false, null);
                    } else {
                        menu.addItem(-1, StringTable.text(121), (byte) 1, null, -1, false, null);
                    }
                    menu.build();
                    dialogStack.addElement(menu);
                } else if (currentState == 50) {
                    // A cursor of 0 or more means a notification is selected, which adds the
                    // item-specific options.
                    if (alertList.selectedIndex >= 0) {
                        dialogStack.addElement(buildListOptionsMenu(true));
                    } else {
                        dialogStack.addElement(buildListOptionsMenu(false));
                    }
                } else if (currentState == 55) {
                    dialogStack.addElement(buildRoomsMenu());
                }
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == cancelCommand) {
                ActionMenu menu = getTopDialog();
                AlertDialog alert = getTopOverlay();
                // An open popup takes priority. It is closed and the gateway is signalled ready,
                // and the text box and dialog handling below is skipped.
                if (activeBox != null) {
                    closeBusyBox();
                    gateway.signalReady();
                    addRedrawFlags(Integer.MAX_VALUE);
                } else {
                    if (display.getCurrent() == inputBox || display.getCurrent() == chatInputBox) {
                        switch (currentScreen) {
                            case 2:
                                try {
                                    showTextInput(StringTable.text(301), lastInput != null ? lastInput : "", 160, TextField.ANY, 1);
                                } catch (Exception ex) {}
                                // The commands are removed before being added again so each
                                // appears exactly once on the reused text box.
                                inputBox.removeCommand(okCommand);
                                inputBox.removeCommand(cancelCommand);
                                inputBox.addCommand(okCommand);
                                inputBox.addCommand(cancelCommand);
                                inputBox.setCommandListener(this);
                                display.setCurrent(inputBox);
                                return;
                            case 5:
                                showTextInput(StringTable.text(199), "", 320, TextField.PHONENUMBER, 4);
                                return;
                            case 13:
                                currentState = 41;
                                break;
                            case 15:
                                currentState = 40;
                                break;
                            default:
                                break;
                        }
                        if (currentState == 61 || currentState == 7 || currentState == 59) {
                            tabManager.show(tabManager.current);
                        }
                        display.setCurrent(this);
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    }
                    if (alert != null) {
                        switch (alert.callbackId) {
                            case 40:
                                probeStep = 9;
                                probingCamera = false;
                                break;
                            default:
                                break;
                        }
                        if (currentState == 47) {
                            filePicker = null;
                            currentState = 6;
                            tabManager.show(tabManager.current);
                        }
                        popOverlay();
                        addRedrawFlags(Integer.MAX_VALUE);
                    } else if (menu != null) {
                        // Cancelling menu 24 marks pendingAction 2. Menu 28 returns to state 48
                        // only from a type 7 chat. Menu 45 clears screen 44 so an insert in
                        // progress is abandoned.
                        switch (menu.itemCode) {
                            case 24:
                                pendingAction = 2;
                                break;
                            case 28:
                                if (tabManager.typeAt(tabManager.current) == 7) {
                                    currentState = 48;
                                }
                                break;
                            case 45:
                                if (currentScreen == 44) {
                                    currentScreen = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        popDialog();
                        addRedrawFlags(Integer.MAX_VALUE);
                    } else {
                        // A checked, expanded type 12 list field is collapsed first; cancel only
                        // leaves the form once no list is open.
                        if (this.form.getItemType(this.form.focusIndex()) == 12 && this.form.isChecked(this.form.focusIndex())) {
                            this.form.setChecked(this.form.focusIndex(), false);
                            this.form.restoreItem(this.form.focusIndex());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (currentState != 14 && currentState != 30 && currentState != 60) {
                            switch (currentState) {
                                case 1:
                                case 57:
                                    tabManager.show(tabManager.current);
                                    break;
                                case 13:
                                    // Cancel from state 13 goes to 49 if no "25" record is stored,
                                    // and to 54 once it exists.
                                    if (RmsStorage.readStringRecord("25") == null) {
                                        currentState = 49;
                                        break;
                                    }
                                    currentState = 54;
                                    break;
                                case 40:
                                    currentState = 41;
                                    break;
                                case 43:
                                    currentState = 49;
                                    break;
                                case 47:
                                    filePicker.state = 0;
                                    filePicker.payload = null;
                                    filePicker.label = StringTable.text(238);
                                    break;
                                case 48:
                                    tabManager.getPage(tabManager.current).pending = false;
                                    break;
                                case 52:
                                    currentState = 10;
                                    break;
                                case 54:
                                    currentState = 15;
                                    break;
                                case 62:
                                    currentState = 15;
                                    break;
                                default:
                                    tabManager.show(tabManager.current);
                                    break;
                            }
                        } else {
                            currentState = 15;
                            popOverlay();
                            addRedrawFlags(Integer.MAX_VALUE);
                        }
                    }
                }
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == goCommand) {
                if (currentState == 57 || currentState == 30 || currentState == 52 || currentState == 1) {
                    // These states edit forms with list fields. Toggling a checked field opens its
                    // selected option, and choosing the text at index 90 with no value asks for a
                    // new name on screen 0.
                    Cell field = (Cell) this.form.items.elementAt(this.form.focusIndex());
                    if (this.form.isChecked(this.form.focusIndex())) {
                        // optionIndex is the index of the selected option within the field's
                        // children.
                        ListField option = (ListField) field.children.elementAt(field.optionIndex);
                        this.form.saveItem(this.form.focusIndex());
                        if (option.value == null && option.label.equals(StringTable.text(90))) {
                            currentScreen = 0;
                            showTextInput(StringTable.text(138), "", 320, TextField.ANY, currentScreen);
                        }
                    }
                    this.form.setChecked(this.form.focusIndex(), !this.form.isChecked(this.form.focusIndex()));
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (currentState == 59) {
                    // A selection of -1 means nothing is picked, and the command then falls
                    // through with no effect.
                    if (iconPicker.getSelection() != -1) {
                        display.setCurrent(chatInputBox);
                        tabManager.getChat(tabManager.current).chatIndex = iconPicker.getSelection();
                        return;
                    }
                } else {
                    ActionMenu menu = getTopDialog();
                    PageLoader page;
                    // An open page menu closes before any dialog is acted on, so the first press
                    // only dismisses the menu.
                    if ((page = tabManager.getPage(tabManager.current)) != null && page.pending) {
                        page.reloadCurrent();
                        page.pending = false;
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    }
                    // An empty dialog stack has no menu to act on; getTopDialog would give no menu
                    // here.
                    if (dialogStack.isEmpty()) {
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    }
                    // Disabled entries are ignored; only enabled ones run their action.
                    if (!menu.isDisabled(menu.selectedIndex)) {
                        String label = menu.labelAt(menu.selectedIndex);
                        switch (menu.itemCode) {
                            case 8:
                                if (currentScreen == 33) {
                                    showDialog(StringTable.text(238));
                                    gateway.moveContact(currentBuddy.id, menu.valueAt(menu.selectedIndex));
                                }
                                clearDialogs();
                                break;
                            case 9:
                                // The old presence is sent together with the new value before the
                                // field is updated, so the order of these two lines matters.
                                gateway.sendPresence(menu.valueAt(menu.selectedIndex), presence);
                                presence = menu.valueAt(menu.selectedIndex);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 10:
                                if (label.equals(StringTable.text(145))) {
                                    showDialog(StringTable.text(264));
                                    gateway.requestHelp(1);
                                    return;
                                }
                                if (menu.linkAt(menu.selectedIndex) != null) {
                                    handleMigCommand(menu.linkAt(menu.selectedIndex), (PageLoader) null);
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            case 25:
                                tabManager.openChat(currentBuddy, menu.valueAt(menu.selectedIndex), 1);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 27:
                                imServiceId = menu.valueAt(menu.selectedIndex);
                                pendingAction = 2;
                                if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(294))) {
                                    Enumeration services = buddyTable.elements();
                                    while (services.hasMoreElements()) {
                                        ImService service;
                                        // The accountState selects the services: accountState 1 is sent with
                                        // command 206 and +1, accountState 2 with command 302 and -1.
                                        if ((service = (ImService) services.nextElement()).accountState == 1) {
                                            gateway.sendServiceSignIn((short) 206, service.kind, 1, false);
                                        }
                                    }
                                    clearDialogs();
                                } else if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(295))) {
                                    Enumeration services = buddyTable.elements();
                                    while (services.hasMoreElements()) {
                                        ImService service;
                                        if ((service = (ImService) services.nextElement()).accountState == 2) {
                                            gateway.sendServiceSignIn((short) 302, service.kind, -1, false);
                                        }
                                    }
                                    clearDialogs();
                                } else if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(14))) {
                                    dialogStack.addElement(buildFilteredMenu(false, StringTable.text(14)));
                                } else if (findItemById(imServiceId).accountState <= 0) {
                                    requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=im&a=setup_im&im=%s&v=midlet",
                                            new StringBuffer().append(findItemById(imServiceId).kind).toString()), null), null, true, true,
                                            null);
                                } else {
                                    dialogStack.addElement(buildImAccountMenu());
                                }
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 28:
                                if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(130))) {
                                    try {
                                        currentState = 45;
                                        clearDialogs();
                                        optionsForm = new Form(StringTable.text(130));
                                        optionsForm.addCommand(captureCommand);
                                        optionsForm.addCommand(exitCommand);
                                        optionsForm.setCommandListener(this);
                                        cameraView = new CameraView(this);
                                        display.setCurrent(optionsForm);
                                        addRedrawFlags(Integer.MAX_VALUE);
                                        return;
                                    } catch (Exception ex) {
                                        display.setCurrent(this);
                                        tabManager.show(tabManager.current);
                                        // the notice stays on the tab just shown: a chat, a page or the contact list
                                        addItem(new StringBuffer(String.valueOf(StringTable.text(318))).append(ex.getMessage()).toString(),
                                                currentScreen, StringTable.text(120), currentState, 2, -1);
                                        addRedrawFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                }
                                if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(129))) {
                                    currentState = 47;
                                    clearDialogs();
                                    filePicker = new FilePicker(this);
                                    filePicker.mode = 0;
                                    filePicker.start();
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(131))) {
                                    if (currentScreen == 55) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=photo&a=home&v=midlet", null), null, true, true, null);
                                        return;
                                    }
                                    // The chat type and name are kept so the upload result can
                                    // find this chat later. Room chats (type 4) are matched by
                                    // chat name, other chats by display name.
                                    pendingChatType = tabManager.typeAt(tabManager.current);
                                    if (pendingChatType == 4) {
                                        pendingChatName = tabManager.getChat(tabManager.current).chatName;
                                    } else {
                                        pendingChatName = tabManager.getChat(tabManager.current).displayName();
                                    }
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=photo&v=midlet&a=home&f=sendfromphoto", null), null, true,
                                            true, null);
                                }
                                return;
                            case 29:
                                {
                                    String action = menu.labelAt(menu.selectedIndex);
                                    String link;
                                    // A menu entry that has a link is opened with query parameters
                                    // chosen by chat kind: roomName for rooms, gcid for groups,
                                    // imType and cid otherwise.
                                    if ((link = menu.linkAt(menu.selectedIndex)) != null) {
                                        ChatTarget target;
                                        String query;
                                        if ((target = tabManager.getChat(tabManager.current)).chatType() == 3) {
                                            query = new StringBuffer("roomName=").append(target.chatName).toString();
                                        } else if (target.chatType() == 2) {
                                            query = new StringBuffer("gcid=").append(target.chatName).toString();
                                        } else {
                                            query = new StringBuffer("imType=").append(target.imType()).append("&cid=")
                                                    .append(target.chatCid()).toString();
                                        }
                                        requestPage(new StringBuffer(String.valueOf(link)).append(query).toString(), null, true, true,
                                                null);
                                        return;
                                    }
                                    if (action.equals(StringTable.text(342))) {
                                        showCompose();
                                    } else if (label.equals(StringTable.text(403))) {
                                        dialogStack.addElement(buildSoundMenu());
                                    } else if (label.equals(StringTable.text(402))) {
                                        ChatTarget target = tabManager.getChat(tabManager.current);
                                        String query = new StringBuffer("&cid=").append(target.chatId).toString();
                                        requestPage(StringTable.siteUrl(new StringBuffer("/sites/index.php?c=group&v=midlet&a=home").append(query)
                                                .toString(), null), null, true, true, null);
                                    } else if (label.equals(StringTable.text(400))) {
                                        ChatTarget target = tabManager.getChat(tabManager.current);
                                        String query = new StringBuffer("&cid=").append(target.chatId).toString();
                                        requestPage(StringTable.siteUrl(new StringBuffer("/sites/index.php?c=group&v=midlet&a=view_forum")
                                                .append(query).toString(), null), null, true, true, null);
                                    } else if (label.equals(StringTable.text(401))) {
                                        ChatTarget target = tabManager.getChat(tabManager.current);
                                        String query = new StringBuffer("&cid=").append(target.chatId).toString();
                                        requestPage(new StringBuffer(String.valueOf(StringTable.siteUrl("/sites/index.php?c=group&v=midlet&a=members",
                                                null))).append(query).toString(), null, true, true, null);
                                    } else if (label.equals(StringTable.text(66))) {
                                        ChatTarget target = tabManager.getChat(tabManager.current);
                                        String query = new StringBuffer("&cid=").append(target.chatId).toString();
                                        requestPage(new StringBuffer(String.valueOf(StringTable.siteUrl("/sites/index.php?c=group&v=midlet&a=list_chatrooms",
                                                null))).append(query).toString(), null, true, true, null);
                                    } else if (action.equals(StringTable.text(292))) {
                                        dialogStack.addElement(buildModeMenu(-1));
                                    } else if (action.equals(StringTable.text(16))) {
                                        ActionMenu memberMenu;
                                        (memberMenu = new ActionMenu(32, StringTable.text(16))).kind = (byte) menu.valueAt(menu.selectedIndex);
                                        Vector members;
                                        // Members are consumed from the front of the vector
                                        // returned by getMembers. An empty list shows a notice
                                        // instead of a menu.
                                        if ((members = contactList.getValues(menu.valueAt(menu.selectedIndex))).size() > 0) {
                                            do {
                                                memberMenu.addItem(-1, members.firstElement().toString(), (byte) 1, null, -1, false,
                                                        null);
                                                members.removeElementAt(0);
                                            } while (members.size() > 0);
                                            memberMenu.build();
                                            dialogStack.addElement(memberMenu);
                                        } else {
                                            addItem(StringTable.text(219), currentScreen, StringTable.text(337), currentState, 2, -1);
                                        }
                                    } else if (action.equals(StringTable.text(259))) {
                                        ChatTarget target;
                                        if ((target = tabManager.getChat(tabManager.current)).chatType() == 3) {
                                            requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Chatroom&subject_id=%s",
                                                    target.chatName), null), null, true, true, null);
                                        } else if (target.chatType() == 2) {
                                            requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Group%20Chat&subject_id=%s",
                                                    target.chatName), null), null, true, true, null);
                                        }
                                        clearDialogs();
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (action.equals(StringTable.text(267))) {
                                        gateway.addFavoriteRoom(tabManager.getChat(tabManager.current).chatName);
                                        clearDialogs();
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (action.equals(StringTable.text(358))) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s", tabManager.getChat(tabManager.current).chatName),
                                                null, true, true, null);
                                    } else if (action.equals(StringTable.text(75))) {
                                        ChatTarget target;
                                        if ((target = tabManager.getChat(tabManager.current)).chatType() == 3) {
                                            gateway.buddyNames.addElement(target.chatName);
                                            gateway.sendCommand((short) 704, target.chatName);
                                        } else if (target.chatType() == 2) {
                                            gateway.ignoreNames.addElement(target.chatName);
                                            gateway.leaveGroupChat(target.chatName, (byte) keyToCode(target.imType()));
                                        }
                                        tabManager.close(tabManager.current);
                                        clearDialogs();
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (action.equals(StringTable.text(9))) {
                                        dialogStack.addElement(buildCurrentMenu());
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (action.equals(StringTable.text(194))) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=store&v=midlet&a=main&id=111", null), null, true,
                                                true, null);
                                    } else if (action.equals(StringTable.text(270))) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&a=search&v=midlet", null), null, true, true,
                                                null);
                                    } else if (action.equals(StringTable.text(373))) {
                                        dialogStack.addElement(buildInfoMenu());
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (label.equals(StringTable.text(380))) {
                                        requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                                tabManager.getChat(tabManager.current).chatName), null), null, true, true, null);
                                    } else if (action.equals(StringTable.text(413))) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                                roomList.getRoom(roomList.selectedIndex()).name), null, true, true, null);
                                    } else {
                                        // The fallback branch leaves rooms and ignores group chats
                                        // first. Only direct chats reach the label-specific
                                        // actions below.
                                        ChatTarget target;
                                        if ((target = tabManager.getChat(tabManager.current)).chatType() == 3) {
                                            showDialog(StringTable.text(176));
                                            gateway.sendCommand((short) 707, target.chatName);
                                        } else if (target.chatType() == 2) {
                                            showDialog(StringTable.text(264));
                                            gateway.requestMembers(target.chatName, (byte) keyToCode(target.imType()));
                                        } else if (action.equals(StringTable.text(313))) {
                                            if (target.username() != null && !target.username().equals("")) {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                        target.username()), null, true, true, null);
                                            } else {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null),
                                                        null, true, true, null);
                                            }
                                        } else if (label.equals(StringTable.text(185))) {
                                            try {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=lookout&a=home&v=midlet%s",
                                                        new StringBuffer("&cid=").append(target.chatCid()).append("&pres=")
                                                        .append(currentBuddy.state).toString()), null, true, true, null);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else if (action.equals(StringTable.text(133))) {
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s",
                                                    target.username()), null, true, true, null);
                                        } else if (action.equals(StringTable.text(329))) {
                                            if (target.username() != null) {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s", target.username()),
                                                        null, true, true, null);
                                            }
                                        } else if (action.equals(StringTable.text(418))) {
                                            if (target.username() != null) {
                                                this.form = new MenuView(StringTable.text(11), 57, target.username(), contactList.getHeaders());
                                                currentState = 57;
                                                clearDialogs();
                                            }
                                        } else if (action.equals(StringTable.text(45))) {
                                            if (target.phone() != null) {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                        target.phone()), null, true, true, null);
                                            } else {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                        target.username()), null, true, true, null);
                                            }
                                        } else if (action.equals(StringTable.text(404))) {
                                            if (target.phone() != null) {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                                        target.phone()), null, true, true, null);
                                            } else {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                                        target.username()), null, true, true, null);
                                            }
                                        } else if (action.equals(StringTable.text(32))) {
                                            pendingTarget = target.username();
                                            addItemWithImage(StringTable.format(StringTable.text(34), target.username()), 107, StringTable.text(32), currentState, 3, 107, StringTable.loadImage(137));
                                        }
                                    }
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                            case 32:
                                {
                                    ChatTarget target = tabManager.getChat(tabManager.current);
                                    tabManager.addNotice(target.chatName, 5, 3, StringTable.format(StringTable.text(327), menu.labelAt(menu.selectedIndex)), 16741120, null);
                                    // A named chat is addressed by name and sends a null display
                                    // name. An unnamed chat is addressed by display name.
                                    gateway.inviteToChat(target.chatName != null ? null : target.displayName(), menu.labelAt(menu.selectedIndex), target.chatName, (byte) keyToCode(target.imType()));
                                    clearDialogs();
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                            case 36:
                                // The selected index itself is persisted as setting 8, so the menu
                                // order must stay stable.
                                RmsStorage.saveSetting(8, menu.selectedIndex);
                                popDialog();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 38:
                                if (!label.equals(StringTable.text(73)) && !label.equals(StringTable.text(106)) && !label.equals(StringTable.text(278))) {
                                    if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(29))) {
                                        String url;
                                        if ((url = page.getLinkUrl()) != null) {
                                            requestPage(url, null, true, true, page);
                                            clearDialogs();
                                            addRedrawFlags(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(244))) {
                                        page.save();
                                        clearDialogs();
                                        addRedrawFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (menu.linkAt(menu.selectedIndex) != null) {
                                        handleMigCommand(menu.linkAt(menu.selectedIndex), page);
                                        addRedrawFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                // The three page-type entries at the top of the type 38 menu are
                                // handled by re-entering commandAction with okCommand. That
                                // routes them through the same path as the soft key that clears or
                                // submits.
                                commandAction(okCommand, this);
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 41:
                                {
                                    int focus = this.form.focusIndex();
                                    String choice = menu.labelAt(menu.selectedIndex);
                                    String choiceName = null;
                                    int choiceType = 0;
                                    // A choice that starts with '+' or a digit is kept verbatim as
                                    // a number (type 0). Other choices are names: with a trailing
                                    // ")" the text before " (" is stored, for example "Ann
                                    // (mobile)" becomes "Ann"; otherwise the whole label is kept
                                    // (type 1).
                                    if (choice.charAt(0) != '+' && (choice.charAt(0) < '0' || choice.charAt(0) > '9')) {
                                        if (choice.endsWith(")") && choice.indexOf("(") > 0) {
                                            choiceType = 2;
                                            // indexOf("(") - 1 drops the space before the
                                            // parenthesis, so this relies on the label having the
                                            // form "name (x)".
                                            choiceName = choice.substring(0, choice.indexOf("(") - 1);
                                        } else {
                                            choiceType = 1;
                                        }
                                    }
                                    this.form.setValue(focus, choiceType == 2 ? choiceName : choice);
                                    this.form.setItemTag(focus, choice);
                                    if (focus == 1) {
                                        this.form.valueAt(focus);
                                    } else {
                                        this.form.valueAt(focus);
                                    }
                                    clearDialogs();
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    break;
                                }
                            case 45:
                                {
                                    tabManager.getChat(tabManager.current);
                                    if (currentScreen == 44) {
                                        lastInput = chatInputBox.getString().trim();
                                        chatInputBox.setString(new StringBuffer(String.valueOf(lastInput)).append(" ").append(menu.labelAt(menu.selectedIndex))
                                                .toString());
                                        currentScreen = 7;
                                        display.setCurrent(chatInputBox);
                                        return;
                                    }
                                    int previousCode = 102;
                                    String name = getTopDialog().labelAt(getTopDialog().selectedIndex);
                                    // The action code comes from the selected entry of the dialog
                                    // beneath the top one. With a single dialog it defaults to
                                    // 102, which opens the profile page.
                                    if (dialogStack.size() > 1) {
                                        ActionMenu previous;
                                        // dialogStack.size() - 2 is the dialog directly under the
                                        // top of the stack, because the top is the last element.
                                        previousCode = (previous = (ActionMenu) dialogStack.elementAt(dialogStack.size() - 2)).valueAt(previous.selectedIndex);
                                    }
                                    switch (previousCode) {
                                        case 100:
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s", name),
                                                    null, true, true, null);
                                            break;
                                        case 101:
                                            // Entry value 4 under code 101 asks for a name by text
                                            // input on screen 109 instead of starting the chat
                                            // directly. The reply is handled by the case 109
                                            // branch of the submit path.
                                            if (getTopDialog().valueAt(getTopDialog().selectedIndex) == 4) {
                                                showTextInput(StringTable.text(119), null, 320, TextField.ANY, 109);
                                                break;
                                            }
                                            addEntry(name, getTopDialog().kind);
                                            break;
                                        case 102:
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s", name), null,
                                                    true, true, null);
                                            break;
                                        case 103:
                                            {
                                                if (getTopDialog().kind == 1) {
                                                    this.form = new MenuView(StringTable.text(11), 57, name, contactList.getHeaders());
                                                    currentState = 57;
                                                    break;
                                                }
                                                this.form = new MenuView(StringTable.text(372), 1, name, contactList.getHeaders());
                                                MenuView view = this.form;
                                                StringTable.text(188);
                                                view.selectOption(new StringBuffer().append(getTopDialog().kind).toString());
                                                currentState = 1;
                                                break;
                                            }
                                        case 104:
                                            pendingTarget = name;
                                            addItemWithImage(StringTable.format(StringTable.text(406), name), 31, StringTable.text(171), currentState, 3, -1, StringTable.loadImage(137));
                                            addRedrawFlags(Integer.MAX_VALUE);
                                            break;
                                        case 105:
                                            if (getTopDialog().codeAt(getTopDialog().selectedIndex) != null) {
                                                gateway.sendPairedCommand((short) 710, name, tabManager.getChat(tabManager.current).chatName);
                                                break;
                                            }
                                            pendingTarget = name;
                                            addItemWithImage(StringTable.format(StringTable.text(34), name), 107, StringTable.text(32), currentState, 3, 107, StringTable.loadImage(137));
                                            addRedrawFlags(Integer.MAX_VALUE);
                                            break;
                                        case 106:
                                            currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                    currentBuddy.title), null, true, true, null);
                                            break;
                                        case 107:
                                            gateway.sendSubscribe(name, true);
                                            break;
                                        case 108:
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", name),
                                                    null, true, true, null);
                                            break;
                                        case 1000:
                                            if (name != null && name != "") {
                                                requestPage(StringTable.siteUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                        name), null, true, true, null);
                                                break;
                                            }
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null), null,
                                                    true, true, null);
                                            break;
                                        default:
                                            break;
                                    }
                                    clearDialogs();
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                            case 47:
                                tabManager.show(menu.valueAt(menu.selectedIndex));
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 57:
                                addItem(StringTable.format(StringTable.text(350), menu.labelAt(menu.selectedIndex)), 67, StringTable.text(172), currentState, 8, -1);
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            default:
                                {
                                    String link;
                                    if ((link = menu.linkAt(menu.selectedIndex)) != null) {
                                        // Menu code 1 links get the contact id and presence
                                        // appended, code 2 links get the group id, and other links
                                        // open unchanged.
                                        if (menu.itemCode == 1) {
                                            currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                            requestPage(new StringBuffer(String.valueOf(link)).append("cid=").append(currentBuddy.id)
                                                    .append("&pres=").append(currentBuddy.state).toString(), null, true, true, null);
                                            return;
                                        }
                                        if (menu.itemCode == 2) {
                                            groupBuddy = contactList.getItem(contactList.getSelectedIndex());
                                            requestPage(new StringBuffer(String.valueOf(link)).append("gid=").append(groupBuddy.parentId)
                                                    .toString(), null, true, true, null);
                                            return;
                                        }
                                        requestPage(link, null, true, true, null);
                                        return;
                                    }
                                    break;
                                }
                        }
                        if (label.equals(StringTable.text(237))) {
                            if (menu.getTitle().equals(StringTable.text(235))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=chat_privacy&v=midlet", null), null, true, true,
                                        null);
                                return;
                            }
                            currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                            ActionMenu chatMenu;
                            // Chat choice is shown only when the contact has more than one chat
                            // option; with exactly one, that chat opens at once.
                            if ((chatMenu = buildTargetMenu(currentBuddy)).count() > 1) {
                                dialogStack.addElement(chatMenu);
                            } else {
                                clearDialogs();
                                tabManager.openChat(currentBuddy, chatMenu.valueAt(0), 1);
                            }
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(140))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true,
                                    null);
                            return;
                        }
                        if (label.equals(StringTable.text(380))) {
                            requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s", tabManager.getChat(tabManager.current).chatName), null),
                                    null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(368))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(396))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=profile&a=search&v=midlet", null), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(369))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=photos&a=wall&v=midlet", null), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(382))) {
                            requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=profile&a=user_blog_posts&v=midlet&username=%s",
                                    RmsStorage.profile.getStringField((short) 1)), null), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(385))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=leaderboard&v=midlet&a=home", null), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(370))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=migworld&a=get_mobpage&v=midlet", null), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(190))) {
                            dialogStack.addElement(buildBrowseMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(128))) {
                            dialogStack.addElement(buildToolsMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(44))) {
                            dialogStack.addElement(buildCallMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(169))) {
                            joinRoom(roomList.getRoom(roomList.selectedIndex()).name, false);
                            return;
                        }
                        if (label.equals(StringTable.text(358))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s", roomList.getRoom(roomList.selectedIndex()).name), null,
                                    true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(267))) {
                            gateway.addFavoriteRoom(roomList.getRoom(roomList.selectedIndex()).name);
                            clearDialogs();
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(9))) {
                            dialogStack.addElement(buildCurrentMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(256))) {
                            ListItem room = roomList.getRoom(roomList.selectedIndex());
                            gateway.removeFavoriteRoom(room.name, room.id);
                            roomList.remove(room);
                            clearDialogs();
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(288))) {
                            dialogStack.addElement(buildSettingsMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(415))) {
                            tabManager.closeOthers();
                            clearDialogs();
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(373))) {
                            dialogStack.addElement(buildInfoMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(76))) {
                            // Closing the notification tab (type 2) or room tab (type 8) also
                            // resets its unread setting. It posts a one-off notice if unread items
                            // were pending.
                            if (tabManager.typeAt(tabManager.current) == 2) {
                                RmsStorage.saveSetting(17, 0);
                                gateway.sendAlertsTabState((byte) 0);
                                if (alertList.hasUnread) {
                                    alertList.hasUnread = false;
                                    addItem(StringTable.text(325), -1, StringTable.text(152), currentState, 1, -1);
                                }
                                alertList.clear();
                            } else if (tabManager.typeAt(tabManager.current) == 8) {
                                RmsStorage.saveSetting(19, 0);
                                if (roomList.hasUnread) {
                                    roomList.hasUnread = false;
                                    addItem(StringTable.text(67), -1, StringTable.text(152), currentState, 1, -1);
                                }
                                roomList.viewed = true;
                            }
                            clearDialogs();
                            tabManager.close(tabManager.current);
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(271))) {
                            currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                            requestPage(StringTable.siteUrl("/sites/index.php?c=email&a=compose&v=midlet%s",
                                    new StringBuffer("&to=").append(currentBuddy.description).toString()), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(133))) {
                            currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                            requestPage(StringTable.siteUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s", currentBuddy.description), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(110))) {
                            requestPage(homeUrl, null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(323))) {
                            showStatusInput();
                            return;
                        }
                        if (label.equals(StringTable.text(388))) {
                            checkIn("HOME");
                            return;
                        }
                        if (label.equals(StringTable.text(333)) || label.equals(StringTable.text(330)) || label.equals(StringTable.text(329))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s", contactList.getItem(contactList.getSelectedIndex()).description), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(73))) {
                            if (menu.itemCode == 46) {
                                handleMigCommand(alertList.currentLink(), page);
                                return;
                            }
                        } else if (label.equals(StringTable.text(132))) {
                            if (menu.itemCode == 10) {
                                deleteSelected();
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                        } else if (label.equals(StringTable.text(332))) {
                            if (tabManager.typeAt(tabManager.current) == 1 && contactList.getItemType(contactList.getSelectedIndex()) == 7) {
                                requestPage(contactList.getItem(contactList.getSelectedIndex()).tag, null, true, true, null);
                                return;
                            }
                        } else {
                            if (label.equals(StringTable.text(107))) {
                                currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                this.form = new MenuView(StringTable.text(87), 9, null, null);
                                int fieldCount = this.form.getItemCount();
                                for (int index = 0; index < fieldCount; index++) {
                                    if (this.form.getItemType(index) == 0) {
                                        if (this.form.labelAt(index).compareTo(StringTable.text(104)) == 0) {
                                            this.form.setValue(index, currentBuddy.name);
                                        } else if (this.form.labelAt(index).compareTo(StringTable.text(197)) == 0 && currentBuddy.description != null) {
                                            this.form.setValue(index, currentBuddy.description);
                                        } else if (this.form.labelAt(index).compareTo(StringTable.text(199)) == 0) {
                                            this.form.setValue(index, currentBuddy.title);
                                        } else if (buddyTable != null && buddyTable.size() > 0) {
                                            int[] serviceIds;
                                            int length = (serviceIds = getItemIds()).length;
                                            for (int service = 0; service < length; service++) {
                                                // This looks up the display name for each IM service
                                                // id. The loop is ended early by setting the index
                                                // to the array length once a label matches.
                                                if (this.form.labelAt(index).compareTo(buddyTable.get(String.valueOf(serviceIds[service])).toString())
                                                        == 0) {
                                                    this.form.setValue(index, currentBuddy.getAttribute(String.valueOf(serviceIds[service])));
                                                    service = serviceIds.length;
                                                }
                                            }
                                        }
                                    }
                                }
                                currentState = 9;
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(296))) {
                                gateway.sendServiceSignIn((short) 206, menu.valueAt(menu.selectedIndex), 1, false);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(297))) {
                                gateway.sendServiceSignIn((short) 302, menu.valueAt(menu.selectedIndex), -1, false);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(324))) {
                                showAppInfo();
                                return;
                            }
                            if (label.equals(StringTable.text(108))) {
                                requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=im&a=setup_im&im=%s&v=midlet",
                                        new StringBuffer().append(findItemById((byte) imServiceId).kind).toString()), null), null, true, true,
                                        null);
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(225))) {
                                requestPage(homeUrl, null, true, true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(79))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=email&a=compose&v=midlet%s", ""), null, true, true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(123))) {
                                if (tabManager.typeAt(tabManager.current) == 8) {
                                    deleteSelected();
                                } else if (tabManager.typeAt(tabManager.current) == 1) {
                                    contactList.setSelectedExpansion(false, contactList.getSelectedIndex());
                                }
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(77))) {
                                if (tabManager.typeAt(tabManager.current) == 8) {
                                    roomList.setChecked(true, roomList.getRoom(roomList.selectedIndex()));
                                    saveSelection();
                                } else if (tabManager.typeAt(tabManager.current) == 1) {
                                    contactList.setSelectedExpansion(true, contactList.getSelectedIndex());
                                }
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(96))) {
                                currentScreen = 21;
                                currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                addItemWithImage(new StringBuffer(String.valueOf(StringTable.format(StringTable.text(97), currentBuddy.name))).append(currentBuddy.hasAttributes() ? StringTable.text(311) : "")
                                        .toString(), currentScreen, StringTable.text(96), currentState, 3, -1, StringTable.loadImage(137));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(136))) {
                                groupBuddy = contactList.getItem(contactList.getSelectedIndex());
                                if (groupBuddy.state == 0) {
                                    currentScreen = 22;
                                    addItemWithImage(StringTable.format(StringTable.text(99), groupBuddy.label), currentScreen, StringTable.text(98), currentState, 3, -1, StringTable.loadImage(137));
                                } else {
                                    addItem(StringTable.text(137), currentScreen, StringTable.text(337), currentState, 2, -1);
                                }
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(121))) {
                                if (GatewayThread.loggedIn) {
                                    currentScreen = 68;
                                    showDialog(StringTable.text(182));
                                    gateway.sendSimple((short) 300);
                                    return;
                                }
                                midlet.quit();
                                return;
                            }
                            if (label.equals(StringTable.text(145))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=help&a=main&v=midlet", null), null, true, true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(367))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=bot&a=bot_list&v=midlet", null), null, true, true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(371))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=profile&a=edit&v=midlet", null), null, true, true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(188))) {
                                dialogStack.addElement(buildBuddyMenu());
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(242))) {
                                if (!gateway.syncing) {
                                    gateway.sync();
                                }
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(48))) {
                                dialogStack.addElement(buildCameraMenu());
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(41))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s", contactList.getItem(contactList.getSelectedIndex()).title),
                                        null, true, true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(15))) {
                                showProfile();
                                return;
                            }
                            if (label.equals(StringTable.text(39))) {
                                showSettings();
                                return;
                            }
                            if (label.equals(StringTable.text(40))) {
                                showInputScreen(null);
                                return;
                            }
                            if (label.equals(StringTable.text(372))) {
                                showHome();
                                return;
                            }
                            if (label.equals(StringTable.text(13)) || label.equals(StringTable.text(139))) {
                                if (label.equals(StringTable.text(13))) {
                                    currentScreen = 0;
                                } else if (label.equals(StringTable.text(139))) {
                                    currentScreen = 10;
                                    groupBuddy = contactList.getItem(contactList.getSelectedIndex());
                                }
                                showTextInput(label.equals(StringTable.text(13)) ? StringTable.text(138) : StringTable.text(213), "", 320, TextField.ANY, currentScreen);
                                clearDialogs();
                                return;
                            }
                            if (label.equals(StringTable.text(284)) || label.equals(StringTable.text(299))) {
                                currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                requestPage(StringTable.siteUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", currentBuddy.title), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(205))) {
                                currentScreen = 33;
                                dialogStack.addElement(buildGroupMenu(StringTable.text(205), false));
                                currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(287)) || label.equals(StringTable.text(390))) {
                                dialogStack.addElement(buildPresenceMenu());
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(14))) {
                                dialogStack.addElement(buildFilteredMenu(false, StringTable.text(14)));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(252))) {
                                // The toggle flips profile field 8 between 0 and 1. Turning it off
                                // also blanks field 2 before saving.
                                RmsStorage.profile.putField(new PacketField((short) 8, RmsStorage.profile.getIntField((short) 8).intValue() == 1 ? 0 : 1));
                                if (RmsStorage.profile.getIntField((short) 8).intValue() == 0) {
                                    RmsStorage.profile.putField(new PacketField((short) 2, ""));
                                }
                                RmsStorage.saveProfile();
                                setFieldValue(StringTable.text(252), RmsStorage.profile.getIntField((short) 8).intValue() == 1 ? StringTable.text(223) : StringTable.text(221));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(27))) {
                                if (menu.itemCode == 24) {
                                    Enumeration services = buddyTable.elements();
                                    int found = 0;
                                    while (services.hasMoreElements() && found == 0) {
                                        ImService service;
                                        // The service is matched on the menu title by reference,
                                        // so the title must be the same string object as the
                                        // service text. At most one service is toggled.
                                        if ((service = (ImService) services.nextElement()).text == menu.getTitle()) {
                                            RmsStorage.updateRecord(service.kind, RmsStorage.fetchOrCreate(service.kind) == 1 ? 0 : 1);
                                            setFieldValue(StringTable.text(27), RmsStorage.fetchOrCreate(service.kind) == 1 ? StringTable.text(223) : StringTable.text(221));
                                            found = 1;
                                        }
                                    }
                                } else {
                                    RmsStorage.profile.putField(new PacketField((short) 5, RmsStorage.profile.getIntField((short) 5).intValue() == 1 ? 0 : 1));
                                    RmsStorage.saveProfile();
                                    setFieldValue(StringTable.text(27), RmsStorage.profile.getIntField((short) 5).intValue() == 1 ? StringTable.text(223) : StringTable.text(221));
                                }
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(184))) {
                                // This is the only toggle that shows its result before saving; the
                                // value shown is read from the profile in memory.
                                RmsStorage.profile.putField(new PacketField((short) 7, RmsStorage.profile.getIntField((short) 7).intValue() == 1 ? 0 : 1));
                                setFieldValue(StringTable.text(184), RmsStorage.profile.getIntField((short) 7).intValue() == 1 ? StringTable.text(223) : StringTable.text(221));
                                RmsStorage.saveProfile();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(54))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=store&a=home&e=3&ty=5&v=midlet", null), null, true, true,
                                        null);
                                return;
                            }
                            if (label.equals(StringTable.text(374))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null), null, true, true,
                                        null);
                                return;
                            }
                            if (label.equals(StringTable.text(302))) {
                                RmsStorage.saveSetting(2, RmsStorage.getSettingOrDefault(2) == 1 ? 0 : 1);
                                setFieldValue(StringTable.text(302), RmsStorage.getSettingOrDefault(2) == 1 ? StringTable.text(223) : StringTable.text(221));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(90))) {
                                showTextInput(StringTable.text(138), "", 320, TextField.ANY, 0);
                                clearDialogs();
                                return;
                            }
                            if (label.equals(StringTable.text(359))) {
                                contactList.setShowHidden(false);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(360))) {
                                contactList.setShowHidden(true);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(112))) {
                                pictureCacheSetting = pictureCacheSetting == 1 ? 0 : 1;
                                RmsStorage.saveSetting(11, pictureCacheSetting);
                                setFieldValue(StringTable.text(112), pictureCacheSetting == 1 ? StringTable.text(293) : StringTable.text(147));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(416))) {
                                animateOn = !animateOn;
                                RmsStorage.saveSetting(25, animateOn ? 1 : 0);
                                setFieldValue(StringTable.text(416), animateOn ? StringTable.text(293) : StringTable.text(147));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(240))) {
                                picturesOff = !picturesOff;
                                RmsStorage.saveSetting(18, picturesOff ? 1 : 0);
                                // This flag counts the other way from the other two toggles: set means
                                // pictures are off (label Off), and notifications are muted too.
                                setFieldValue(StringTable.text(240), picturesOff ? StringTable.text(147) : StringTable.text(293));
                                alertList.setMuted(picturesOff);
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(71))) {
                                addItem(StringTable.text(245), 61, StringTable.text(152), currentState, 6, -1);
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(255))) {
                                addItemWithImage(StringTable.format(StringTable.text(100), findItemById(imServiceId).text), 30, StringTable.text(255), currentState, 3, -1, StringTable.loadImage(137));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (!label.equals(StringTable.text(50)) && !label.equals(StringTable.text(51))) {
                                if (label.equals(StringTable.text(12))) {
                                    dialogStack.addElement(buildAddContactMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(158))) {
                                    showSettings();
                                    return;
                                }
                                if (label.equals(StringTable.text(204))) {
                                    dialogStack.addElement(buildItemMenu(contactList.getItem(contactList.getSelectedIndex()), false, true));
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(172))) {
                                    showDialog(StringTable.text(264));
                                    gateway.downloadLanguages("http://www.messenger.example/sites/resources/language/v4.6/l");
                                    return;
                                }
                                if (label.equals(StringTable.text(151))) {
                                    dialogStack.addElement(buildPreferencesMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(183))) {
                                    dialogStack.addElement(buildLoginMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(92))) {
                                    dialogStack.addElement(buildAccountMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(55))) {
                                    dialogStack.addElement(buildModeMenu(55));
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(210))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(377))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=avatar&v=midlet&a=home", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(209))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home", RmsStorage.profile.getStringField((short) 1)),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(195))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(StringTable.text(194))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=store&v=midlet&a=main&id=111", null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(StringTable.text(146))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=help&a=contact_us&v=midlet%s",
                                            new StringBuffer("&to=").append(RmsStorage.profile.getStringField((short) 1)).toString()), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(192))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=merchant&v=midlet&a=dashboard", null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(StringTable.text(239))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=profile_privacy_settings&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(211))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=view_update_settings&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(43))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=call_by_name&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(187))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=block_list&v=midlet", null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(StringTable.text(270))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&a=search&v=midlet", null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(StringTable.text(380))) {
                                    requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                            tabManager.getChat(tabManager.current).chatName), null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(91))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&a=create&v=midlet", null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(StringTable.text(235))) {
                                    dialogStack.addElement(buildPrivacyMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(32))) {
                                    currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                    if (currentBuddy.description != null) {
                                        addItemWithImage(StringTable.format(StringTable.text(34), currentBuddy.description), 107, StringTable.text(32), currentState, 5, 107, StringTable.loadImage(137));
                                    }
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(334))) {
                                    currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                    if (currentBuddy.description != null) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home", currentBuddy.description), null, true,
                                                true, null);
                                        return;
                                    }
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home", RmsStorage.profile.getStringField((short) 1)),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(38))) {
                                    currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=buzz&a=home&v=midlet%s",
                                            new StringBuffer("&cid=").append(currentBuddy.id).append("&pres=").append(currentBuddy.state)
                                            .toString()), null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(185))) {
                                    currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=lookout&a=home&v=midlet%s",
                                            new StringBuffer("&cid=").append(currentBuddy.id).append("&pres=").append(currentBuddy.state)
                                            .toString()), null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(36))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=account&a=recharge_credit&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(5))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=account&a=get_history&v=midlet", null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(StringTable.text(69))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=account&a=home&v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(313))) {
                                    if (menu.getTitle().trim().equals(StringTable.text(92).trim())) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null), null,
                                                true, true, null);
                                        return;
                                    }
                                    currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                    if (currentBuddy.name != null) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                currentBuddy.name), null, true, true, null);
                                        return;
                                    }
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(59))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=change_password&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(57))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&v=midlet&a=change_mobile", null), null, true,
                                            true, null);
                                    return;
                                }
                                // The special label is compared with the value built at class
                                // load, so it matches only the text assembled from the two decoded
                                // parts.
                                if (label.equals(appTitle)) {
                                    ResourceDecoder.decoder.reset();
                                    return;
                                }
                                if (label.equals(StringTable.text(405))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=change_tab_order&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                            } else {
                                // Both update labels reset probeStep to 1 before branching. Only
                                // the label at index 51 saves setting 9 and wakes the waiting
                                // thread; the other one opens the update menu.
                                probeStep = 1;
                                if (!label.equals(StringTable.text(51))) {
                                    dialogStack.addElement(buildResolutionMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                // Setting 9 is written as 0 and read straight back; the loading
                                // dialog and the wake-up only happen if the stored value reads
                                // back as 0.
                                RmsStorage.saveSetting(9, 0);
                                if (RmsStorage.getSettingOrDefault(9) == 0) {
                                    probingCamera = true;
                                    // The loading dialog shows probeStep times ten as a percentage;
                                    // probeStep was just set to 1, so it shows "10%".
                                    showDialog(StringTable.format(StringTable.text(80), new StringBuffer(String.valueOf(probeStep * 10)).append("%").toString()));
                                    // wake the thread waiting on this canvas
                                    synchronized (this) {
                                        try {
                                            notify();
                                        } catch (Exception ex) {}
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (command == pageBackCommand) {
                PageLoader page;
                if ((page = tabManager.getPage(tabManager.current)).pending) {
                    page.pending = false;
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                String url;
                if ((url = page.getLinkUrl()) != null) {
                    requestPage(url, null, true, false, page);
                    return;
                }
            } else if (command != okCommand && command != submitCommand) {
                if (command == selectCommand) {
                    currentScreen = 50;
                    switch (currentState) {
                        case 1:
                        case 9:
                        case 13:
                        case 15:
                        case 23:
                        case 30:
                        case 52:
                        case 57:
                            // Types 0, 1, 16 and 9 are text-like and go to a text box. Type 6
                            // checkboxes toggle in place. Other types fall out of the switch
                            // without effect.
                            if (this.form.getItemType(this.form.focusIndex()) != 0 && this.form.getItemType(this.form.focusIndex()) != 1
                                    && this.form.getItemType(this.form.focusIndex()) != 16 && this.form.getItemType(this.form.focusIndex()) != 9) {
                                if (this.form.getItemType(this.form.focusIndex()) == 6) {
                                    MenuView view;
                                    int index;
                                    boolean checked;
                                    if (currentState == 13) {
                                        // In state 13, fields 6 and 7 behave as a radio pair:
                                        // checking one clears the other.
                                        if (this.form.focusIndex() == 6) {
                                            this.form.setChecked(6, true);
                                            view = this.form;
                                            index = 7;
                                            checked = false;
                                            view.setChecked(index, checked);
                                        } else if (this.form.focusIndex() == 7) {
                                            this.form.setChecked(7, true);
                                            view = this.form;
                                            index = 6;
                                            checked = false;
                                            view.setChecked(index, checked);
                                        }
                                    } else if (currentState == 15) {
                                        // In state 15, checking field 6 also checks field 5, and
                                        // unchecking field 6 leaves field 5 as it is.
                                        if (this.form.focusIndex() != 6) {
                                            this.form.setChecked(this.form.focusIndex(), !this.form.isChecked(this.form.focusIndex()));
                                        } else {
                                            if (this.form.isChecked(this.form.focusIndex())) {
                                                view = this.form;
                                                index = 6;
                                                checked = false;
                                            } else {
                                                this.form.setChecked(5, true);
                                                view = this.form;
                                                index = 6;
                                                checked = true;
                                            }
                                            view.setChecked(index, checked);
                                        }
                                    } else {
                                        view = this.form;
                                        index = this.form.focusIndex();
                                        if (this.form.isChecked(this.form.focusIndex())) {
                                            checked = false;
                                        } else {
                                            checked = true;
                                        }
                                        view.setChecked(index, checked);
                                    }
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            // In state 9 the field labelled with the text at index 197 is
                            // read-only, so no editor opens.
                            if (currentState == 9 && this.form.getItemType(this.form.focusIndex()) == 0 && this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(197))) {
                                break;
                            }
                            if (currentState == 13 && this.form.getItemType(this.form.focusIndex()) == 0 && this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(233))) {
                                showTextInput(this.form.labelAt(this.form.focusIndex()), this.form.valueAt(this.form.focusIndex()) != null ? this.form.valueAt(this.form.focusIndex()) : "",
                                        320, TextField.NUMERIC, currentScreen);
                                return;
                            }
                            if (currentState == 9) {
                                currentScreen = 11;
                            } else if (currentState == 15) {
                                currentScreen = 9;
                            }
                            showTextInput(this.form.labelAt(this.form.focusIndex()), this.form.valueAt(this.form.focusIndex()) != null ? this.form.valueAt(this.form.focusIndex()) : "", 320,
                                    this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(199)) ? TextField.PHONENUMBER
                                    : this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(227)) ? TextField.PASSWORD : TextField.ANY, currentScreen);
                            return;
                        default:
                            {
                                currentScreen = 27;
                                int constraints = TextField.ANY;
                                if (currentState == 23) {
                                    if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(199))) {
                                        constraints = TextField.PHONENUMBER;
                                    }
                                } else if (currentState == 52) {
                                    if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(199))) {
                                        constraints = TextField.PHONENUMBER;
                                    }
                                } else if (currentState == 40) {
                                    currentScreen = 15;
                                    constraints = TextField.PHONENUMBER;
                                } else if (currentState == 14) {
                                    currentScreen = 24;
                                    constraints = TextField.PHONENUMBER;
                                }
                                showTextInput(this.form.labelAt(this.form.focusIndex()), this.form.valueAt(this.form.focusIndex()) != null ? this.form.valueAt(this.form.focusIndex()) : "",
                                        320, constraints, currentScreen);
                                return;
                            }
                    }
                } else if (command == exitAppCommand) {
                    // Outside states 15, 49 and 54, exit first asks the server with command 300
                    // and shows screen 68. In those three states it returns to the midlet display
                    // directly.
                    if (currentState != 15 && currentState != 49 && currentState != 54) {
                        currentScreen = 68;
                        showDialog(StringTable.text(182));
                        gateway.sendSimple((short) 300);
                        return;
                    }
                    midlet.quit();
                }
            } else {
                AlertDialog alert = getTopOverlay();
                // While a text box is showing, submit is handled by currentScreen, which records
                // which input was requested; the canvas state is not used here.
                if (display.getCurrent() == inputBox || display.getCurrent() == chatInputBox) {
                    switch (currentScreen) {
                        case 0:
                        case 8:
                        case 10:
                            // unregisterAll gates each submit; when it returns false the input
                            // stays on screen and nothing is sent.
                            if (hasText(inputBox)) {
                                if (currentScreen == 0) {
                                    showDialog(StringTable.text(238));
                                    gateway.addGroup(inputBox.getString());
                                } else if (currentScreen == 10) {
                                    showDialog(StringTable.text(238));
                                    gateway.renameGroup(inputBox.getString(), groupBuddy.parentId);
                                } else if (currentScreen == 8) {
                                    showDialog(StringTable.text(238));
                                    gateway.sendMessage((short) 9, currentBuddy.description, currentBuddy.id, inputBox.getString(), null, (short) 1, -1);
                                }
                                display.setCurrent(this);
                            }
                            return;
                        case 1:
                            if (hasText(inputBox)) {
                                lastInput = inputBox.getString();
                                // Screen 1 stores the first entry in lastInput, then prompts for a
                                // phone number on screen 2. Screen 2 sends both, so the two
                                // prompts must run in this order.
                                showTextInput(StringTable.text(199), currentBuddy != null && currentBuddy.title != null ? currentBuddy.title : "", 320, TextField.PHONENUMBER, 2);
                            }
                            return;
                        case 2:
                            if (hasText(inputBox)) {
                                trimTrailingNul();
                                showDialog(StringTable.text(283));
                                gateway.sendMessage((short) 2, inputBox.getString(), -1, lastInput, null, (short) 1, -1);
                            }
                            return;
                        case 4:
                            if (hasText(inputBox)) {
                                trimTrailingNul();
                                lastInput = inputBox.getString();
                                showTextInput(StringTable.text(104), "", 320, TextField.ANY, 5);
                            }
                            return;
                        case 5:
                            if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                                ActionMenu groupMenu;
                                if ((groupMenu = buildGroupMenu(StringTable.text(17), false)).count() > 1) {
                                    dialogStack.addElement(groupMenu);
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    // The group menu is shown only when it has more than one
                                    // entry; with one or none the submit does nothing and the text
                                    // box stays current.
                                    break;
                                }
                                return;
                            }
                            return;
                        case 6:
                        case 9:
                        case 11:
                        case 15:
                        case 24:
                        case 25:
                        case 27:
                        case 50:
                            {
                                String value = inputBox.getString();
                                // A field whose prompt title is the text at index 328 is stored in
                                // lower case and skips trimTrailingNul.
                                if (inputBox.getTitle().equals(StringTable.text(328))) {
                                    this.form.setValue(this.form.focusIndex(), inputBox.getString().toLowerCase());
                                    break;
                                }
                                trimTrailingNul();
                                this.form.setValue(this.form.focusIndex(), value);
                                if (currentScreen == 6) {
                                    this.form.setItemTag(this.form.focusIndex(), value);
                                    if (!inputBox.getTitle().equals(StringTable.text(101))
                                            && inputBox.getTitle().equals(StringTable.text(303))) {}
                                }
                                break;
                            }
                        case 7:
                            {
                                String message;
                                if ((message = chatInputBox.getString().trim()).length() > 0) {
                                    // Message insertion and sending happen under the chats lock.
                                    // Input starting with "/" is treated as a command: it is sent,
                                    // but no local copy is added.
                                    synchronized (tabManager) {
                                        ChatTarget target;
                                        (target = tabManager.getChat(tabManager.current)).markRead();
                                        String styleCode = RmsStorage.profile.getStringField((short) 12);
                                        if (!message.startsWith("/")) {
                                            String formatted = collectKeywords(message, nickname);
                                            if (styleCode != null && styleCode.length() > 0) {
                                                target.addMessage(0, RmsStorage.profile.getStringField((short) 1), message, formatted, (short) 1, -1, target.chatIndex, nickname, true, styleCode, 0);
                                            } else {
                                                target.addMessage(0, RmsStorage.profile.getStringField((short) 1), message, formatted, (short) 1, -1, target.chatIndex, nickname, true, "0",
                                                        0);
                                            }
                                        }
                                        // The route depends on the target. A named room or group
                                        // is sent by name, a contact with an id by id, otherwise
                                        // by username, and as a last step by the account for the
                                        // IM type. A target with none of these is not sent.
                                        if (target.chatName != null) {
                                            gateway.sendRoomMessage((short) target.imType(), target.chatName, message, target.chatType(), null, (short) 1, target.chatIndex);
                                            gateway.sendTextStyle(styleCode, avatarWidth, avatarHeight);
                                        } else if (target.chatCid() != -1) {
                                            gateway.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), message, null, (short) 1, target.chatIndex);
                                            // Session style info follows a direct message only
                                            // when a style code is set; room and username sends
                                            // always include it.
                                            if (styleCode != null && styleCode != "" && styleCode.length() > 0) {
                                                gateway.sendTextStyle(styleCode, avatarWidth, avatarHeight);
                                            }
                                        } else if (target.username() != null) {
                                            gateway.sendMessage((short) target.imType(), target.username(), -1, message, null, (short) 1, target.chatIndex);
                                            gateway.sendTextStyle(styleCode, avatarWidth, avatarHeight);
                                        } else if (target.accountFor(target.imType()) != null) {
                                            gateway.sendMessage((short) target.imType(), target.accountFor(target.imType()), -1, message, null, (short) 1, target.chatIndex);
                                        }
                                    }
                                    currentState = 6;
                                    break;
                                }
                                return;
                            }
                        case 38:
                            if (hasText(inputBox)) {
                                clearDialogs();
                                Record contact;
                                (contact = new Record(inputBox.getString().toLowerCase(), 1, 1, 0))
                                        .setValue(57, inputBox.getString().toLowerCase(), 0, 0);
                                tabManager.openChat(contact, 1, 1);
                                break;
                            }
                            return;
                        case 47:
                            tabManager.getPage(tabManager.current).submit(inputBox.getString());
                            break;
                        case 54:
                            gateway.updateStatus(inputBox.getString(), RmsStorage.profile.getStringField((short) 4));
                            clearDialogs();
                            RmsStorage.profile.putField(new PacketField((short) 4, inputBox.getString()));
                            RmsStorage.saveProfile();
                            addRedrawFlags(Integer.MAX_VALUE);
                            break;
                        case 109:
                            if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                                addEntry(inputBox.getString(), (byte) 1);
                            }
                            break;
                        default:
                            break;
                    }
                    display.setCurrent(this);
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (alert != null) {
                    // Alerts with a callback id are handled by that id, and return without
                    // changing the screen state. Only alerts without one are dispatched on
                    // currentScreen.
                    if (alert.callbackId != -1) {
                        switch (alert.callbackId) {
                            case 107:
                                gateway.sendSubscribe(pendingTarget, true);
                                // answered: a notice that comes next must not read screen 107 (OK would ask again)
                                currentScreen = -1;
                                popOverlay();
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 108:
                                currentBuddy = contactList.getItem(contactList.getSelectedIndex());
                                gateway.sendSubscribe(currentBuddy.description, true);
                                popOverlay();
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (currentScreen) {
                        case 12:
                            popOverlay();
                            currentState = 15;
                            break;
                        case 14:
                            draftText = null;
                            busy = false;
                            popOverlay();
                            currentScreen = 0;
                            handleBack(3);
                            tabManager.setVisible(tabManager.indexOfType(2), false);
                            break;
                        case 15:
                            if (hasText(inputBox)) {
                                stepTracker.show(13, 7);
                                trimTrailingNul();
                                showDialog(StringTable.text(260));
                                gateway.sendCommand((short) 205, inputBox.getString());
                            }
                            return;
                        case 18:
                            handleBack(1);
                            popOverlay();
                            break;
                        case 20:
                            handleBack(1);
                            break;
                        case 21:
                            {
                                popOverlay();
                                showDialog(StringTable.text(238));
                                clearDialogs();
                                int chatIndex;
                                // Only an index above 0 is closed, so a chat at index 0 is never
                                // closed here, and -1 (not found) is skipped.
                                if ((chatIndex = tabManager.indexOf(currentBuddy.description)) > 0) {
                                    tabManager.close(chatIndex);
                                }
                                gateway.sendCommand((short) 406, currentBuddy.id);
                                return;
                            }
                        case 22:
                            showDialog(StringTable.text(238));
                            gateway.sendCommand((short) 409, groupBuddy.parentId);
                            return;
                        case 23:
                            popOverlay();
                            clearDialogs();
                            currentState = 41;
                            break;
                        case 28:
                            popOverlay();
                            dial(lastInput);
                            break;
                        case 29:
                            popOverlay();
                            showDialog(StringTable.text(261));
                            gateway.requestCallBack(lastInput, inputString, 0, 1);
                            break;
                        case 30:
                            pendingAction = 3;
                            // imAccountPacket is created once and reused; each confirmation adds one
                            // more field 30 with the service id before connecting.
                            if (imAccountPacket == null) {
                                imAccountPacket = new SettingsPacket((short) 906);
                            }
                            popOverlay();
                            clearDialogs();
                            // imServiceId is cast to byte for the packet field, so only ids from
                            // -128 to 127 survive unchanged.
                            imAccountPacket.putField(new PacketField((short) 30, (byte) imServiceId));
                            RmsStorage.updateRecord(imServiceId, 0);
                            showDialog(findItemById(imServiceId).text);
                            gateway.sendImAccountRemoval((byte) 1);
                            break;
                        case 31:
                            popOverlay();
                            gateway.sendPairedCommand((short) 706, pendingTarget, tabManager.getChat(tabManager.current).chatName);
                            break;
                        case 33:
                            popOverlay();
                            gateway.sendPairedCommand((short) 709, pendingTarget, tabManager.getChat(tabManager.current).chatName);
                            break;
                        case 43:
                            popOverlay();
                            if (messages.size() > 0) {
                                messages.removeElementAt(0);
                            }
                            break;
                        case 61:
                            {
                                clearingEmoticons = true;
                                clearDialogs();
                                popOverlay();
                                showDialog(StringTable.text(238));
                                // wake the thread waiting on this canvas
                                synchronized (this) {
                                    try {
                                        notify();
                                    } catch (Exception ex) {}
                                    // This break leaves only the synchronized block, not the
                                    // switch, so control falls through into the default case and
                                    // calls popOverlay a second time.
                                    break;
                                }
                            }
                        default:
                            popOverlay();
                            break;
                    }
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                PageLoader page = tabManager.getPage(tabManager.current);
                switch (currentState) {
                    case 1:
                    case 9:
                    case 13:
                    case 14:
                    case 15:
                    case 23:
                    case 30:
                    case 40:
                    case 41:
                    case 52:
                    case 54:
                    case 57:
                    case 60:
                    case 62:
                        {
                            AlertDialog errorAlert = new AlertDialog(2, StringTable.text(120));
                            // On the form, submit first checks for special action labels by the
                            // focused field. Only when none matches are all fields validated and
                            // sent according to the state.
                            if (this.form.labelAt(this.form.focusIndex()).compareTo(StringTable.text(145)) == 0) {
                                if (currentState == 30) {
                                    showDialog(StringTable.text(264));
                                    gateway.requestHelp(5);
                                }
                            } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(56))) {
                                showDialog(StringTable.text(264));
                                gateway.downloadLanguages("http://www.messenger.example/sites/resources/language/v4.6/l");
                            } else {
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(86))) {
                                    currentState = 54;
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(189))) {
                                    // Choosing a gateway while already connected shows alert 8
                                    // first; while disconnected, the connection is marked pending
                                    // instead.
                                    if (formShown) {
                                        stepTracker.show(2, 8);
                                    }
                                    currentState = 13;
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(306))) {
                                    if (!formShown) {
                                        gatewayPending = true;
                                    } else {
                                        stepTracker.show(2, 8);
                                    }
                                    connectionMode = 2;
                                    showForm(1, new StringBuffer(String.valueOf(StringTable.text(308))).append(StringTable.text(306)).toString());
                                    gateway.sendSimple((short) 2);
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(148))) {
                                    if (!formShown) {
                                        gatewayPending = true;
                                    } else {
                                        stepTracker.show(2, 8);
                                    }
                                    connectionMode = 1;
                                    GatewayThread.gatewayUrl = "http://gateway.messenger.example/";
                                    showForm(1, new StringBuffer(String.valueOf(StringTable.text(308))).append(StringTable.text(148)).toString());
                                    gateway.sendSimple((short) 2);
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(387))) {
                                    showTextInput(StringTable.text(387), "", 320, TextField.NUMERIC, 13);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(412))) {
                                    // the code field two rows above the button (MenuView 41), not what the text box held last
                                    inputBox.setString(this.form.valueAt(this.form.focusIndex() - 2));
                                    if (hasText(inputBox)) {
                                        showDialog(StringTable.text(238));
                                        gateway.sendCommand((short) 204, inputBox.getString());
                                    }
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(appTitle)) {
                                    ResourceDecoder.decoder.reset();
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(262))) {
                                    currentState = 40;
                                } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(410))) {
                                    // Alert 14 is shown and then alert -1 with -1. The handler
                                    // then goes back two steps and shows the current chat.
                                    stepTracker.show(14, 7);
                                    stepTracker.show(-1, -1);
                                    handleBack(2);
                                    tabManager.show(tabManager.current);
                                } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(127))) {
                                    currentState = 14;
                                } else if (currentState != 62 && this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(247))) {
                                    stepTracker.hide();
                                    stepTracker.show(3, 4);
                                    currentState = 62;
                                    addRedrawFlags(Integer.MAX_VALUE);
                                } else if (currentState == 62 && this.form.getItemType(this.form.focusIndex()) != 5) {
                                    stepTracker.show(10, 3);
                                    stepTracker.show(6, 3);
                                    showForm(1, StringTable.text(264));
                                    chatRoomName = this.form.labelAt(this.form.focusIndex());
                                    gateway.requestRegistrationForm();
                                } else if (!this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(307))) {
                                    int valid = 1;
                                    boolean hideNumber = false;
                                    String userName = null;
                                    String password = null;
                                    String mobile = null;
                                    String loginName = null;
                                    String displayName = null;
                                    Vector accountNames = null;
                                    Vector accountTypes = null;
                                    String hostInput = null;
                                    String portInput = null;
                                    int useSocket = 0;
                                    int useHttp = 0;
                                    String groupId = null;
                                    String verificationCode = null;
                                    int contactType = -1;
                                    int fieldCount = this.form.getItemCount();
                                    for (int index = 0; index < fieldCount; index++) {
                                        String fieldLabel = this.form.labelAt(index);
                                        String fieldValue;
                                        // A field counts as filled only when it is non-null,
                                        // non-empty and not just "+". A phone field that still
                                        // holds only its default prefix is therefore treated as
                                        // empty.
                                        int filled = (fieldValue = this.form.valueAt(index)) != null && fieldValue.length() > 0
                                                && fieldValue.compareTo("+") != 0 ? 1 : 0;
                                        // Types 0, 16 and 3 are plain text fields, matched by
                                        // label further down. Every other type is handled by its
                                        // widget kind: 9 phone, 1 password, 12 choice list, 6
                                        // checkbox.
                                        if (this.form.getItemType(index) != 0 && this.form.getItemType(index) != 16 && this.form.getItemType(index) != 3) {
                                            if (this.form.getItemType(index) == 9) {
                                                if (fieldLabel.equals(StringTable.text(199))) {
                                                    if (filled != 0) {
                                                        mobile = fieldValue;
                                                    } else if (currentState != 9) {
                                                        valid = 0;
                                                        errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                        // Validation stops at the first missing field, so
                                                        // errorAlert holds at most one error for a required
                                                        // field. Type 12 list errors do not break and may
                                                        // add more.
                                                        break;
                                                    }
                                                }
                                            } else if (this.form.getItemType(index) == 1) {
                                                if (fieldLabel.equals(StringTable.text(227))) {
                                                    if (filled == 0) {
                                                        valid = 0;
                                                        errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                        break;
                                                    }
                                                    password = fieldValue;
                                                    if (currentState == 15) {
                                                        password = fieldValue.toString();
                                                    }
                                                }
                                            } else if (this.form.getItemType(index) == 12) {
                                                if (currentState == 57 || currentState == 52 || currentState == 1) {
                                                    Cell choiceField;
                                                    // An optionIndex of 1 means the selection is still on
                                                    // the placeholder option and counts as missing. A
                                                    // value of -1 means no selection, which is neither
                                                    // an error nor a value.
                                                    if ((choiceField = (Cell) this.form.items.elementAt(index)).optionIndex == 1 && !choiceField.tooltip.equals(StringTable.text(188))) {
                                                        valid = 0;
                                                        errorAlert.addError(StringTable.format(StringTable.text(167), choiceField.tooltip));
                                                    } else if (choiceField.optionIndex != -1) {
                                                        if (choiceField.tooltip.equals(StringTable.text(188))) {
                                                            // The selected option's value is parsed as an int
                                                            // here. A non-numeric value throws
                                                            // NumberFormatException out of commandAction.
                                                            contactType = Integer.parseInt(((ListField) choiceField.children.elementAt(choiceField.optionIndex)).value);
                                                        } else if (choiceField.tooltip.equals(StringTable.text(134))) {
                                                            groupId = ((ListField) choiceField.children.elementAt(choiceField.optionIndex)).value;
                                                        }
                                                    }
                                                }
                                            } else if (this.form.getItemType(index) == 6) {
                                                // The checkbox whose value is "TC" must be ticked to
                                                // proceed; an unticked box fails validation with its
                                                // own message.
                                                if (this.form.valueAt(index).equals("TC")) {
                                                    if (!this.form.isChecked(index)) {
                                                        valid = 0;
                                                        errorAlert.addError(StringTable.text(352));
                                                        break;
                                                    }
                                                } else if (this.form.valueAt(index).equals(StringTable.text(306))) {
                                                    // The socket and HTTP checkboxes are mutually
                                                    // exclusive. Whichever ticked one comes later in the
                                                    // form wins, since each resets the other flag.
                                                    if (this.form.isChecked(index)) {
                                                        useSocket = 1;
                                                        useHttp = 0;
                                                    }
                                                } else if (this.form.valueAt(index).equals(StringTable.text(148))) {
                                                    if (this.form.isChecked(index)) {
                                                        useSocket = 0;
                                                        useHttp = 1;
                                                    }
                                                } else if (this.form.valueAt(index).equals(StringTable.text(289))) {
                                                    hideNumber = this.form.isChecked(index);
                                                } else if (this.form.valueAt(index).equals(StringTable.text(23))) {
                                                    this.form.isChecked(index);
                                                } else if (this.form.valueAt(index).equals(StringTable.text(33))) {
                                                    this.form.isChecked(index);
                                                } else if (this.form.valueAt(index).equals(StringTable.text(416))) {
                                                    animateOn = this.form.isChecked(index);
                                                    RmsStorage.saveSetting(25, animateOn ? 1 : 0);
                                                } else if (this.form.valueAt(index).equals(StringTable.text(252))) {
                                                    int enabled = this.form.isChecked(index) ? 1 : 0;
                                                    RmsStorage.profile.putField(new PacketField((short) 8, enabled));
                                                    RmsStorage.saveProfile();
                                                } else if (this.form.valueAt(index).equals(StringTable.text(27))) {
                                                    int enabled = this.form.isChecked(index) ? 1 : 0;
                                                    RmsStorage.profile.putField(new PacketField((short) 5, enabled));
                                                    RmsStorage.saveProfile();
                                                } else if (this.form.valueAt(index).equals(StringTable.text(184))) {
                                                    int enabled = this.form.isChecked(index) ? 1 : 0;
                                                    RmsStorage.profile.putField(new PacketField((short) 7, enabled));
                                                    RmsStorage.saveProfile();
                                                    // Ticking this option sets fallbackState to 99;
                                                    // unticking it sets it to 1.
                                                    if (this.form.isChecked(index)) {
                                                        lastPresence = 99;
                                                    } else {
                                                        lastPresence = 1;
                                                    }
                                                } else if (this.form.valueAt(index).equals(StringTable.text(46))) {
                                                    RmsStorage.saveSetting(15, this.form.isChecked(index) ? 2 : 1);
                                                }
                                            }
                                        } else if (fieldLabel.equals(StringTable.text(328))) {
                                            if (filled != 0) {
                                                userName = this.form.valueAt(index);
                                                if (currentState == 15) {
                                                    loginName = fieldValue;
                                                }
                                            } else if (userName == null) {
                                                valid = 0;
                                                errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                break;
                                            }
                                        } else if (!fieldLabel.equals(StringTable.text(104)) && !fieldLabel.equals(StringTable.text(357))
                                                && !fieldLabel.equals(StringTable.text(212))) {
                                            if (fieldLabel.equals(StringTable.text(197))) {
                                                if (filled != 0) {
                                                    loginName = fieldValue;
                                                } else if (currentState != 9) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                            } else if (fieldLabel.equals(StringTable.text(227))) {
                                                if (filled == 0) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                                password = fieldValue;
                                            } else if (fieldLabel.equals(StringTable.text(268))) {
                                                if (filled == 0) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                                verificationCode = fieldValue;
                                            } else if (fieldLabel.equals(StringTable.text(199))) {
                                                if (filled != 0) {
                                                    mobile = fieldValue;
                                                } else if (currentState != 9) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                            } else if (fieldLabel.equals(StringTable.text(200))) {
                                                if (filled == 0) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                            } else if (fieldLabel.equals(StringTable.text(201))) {
                                                if (filled == 0) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                            } else if (fieldLabel.equals(StringTable.text(285))) {
                                                if (filled == 0) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                                hostInput = fieldValue;
                                            } else if (fieldLabel.equals(StringTable.text(233))) {
                                                if (filled == 0) {
                                                    valid = 0;
                                                    errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                    break;
                                                }
                                                portInput = fieldValue;
                                            } else if (fieldValue != null && fieldValue.length() > 0 && findItemIdByName(fieldLabel.trim()) >= 0) {
                                                if (accountTypes == null) {
                                                    accountTypes = new Vector();
                                                }
                                                accountTypes.addElement(new StringBuffer().append(findItemIdByName(fieldLabel.trim())).toString());
                                                if (accountNames == null) {
                                                    accountNames = new Vector();
                                                }
                                                accountNames.addElement(fieldValue);
                                            }
                                        } else {
                                            if (filled == 0 || fieldValue.trim().equals("")) {
                                                valid = 0;
                                                errorAlert.addError(StringTable.format(StringTable.text(167), fieldLabel));
                                                break;
                                            }
                                            displayName = fieldValue;
                                        }
                                    }
                                    if (valid != 0) {
                                        switch (currentState) {
                                            case 1:
                                                showDialog(StringTable.text(238));
                                                gateway.addContact(null, null, userName, (byte) contactType,
                                                        groupId != null && !groupId.equals(StringTable.text(218)) ? Integer.parseInt(groupId) : -1,
                                                        false, null);
                                                break;
                                            case 9:
                                                showDialog(StringTable.text(238));
                                                gateway.editContact(displayName, mobile, loginName, accountNames, accountTypes, currentBuddy.id, currentBuddy.parentId);
                                                break;
                                            case 13:
                                                {
                                                    if (!formShown) {
                                                        gatewayPending = true;
                                                    }
                                                    // hostInput is set only when the host field was
                                                    // present and filled. Validation breaks on an empty
                                                    // host, so this branch assumes the form contained
                                                    // that field.
                                                    String host = hostInput.toLowerCase();
                                                    if (useSocket != 0) {
                                                        connectionMode = 2;
                                                        if (host.startsWith("http://")) {
                                                            host = host.substring(7);
                                                        }
                                                        GatewayThread.gatewayHost = host;
                                                        GatewayThread.gatewayPort = portInput;
                                                    } else if (useHttp != 0) {
                                                        connectionMode = 1;
                                                        GatewayThread.gatewayUrl = host;
                                                        GatewayThread.gatewayPort = portInput;
                                                        host.startsWith("http://");
                                                        if (!host.endsWith("/")) {
                                                            GatewayThread.gatewayUrl = new StringBuffer(String.valueOf(GatewayThread.gatewayUrl)).append("/")
                                                                    .toString();
                                                        }
                                                    }
                                                    showForm(1, StringTable.text(308));
                                                    gateway.sendSimple((short) 2);
                                                    break;
                                                }
                                            case 14:
                                                showDialog(StringTable.text(263));
                                                gateway.requestPassword(mobile);
                                                break;
                                            case 15:
                                                initSession(loginName, password);
                                                break;
                                            case 23:
                                                showDialog(StringTable.text(238));
                                                gateway.inviteBySms(mobile, displayName);
                                                break;
                                            case 30:
                                                showDialog(StringTable.text(238));
                                                gateway.register(chatRoomName, password, mobile, logoText, verificationCode);
                                                break;
                                            case 40:
                                                {
                                                    stepTracker.show(13, 7);
                                                    showDialog(StringTable.text(238));
                                                    gateway.sendCommand((short) 205, mobile);
                                                    break;
                                                }
                                            case 52:
                                                showDialog(StringTable.text(238));
                                                gateway.addPhoneContact(displayName, mobile, null, null, null, null, null, null,
                                                        groupId != null && !groupId.equals(StringTable.text(218)) ? Integer.parseInt(groupId) : -1,
                                                        false, null);
                                                break;
                                            case 57:
                                                showDialog(StringTable.text(238));
                                                gateway.addPhoneContact(null, null, userName, null, null, null, null, null,
                                                        groupId != null && !groupId.equals(StringTable.text(218)) ? Integer.parseInt(groupId) : -1,
                                                        hideNumber, null);
                                                break;
                                            case 60:
                                                showDialog(StringTable.text(238));
                                                gateway.verifyCode(verificationCode);
                                                break;
                                            case 62:
                                                showDialog(StringTable.text(264));
                                                gateway.fetchUrl(StringTable.format("http://www.messenger.example/sites/index.php?c=registration_api&v=midlet&a=check_username&username=%s",
                                                        userName));
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // On a validation failure nothing is sent; the alert is
                                        // queued on overlays to be shown instead.
                                        overlays.addElement(errorAlert);
                                    }
                                } else {
                                    // This is reached only when the focused label is the text at
                                    // index 307; it opens the terms page in the platform browser.
                                    openExternalUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=tc");
                                }
                            }
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                    case 43:
                        if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(183))) {
                            stepTracker.show(4, 2);
                            currentState = 15;
                        } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(248))) {
                            stepTracker.show(3, 2);
                            currentState = 62;
                            resetForm();
                            closeBusyBox();
                        } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(56))) {
                            stepTracker.show(5, 2);
                            showDialog(StringTable.text(264));
                            gateway.downloadLanguages("http://www.messenger.example/sites/resources/language/v4.6/l");
                        }
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    case 45:
                    case 47:
                        // File picker state 0 means the request has not run yet, so submit
                        // advances it instead of sending.
                        if (currentState == 47 && filePicker != null && filePicker.state == 0) {
                            filePicker.proceed();
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        // Screen -1 sends the captured data straight into the current chat. Screen
                        // 26 uploads it and waits in state 48 for the result. Screen 55 uploads it
                        // as an avatar.
                        if (currentScreen == -1) {
                            // The chats lock is held while the local echo is added and the message
                            // is sent, so other users of chats cannot see one step without the
                            // other.
                            synchronized (tabManager) {
                                ChatTarget target;
                                (target = tabManager.getChat(tabManager.current)).markRead();
                                target.addMessage(0, RmsStorage.profile.getStringField((short) 1), StringTable.text(282), null, (short) 1, -1, -1, null, true,
                                        RmsStorage.profile.getStringField((short) 12), 0);
                                if (target.chatCid() != -1) {
                                    gateway.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), StringTable.text(282), currentState == 45 ? cameraView.data : filePicker.payload, (short) 2,
                                            -1);
                                } else if (target.chatName != null) {
                                    gateway.sendRoomMessage((short) target.imType(), target.chatName, null, target.chatType(), currentState == 45 ? cameraView.data : filePicker.payload, (short) 2, -1);
                                } else if (target.chatCid() == -1 && target.chatName == null) {
                                    gateway.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), StringTable.text(282), currentState == 45 ? cameraView.data : filePicker.payload, (short) 2,
                                            -1);
                                }
                            }
                            currentState = 6;
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (currentScreen == 26) {
                            short uploadMode = 1;
                            if (page != null) {
                                String[] result = null;
                                try {
                                    result = page.getResult();
                                } catch (Exception ex) {}
                                // The first field of the page result is an upload mode. Mode 3 is
                                // sent as 1, and with no page or no result the mode stays 1. A
                                // non-numeric first field throws NumberFormatException.
                                if (result != null && (uploadMode = Short.parseShort(result[0])) == 3) {
                                    uploadMode = 1;
                                }
                            }
                            showDialog(StringTable.text(238));
                            // The payload comes from cameraView in state 45 and from filePicker
                            // otherwise. Both copies are cleared after sending so the data is not
                            // kept or sent twice.
                            gateway.upload((short) 1, currentState == 45 ? cameraView.data : filePicker.payload, uploadMode, (byte) 0);
                            if (filePicker != null) {
                                filePicker.payload = null;
                            }
                            if (cameraView != null) {
                                cameraView.data = null;
                            }
                            currentState = 48;
                            currentScreen = -1;
                            return;
                        }
                        if (currentScreen == 55) {
                            showDialog(StringTable.text(238));
                            gateway.upload((short) 1, currentState == 45 ? cameraView.data : filePicker.payload, (short) -1, (byte) 1);
                            currentState = 10;
                            currentScreen = -1;
                            return;
                        }
                        break;
                    case 48:
                        // The result is read as [status, value, extra]. Status "2" means the
                        // upload finished, "0" or "1" means follow value as a link, "4" shows a
                        // notice, and anything else opens the mode menu.
                        uploadResult = page.getResult();
                        clearDialogs();
                        if (uploadResult != null) {
                            if (uploadResult[0].equals("2")) {
                                // On screen 55 the result value is the new avatar. It is sent to
                                // the server together with the previous avatar, stored in the
                                // profile, and the cached avatarImage is dropped so it is
                                // reloaded.
                                if (currentScreen == 55) {
                                    tabManager.close(tabManager.indexOfPage(page));
                                    tabManager.show(tabManager.indexOfType(1));
                                    gateway.updateAvatar(uploadResult[1], RmsStorage.profile.getStringField((short) 3));
                                    backgroundImage = null;
                                    RmsStorage.profile.putField(new PacketField((short) 3, uploadResult[1]));
                                    RmsStorage.saveProfile();
                                    currentScreen = -1;
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                synchronized (tabManager) {
                                    int chatIndex;
                                    // lType and lName were recorded when the photo share started.
                                    // If that chat has been closed since, the result is dropped
                                    // and this method returns before the redraw.
                                    if ((chatIndex = tabManager.findTab(pendingChatType, pendingChatName)) == -1) {
                                        return;
                                    }
                                    ChatTarget target;
                                    (target = tabManager.getChat(chatIndex))
                                            .addMessage(0, RmsStorage.profile.getStringField((short) 1), StringTable.text(282), null, (short) 1, -1, -1, null, true,
                                            RmsStorage.profile.getStringField((short) 12), 0);
                                    if (target.chatCid() != -1) {
                                        gateway.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), uploadResult[1], null, (short) 5, target.chatIndex);
                                    } else if (target.chatName != null) {
                                        gateway.sendRoomMessage((short) target.imType(), target.chatName, uploadResult[1], target.chatType(), null, (short) 5, target.chatIndex);
                                    } else if (target.chatCid() == -1 && target.chatName == null) {
                                        gateway.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), uploadResult[1], null, (short) 5, target.chatIndex);
                                    }
                                }
                                tabManager.close(tabManager.indexOfPage(page));
                            } else if (!uploadResult[0].equals("0") && !uploadResult[0].equals("1")) {
                                if (uploadResult[0].equals("4")) {
                                    currentScreen = 32;
                                    addItem(StringTable.text(122), 32, StringTable.text(81), currentState, 5, -1);
                                } else {
                                    dialogStack.addElement(buildModeMenu(26));
                                }
                            } else if (uploadResult[1].startsWith("mig33:")) {
                                handleMigCommand(uploadResult[1], page);
                            } else {
                                requestPage(uploadResult[1], uploadResult[2], true, true, page);
                            }
                        }
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    case 49:
                        {
                            stepTracker.show(8, 1);
                            currentState = 54;
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                    default:
                        return;
                }
            }
        }
    }

	/**
	 * Shows an user-defined text within a text box.
	 */
	public final void showTextInput(String prompt, String defaultValue, int maxLength, int constraint, int newState) {
		currentScreen = newState;
		final TextBox box = this.inputBox;
		box.setTitle(prompt);
		// The text is cleared before the constraints change. The exception is swallowed so that a
		// rejected clear does not stop the rest of the setup.
		try {
			box.setString(null);
		} catch (Exception lse) {
		}
		// The device may reject some constraint values. Any exception is ignored so the box is
		// still shown with the earlier constraints.
		try {
			box.setConstraints(constraint);
		} catch (Exception e) {
		}
		box.setMaxSize(maxLength);
		// No default (an empty page text area) is an empty text: the host's text box refuses null.
		if (defaultValue == null) {
			defaultValue = "";
		}
		// A default whose length equals maxLength is also dropped, so only values strictly shorter
		// than maxLength are kept.
		if (defaultValue != null && defaultValue.length() >= maxLength) {
			box.setString(null);
		} else {
			box.setString(defaultValue);
		}
		// The canvas soft keys are cleared before the text box takes the display.
		clearSoftKeys();
		this.display.setCurrent(this.inputBox);
		this.activeCommand = this.okCommand;
	}

	/**
	 * Handles one key press. Soft keys are handled first, then game actions. Digit, star and pound
	 * keys act on the current state and on what is open. Any exception thrown while handling the
	 * key is swallowed, so a bad state cannot break the event thread.
	 */
	public final void keyPressed(int keyCode) {
		// The soft keys are forwarded as commands when this flag is set.
		if (Main.fullScreenFlags[0]) {
			// Key codes -6 and -7 are taken here as the left and right soft keys. They run even
			// when keysEnabled is false.
			if (keyCode == -6) {
				if (softKeys[0] != null)
					commandAction(softKeys[0], this);
			} else if (keyCode == -7 && softKeys[1] != null) {
				commandAction(softKeys[1], this);
			}
		}

		// When keysEnabled is false, only the soft keys above get through. Every other key is
		// ignored.
		if (!keysEnabled) {
			return;
		}

		try {
			final int keyState = getGameAction(keyCode);

			final ActionMenu topDialog = getTopDialog();
			final AlertDialog topOverlay = getTopOverlay();

			// The page is only looked up when tabManager is set. In state 48 it is used without
			// a null check, and an exception there is caught by the handler at the bottom.
			PageLoader page = null;
			if (this.tabManager != null) {
				page = this.tabManager.getPage(this.tabManager.current);
			}

			switch (keyState) {
			case Canvas.UP:
				// While an input box is active, all navigation keys do nothing.
				if (this.activeBox != null)
					return;
				// The top overlay takes UP and DOWN ahead of any open dialog. It repaints with
				// flag 8 only when it actually scrolled.
				if (topOverlay != null) {
					if (topOverlay.scrollUp())
						this.addRedrawFlags(8);
					return;
				}
				if (topDialog != null) {
					topDialog.moveUp();
					this.addRedrawFlags(4);
					return;
				}
				switch (currentState) {
				case 6:
					if (this.tabManager.getChat(this.tabManager.current).scrollUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 7:
					if (this.emoticonPicker.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 10:
					this.contactList.selectPrevious();
					this.addRedrawFlags(2);
					return;
				case 36:
				case 49:
					this.introForm.scrollUp();
					// Integer.MAX_VALUE sets every redraw flag bit, so the whole screen is
					// repainted.
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 47:
					this.filePicker.moveUp();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 48:
					page.moveUp();
					this.addRedrawFlags(2);
					return;
				case 50:
					if (this.alertList.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 55:
					if (this.roomList.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 59:
					if (this.iconPicker.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				case 61:
					if (this.pickerHelper.moveUp()) {
						this.addRedrawFlags(2);
					}
					return;
				default: {
					// Default display is a form.
					final MenuView currentForm = this.form;
					currentForm.moveUp();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				}
				}
			case Canvas.LEFT:
				if (this.activeBox != null)
					return;

				// LEFT and RIGHT do nothing while error items are queued.
				if (!this.overlays.isEmpty())
					return;

				if (this.dialogStack.isEmpty()) {
					// switch to previous menu
					if (this.tabManager.bindings.size() == 1)
						return;

					switch (currentState) {
					case 6:
					case 10:
					case 48:
					case 50:
					case 55:
						// switchPage(1) goes to the previous page and switchPage(2) to the next
						// one, in the states that show pages.
						this.tabManager.switchPage(1);
						return;
					case 7:
						if (this.emoticonPicker.moveLeft())
							this.addRedrawFlags(2);
						return;
					case 47:
						if (this.filePicker.moveLeft()) {
							this.addRedrawFlags(Integer.MAX_VALUE);
							break;
						}
						return;
					case 59:
						if (this.iconPicker.moveLeft())
							this.addRedrawFlags(2);
						return;
					case 61:
						if (this.pickerHelper.moveLeft())
							this.addRedrawFlags(2);
						return;
					default:
						break;
					}
					return;
				}
				// close dialog box
				if (this.dialogStack.size() > 1) {
					popDialog();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				}
				return;
			case Canvas.RIGHT:
				if (this.activeBox != null)
					return;

				if (!this.overlays.isEmpty())
					return;

				if (this.dialogStack.isEmpty()) {
					// switch to next menu
					if (this.tabManager.bindings.size() == 1)
						return;

					switch (currentState) {
					case 6:
					case 10:
					case 48:
					case 50:
					case 55:
						this.tabManager.switchPage(2);
						return;
					case 7:
						if (this.emoticonPicker.moveRight())
							this.addRedrawFlags(2);
						return;
					case 47:
						if (this.filePicker.moveRight()) {
							this.addRedrawFlags(Integer.MAX_VALUE);
							break;
						}
						return;
					case 59:
						if (this.iconPicker.moveRight())
							this.addRedrawFlags(2);
						return;
					case 61:
						if (this.pickerHelper.moveRight())
							this.addRedrawFlags(2);
						return;
					default:
						break;
					}
					return;
				}

				// open the sub menu of the selected item
				if (topDialog != null) {
					ActionMenu menu = topDialog;
					// An empty menu has no selection to open, so openSubmenu is only called when
					// items exist. When a submenu opens, goCommand runs.
					if (topDialog.items.size() == 0 ? false : menu.openSubmenu(menu.selectedIndex)) {
						commandAction(this.goCommand, this);
						return;
					}
				}
				return;
			case Canvas.DOWN:
				if (this.activeBox != null)
					return;
				if (topOverlay != null) {
					if (topOverlay.scrollDown())
						this.addRedrawFlags(8);
					return;
				}
				if (topDialog != null) {
					topDialog.moveDown();
					this.addRedrawFlags(4);
					return;
				}
				switch (currentState) {
				case 6:
					if (this.tabManager.getChat(this.tabManager.current).scrollDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 7:
					if (this.emoticonPicker.moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 10:
					// Unlike UP in state 10, this does not add a redraw flag itself.
					this.contactList.selectNext(false);
					return;
				case 36:
				case 49:
					this.introForm.scrollDown();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 47:
					this.filePicker.moveDown();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				case 48:
					page.moveDown();
					this.addRedrawFlags(2);
					return;
				case 50:
					if (this.alertList.moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 55:
					if (this.roomList.moveDown(false)) {
						this.addRedrawFlags(2);
					}
					return;
				case 59:
					if (this.iconPicker.moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				case 61:
					if (this.pickerHelper.moveDown()) {
						this.addRedrawFlags(2);
					}
					return;
				default: {
					// Default display is a form.
					final MenuView currentForm = this.form;
					currentForm.moveDown();
					this.addRedrawFlags(Integer.MAX_VALUE);
					return;
				}
				}
			case Canvas.FIRE:
				if (this.activeBox != null)
					return;
				// With an error or a dialog showing, FIRE only runs the active command and does
				// not reach the state handlers below.
				if (!this.overlays.isEmpty()) {
					if (this.activeCommand != null)
						commandAction(this.activeCommand, this);
					return;
				}
				if (!this.dialogStack.isEmpty()) {
					if (this.activeCommand != null)
						commandAction(this.activeCommand, this);
					return;
				}
				if (currentState == 10) {
					final Record item;
					// The list item kind decides the action. Kind 6 loads the home page, 1 opens
					// an item menu, 0 toggles the check mark, 8 composes an email and 7 requests
					// the item's header as a URL. The network actions only run while a session is
					// active.
					if ((item = this.contactList.getItem(this.contactList.getSelectedIndex())).kind == 6) {
						if (GatewayThread.sessionActive)
							requestPage(homeUrl, null, true, true, null);
						return;
					}
					if (item.kind == 1) {
						this.dialogStack.addElement(buildItemMenu(item, true, false));
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (item.kind == 0) {
						this.contactList.setSelectedExpansion(!item.checked, this.contactList.getSelectedIndex());
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (item.kind == 8) {
						if (GatewayThread.sessionActive) {
							showStatusInput();
						}
						return;
					}
					if (item.kind == 7 && GatewayThread.sessionActive) {
						requestPage(this.contactList.getItem(this.contactList.getSelectedIndex()).header, null, true, true,
								null);
					}
					return;
				}
				if (currentState == 48) {
					// The add command runs only if the painter is not already confirmed. The close
					// command always follows.
					if (!page.pending)
						commandAction(this.optionsCommand, this);
					commandAction(this.goCommand, this);
					return;
				}
				if (currentState == 6) {
					// In a chat, chat kinds 4 and 5 behave differently when the chat is inactive:
					// kind 4 runs exitCommand and kind 5 runs joinCommand. With no session, add
					// and close run instead.
					switch (this.tabManager.typeAt(this.tabManager.current)) {
					case 4:
					case 5:
						if (GatewayThread.sessionActive) {
							if (!this.tabManager.getChat(this.tabManager.current).joined) {
								if (this.tabManager.typeAt(this.tabManager.current) == 4) {
									commandAction(this.exitCommand, this);
									return;
								}
								commandAction(this.joinCommand, this);
								return;
							}
							commandAction(this.shareCommand, this);
							return;
						}
						commandAction(this.optionsCommand, this);
						commandAction(this.goCommand, this);
						return;
					default:
						if (GatewayThread.sessionActive) {
							commandAction(this.shareCommand, this);
							return;
						}
						commandAction(this.optionsCommand, this);
						commandAction(this.goCommand, this);
						return;
					}
				}
				if (currentState == 55) {
					if (GatewayThread.sessionActive) {
						handleSelectedItem();
					}
					return;
				}
				if (currentState == 50) {
					// A negative selectedIndex means nothing is selected, so neither command runs.
					if (this.alertList.selectedIndex >= 0) {
						commandAction(this.activeCommand, this);
						commandAction(this.goCommand, this);
					}
					return;
				}
				// While the chat input box is the current displayable, FIRE only answers when
				// currentScreen is 7.
				if (this.display.getCurrent() == this.chatInputBox) {
					if (currentScreen == 7) {
						commandAction(this.submitCommand, this);
					}
					return;
				}
				if (this.activeCommand != null) {
					commandAction(this.activeCommand, this);
				}
				return;
			default:
				// Everything from here on runs only when overlays exists and is empty.
				if (overlays != null && overlays.isEmpty()) {
					// Pound opens the dynamic menu. This happens when no dialog is open, or when
					// the top dialog has an item, at index 1 or later, whose label matches string
					// 9 once spaces are trimmed.
					if (keyCode == Canvas.KEY_POUND && this.activeBox == null && currentState != 61
							&& currentState != 7 && currentState != 59) {
						if (getTopOverlay() == null) {
							ActionMenu menu = getTopDialog();
							boolean allowed = false;
							if (menu != null) {
								int size;
								if ((size = menu.items.size()) > 0) {
									for (int t = 1; t < size; t++) {
										if (menu.labelAt(t).trim().equals(StringTable.text(9).trim())) {
											allowed = true;
										}
									}
								}
							} else {
								allowed = true;
							}
							if (allowed) {
								// The menu is built once to test whether it is empty. If it is
								// not, it is built a second time, and that second instance is the
								// one that gets pushed.
								ActionMenu dynMenu = this.tabManager.buildMenu();
								if (dynMenu.items.size() == 0) {
									return;
								}
								this.dialogStack.addElement(this.tabManager.buildMenu());
								this.addRedrawFlags(Integer.MAX_VALUE);
								return;
							}
						}
						return;
					}
					// In the list view, 3, 9, 1 and 7 mean page up, page down, top and bottom.
					// They only act while no dialog is open.
					if (currentState == 10 && this.dialogStack != null && this.dialogStack.isEmpty()) {
						if (keyCode == Canvas.KEY_NUM3) {
							this.contactList.scrollPageUp();
							return;
						}
						if (keyCode == Canvas.KEY_NUM9) {
							this.contactList.restoreFocus();
							return;
						}
						if (keyCode == Canvas.KEY_NUM1) {
							this.contactList.scrollToTop();
							return;
						}
						if (keyCode == Canvas.KEY_NUM7) {
							this.contactList.scrollToEnd();
						}
						return;
					}
					if (currentState == 48 && this.dialogStack != null && this.dialogStack.isEmpty()) {
						if (keyCode == Canvas.KEY_NUM9) {
							page.pageDown();
							return;
						}
						if (keyCode == Canvas.KEY_NUM3) {
							page.pageUp();
						}
						return;
					}
					// States 7, 59 and 61 with no dialog open skip this block and fall through to
					// the emoticonPicker paging further down.
					if (currentState != 7 && currentState != 61 && currentState != 59 || this.dialogStack == null
							|| !this.dialogStack.isEmpty()) {
						if (currentState == 50 && this.dialogStack != null && this.dialogStack.isEmpty()) {
							if (keyCode == Canvas.KEY_NUM9) {
								this.alertList.pageDown();
								return;
							}
							if (keyCode == Canvas.KEY_NUM3) {
								this.alertList.pageUp();
								return;
							}
							if (keyCode == Canvas.KEY_NUM1) {
								this.alertList.scrollToTop();
								return;
							}
							if (keyCode == Canvas.KEY_NUM7) {
								this.alertList.scrollToBottom();
							}
							return;
						}
						if (currentState == 6) {
							ChatTarget chat = this.tabManager.getChat(this.tabManager.current);
							if (keyCode == Canvas.KEY_NUM9 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.pageDown()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							if (keyCode == Canvas.KEY_NUM3 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.pageUp()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							if (keyCode == Canvas.KEY_NUM1 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.scrollToTop()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							if (keyCode == Canvas.KEY_NUM7 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (chat.scrollToBottom()) {
									this.addRedrawFlags(Integer.MAX_VALUE);
								}
								return;
							}
							// Star acts on the open chat. Type 3 sends command 707 and type 2
							// leaves the chat. Each is skipped while the same command is still
							// pending, so repeated presses do not send it twice.
							if (keyCode == Canvas.KEY_STAR) {
								boolean allowed = false;
								if (this.dialogStack != null && !this.dialogStack.isEmpty()) {
									ActionMenu menu;
									if ((menu = getTopDialog()) != null) {
										int size;
										if ((size = menu.items.size()) > 0) {
											// Index 0 is skipped, so a match only counts from the
											// second item onwards.
											for (int t = 1; t < size; t++) {
												if (menu.labelAt(t).trim().equals(StringTable.text(330).trim())) {
													allowed = true;
												}
											}
										}
									} else {
										allowed = true;
									}
								} else {
									allowed = true;
								}
								if (allowed && this.overlays != null && this.overlays.size() == 0
										&& this.activeBox == null) {
									if (chat.chatType() == 3) {
										if (!this.gateway.hasMessage((short) 707)) {
											showDialog(StringTable.text(176));
											this.gateway.sendCommand((short) 707, chat.chatName);
											return;
										}
										return;
									}
									if (chat.chatType() == 2 && !this.gateway.hasMessage((short) 754)) {
										showDialog(StringTable.text(264));
										this.gateway.requestMembers(chat.chatName, (byte) chat.imType());
										return;
									}
								}
								return;
							}
						} else {
							if (currentState == 55 && this.dialogStack != null && this.dialogStack.isEmpty()) {
								if (keyCode == Canvas.KEY_NUM3) {
									this.roomList.pageUp();
								} else if (keyCode == Canvas.KEY_NUM9) {
									this.roomList.pageDown();
								} else if (keyCode == Canvas.KEY_NUM1) {
									if (this.roomList.scrollToTop()) {
										this.addRedrawFlags(2);
									}
								} else if (keyCode == Canvas.KEY_NUM7 && this.roomList.scrollToBottom()) {
									this.addRedrawFlags(2);
								}
								// In state 55 every digit key redraws the whole screen, whatever
								// the helper returned.
								this.addRedrawFlags(Integer.MAX_VALUE);
								return;
							}
							if (keyCode == Canvas.KEY_NUM1 && topOverlay == null && currentState != 61
									&& currentState != 7 && currentState != 59) {
								requestPage(StringTable.siteUrl("/sites/index.php?c=profile&a=home&v=midlet", null),
										null, true, true, null);
								return;
							}
							if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
									&& currentState != 7 && currentState != 59) {
								requestPage(StringTable.siteUrl(
										"/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null), null, true,
										true, null);
								return;
							}
							// Key 9 toggles the bookmark, except in the listed states.
							if (keyCode == Canvas.KEY_NUM9 && topOverlay == null && currentState != 61
									&& currentState != 7 && currentState != 59 && currentState != 49
									&& currentState != 54 && currentState != 43 && currentState != 41
									&& currentState != 13 && currentState != 15 && currentState != 30
									&& currentState != 36) {
								toggleBookmark();
								return;
							}
						}
						if (this.dialogStack != null && !this.dialogStack.isEmpty()) {
							// The top dialog kind decides which digit shortcuts load pages while a
							// dialog is open.
							switch (getTopDialog().itemCode) {
							case 1:
							case 2:
							case 39:
								if (keyCode == Canvas.KEY_NUM3 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.siteUrl(
											"/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
											true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.siteUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									break;
								}
								return;
							case 51:
								if (keyCode == Canvas.KEY_NUM1 && topOverlay == null && currentState != 7
										&& currentState != 61 && currentState != 59) {
									requestPage(StringTable.siteUrl("/sites/index.php?c=profile&a=home&v=midlet",
											null), null, true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 7
										&& currentState != 61 && currentState != 59) {
									requestPage(StringTable.siteUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM3 && topOverlay == null && currentState != 7
										&& currentState != 61 && currentState != 59) {
									requestPage(StringTable.siteUrl(
											"/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
											true, null);
									return;
								}
								return;
							case 59:
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.siteUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									return;
								}
								return;
							case 62:
								if (keyCode == Canvas.KEY_NUM1 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.siteUrl("/sites/index.php?c=profile&a=home&v=midlet",
											null), null, true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM7 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.siteUrl(
											"/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
											true, true, null);
									return;
								}
								if (keyCode == Canvas.KEY_NUM9 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									toggleBookmark();
									return;
								}
								if (keyCode == Canvas.KEY_NUM3 && topOverlay == null && currentState != 61
										&& currentState != 7 && currentState != 59) {
									requestPage(StringTable.siteUrl(
											"/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
											true, null);
									return;
								}
								return;
							default:
								break;
							}
							return;
						}
						return;
					}
					if (keyCode == Canvas.KEY_NUM9) {
						if (this.emoticonPicker.pageDown()) {
							this.addRedrawFlags(Integer.MAX_VALUE);
							return;
						}
						return;
					}
					if (keyCode == Canvas.KEY_NUM3 && this.emoticonPicker.pageUp()) {
						this.addRedrawFlags(Integer.MAX_VALUE);
					}
					return;
				}
				// This branch runs only when overlays is null or not empty. When overlays is
				// null, the check here fails and the key is ignored.
				if (overlays != null && overlays.isEmpty()) {
					ActionMenu menu = getTopDialog();
					if (keyCode == Canvas.KEY_NUM9) {
						menu.pageDown();
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (keyCode == Canvas.KEY_NUM3) {
						menu.pageUp();
						this.addRedrawFlags(Integer.MAX_VALUE);
						return;
					}
					if (keyCode == Canvas.KEY_POUND && menu.itemCode == 47) {
						popDialog();
						this.addRedrawFlags(Integer.MAX_VALUE);
						break;
					}
				}
				return;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Auto-repeat is only passed on where repeating makes sense. UP and DOWN stop at the ends of a
	 * menu or list. LEFT and RIGHT only repeat in states 7, 59 and 61 with nothing open on top.
	 */
	protected final void keyRepeated(int keyCode) {
		final int keyState = getGameAction(keyCode);
		final ActionMenu topDialog = getTopDialog();
		final AlertDialog topOverlay = getTopOverlay();

		if (keyState != Canvas.UP && keyState != Canvas.DOWN) {
			if (keyState != Canvas.RIGHT && keyState != Canvas.LEFT) {
				return;
			}
			if (this.activeBox != null || topOverlay != null || topDialog != null) {
				return;
			}
			switch (currentState) {
			case 7:
			case 59:
			case 61:
				break;
			default:
				return;
			}
		} else {
			if (this.activeBox != null)
				return;
			if (topOverlay == null) {
				if (topDialog != null) {
					if (keyState == Canvas.UP && topDialog.selectedIndex == 0) {
						return;
					}
					if (keyState == Canvas.DOWN && topDialog.selectedIndex == topDialog.items.size() - 1) {
						return;
					}
					this.keyPressed(keyCode);
					return;
				}
				switch (currentState) {
				case 10:
					if (keyState == Canvas.UP) {
						if (this.contactList.getSelectedIndex() == 0) {
							return;
						}
						this.keyPressed(keyCode);
						return;
					}
					if (keyState == Canvas.DOWN) {
						// In the list view, repeated DOWN calls moveDown(true) directly instead of
						// going through keyPressed.
						this.contactList.selectNext(true);
						return;
					}
					return;
				case 48:
					this.keyPressed(keyCode);
					return;
				case 55:
					if (keyState == Canvas.UP) {
						if (this.roomList.selectedIndex() == 0) {
							return;
						}
						this.keyPressed(keyCode);
						return;
					}
					if (keyState == Canvas.DOWN) {
						// Repeating stops once no items are left below the selection.
						if (this.roomList.getItemsBelow() == 0) {
							return;
						}
						if (this.roomList.moveDown(true)) {
							this.addRedrawFlags(2);
							return;
						}
					}
					return;
				default:
					this.keyPressed(keyCode);
					return;
				}
			}
		}
		// Reached for repeated LEFT or RIGHT in the allowed states, and for UP or DOWN while an
		// overlay is showing.
		this.keyPressed(keyCode);
	}

	/**
	 * Adds a profile to the end of the pending queue while holding the queue's lock.
	 */
	public final void enqueue(SettingsPacket c) {
		synchronized (this.pendingQueue) {
			this.pendingQueue.addElement(c);
		}
	}

	/**
	 * Removes the newest pending profile, if there is one. It locks this object rather than the
	 * queue, so it is not serialised with enqueue or peekPending.
	 */
	private void removeLastPending() {
		Vector queue = this.pendingQueue;
		synchronized (this) {
			if (queue.size() > 0)
				queue.removeElementAt(queue.size() - 1);
		}
	}

	/**
	 * Retrieves the last pending profile of the queue.
	 */
	private SettingsPacket peekPending() {
		Vector queue = this.pendingQueue;
		synchronized (queue) {
			if (queue.size() <= 0) {
				return null;
			}
			return (SettingsPacket) queue.elementAt(queue.size() - 1);
		}
	}

    /**
     * Deletes all record stores when the Server store holds records
     */
    private static void resetStores() {
        RecordStore persistence = null;
        try {
            persistence = RecordStore.openRecordStore("Server", false);
            // The stores are wiped only when "Server" already holds records. A missing "Server"
            // store makes openRecordStore throw, so nothing is deleted.
            if (persistence.getNumRecords() > 0) {
                // Closed before listing and deleting, because an open store cannot be deleted. The
                // finally block closes it again, so closeStore must tolerate an already closed
                // store.
                closeStore(persistence);
                String[] stores = RecordStore.listRecordStores();
                for (int i = 0; i < stores.length; i++) {
                    try {
                        // Each deletion is tried on its own, so one failing store does not stop
                        // the rest from being removed.
                        RecordStore.deleteRecordStore(stores[i]);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            closeStore(persistence);
        }
    }

    private static SettingsPacket loadLocalSettings(String name) {
        SettingsPacket packet = new SettingsPacket();
        InputStream is = null;
        try {
            // Any object's class can locate a resource bundled in the application JAR. The leading
            // "/" makes the name absolute to the JAR root.
            Object obj = new Object();
            is = obj.getClass().getResourceAsStream("/" + name);
            packet.readFrom(is);
        } catch (Exception e) {
            // A missing resource or a read error gives null instead of a half-filled profile. The
            // finally block still closes the stream.
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return packet;
    }

    private static SettingsPacket loadCachedProfile() {
        SettingsPacket cachedProfile = null;
        RecordStore persistence = null;
        try {
            persistence = RecordStore.openRecordStore("51", false);
            if (persistence.getNumRecords() > 0) {
                cachedProfile = new SettingsPacket();
                // Only record 1 is used; an empty store leaves the result null.
                cachedProfile.readFrom(new ByteArrayInputStream(persistence.getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            closeStore(persistence);
        }
        return cachedProfile;
    }

    public static SettingsPacket loadSettingsProfile(boolean checkUpdate) {
        SettingsPacket profile = null;
        RecordStore persistence = null;
        // The stored settings record is read only when no update check is asked for and the
        // configuration is verified. Otherwise the "33" and "37" stores are deleted so stale data
        // cannot be read back later. Either way a null result falls back to the bundled
        // "default_v2" resource.
        if (!checkUpdate && RmsStorage.isVerified()) {
            try {
                persistence = RecordStore.openRecordStore("33", false);
                profile = new SettingsPacket();
                // Only record 1 is read. An empty or unreadable store throws here and leaves
                // profile null, so the bundled fallback below is loaded.
                profile.readFrom(new ByteArrayInputStream(persistence.getRecord(1)));
            } catch (Exception exception) {
                profile = null;
            } finally {
                closeStore(persistence);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            } catch (Exception exception) {
            }
        }
        if (profile == null) {
            profile = loadLocalSettings("default_v2");
        }
        return profile;
    }

    public final void saveSessionInfo(int uid, long sessionId) {
        // Keeps the uid and session id as text in the static fields before queuing message 420,
        // which carries them as fields 1 and 2.
        savedUid = "" + uid;
        savedSessionId = "" + sessionId;
        SettingsPacket message = new SettingsPacket((short) 420);
        message.putField(new PacketField((short) 1, uid));
        message.putField(new PacketField((short) 2, sessionId));
        messageBus.enqueue(message);
    }

    public static SettingsPacket loadProfileRecord(boolean checkUpdate) {
        SettingsPacket cachedProfile = null;
        RecordStore persistence = null;
        if (!checkUpdate) {
            try {
                persistence = RecordStore.openRecordStore("45", false);
                // The profile is created before the read, so a failed getRecord or readFrom still
                // returns a non-null object to the language check below. That check then compares
                // against whatever fields it holds.
                cachedProfile = new SettingsPacket();
                cachedProfile.readFrom(new ByteArrayInputStream(persistence.getRecord(1)));
            } catch (Exception exception) {
            } finally {
                closeStore(persistence);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("45");
            } catch (Exception exception) {
            }
        }
        // The stored language profile is used only when its field 1 matches the language code kept
        // in field 6 of the configuration profile and its field 361 is "1". Every other case,
        // including a missing or unreadable record, resets the language to "en-US" and loads the
        // bundled "en-US" resource.
        if (cachedProfile != null && RmsStorage.profile.getStringField((short) 6).equals(cachedProfile.getStringField((short) 1))) {
            if (cachedProfile.getStringField((short) 361) == null || !cachedProfile.getStringField((short) 361).equals("1")) {
                RmsStorage.profile.putField(new PacketField((short) 6, "en-US"));
                cachedProfile = loadLocalSettings("en-US");
            } else {
                RmsStorage.profile.putField(new PacketField((short) 6, cachedProfile.getStringField((short) 1)));
            }
        } else {
            RmsStorage.profile.putField(new PacketField((short) 6, "en-US"));
            cachedProfile = loadLocalSettings("en-US");
        }
        // Persists the configuration on every path, because field 6 has just been rewritten either
        // way.
        RmsStorage.saveProfile();
        return cachedProfile;
    }

    public static boolean saveProfileRecord(SettingsPacket profile) {
        RecordStore persistence = null;
        boolean result = true;
        try {
            // The store is deleted first so that the new record is always record 1, the only
            // record the loaders read. A missing store makes deleteRecordStore throw, which is
            // ignored.
            RecordStore.deleteRecordStore("45");
        } catch (Exception exception) {
        }
        try {
            byte[] data = profile.toBytes();
            persistence = RecordStore.openRecordStore("45", true);
            persistence.addRecord(data, 0, data.length);
        } catch (Exception exception) {
            result = false;
        } finally {
            closeStore(persistence);
        }

        // The in-memory profile and the language code in field 6 change only after the record was
        // written, so a failed write leaves the previous language active.
        if (result) {
            activePacket = profile;
            RmsStorage.profile.putField(new PacketField((short) 6, profile.getStringField((short) 1)));
            RmsStorage.saveProfile();
        }
        return result;
    }

    public final void resetMenus() {
        MenuList.deleteStores();
        contactList.initItems();
        resetSession(true);
    }

    /**
     * Processes the special action(param) commands which may be used in the markup;
     * any other link is requested as a page
     *
     * @param command the prefixed action(param) command or a link
     * @param loader passed on when a link is requested
     */
    private void handleMigCommand(String command, PageLoader loader) {
        // Any open dialogs are cleared before every command or link, including those that return
        // early.
        clearDialogs();
        if (command.startsWith("mig33:")) {
            command = command.substring("mig33:".length());

            // The command must have the form action(param) with the closing parenthesis as its
            // last character. For "focusTab(2)" this gives action "focusTab" and param "2".
            // Without "(" indexOf returns -1 and substring throws, so malformed commands propagate
            // as an exception from this method.
            final String action = command.substring(0, command.indexOf("("));
            // Drops exactly one trailing character, assumed to be ")". For "closeTab(1)" the
            // result is "1". An extra trailing character would stay in param and break the
            // parseInt calls below.
            final String param = command.substring(command.indexOf("(") + 1, command.length() - 1);
            if (action.equals("checkIn")) {
                this.checkIn(param);
            } else {
                if (action.equals("reorderHomeTab")) {
                    if (this.tabManager.reorderTab(Integer.parseInt(param))) {
                        this.addRedrawFlags(Integer.MAX_VALUE);
                    }
                } else {
                    if (action.equals("auth")) {
                        this.closeBusyBox();
                        currentState = 41;
                        this.addRedrawFlags(Integer.MAX_VALUE);
                    } else { // Post file to ScrapBook
                        if (action.equals("sendScrapbookPhoto")) {
                            String fileName = param;
                            // Locked on the tab manager so tab lookups, closing and focusing are
                            // not mixed with other tab changes.
                            synchronized (this.tabManager) {
                                // The target tab is recorded in pendingChatType and
                                // pendingChatName before the upload starts. When no such tab
                                // exists, the photo is not sent and the pending values stay set.
                                int tabIndex = this.tabManager.findTab(this.pendingChatType, this.pendingChatName);
                                if (tabIndex != -1) {
                                    ChatTarget chat = this.tabManager.getChat(tabIndex);
                                    chat.addMessage(0, RmsStorage.profile.getStringField((short) 1), StringTable.text(282), null, (short) 1, -1, -1, null, true, RmsStorage.profile.getStringField((short) 12), 0);
                                    // A known chat id sends to the recipient, otherwise a group id
                                    // sends to the group. The last branch covers no chat id and no
                                    // group, and sends as in the first branch.
                                    if (chat.chatCid() != -1) {
                                        this.gateway.sendMessage((short) chat.imType(), chat.displayName(), chat.chatCid(), fileName, null, (short) 5, -1);
                                    } else if (chat.chatName != null) {
                                        this.gateway.sendRoomMessage((short) chat.imType(), chat.chatName, fileName, chat.chatType(), null, (short) 5, -1);
                                    } else if (chat.chatCid() == -1 && chat.chatName == null) {
                                        this.gateway.sendMessage((short) chat.imType(), chat.displayName(), chat.chatCid(), fileName, null, (short) 5, -1);
                                    }
                                    // Tab type 7 is closed when it is the current tab after
                                    // sending. The index is then looked up again because closing a
                                    // tab can shift the indices.
                                    if (this.tabManager.typeAt(this.tabManager.current) == 7) {
                                        this.tabManager.close(this.tabManager.current);
                                    }

                                    tabIndex = this.tabManager.findTab(this.pendingChatType, this.pendingChatName);
                                    if (tabIndex != -1) {
                                        this.tabManager.show(tabIndex);
                                    }
                                    // Clears the pending target so a later photo is not sent to
                                    // the same tab.
                                    this.pendingChatName = null;
                                    this.pendingChatType = -1;
                                }
                            }
                        } else { // Upload File to ScrapBook
                            if (action.equals("uploadPhotoToScrapbook")) {
                                this.dialogStack.addElement(buildModeMenu(26));
                                this.addRedrawFlags(Integer.MAX_VALUE);
                            } else { // Call to Native Browser
                                if (action.equals("invokeNativeBrowser")) {
                                    this.openExternalUrl(param);
                                    // On success platformRequest is followed by notifyDestroyed,
                                    // so the application ends.
                                    return;
                                } // Upload New Chat DisplayPicture
                                if (action.startsWith("setDisplayPicture")) {
                                    this.dialogStack.addElement(buildModeMenu(55));
                                    this.addRedrawFlags(Integer.MAX_VALUE);
                                } else {
                                    if (action.equals("inviteToMig33")) {
                                        this.showSettings();
                                    } else {
                                        if (action.equals("inviteFriend")) {
                                            this.showInputScreen(param);
                                        } else {
                                            if (action.equals("privateChat")) {
                                                this.addEntry(param, (byte) 1);
                                            } else {
                                                if (action.equals("call")) {
                                                    this.requestPage(StringTable.siteUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s", param), null, true, true, null);
                                                } else {
                                                    if (action.equals("sms")) {
                                                        this.requestPage(StringTable.siteUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", param), null, true, true, null);
                                                        return;
                                                    }
                                                    if (action.equals("updateStatus")) {
                                                        this.showStatusInput();
                                                    } else {
                                                        if (action.equals("joinGroupChatroom")) {
                                                            String room = ((String) StringTable.split(param, ",").elementAt(0));
                                                            this.joinRoom(room, false);
                                                            return;
                                                        }
                                                        if (action.equals("joinChatroom")) {
                                                            this.joinRoom(param, false);
                                                        } else {
                                                            if (action.equals("closeTab")) {
                                                                final int type = Integer.parseInt(param);
                                                                int closeTabIndex = -1;
                                                                // The current tab is closed first and a tab is then
                                                                // focused by type: 0 gives tab type 1, 1 gives type
                                                                // 2, 2 gives type 8. Other values close the tab
                                                                // without refocusing.
                                                                this.tabManager.close(this.tabManager.current);

                                                                switch (type) {
                                                                    case 0:
                                                                        closeTabIndex = this.tabManager.indexOfType(1);
                                                                        break;

                                                                    case 1:
                                                                        closeTabIndex = this.tabManager.indexOfType(2);
                                                                        break;

                                                                    case 2:
                                                                        closeTabIndex = this.tabManager.indexOfType(8);
                                                                        break;

                                                                    default:
                                                                        break;
                                                                }
                                                                if (closeTabIndex != -1) {
                                                                    this.tabManager.show(closeTabIndex);
                                                                }
                                                                this.addRedrawFlags(Integer.MAX_VALUE);
                                                            } else { // Focus on any Tab
                                                                if (action.equals("focusTab")) {
                                                                    final int type = Integer.parseInt(param);
                                                                    int focusTabIndex = -1;

                                                                    switch (type) {
                                                                        case 0:
                                                                            focusTabIndex = this.tabManager.indexOfType(1);
                                                                            break;

                                                                        case 1:
                                                                            focusTabIndex = this.tabManager.indexOfType(2);
                                                                            break;

                                                                        case 2:
                                                                            focusTabIndex = this.tabManager.indexOfType(8);
                                                                            break;

                                                                        case 3:
                                                                            // Type 3 focuses the last tab; the second switch
                                                                            // below has no case for it.
                                                                            focusTabIndex = this.tabManager.getLastTabIndex();
                                                                            break;

                                                                        default:
                                                                            break;
                                                                    }
                                                                    if (focusTabIndex != -1) {
                                                                        this.tabManager.show(focusTabIndex);
                                                                        this.addRedrawFlags(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    // No such tab yet
                                                                    switch (type) {
                                                                        case 1:
                                                                            this.toggleBookmark();
                                                                            break;

                                                                        case 2:
                                                                            final int tabIndex;
                                                                            // The tab is looked up again, so a type 8 tab opened
                                                                            // in the meantime is focused instead of being
                                                                            // duplicated.
                                                                            if ((tabIndex = this.tabManager.indexOfType(8)) != -1) {
                                                                                this.tabManager.show(tabIndex);
                                                                            } else {
                                                                                this.tabManager.addSlot(8, null, null, true);
                                                                                if (this.roomList.needsRefresh && GatewayThread.sessionActive) {
                                                                                    this.refreshList();
                                                                                }
                                                                                // Setting 19 is saved as 1 only when a new type 8
                                                                                // tab was opened.
                                                                                RmsStorage.saveSetting(19, 1);
                                                                            }
                                                                            this.clearDialogs();
                                                                            this.addRedrawFlags(Integer.MAX_VALUE);
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                } else { // Close Focused on Tab
                                                                    if (action.equals("close")) {
                                                                        this.tabManager.close(this.tabManager.current);
                                                                    } else { // request url in a new window
                                                                        if (action.equals("newBrowser")) {
                                                                            this.requestPage(param, null, true, true, null);
                                                                        } else { // imMenu request
                                                                            if (action.equals("imMenu")) {
                                                                                this.dialogStack.addElement(this.buildBuddyMenu());
                                                                                this.addRedrawFlags(Integer.MAX_VALUE);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Plain links are resolved against helpUrl, so relative links in the markup become
            // full requests.
            command = StringTable.resolveAction(command, helpUrl);
            requestPage(command, null, true, true, loader);
        }
    }

    public final void clearLists() {
        this.listItems.removeAllElements();
        this.contactItems.removeAllElements();
        this.historyItems.removeAllElements();
        this.mainItems.removeAllElements();
        this.pageActionItems.removeAllElements();
        this.bookmarkItems.removeAllElements();
        this.formItems.removeAllElements();
        this.pageItems.removeAllElements();
        this.bottomItems.removeAllElements();
        this.subItems.removeAllElements();
        this.detailItems.removeAllElements();
    }

    /**
     * Joins the given chatroom
     *
     * @param room the chatroom
     * @param seamless when false a dialog is shown first
     */
    public final void joinRoom(String room, boolean seamless) {
        if (!seamless) {
            showDialog(Util.getText(170));
        }

        gateway.joinRoom(room, false);
    }

    private void handleSelectedItem() {
        ListItem item;
        // The selected room list item decides the action by kind. Kind 4 opens its url, 1 toggles its
        // check mark, 2 joins the room named by its label, and 3 opens its url or sends field 0.
        // Other kinds do nothing.
        switch ((item = this.roomList.getRoom(this.roomList.selectedIndex())).kind) {
            default:
                break;

            case 4:
                requestPage(item.url, null, true, true, null);
                break;

            case 1:
                // While the room list needs a refresh and the session has expired, the list is
                // refreshed instead of changing the selection.
                if (this.roomList.needsRefresh && GatewayThread.sessionActive) {
                    refreshList();
                    clearDialogs();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                ListItem row;
                this.roomList.setChecked(!(row = this.roomList.getRoom(this.roomList.selectedIndex())).checked, row);
                // Saved right after the toggle so the stored selection always matches the check
                // marks.
                saveSelection();
                // A pending item is handled once: the flag is cleared, a disabled companion item
                // with the same id is inserted or updated, and value 1 is sent for the id.
                if (item.pending) {
                    item.pending = false;
                    if ((row = this.roomList.findItem(item.id)) == null) {
                        (row = new ListItem(Util.getText(238), 3, item.id, 44, null, null)).enabled = false;
                        this.roomList.insertItem(row, false);
                    } else {
                        row.enabled = false;
                        row.name = StringTable.text(238);
                    }
                    this.gateway.requestRooms(item.id, (byte) 1);
                }
                addRedrawFlags(2);
                break;

            case 2:
                joinRoom(item.name, false);
                break;

            case 3:
                if (this.roomList.needsRefresh && GatewayThread.sessionActive) {
                    refreshList();
                    clearDialogs();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (item.url != null) {
                    requestPage(item.url, null, true, true, null);
                    return;
                }
                synchronized (this.roomList) {
                    ListItem found;
                    // findItemById is expected to find the item; a null result would throw here.
                    // Temporary items are removed, others stay and are disabled.
                    if ((found = this.roomList.findItemById(item.id)).temporary) {
                        this.roomList.removeItem(found.id);
                    }
                    item.enabled = false;
                    item.name = StringTable.text(238);
                    this.gateway.requestRooms(item.id, (byte) 0);
                    addRedrawFlags(2);
                }
                break;
        }
    }

    //Save Selected
    public final void saveSelection() {
        // Builds the ids of all checked items separated by spaces with a trailing space, e.g. ids
        // 4 and 9 give "4 9 ". No checked items gives "".
        Vector items = roomList.getItems();
        String ids = "";
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item.checked) {
                if (ids.length() > 0) {
                    ids = ids + item.id + " ";
                } else {
                    ids = ids + item.id + " ";
                }
            }
        }
        Util.storeSelection(ids);
    }

    /**
     * Uses the MIDP platformRequest to open the device browser using the URI
     *
     * @param command the Url to open
     */
    private void openExternalUrl(String command) {
        try {
            midlet.platformRequest(command);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            // A failed platformRequest is reported as an item with the exception message appended,
            // and the application keeps running.
            addItem(Util.getText(317) + e.getMessage(), currentScreen, Util.getText(120), currentState, 2, -1);
        }
    }

    /**
     * Asks for a new status
     */
    private void showStatusInput() {
        showTextInput(Util.getText(323), Util.getText(162), 320, TextField.ANY, 54);
    }

    public static String readCellId() {
        String cellId = "";
        //Nokia Cell id
        try {
            cellId = System.getProperty("Cell-ID");
            // Each key is tried only while the value is still null, the literal "null", "" or " ",
            // because some devices return such placeholders. The first usable value wins, so the
            // order of keys sets priority.
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("com.nokia.mid.cellid");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("com.nokia.mid.cellID");
            }
            //SonyEricsson Cell id
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("com.sonyericsson.net.cellid");
            }
            //Samsung Cell id
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("com.samsung.cellid");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("com.samsung.cellID");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("com.samsung.cellId");
            }
            //Siemens Cell id
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("com.siemens.cellid");
            }
            //Default/Other Cell id
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("CellID");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("phone.cid");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("phone.cID");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("phone.CellID");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("phone.Cellid");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("phone.Cell-ID");
            }
            if (cellId == null
                    || cellId.equals("null")
                    || cellId.equals("")
                    || cellId.equals(" ")) {
                cellId = System.getProperty("CellID");
            }
        } catch (Exception e) {
        }
        // Never returns null; with no usable property the result is "", or the last placeholder
        // value read.
        if (cellId == null) {
            cellId = "";
        }
        return cellId;
    }

    public static String readLocationArea() {
        String lac = "";
        try {
            lac = System.getProperty("phone.lac");
            if (lac == null
                    || lac.equals("null")
                    || lac.equals("")
                    || lac.equals(" ")) {
                lac = System.getProperty("com.nokia.mid.lac");
            }
            if (lac == null
                    || lac.equals("null")
                    || lac.equals("")
                    || lac.equals(" ")) {
                lac = System.getProperty("com.sonyericsson.net.lac");
            }
            if (lac == null
                    || lac.equals("null")
                    || lac.equals("")
                    || lac.equals(" ")) {
                lac = System.getProperty("com.samsung.cellid");
            }
            if (lac == null
                    || lac.equals("null")
                    || lac.equals("")
                    || lac.equals(" ")) {
                lac = System.getProperty("lac");
            }

            if (lac == null
                    || lac.equals("null")
                    || lac.equals("")
                    || lac.equals(" ")) {
                lac = System.getProperty("LocAreaCode");
            }
            if (lac == null
                    || lac.equals("null")
                    || lac.equals("")
                    || lac.equals(" ")) {
                lac = System.getProperty("locareacode");
            }
        } catch (Exception e) {
        }
        if (lac == null) {
            lac = "";
        }
        return lac;
    }

    public static String readNetworkCode() {
        String networkCode = "";
        //Nokia network code
        try {
            // Always true on entry because the value starts as "". The check only keeps the same
            // form as the later steps.
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                networkCode = System.getProperty("com.nokia.mid.mnc");
            }
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                networkCode = System.getProperty("com.nokia.mid.networkID");
            }
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                networkCode = System.getProperty("com.nokia.mid.networkid");
            }
            //SonyEricsson network code
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                networkCode = System.getProperty("com.sonyericsson.net.cmnc");
            }
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                networkCode = System.getProperty("com.sonyericsson.net.mnc");
            }
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                networkCode = System.getProperty("phone.mnc");
            }
            //Other...
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                networkCode = System.getProperty("mnc");
            }
            if (networkCode == null
                    || networkCode.equals("null")
                    || networkCode.equals("")
                    || networkCode.equals(" ")) {
                // When no property gives a value, falls back to characters 3 and 4 (after the MCC) of
                // readImsi(); an empty IMSI gives "" rather than calling substring on it, which
                // would throw StringIndexOutOfBoundsException. Any other exception here is
                // swallowed by the catch below and the last value is kept.
                networkCode = readImsi().equals("") ? "" : readImsi().substring(3, 5);
            }

        } catch (Exception e) {
        }
        if (networkCode == null) {
            networkCode = "";
        }
        return networkCode;
    }

    public static String readCountryCode() {
        String countryCode = "";
        try {
            countryCode = System.getProperty("phone.mcc");

            //SonyEricsson
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                countryCode = System.getProperty("com.sonyericsson.net.cmcc");
            }
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                countryCode = System.getProperty("com.sonyericsson.net.mcc");
            }
            //Nokia
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                countryCode = System.getProperty("com.nokia.mid.mcc");
            }
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                countryCode = System.getProperty("com.nokia.mid.countrycode");
            }
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                countryCode = System.getProperty("com.nokia.mid.networkID");
            }
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                countryCode = System.getProperty("com.nokia.mid.networkid");
            }
            //Other
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                countryCode = System.getProperty("mcc");
            }
            if (countryCode == null
                    || countryCode.equals("null")
                    || countryCode.equals("")
                    || countryCode.equals(" ")) {
                // Same IMSI fallback as in readNetworkCode, but using its first three characters
                // (the mobile country code). An IMSI shorter than three characters throws; the catch
                // below keeps the last value, which may be null and then becomes "".
                countryCode = readImsi().equals("") ? "" : readImsi().substring(0, 3);
            }
        } catch (Exception e) {
        }
        // Never returns null; "" when nothing usable was found.
        if (countryCode == null) {
            countryCode = "";
        }
        return countryCode;
    }

   // Tries the system properties that different handsets use for the subscriber id.
   private static String readImsi() {
      String imsi = "";

      try {
         imsi = System.getProperty("IMSI");
         // A property can come back as null, the text "null", empty or a single space depending on
         // the handset, so each of these counts as missing and the next name is tried.
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("com.nokia.mid.mobinfo.IMSI");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("com.nokia.mid.imsi");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("phone.imsi");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("imsi");
         }
         if (imsi == null || imsi.equals("null") || imsi.equals("") || imsi.equals(" ")) {
            imsi = System.getProperty("IMSI");
         }
      } catch (Exception e) {
      }

      // This method never returns null, so callers may compare the result directly.
      if (imsi == null) {
         imsi = "";
      }

      return imsi;
   }

   private void checkIn(String query) {
      String url = new StringBuffer(String.valueOf(StringTable.siteUrl("/sites/index.php?c=location&a=checkin&v=midlet&f=", null))).append(query).toString();
      // the cell the phone is in, as the host's system properties give it
      url = url + "&cid=" + readCellId() + "&lac=" + readLocationArea() + "&mnc=" + readNetworkCode() + "&mcc=" + readCountryCode();

      this.requestPage(url, null, true, true, null);
   }

   // About: the name, version and platform the app tells the server, and the build, in a notice.
   private void showAppInfo() {
      this.addItem(userAgent + "\n" + StringTable.format(StringTable.text(420), buildName), -1, StringTable.text(324), currentState, 1, -1);
      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void showInputScreen(String text) {
      this.currentState = 57;
      this.form = new MenuView(StringTable.text(11), 57, text, this.contactList.getHeaders());
      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   public final void selectItem(String reply) {
      // A reply of two characters or fewer is taken to mean no room list. The session is closed
      // and the caption of the first type-0 item of a state-62 form is kept as the room name. A
      // longer reply is expected as "[a,b,...]", and the text between the first "[" and the last
      // character is split on commas.
      if (reply.length() <= 2) {
         this.showForm(1, StringTable.getString(264));
         this.gateway.requestRegistrationForm();
         MenuView form = this.form;

         String roomName = null;
         for (int index = 0; index < form.getItemCount(); ++index) {
            if (form.getItemType(index) == 0 && form.type == 62) {
               Cell cell = (Cell)form.items.elementAt(index);
               roomName = cell.caption;
               break;
            }
         }

         chatRoomName = roomName;
         this.stepTracker.show(6, 3);
      } else {
         this.stepTracker.show(9, 3);
         this.currentState = 62;
         reply = reply.substring(reply.indexOf("[") + 1, reply.length() - 1);
         Vector names = StringTable.split(reply, ",");
         this.form = new MenuView(StringTable.text(247), 62, null, names);
      }

      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void showSettings() {
      this.currentState = 23;
      this.form = new MenuView(StringTable.text(158), 23, null, null);
      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void showProfile() {
      this.currentState = 52;
      this.form = new MenuView(StringTable.text(15), 52, null, this.contactList.getHeaders());
      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void showHome() {
      this.currentState = 1;
      this.form = new MenuView(StringTable.text(372), 1, null, this.contactList.getHeaders());
      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void addEntry(String name, byte code) {
      Record entry = new Record(name, 1, 1, 0);
      if (findItemById(code) != null) {
         entry.setValue(-1, name, code, 0);
         this.tabManager.openChat(entry, codeToKey(code), 1);
      } else {
         entry.setValue(57, name, 0, 0);
         this.tabManager.openChat(entry, 1, 1);
      }

      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   private void toggleBookmark() {
      int slot;
      if ((slot = this.tabManager.indexOfType(2)) != -1) {
         this.tabManager.show(slot);
      } else {
         this.tabManager.addSlot(2, null, null, true);
         this.gateway.sendAlertsTabState((byte)1);
      }

      RmsStorage.saveSetting(17, 1);
      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   public final void requestPage(String url, String postData, boolean replace, boolean reload, PageLoader loader) {
      synchronized(this.tabManager) {
         if (url == null) {
            return;
         }

         // URLs starting with "P" are passed on as they are. All other URLs are normalized first.
         if (!url.startsWith("P")) {
            url = StringTable.normalize(url);
         }

         PageLoader pageLoader = loader;
         int pageIndex;
         if (loader == null) {
            pageIndex = -1;
         } else {
            pageIndex = this.tabManager.indexOfPage(loader);
         }

         if (pageLoader == null) {
            pageLoader = new PageLoader(this, this.gateway);
         }

         // A loader without a slot gets one first. If addSlot refuses, nothing is opened.
         if (pageIndex == -1) {
            if (this.tabManager.addSlot(7, null, pageLoader, replace) == false) {
               return;
            }

            this.tabManager.indexOfPage(pageLoader);
         } else if (replace) {
            this.tabManager.show(pageIndex);
         }

         pageLoader.openPage(url, postData, false, reload);
      }

      this.clearDialogs();
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   public final void flushPending() {
      if (this.tabManager != null) {
         this.tabManager.release();
      }

   }

   public final void dial(String number) {
      try {
         // The MIDlet exits only when the platform says it must close before placing the call. A
         // false result leaves the application running.
         if (!((MIDlet)this.midlet).platformRequest("tel:" + number)) {
            return;
         }

         ((MIDlet)this.midlet).notifyDestroyed();
      } catch (Exception e) {
         this.addItem(StringTable.getString(315), this.currentScreen, StringTable.getString(120), this.currentState, 21, -1);
      }
   }

   private void showCompose() {
      this.currentScreen = 7;
      this.clearDialogs();
      this.clearSoftKeys();
      this.chatInputBox.setString("");
      this.display.setCurrent(this.chatInputBox);
      this.activeCommand = this.submitCommand;
   }

   public final void setCommandVisible(boolean visible, boolean unused) {
      this.chatInputBox.removeCommand(this.textStyleCommand);
      if (visible) {
         this.chatInputBox.addCommand(this.textStyleCommand);
      }

   }

   public static String buildImageUrl(String path) {
      if (path.startsWith("http")) {
         return path;
      } else {
         return new StringBuffer(String.valueOf(RmsStorage.profile.getStringField((short)9))).append(path).append("?w=").append(imageSize).append("&h=").append(imageSize).append("&a=1&c=1").toString();
      }
   }

   public static String buildSizedImageUrl(String path, int width, int height) {
      if (path.startsWith("http")) {
         return path;
      } else {
         return new StringBuffer(String.valueOf(RmsStorage.profile.getStringField((short)9))).append(path).append("?w=").append(width).append("&h=").append(height).append("&a=1&c=1").toString();
      }
   }

   public final void clearAll() {
      StringTable.releaseAll();
      this.contactList.loadGradients();
      this.tabManager.reset();
      this.roomList.clear();
      imageCache.clear();
   }

   public static Image loadImageFromStore(String url, boolean large) {
      RecordStore store = null;
      Image image = null;
      byte[] record = null;
      String stamp = null;
      synchronized(imageCache) {
         if (!imageCache.containsKey(url)) {
            return null;
         }

         // An empty store name marks a URL saved with no data, so a built-in placeholder image is
         // returned instead of opening a store. The identity check relies on the literal "" put by
         // saveImage.
         if (imageCache.get(url) == "") {
            return large ? StringTable.loadImage(132) : Image.createImage(StringTable.loadImage(129), 108, 12, 12, 12, 0);
         }

         try {
            store = RecordStore.openRecordStore(imageCache.get(url).toString(), false);
            record = store.getRecord(1);
            if (record == null) {
               return null;
            }

            image = Image.createImage(record, 0, record.length);
            // Refresh the last-used time, which eviction sorts by.
            stamp = Long.toString((new Date()).getTime());
            // Record 2 holds the last-used time in milliseconds as decimal text. readTimestamp
            // parses it back for eviction order.
            store.setRecord(2, stamp.getBytes(), 0, stamp.getBytes().length);
         } catch (Exception e) {
            return null;
         } finally {
            closeStore(store);
         }

         return image;
      }
   }

   public final boolean saveImage(String path, byte[] data) {
      synchronized(imageCache) {
         String stamp = Long.toString((new Date()).getTime());
         RecordStore store = null;

         String url;
         if (path.startsWith("http")) {
            url = path;
         } else {
            url = buildImageUrl(path);
         }

         String storeName;
         if (data != null) {
            // Each image gets its own store, named from the current millisecond. Record 1 holds
            // the image bytes and record 2 the stamp, the layout loadImageFromStore and
            // readTimestamp expect.
            storeName = new StringBuffer("i").append(stamp).toString();

            try {
               store = RecordStore.openRecordStore(storeName, true);
               store.addRecord(data, 0, data.length);
               store.addRecord(stamp.getBytes(), 0, stamp.length());
            } catch (RecordStoreFullException e) {
               closeStore(store);
               if (imageCache.isEmpty()) {
                  return false;
               }

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               evictOldest();
               return this.saveImage(path, data);
            } catch (Exception e) {
               closeStore(store);

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               return false;
            } finally {
               closeStore(store);
            }

            try {
               // Store "40" indexes saved images as pairs of UTF strings: the URL, then the store
               // name.
               store = RecordStore.openRecordStore("40", true);
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
               DataOutputStream dataStream = new DataOutputStream(byteStream);
               dataStream.writeUTF(url);
               dataStream.writeUTF(storeName);
               dataStream.flush();
               dataStream.close();
               store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            } catch (RecordStoreFullException e) {
               closeStore(store);
               if (imageCache.isEmpty()) {
                  return false;
               }

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               evictOldest();
               return this.saveImage(path, data);
            } catch (Exception e) {
               closeStore(store);

               try {
                  RecordStore.deleteRecordStore(storeName);
               } catch (Exception deleteError) {
               }

               return false;
            } finally {
               closeStore(store);
            }
         } else {
            // A null data array still records the URL, but with an empty store name that
            // loadImageFromStore maps to a placeholder.
            storeName = "";
         }

         imageCache.put(url, storeName);
         storeImage(path, data);
         return true;
      }
   }

   public final void notifyUser(String chatText, String text) {
      // Nothing is sent while message 922 is pending. Chat text takes precedence over plain text.
      if (!this.gateway.hasMessage((short)922)) {
         if (chatText != null) {
            this.gateway.fetchImage(chatText);
         } else {
            this.gateway.fetchImage(text);
         }
      }

   }

   // Drops the older half of the cached images.
   private static void evictOldest() {
      synchronized(imageCache) {
         Vector entries = new Vector();

         String key;
         // Each cache entry is read from its own store and inserted in timestamp order as keys are
         // enumerated, so the vector ends up oldest first. A store whose stamp cannot be read
         // counts as time 0 and sorts to the front.
         for(Enumeration keys = imageCache.keys(); keys.hasMoreElements(); insertSorted(entries, new StoreEntry(key, imageCache.get(key).toString(), readTimestamp(imageCache.get(key).toString())))) {
            key = keys.nextElement().toString();
         }

         // With 7 entries, half is 3, so the 3 least recently used are dropped. A single entry
         // is dropped too, so a full store always frees room.
         int half = Math.max(1, entries.size() / 2);

         for(int index = 0; index < half; ++index) {
            StoreEntry entry = (StoreEntry)entries.elementAt(index);

            try {
               // Deleting the store may fail, for example if it is already gone. The key is still
               // removed so the cache never points at a store that failed to delete.
               RecordStore.deleteRecordStore(entry.path);
            } catch (Exception e) {
            }

            imageCache.remove(entry.key);
         }

         StringTable.compact();
      }
   }

   private static long readTimestamp(String storeName) {
      long timestamp = 0L;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, false);
         String text = new String(store.getRecord(2));
         timestamp = Long.parseLong(text);
      } catch (Exception e) {
      } finally {
         closeStore(store);
      }

      return timestamp;
   }

   // Binary insertion keeping the vector ordered by timestamp, oldest first.
   private static void insertSorted(Vector entries, StoreEntry entry) {
      int low = 0;
      int high = entries.size();
      if (high == 0) {
         entries.insertElementAt(entry, 0);
      } else {
         StoreEntry other = (StoreEntry)entries.elementAt(0);
         // The first and last elements are checked before searching, so the common cases of a new
         // oldest or newest entry skip the binary search.
         if (entry.timestamp < other.timestamp) {
            entries.insertElementAt(entry, 0);
         } else {
            other = (StoreEntry)entries.elementAt(high - 1);
            if (entry.timestamp > other.timestamp) {
               entries.insertElementAt(entry, high);
            } else {
               // Invariant: entries[low] is not newer than entry and entries[high] is not older,
               // so the insert goes right after low. An equal stamp is placed before the first
               // element with that stamp.
               while(high > low + 1) {
                  int middle = low + (high - low) / 2;
                  other = (StoreEntry)entries.elementAt(middle);
                  if (entry.timestamp > other.timestamp) {
                     low = middle;
                  } else {
                     high = middle;
                  }
               }

               entries.insertElementAt(entry, low + 1);
            }
         }
      }
   }

   private void initSession(String userName, String password) {
      this.contactList.initItems();
      this.bottomBox = new StatusBox(this, 5, StringTable.getString(83));
      this.bottomBox.show();
      // A different user name than the stored profile wipes the cached menu stores and stores "43"
      // and "44". The same user only has them rebuilt if loading fails while savedUid is set.
      if (!userName.toLowerCase().equals(RmsStorage.profile.getStringField((short)1))) {
         MenuList.deleteStores();

         try {
            RmsStorage.deleteStore("43");
            RmsStorage.deleteStore("44");
            this.tabManager.clear();
         } catch (Exception e) {
         }
      } else if (savedUid != null && (!this.contactList.loadHeaders() || !this.contactList.loadItems())) {
         MenuList.deleteStores();
         this.contactList.initItems();
      }

      this.emoticonPicker = new IconPicker();
      this.iconPicker = new IconPicker();
      this.pickerHelper = new IconPicker();
      this.recentIds = new Vector();
      this.keysEnabled = true;
      this.tabManager.show(0);
      this.gateway.login(userName, password);
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   public final synchronized void resetSession(boolean reconnect) {
      // This runs at most once per active session. The flag is cleared below, so repeated calls
      // return at once.
      if (!GatewayThread.sessionActive) {
         return;
      }

      if (this.gateway.serverShutdown) {
         ((MIDlet)this.midlet).notifyDestroyed();
      }

      this.closeBusyBox();
      this.clearDialogs();
      this.tabManager.show(this.tabManager.main);
      this.exiting = true;
      GatewayThread.sessionActive = false;
      // The current presence is kept so it can be restored after reconnecting, and 99 is set in
      // the meantime.
      this.lastPresence = this.presence;
      this.presence = 99;
      this.gateway.buddyNames.removeAllElements();
      this.gateway.ignoreNames.removeAllElements();
      this.gateway.releaseConnection();
      this.gateway.retryStage = 1;
      this.gateway.pendingReply = null;
      this.contactList.removeUserItems();
      DisplayManager manager = this.tabManager;
      String message = StringTable.getString(102);
      synchronized(manager.bindings) {
         int count = manager.bindings.size();

         for(int index = 0; index < count; ++index) {
            // Slots 3 to 6 get the disconnect message in red (0xFF0000). Slots 4 and 5 are also
            // marked not ready.
            switch(((Binding)manager.bindings.elementAt(index)).slot) {
            case 3:
               ((Binding)manager.bindings.elementAt(index)).chat.addMessage(2, null, message, null, (short)6, -1, 16711680, null, false, "-1", 0);
               break;
            case 4:
            case 5:
               ((Binding)manager.bindings.elementAt(index)).chat.addMessage(2, null, message, null, (short)6, -1, 16711680, null, false, "-1", 0);
               ((Binding)manager.bindings.elementAt(index)).chat.joined = false;
               break;
            case 6:
               ((Binding)manager.bindings.elementAt(index)).chat.addMessage(2, null, message, null, (short)6, -1, 16711680, null, false, "-1", 0);
            }
         }
      }

      this.roomList.needsRefresh = true;
      manager = this.tabManager;
      synchronized(manager.bindings) {
         int count = manager.bindings.size();
         int index = 0;

         while(true) {
            if (index >= count) {
               break;
            }

            if (((Binding)manager.bindings.elementAt(index)).slot == 7) {
               ((Binding)manager.bindings.elementAt(index)).page.refresh();
            }

            ++index;
         }
      }

      // On reconnect the sender is paused and a one-shot ping is scheduled after waitMillis to try
      // again.
      if (reconnect) {
         this.bottomBox = new StatusBox(this, 5, StringTable.getString(265));
         this.bottomBox.show();
         this.gateway.paused = true;
         this.gateway.pingTimer = new Timer();
         this.gateway.pingTimer.schedule(new PingTask(this.gateway), this.gateway.waitMillis);
      }

      this.gateway.clearQueues();
      this.display.setCurrent(this);
      this.addRedrawFlags(Integer.MAX_VALUE);
   }

   protected final void sizeChanged(int width, int height) {
      // the soft-key row a full-screen canvas paints itself stays off the content, as at the start
      if (Main.fullScreenFlags[0] && !Main.fullScreenFlags[1]) {
         height -= textRowHeight;
         screenHeight = bodyHeight = height;
      }
      if (Main.fullScreenFlags[1]) {
         height -= textRowHeight;
         screenHeight = height;
         bodyHeight = height;
         arrowNavigator.layout(width, height - 60);
      }

      try {
         // Layout is only recomputed when a width was already known and the canvas width has
         // changed. The first call or a height-only change just triggers the redraw in the finally
         // block.
         if (screenWidth != 0 && screenWidth != this.getWidth()) {
            screenWidth = width;
            contentWidth = width;
            screenHeight = height;
            // Content edges sit 4 pixels inside the screen. For example, height 320 with headerHeight
            // 20 gives contentHeight 300 and listViewHeight 296.
            listViewHeight = contentHeight = screenHeight - headerHeight;
            listViewWidth = screenWidth;
            --listViewHeight;
            --listViewWidth;
            --listViewHeight;
            --listViewWidth;
            --listViewHeight;
            --listViewWidth;
            --listViewHeight;
            --listViewWidth;
            this.alertList.width = width - 4;
            this.alertList.height = screenHeight - headerHeight - 4;
            PageLoader.contentWidth = contentWidth - 4 - 4;
            PageLoader.contentHeight = bodyHeight - headerHeight - 4;
            if (this.alertList != null) {
               this.alertList.setMuted(this.picturesOff);
            }

            this.contactList.viewWidth = width - 4;
            this.contactList.viewHeight = contentHeight - 4;
            // Open forms and dialogs are dropped rather than relaid out, so they are rebuilt at
            // the new size.
            if (this.form != null) {
               this.form = null;
            }

            if (this.introForm != null) {
               this.introForm = null;
            }

            if (this.roomList != null) {
               this.roomList.relayout();
            }

            if (this.tabManager != null) {
               this.tabManager.relayoutAll();
               int count = this.tabManager.bindings.size();

               for(int index = 0; index < count; ++index) {
                  // A failed relayout of one binding does not stop the others.
                  try {
                     this.tabManager.relayout(index);
                  } catch (Exception e) {
                  }
               }
            }

            if (this.activeBox != null) {
               this.activeBox.relayout();
               this.bottomBox.relayout();
               return;
            }
         }

      } catch (Exception e) {
      } finally {
         this.addRedrawFlags(Integer.MAX_VALUE);
      }

   }

   public final void vibrate(int duration) {
      try {
         this.display.vibrate(duration);
      } catch (Exception e) {
      }

   }

   public final void cacheImage(int kind, String key, String name, String category, byte[] data) {
      synchronized(this.imageMap) {
         Image image = null;
         Image[] images = null;
         if (name != null) {
            name = name.trim();
         }

         if (this.emoticonTable == null) {
            this.emoticonTable = StringTable.loadTable("allemo");
         }

         ImageSet imageSet;
         // Only keys not yet in the table are decoded and stored. If the table cannot be loaded,
         // nothing is cached.
         if (this.emoticonTable == null || this.emoticonTable.get(key) != null) {
            return;
         }

         // Kinds 0 to 2 are single images, kind 3 is an image list whose first image is shown, and
         // kind 4 is an image with a data block. A decode failure still stores the entry with a
         // null image.
         switch(kind) {
         case 0:
         case 1:
         case 2:
            try {
               image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
            break;
         case 3:
            try {
               images = decodeImages(data);
               if (images != null && images.length > 0 && images[0] != null) {
                  image = images[0];
               }
            } catch (Exception e) {
            }
            break;
         case 4:
            try {
               image = (Image)decodeImageAndStream(data)[0];
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         imageSet = new ImageSet(kind, key, name, category, image, images, data, data);
         this.emoticonTable.put(key, imageSet);
         registerEmoticon(imageSet, false);
      }
   }

   public final boolean isImageCacheEmpty() {
      return StringTable.isEmpty(this.emoticonTable);
   }

   // Reads a count followed by that many length-prefixed images.
   public static Image[] decodeImages(byte[] data) {
      try {
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            // Each image needs at least its 4-byte length prefix, so the count is checked against
            // the remaining bytes divided by 4.
            int count = readBoundedInt(dataStream, 4);
            Image[] images = new Image[count];

            for(int index = 0; index < count; ++index) {
               // Each image length is checked against the bytes still left, one byte per unit.
               byte[] imageData = new byte[readBoundedInt(dataStream, 1)];
               // A single read may return fewer bytes than asked for. A short read leaves the tail
               // of the array zeroed, and createImage then throws, which the catch below turns
               // into null.
               dataStream.read(imageData, 0, imageData.length);
               images[index] = Image.createImage(imageData, 0, imageData.length);
            }

            return images;
         } catch (Exception e) {
            return null;
         } finally {
            if (byteStream != null) {
               byteStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }

         }
      } catch (Throwable thrown) {
         // Anything thrown while closing the streams is passed on through rethrow. Decoding errors
         // inside the inner try return null instead.
         throw rethrow(thrown);
      }
   }

   // Reads a length-prefixed image followed by a length-prefixed data block.
   public static Object[] decodeImageAndStream(byte[] data) {
      try {
         Object[] parts = new Object[2];
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            // The image block and the data block each carry their own checked length, read in that
            // order.
            byte[] block = new byte[readBoundedInt(dataStream, 1)];
            dataStream.read(block, 0, block.length);
            parts[0] = Image.createImage(block, 0, block.length);
            block = new byte[readBoundedInt(dataStream, 1)];
            dataStream.read(block, 0, block.length);
            parts[1] = new ByteArrayInputStream(block);
         } catch (Exception e) {
            // On any decoding failure the whole result is null, never a half-filled array, so
            // callers indexing [0] must handle null.
            return null;
         } finally {
            if (byteStream != null) {
               byteStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }

         }

         return parts;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Reads a count or length that must fit in the bytes still left, each item taking unitSize bytes.
   private static int readBoundedInt(DataInputStream dataStream, int unitSize) throws IOException {
      int value = dataStream.readInt();
      // The count or length must be non-negative and fit in the bytes still unread, so a corrupt
      // or truncated header fails here with an IOException instead of allocating a huge array.
      // With 40 bytes left and unitSize 4, at most 10 items are accepted.
      if (value < 0 || value > dataStream.available() / unitSize) {
         throw new IOException();
      }

      return value;
   }

   public final void putImage(String key, Image image) {
      synchronized(this.imageMap) {
         this.imageMap.put(key, new ImageSet(1, key, null, StringTable.getString(218), image, null, null, null));
         this.emoticonPicker.addEntry(StringTable.text(218), image, key);
      }
   }

    public final boolean clearRecordStores() {
        synchronized (imageMap) {
            imageMap.clear();
            try {
                String storeNames[] = null;
                storeNames = RecordStore.listRecordStores();
                for (int i = 0; i < storeNames.length; i++) {
                    if (storeNames[i].startsWith("e")) {
                        try {
                            RecordStore.deleteRecordStore(storeNames[i]);
                        } catch (Exception exception) {
                        }
                    }
                }

                return true;
            } catch (Exception exception) {
                return false;
            }
        }
    }

    public final ImageSet getEmoticon(String code) {
        synchronized (imageMap) {
            if (!imageMap.containsKey(code)) {
                if (emoticonTable == null) {
                    emoticonTable = StringTable.loadTable("allemo");
                }
                if (emoticonTable != null && emoticonTable.size() > 0) {
                    Object entry;
                    if ((entry = emoticonTable.get(code)) == null) {
                        return null;
                    }
                    if (!(entry instanceof String)) {
                        ImageSet emoticon = (ImageSet) entry;
                        registerEmoticon(emoticon, false);
                        return emoticon;
                    }
                    // an alias entry holds the code of the emoticon it stands for
                    Object target;
                    if ((target = emoticonTable.get(entry)) != null) {
                        ImageSet emoticon = (ImageSet) target;
                        registerEmoticon(emoticon, false);
                        return emoticon;
                    }
                }
                return null;
            }
            if (imageMap.get(code) instanceof String) {
                code = imageMap.get(code).toString();
            }
            return (ImageSet) imageMap.get(code);
        }
    }

    private ImageSet registerEmoticon(ImageSet emoticon, boolean flag) {
        synchronized (imageMap) {
            if (emoticon.image == null && emoticon.frames == null) {
                imageMap.put(emoticon.name, emoticon);
            } else {
                imageMap.put(emoticon.name, emoticon);
                switch (emoticon.frameCount) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        emoticonPicker.addEntry(emoticon.description, emoticon.image, emoticon.name);
                        break;
                    case 3:
                        emoticonPicker.addEntry(emoticon.description, emoticon.frames[0], emoticon.name);
                        break;
                    default:
                        break;
                }
            }
            if (emoticon.path != null) {
                emoticon.path.length();
            }
            // every space-separated alias points to the emoticon's own code
            int end;
            for (int start = 0; emoticon.path != null && start < emoticon.path.length(); start = end + 1) {
                if ((end = emoticon.path.indexOf(" ", start)) == -1) {
                    end = emoticon.path.length();
                }
                if (!emoticon.path.substring(start, end).equals(emoticon.name)) {
                    imageMap.put(emoticon.path.substring(start, end), emoticon.name);
                }
            }
            return emoticon;
        }
    }

    final String collectKeywords(String text, String initial) {
        String collected;
        synchronized (keywords) {
            synchronized (extraKeywords) {
                String result = initial;
                int length = text.length();
                int keywordCount = keywords.size();
                int extraCount = extraKeywords.size();
                for (int pos = 0; pos < length; pos++) {
                    boolean matched = false;
                    int k = 0;
                    while (k < keywordCount) {
                        String word = keywords.elementAt(k).toString();
                        if (!text.startsWith(word, pos)) {
                            k++;
                            continue;
                        }
                        if (result == null) {
                            result = word;
                        } else if (result.indexOf(word) < 0) {
                            result = result.concat(new StringBuffer(" ").append(word).toString());
                        }
                        pos += word.length() - 1;
                        matched = true;
                        break;
                    }
                    if (!matched) {
                        for (int e = 0; e < extraCount; e++) {
                            String word = extraKeywords.elementAt(e).toString();
                            if (text.startsWith(word, pos)) {
                                if (result == null) {
                                    result = word;
                                } else if (result.indexOf(word) < 0) {
                                    result = result.concat(new StringBuffer(" ").append(word).toString());
                                }
                                pos += word.length() - 1;
                                break;
                            }
                        }
                    }
                }
                collected = result;
            }
        }
        return collected;
    }

    public final void rebuildRecentList() {
        iconPicker.clear();
        for (int i = 0; i < recentIds.size(); i++) {
            int id = ((Integer) recentIds.elementAt(i)).intValue();
            iconPicker.addItem(new Icon(id));
        }
    }

    private void rebuildVisibleItems() {
        emoticonPicker.clear();
        for (int i = 0; i < keywords.size(); i++) {
            if (imageMap.containsKey(keywords.elementAt(i).toString())) {
                ImageSet emoticon;
                switch ((emoticon = (ImageSet) imageMap.get(keywords.elementAt(i).toString())).frameCount) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        emoticonPicker.addItem(new Icon(emoticon.description, emoticon.name, emoticon.image));
                        break;
                    case 3:
                        emoticonPicker.addItem(new Icon(emoticon.description, emoticon.name, emoticon.frames[0]));
                        break;
                    default:
                        break;
                }
            } else {
                emoticonPicker.addItem(new Icon(null, keywords.elementAt(i).toString(), null));
            }
        }
    }

    private void loadAudioTypes() {
        String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
        audioTypes = new Vector();
        int length = supportedContentTypes.length;
        for (int i = 0; i < length; i++) {
            if (supportedContentTypes[i].indexOf("audio") >= 0) {
                audioTypes.addElement(supportedContentTypes[i]);
            }
        }
    }

    public final void playSound(byte[] data, String s1) {
        if (soundPlayer == null || soundPlayer.isFinished()) {
            soundPlayer = new SoundPlayer(data);
            soundPlayer.start();
        }
    }

    public final synchronized void wakeUp() {
        try {
            notify();
        } catch (Exception exception) {
        }
    }

    public final void run() {
        while (true) {
            if (this.needsStartup) {

                synchronized (BrowserCanvas.imageCache) {
                    RecordStore recordStore = null;
                    try {
                        recordStore = RecordStore.openRecordStore("40", false);
                        int count = recordStore.getNumRecords();
                        if (count > 0) {
                            RecordEnumeration recordEnumeration = recordStore
                                    .enumerateRecords(null, null, false);
                            while (recordEnumeration.hasNextElement()) {
                                byte record[] = recordEnumeration.nextRecord();
                                ByteArrayInputStream byteStream = new ByteArrayInputStream(
                                        record);
                                DataInputStream dataStream;
                                String url = (dataStream = new DataInputStream(
                                        byteStream)).readUTF();
                                String storeName = dataStream.readUTF();
                                BrowserCanvas.imageCache.put(url, storeName);
                                dataStream.close();
                                byteStream.close();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        closeStore(recordStore);
                    }
                }
                BrowserCanvas.avatarWidth = BrowserCanvas.avatarHeight = (textRowHeight + 1) << 1;
                if (BrowserCanvas.avatarWidth > 20) {
                    BrowserCanvas.avatarWidth = BrowserCanvas.avatarHeight = 20;
                }
                try {
                    BrowserCanvas.avatarImage = Image.createImage("/default-avatar.png");
                    if (avatarImage.getWidth() != avatarWidth || avatarImage.getHeight() != avatarHeight) {
                        avatarImage = StringTable.scaleImage(avatarImage,
                                avatarWidth, avatarHeight);
                    }
                } catch (Exception exception) {
                }
                savedUid = RmsStorage
                        .readRecordString(1);
                savedSessionId = RmsStorage
                        .readRecordString(2);
                pictureCacheSetting = RmsStorage.getSettingOrDefault(11);
                animateOn = RmsStorage
                        .getSettingOrDefault(25) == 1;
                picturesOff = RmsStorage
                        .getSettingOrDefault(18) == 1;
                contactList = new MenuList(this);
                contactList.start();
                contactList.showHidden = RmsStorage
                        .getSettingOrDefault(20) == 1;
                tabManager = new DisplayManager(this, contactList);
                tabManager.start();
                System.gc();
                roomList = new RoomList(this);
                alertList = new AlertList(this);
                alertList.start();

                chatInputBox = new TextBox(
                        StringTable.text(343), "", 320,
                        TextField.ANY);
                inputBox = new TextBox("", "",
                        320, TextField.ANY);
                removeCommands();
                setCommandListener(this);
                chatInputBox.setCommandListener(this);
                inputBox.setCommandListener(this);
                gateway = new GatewayThread(this,
                        midlet, contactList, tabManager);
                gateway.start();
                if (RmsStorage.profile.getStringField((short) 1).length() > 0
                        && RmsStorage.readStringRecord("25") != null) {
                    showLoginForm();
                    if (RmsStorage.profile
                            .getIntField((short) 5).intValue() == 1
                            && RmsStorage.profile
                            .getIntField((short) 8).intValue() == 1
                            && RmsStorage.profile.getStringField(
                            (short) 1).length() > 0
                            && RmsStorage.profile.getStringField(
                            (short) 2).length() > 0) {
                        if (RmsStorage.profile
                                .getIntField((short) 7).intValue() != 1) {
                            lastPresence = 1;
                        }
                        initSession(
                                RmsStorage.profile.getStringField((short) 1),
                                RmsStorage.profile.getStringField((short) 2));
                    }
                } else {
                    formShown = true;
                    introForm = new MenuView(
                            StringTable.text(193),
                            49, null, null);
                    currentState = 49;
                    stepTracker.show(1, 0);
                }
                this.pageCache = new Hashtable();
                System.gc();
                closeBusyBox();
                needsStartup = false;
                addRedrawFlags(0x7fffffff);
            } else if (probingCamera) {
                if (probeStep <= 8) {
                    captureSnapshot(probeStep);
                    probeStep++;
                    synchronized (activeBox) {
                        activeBox.setStatus((new StringBuffer(String
                                .valueOf(StringTable.text(238))))
                                .append(probeStep * 10).append("%").toString());
                    }
                } else {
                    probingCamera = false;
                    RmsStorage.saveSetting(9, 1);
                    closeBusyBox();
                    buildCameraMenu();
                    addRedrawFlags(0x7fffffff);
                }
                repaint();
            } else if (needsRefresh) {
                synchronized (this) {
                    needsRefresh = false;
                }
                addRedrawFlags(0x7fffffff);
            } else if (clearingEmoticons) {
                clearingEmoticons = false;
                StringTable.reset();
                clearRecordStores();
                imageMap.clear();
                emoticonPicker = new IconPicker();
                rebuildVisibleItems();
                clearAll();
                closeBusyBox();
            } else {
                if (locked && !paused) {
                    blinkPhase = !blinkPhase;
                    addRedrawFlags(1);
                    try {
                        Thread.sleep(750L);
                    } catch (Exception exception) {
                    }
                    continue;
                }
                if (!locked && paused) {
                    if (currentState == 6) {
                        synchronized (this) {
                            try {
                                Thread.sleep(250L);
                            } catch (Exception exception) {
                            }
                        }
                        addRedrawFlags(2);
                    } else {
                        idleCounter = 0;
                        paused = false;
                    }
                    continue;
                }
                if (locked && paused) {
                    if (currentState == 6) {
                        try {
                            Thread.sleep(250L);
                        } catch (Exception exception) {
                        }
                        if (idleCounter == 2) {
                            blinkPhase = !blinkPhase;
                            idleCounter = 0;
                            addRedrawFlags(0x7fffffff);
                        } else {
                            idleCounter++;
                            addRedrawFlags(2);
                        }
                    } else {
                        idleCounter = 0;
                        paused = false;
                    }
                } else {
                    synchronized (this) {
                        try {
                            wait(30000L);
                        } catch (Exception exception) {
                        }
                    }
                }
            }
        }
    }

    public static boolean hasImage(String name) {
        synchronized (avatarImages) {
            return avatarImages.containsKey(name);
        }
    }

    public static Image getImage(String name) {
        synchronized (avatarImages) {
            return (Image) avatarImages.get(name);
        }
    }

    public final synchronized boolean requestImage(String name) {
        if (pendingAvatars.get(name) == null) {
            gateway.requestAvatar(name, avatarWidth,
                    avatarHeight);

            pendingAvatars.put(name, "");
            return true;
        }
        return false;
    }

    public final synchronized void storeImage(String name, byte data[]) {
        synchronized (avatarImages) {
            pendingAvatars.remove(name);
            try {
                Image image = Image.createImage(data, 0, data.length);
                if (!avatarImages.isEmpty() && avatarImages.containsKey(name)) {
                    avatarImages.remove(name);
                }
                avatarImages.put(name, image);
            } catch (Exception exception) {
            }
        }
    }

    private boolean handleSoftKey(int state) {
        if (state == 15) {
            currentState = 15;
            clearDialogs();
            clearCommands();
            closeStatusStrip();
            closeBusyBox();
            return true;
        } else {
            currentState = fallbackState;
            return true;
        }
    }

    public static int keyToCode(int i) {
        switch (i) {
            default:
                break;

            case 1:
                return 1;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            Enumeration enumeration = null;
            for (enumeration = buddyTable.elements(); enumeration
                    .hasMoreElements(); ) {
                ImService service;
                if ((service = (ImService) enumeration.nextElement())
                        .imType == i) {
                    return service.kind;
                }
            }

        }
        return -1;
    }

    public static int codeToKey(int i) {
        switch (i) {
            default:
                break;

            case 1:
                return 1;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            Enumeration enumeration = null;
            for (enumeration = buddyTable.elements(); enumeration
                    .hasMoreElements(); ) {
                ImService service;
                if ((service = (ImService) enumeration.nextElement())
                        .kind == i) {
                    return service.imType;
                }
            }

        }
        return -1;
    }

    public static String[] getItemNames() {
        Enumeration enumeration = null;
        String names[] = null;
        if (buddyTable == null || buddyTable.isEmpty()) {
            return names;
        }
        enumeration = buddyTable.elements();
        int i = 0;
        names = new String[buddyTable.size()];
        for (; enumeration.hasMoreElements(); i++) {
            names[i] = ((ImService) enumeration.nextElement()).text;
        }

        return names;
    }

    private static int[] getItemIds() {
        Enumeration enumeration = null;
        int ids[] = null;
        if (buddyTable == null || buddyTable.isEmpty()) {
            return ids;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            enumeration = buddyTable.keys();
            int i = 0;
            ids = new int[buddyTable.size()];
            for (; enumeration.hasMoreElements(); i++) {
                ids[i] = Integer.parseInt(enumeration.nextElement().toString());
            }

        }
        return ids;
    }

    private static int findItemIdByName(String name) {
        Enumeration enumeration = null;
        if (buddyTable == null || buddyTable.isEmpty()) {
            return -1;
        }
        for (enumeration = buddyTable.elements(); enumeration
                .hasMoreElements(); ) {
            ImService service;
            if ((service = (ImService) enumeration.nextElement()).text == name) {
                return service.kind;
            }
        }

        return -1;
    }

    private static Vector getActiveItemIds() {
        Enumeration enumeration = null;
        Vector ids = new Vector();
        if (buddyTable == null || buddyTable.isEmpty()) {
            return ids;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            enumeration = buddyTable.elements();
            while (enumeration.hasMoreElements()) {
                ImService service;
                if ((service = (ImService) enumeration.nextElement()).state == 1) {
                    ids.addElement(String.valueOf(service.imType));
                }
            }
        }
        return ids;
    }

    public static void replaceItem(int id, ImService service) {
        if (buddyTable == null || buddyTable.isEmpty()) {
            return;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            buddyTable.remove(String.valueOf(id));
            buddyTable.put(String.valueOf(service.kind), service);
        }
    }

    public static SettingsPacket loadSettings(int id) {
        return readSettingsRecord(id);
    }

    public static boolean applyItemImages(SettingsPacket packet) {
        if (packet.getByteField((short) 1) != null) {
            byte id = packet.getByteField((short) 1).byteValue();
            byte imageData[] = packet.getBytesField((short) 2);
            byte unusedImageData[] = packet.getBytesField((short) 3);
            byte disabledImageData[] = packet.getBytesField((short) 4);
            byte activeImageData[] = packet.getBytesField((short) 5);
            byte pressedImageData[] = packet.getBytesField((short) 6);
            ImService service;
            if ((imageData != null || unusedImageData != null || disabledImageData != null
                    || activeImageData != null || pressedImageData != null)
                    && (service = findItemById(id)) != null) {
                if (imageData != null) {
                    try {
                        service.image = Image.createImage(
                                imageData, 0, imageData.length);
                    } catch (Exception exception) {
                    }
                }
                if (unusedImageData != null) {
                    try {
                        Image.createImage(unusedImageData, 0,
                                unusedImageData.length);
                    } catch (Exception exception) {
                    }
                }
                if (disabledImageData != null) {
                    try {
                        service.disabledImage = Image.createImage(
                                disabledImageData, 0, disabledImageData.length);
                    } catch (Exception exception) {
                    }
                }
                if (activeImageData != null) {
                    try {
                        service.activeImage = Image.createImage(
                                activeImageData, 0, activeImageData.length);
                    } catch (Exception exception) {
                    }
                }
                if (pressedImageData != null) {
                    try {
                        service.pressedImage = Image.createImage(
                                pressedImageData, 0, pressedImageData.length);
                    } catch (Exception exception) {
                    }
                }
                replaceItem(id, service);
                return true;
            }
        }
        return false;
    }

    private static SettingsPacket readSettingsRecord(int id) {
        RecordStore recordStore = null;
        SettingsPacket packet = null;
        try {
            recordStore = RecordStore.openRecordStore("52", true);
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore
                        .enumerateRecords(null, null, false);
                while (recordEnumeration.hasNextElement()) {
                    (packet = new SettingsPacket()).readFrom(new ByteArrayInputStream(
                            recordEnumeration.nextRecord()));
                    if (packet.getByteField((short) 1) != null
                            && packet.getByteField(
                            (short) 1).byteValue() == id) {
                        return packet;
                    }
                    packet = null;
                }
            }
        } catch (Exception exception) {
        } finally {
            closeStore(recordStore);
        }
        return packet;
    }

    public static synchronized void saveSettingsRecord(SettingsPacket packet) {
        synchronized (buddyTable) {
            RecordStore recordStore = null;
            try {
                byte id = -1;
                if (packet.getByteField((short) 1) != null) {
                    id = packet.getByteField(
                            (short) 1).byteValue();
                }
                if (id >= 0) {
                    recordStore = RecordStore.openRecordStore("52",
                            true);
                    if (readSettingsRecord(id) == null) {
                        byte data[] = packet.toBytes();
                        recordStore.addRecord(data, 0, data.length);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                closeStore(recordStore);
            }
        }

    }

    public static ImService findItemById(int id) {
        if (buddyTable != null && !buddyTable.isEmpty()) {
            ImService service;
            return (service = (ImService) buddyTable.get(String
                    .valueOf(id)));
        } else {
            return null;
        }
    }

    public static int countItemsOfType(int accountState) {
        int count = 0;
        if (buddyTable != null && !buddyTable.isEmpty()) {
            Enumeration enumeration = buddyTable.elements();
            while (enumeration.hasMoreElements()) {
                if (((ImService) enumeration
                        .nextElement()).accountState == accountState) {
                    count++;
                }
            }

            return count;
        }
        return count;
    }

    private synchronized boolean isEnteredWord(String word) {
        for (int i = 0; i < searchTerms.size(); i++) {
            if (searchTerms.elementAt(i).toString() == word) {
                return true;
            }
        }
        return false;
    }

    public final void resetIdleTimer() {
        while (true) {
            try {
                if (idleTimer != null) {
                    idleTimer.cancel();
                    idleTimer = null;
                }
                timerTick = 0;
                idleTimer = new Timer();
                idleTimer.schedule(new IdleTimerTask(this), 300000L);
                return;
            } catch (Exception exception) {
            }
        }
    }

    public void onChange(int action, int keyCode) {
        if (action == 0) {
            keyPressed(keyCode);
        } else if (action == 1) {
            keyReleased(keyCode);
        } else if (action == 2) {
            keyRepeated(keyCode);
        }
    }

    public void pointerPressed(int x, int y) {
        // a tap on the command bar acts as the left or right soft key
        if (y > screenHeight) {
            if (x < screenWidth / 2) {
                keyPressed(-6);
            } else {
                keyPressed(-7);
            }
        }
        if (Main.fullScreenFlags[1]) {
            arrowNavigator.pressAt(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        if (Main.fullScreenFlags[1]) {
            arrowNavigator.dragTo(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        if (Main.fullScreenFlags[1]) {
            arrowNavigator.release(x, y);
        }
    }

   /**
    * Passes on what the stream closing in decodeImages/decodeImageAndStream threw: unchecked
    * exceptions and errors as they are, anything else wrapped (CLDC has no exception cause).
    */
   private static RuntimeException rethrow(Throwable thrown) {
      if(thrown instanceof Error) {
         throw (Error)thrown;
      }
      return thrown instanceof RuntimeException ? (RuntimeException)thrown : new RuntimeException(thrown.toString());
   }

   /**
    * Clears the mark of the selected rooms-list entry and stores the remaining selection; the
    * counterpart of menu text 77, which sets the mark.
    */
   private void deleteSelected() {
      this.roomList.setChecked(false, this.roomList.getRoom(this.roomList.selectedIndex()));
      saveSelection();
   }

   /**
    * Starts the sign-up over: forgets the chosen name and drops the current form, so that paint
    * builds a fresh form for the new state.
    */
   private void resetForm() {
      chatRoomName = null;
      this.form = null;
   }
}
