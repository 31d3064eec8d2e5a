package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BrowserCanvas extends Canvas
    implements IntCallback, Runnable, CommandListener {
  public static String appTitle;
  public static int connectionMode;
  public static String statusText;
  public static int displayMode;
  public static boolean connected;
  public static SettingsPacket activeProfile;
  public static Image logoImage;
  public static Image backgroundImage;
  public static String nickname;
  public static String statusMessage;
  public static Hashtable imageCache;
  public static int selectedIndex;
  public static int itemCount;
  public static String deviceModel;
  public static int cameraMode;
  public static String draftText;
  public static byte commandCode;
  public static int currentState;
  public static String fallbackUrl;
  private static String cachedToken;
  private static Vector enteredWords;
  private static int retryCount;
  public static  boolean busy;
  public DisplayManager flowState;
  public GatewayThread commandSender;
  public PrivacySettings bannerPanel;
  public Display display;
  public boolean dirtyFlag;
  public boolean animateOn;
  public Vector contactItems;
  public ScreenState activeBox;
  public ScreenState bottomBox;
  public Vector errorItems;
  public int pendingAction;
  private Command backCommand2;
  private Command addCommand;
  private Command cancelCommand;
  private Command closeCommand;
  private Command clearCommand;
  private Command editCommand;
  private Command doneCommand;
  private Command refreshCommand;
  private Command startCommand;
  private Command okCommand;
  private Command altPrevCommand;
  private Command acceptCommand;
  private Command declineCommand;
  private Command editCommand2;
  private Command attachCommand;
  private Command extraCommand;
  private Command altBackCommand;
  private Command joinCommand;
  private Command infoCommand;
  private Vector keywords;
  private Vector extraKeywords;
  private TextBox inputBox;
  private boolean awaitingInput;
  public static int currentScreen;
  public static Hashtable buddyTable;
  public DisplayHelper alertHandler;
  public static ArrowNavigator mediaPlayer;
  public static String defaultUserAgent = ResourceDecoder.decode("0Mc\\a]f".getBytes()) +
      " " + ResourceDecoder.decode("5Qcm".getBytes());

  private void clearCommands() {
    removeCommand(closeCommand);
    removeCommand(addCommand);
    removeCommand(backCommand2);
    removeCommand(editCommand);
    removeCommand(clearCommand);
    removeCommand(doneCommand);
    removeCommand(cancelCommand);
    removeCommand(startCommand);
    removeCommand(okCommand);
    removeCommand(altPrevCommand);
    removeCommand(attachCommand);
    removeCommand(editCommand2);
    removeCommand(acceptCommand);
    removeCommand(declineCommand);
    removeCommand(extraCommand);
    removeCommand(altBackCommand);
    removeCommand(joinCommand);
    removeCommand(refreshCommand);
    removeCommand(infoCommand);
    clearSoftKeys();
  }

  public final void setLabels(String primary, String secondary) {
    synchronized (keywords) {
      keywords.removeAllElements();
      if (primary != null) {
        keywords = StringTable.split(primary.trim(), " ");
      }
    }
    synchronized (extraKeywords) {
      extraKeywords.removeAllElements();
      if (secondary != null) {
        extraKeywords = StringTable.split(secondary.trim(), " ");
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
          if (deviceModel.indexOf("EricssonW300c") >= 0) {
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
        catch (Exception ex1) {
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
        catch (Exception ex1) {}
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
    dialog.order = -1;
    dialog.setText(text);
    errorItems.addElement(dialog);
  }

  public final void addItemWithImage(String text, int screen, String label, int state,
                                 int kind, int order, Image image) {
    currentScreen = screen;
    currentState = state;
    AlertDialog dialog = new AlertDialog(kind, label, image);
    dialog.order = order;
    dialog.setText(text);
    errorItems.addElement(dialog);
  }

  private synchronized void showForm(int formType, String text) {
    activeBox = new ScreenState(this, formType, text);
    display.setCurrent(this);
    if (formType == 4) {
      addRedrawFlags(16);
    } else {
      addRedrawFlags(2147483647);
    }
    activeBox.show();
  }

  private synchronized void showDialog(String text) {
    activeBox = new ScreenState(this, 3, text);
    activeBox.show();
    addRedrawFlags(2147483647);
  }

  public final synchronized void showAlert(String text) {
    bottomBox = new ScreenState(this, 5, text);
    bottomBox.show();
  }

  public final void onPause() {}

  public final  synchronized void handleBack(int level) {
    if (level == 0 && RmsStorage.getSetting(10) == 2 && connectionMode == 1) {
      addItem(StringTable.getString(354), 20, StringTable.getString(152), currentState, 1, -1);
      return;
    }
    if (level <= 1 && connected == false) {
      alertHandler.setState(7, 4);
      currentState = 41;
      awaitingInput = false;
      BrowserCanvas canvas = this;
      return;
    }
    if (level <= 2 && (draftText != null || fallbackUrl != null)) {
      alertHandler.setState(-1, -1);
      if (commandCode == 1) {
        addItem(draftText, 14, StringTable.getString(21), currentState, 1, -1);
        busy = false;
        return;
      }
      currentScreen = 14;
      requestPage(fallbackUrl, null, false, true, null);
      return;
    }
    if (level <= 3) {
      alertHandler.setState(-1, -1);
      clearDialogs();
      pendingAction = 1;
      updateState();
    }
  }

  public final synchronized boolean hasItem(int type) {
    Vector configs;
    if ( (configs = RmsStorage.getProfiles()) == null || configs.size() <= 0) {
      return false;
    }
    int count = configs.size();
    for (int i = 0; i < count; ++i) {
      int configType = ( (SettingsPacket) configs.elementAt(i)).getInteger( (short) 1).intValue();
      int enabled = ( (SettingsPacket) configs.elementAt(i)).getInteger( (short) 2).intValue();
      if (configType == type) {
        if (enabled == 1) {
          commandSender.sendSlot( (short) 206, type, 1, false);
        }
        return true;
      }
    }
    return false;
  }

  public final synchronized void updateState() {
    Vector configs;
    boolean checking = false;
    if ( (configs = RmsStorage.getProfiles()) == null || configs.size() <= 0) {
      Enumeration items = buddyTable.elements();
      while (items.hasMoreElements()) {
        Token item = null;
        if ( (item = (Token) items.nextElement()).height == 2) {
          int action = RmsStorage.getFlag(item.kind);
          if (action == 1) {
            commandSender.sendSlot( (short) 206, item.kind, 1, false);
            checking = true;
          }
        }
      }
    }
    else {
      int count = configs.size();
      for (int i = 0; i < count; ++i) {
        int configType = ( (SettingsPacket) configs.elementAt(i)).getInteger( (short) 1).intValue();
        int enabled = ( (SettingsPacket) configs.elementAt(i)).getInteger( (short) 2).intValue();
        if (enabled == 1) {
          Token item = null;
          item = findItemById(configType);
          if (item != null && (item.height == 2 || item.height == 1)) {
            checking = true;
            commandSender.sendSlot( (short) 206, configType, 1, false);
          }
        }
      }
    }
    if (checking) {
      pendingAction = 4;
    }
  }

  public final  void handlePointer(int x, int y) {
    flowState.onPointer(x, y);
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
    cachedToken = null;
  }

  public final synchronized void clearPending() {
    enteredWords.removeAllElements();
  }

  public final synchronized void setHint(String hint, int kind) {
    if (cachedToken == null && GatewayThread.sessionActive) {
      cachedToken = hint;
      commandSender.sendAvatarRequest(hint, kind);
    }
  }

  private static boolean hasText(TextBox box) {
    if (box.getString() == null || box.getString().length() <= 0) {
      return false;
    }
    return true;
  }

  public final void refreshList() {
    commandSender.removeMessages( (short) 713);
    commandSender.removeMessages( (short) 716);
    Vector contacts;
    if ( (contacts = bannerPanel.getContacts()) != null) {
      for (int i = 0; i < contacts.size(); i++) {
         commandSender.sendContactUpdate( ( (ListItem) contacts
                                          .elementAt(i)).id, (byte) 1);
       }
    }
  }


}
