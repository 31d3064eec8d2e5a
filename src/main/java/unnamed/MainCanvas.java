package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import main.Main;

// Main canvas of the app: start-up sequence, main loop, emoticon and avatar caches,
// stored item settings and key/pointer dispatch.
public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {
    public static String hostName;
    public static int displayMode;
    public static String dataPath;
    public static int screenWidth;
    public static int commandBarTop;
    public static int screenHeight;
    public static boolean initialized;
    public static SettingsPacket currentPacket;
    public static SettingsPacket pendingPacket;
    public static Image iconImage;
    public static Image backgroundImage;
    public static String statusMessage;
    public static String titleText;
    public static Hashtable imageCache;
    private static Hashtable avatarImages;
    private static Hashtable pendingAvatars;
    public static int scrollX;
    public static int scrollY;
    public static int pageIndex;
    public static int pageCount;
    public static int avatarLevel;
    public static int lineHeight;
    public static int fontHeight;
    private static boolean cacheLoaded;
    public static int currentState;
    private static Vector enteredWords;
    private static int pendingCount;
    public static boolean connected;
    public static boolean paused;
    private static int idleCounter;
    public static String errorText;
    public static String infoText;
    public DisplayManager flowState;
    public MenuList dataStore;
    public int cacheSize;
    public GatewayThread commandSender;
    public AlertSettings alertSettings;
    public PrivacySettings bannerPanel;
    public boolean hasMenu;
    public boolean animateOn;
    private boolean isWideBrowser;
    public boolean blinkPhase;
    public MenuView errorMenu;
    private Vector audioTypes;
    public int lastPresence;
    public Hashtable imageMap;
    public Vector contactItems;
    public Vector mainItems;
    public Vector formItems;
    public Vector detailItems;
    public Vector favouriteIds;
    public InputHelper batch;
    private InputHelper recentList;
    private SoundPlayer soundPlayer;
    public ScreenState activeBox;
    public Vector recentIds;
    private Main midlet;
    private Vector keywords;
    private Vector extraKeywords;
    private boolean needsStartup;
    private boolean needsLoading;
    private boolean needsRefresh;
    private boolean closingFlag;
    private int loadStep;
    private TextBox inputBox;
    private TextBox chatInputBox;
    public static int avatarHeight;
    public static int avatarWidth;
    public static Image avatarImage;
    public static Hashtable buddyTable;
    public static int fallbackState;
    private Hashtable emoticonTable;
    public static byte timerTick;
    private Timer idleTimer;
    public DisplayHelper alerter;
    public Hashtable pageCache;
    public static ArrowNavigator mediaPlayer;

    public final boolean clearRecordStores() {
        synchronized (imageMap) {
            imageMap.clear();
            try {
                String as[] = null;
                as = RecordStore.listRecordStores();
                for (int i = 0; i < as.length; i++) {
                    if (as[i].startsWith("e")) {
                        try {
                            RecordStore.deleteRecordStore(as[i].toString());
                        } catch (Exception exception1) {
                        }
                    }
                }

                return true;
            } catch (Exception exception) {
                return false;
            }
        }
    }

    public final ImageSet getEmoticon(String s1) {
        synchronized (imageMap) {
            if (!imageMap.containsKey(s1)) {
                if (emoticonTable == null) {
                    emoticonTable = StringTable.loadTable("allemo");
                }
                if (emoticonTable != null && emoticonTable.size() > 0) {
                    Object entry;
                    if ((entry = emoticonTable.get(s1)) == null) {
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
            if (imageMap.get(s1) instanceof String) {
                s1 = imageMap.get(s1).toString();
            }
            return (ImageSet) imageMap.get(s1);
        }
    }

    private ImageSet registerEmoticon(ImageSet emoticon, boolean flag) {
        synchronized (imageMap) {
            if (emoticon.image == null && emoticon.frames == null) {
                imageMap.put(emoticon.code, emoticon);
            } else {
                imageMap.put(emoticon.code, emoticon);
                switch (emoticon.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        batch.addEntry(emoticon.label, emoticon.image, emoticon.code);
                        break;
                    case 3:
                        batch.addEntry(emoticon.label, emoticon.frames[0], emoticon.code);
                        break;
                    default:
                        break;
                }
            }
            if (emoticon.aliases != null) {
                emoticon.aliases.length();
            }
            // every space-separated alias points to the emoticon's own code
            int end;
            for (int start = 0; start < emoticon.aliases.length(); start = end + 1) {
                if ((end = emoticon.aliases.indexOf(" ", start)) == -1) {
                    end = emoticon.aliases.length();
                }
                if (!emoticon.aliases.substring(start, end).equals(emoticon.code)) {
                    imageMap.put(emoticon.aliases.substring(start, end), emoticon.code);
                }
            }
            return emoticon;
        }
    }

    private String collectKeywords(String text, String initial) {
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
        recentList.clear();
        for (int i = 0; i < recentIds.size(); i++) {
            int id = ((Integer) recentIds.elementAt(i)).intValue();
            recentList.addItem(new Icon(id));
        }
    }

    private void rebuildVisibleItems() {
        batch.clear();
        for (int i = 0; i < keywords.size(); i++) {
            if (imageMap.containsKey(keywords.elementAt(i).toString())) {
                ImageSet emoticon;
                switch ((emoticon = (ImageSet) imageMap.get(keywords.elementAt(i).toString())).type) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        batch.addItem(new Icon(emoticon.label, emoticon.code, emoticon.image));
                        break;
                    case 3:
                        batch.addItem(new Icon(emoticon.label, emoticon.code, emoticon.frames[0]));
                        break;
                    default:
                        break;
                }
            } else {
                batch.addItem(new Icon(null, keywords.elementAt(i).toString(), null));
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
            soundPlayer.play();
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
                        int i = recordStore.getNumRecords();
                        if (i > 0) {
                            RecordEnumeration recordEnumeration = recordStore
                                    .enumerateRecords(null, null, false);
                            while (recordEnumeration.hasNextElement()) {
                                byte abyte0[] = recordEnumeration.nextRecord();
                                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                                        abyte0);
                                DataInputStream datainputstream;
                                String s2 = (datainputstream = new DataInputStream(
                                        bytearrayinputstream)).readUTF();
                                String s3 = datainputstream.readUTF();
                                BrowserCanvas.imageCache.put(s2, s3);
                                datainputstream.close();
                                bytearrayinputstream.close();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        closeStore(recordStore);
                    }
                }
                BrowserCanvas.avatarWidth = BrowserCanvas.avatarHeight = (avatarLevel + 1) << 1;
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
                errorText = RmsStorage
                        .readRecordString(1);
                infoText = RmsStorage
                        .readRecordString(2);
                cacheSize = RmsStorage.getSettingOrDefault(11);
                animateOn = RmsStorage
                        .getSettingOrDefault(25) == 1;
                hasMenu = RmsStorage
                        .getSettingOrDefault(18) == 1;
                dataStore = new MenuList(this);
                dataStore.start();
                dataStore.showHidden = RmsStorage
                        .getSettingOrDefault(20) == 1;
                flowState = new DisplayManager(this, dataStore);
                flowState.start();
                System.gc();
                bannerPanel = new PrivacySettings(this);
                alertSettings = new AlertSettings(this);
                alertSettings.start();

                chatInputBox = new TextBox(
                        StringTable.getString(343), "", 320,
                        0);
                inputBox = new TextBox("", "",
                        320, 0);
                removeCommands();
                setCommandListener(this);
                chatInputBox.setCommandListener(this);
                inputBox.setCommandListener(this);
                commandSender = new GatewayThread(this,
                        midlet, dataStore, flowState);
                commandSender.start();
                if (RmsStorage.profile.getStringField((short) 1).length() > 0
                        && RmsStorage.readStringRecord("25") != null) {
                    buildMainMenu2();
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
                    isWideBrowser = true;
                    errorMenu = new MenuView(
                            StringTable.getString(193),
                            49, null, null);
                    currentState = 49;
                    alerter.show(1, 0);
                }
                this.pageCache = new Hashtable();
                System.gc();
                closeFirstMenu();
                needsStartup = false;
                addRedrawFlags(0x7fffffff);
            } else if (needsLoading) {
                if (loadStep <= 8) {
                    captureSnapshot(loadStep);
                    loadStep++;
                    synchronized (activeBox) {
                        activeBox.setStatus((new StringBuffer(String
                                .valueOf(StringTable.getString(238))))
                                .append(loadStep * 10).append("%").toString());
                    }
                } else {
                    needsLoading = false;
                    RmsStorage.saveSetting(9, 1);
                    closeFirstMenu();
                    buildConfirmMenu();
                    addRedrawFlags(0x7fffffff);
                }
                repaint();
            } else if (needsRefresh) {
                synchronized (this) {
                    needsRefresh = false;
                }
                addRedrawFlags(0x7fffffff);
            } else if (closingFlag) {
                closingFlag = false;
                StringTable.reset();
                clearRecordStores();
                imageMap.clear();
                batch = new InputHelper();
                rebuildVisibleItems();
                reloadItems();
            } else {
                if (cacheLoaded && !paused) {
                    blinkPhase = !blinkPhase;
                    addRedrawFlags(1);
                    try {
                        Thread.sleep(750L);
                    } catch (Exception exception1) {
                    }
                    continue;
                }
                if (!cacheLoaded && paused) {
                    if (currentState == 6) {
                        synchronized (this) {
                            try {
                                Thread.sleep(250L);
                            } catch (Exception exception2) {
                            }
                        }
                        addRedrawFlags(2);
                    } else {
                        idleCounter = 0;
                        paused = false;
                    }
                    continue;
                }
                if (cacheLoaded && paused) {
                    if (currentState == 6) {
                        try {
                            Thread.sleep(250L);
                        } catch (Exception exception3) {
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
                        } catch (Exception exception4) {
                        }
                    }
                }
            }
        }
    }

    public static boolean hasImage(String s1) {
        synchronized (avatarImages) {
            return avatarImages.containsKey(s1);
        }
    }

    public static Image getImage(String s1) {
        synchronized (avatarImages) {
            return (Image) avatarImages.get(s1);
        }
    }

    public final synchronized boolean requestImage(String s1) {
        if (pendingAvatars.get(s1) == null) {
            commandSender.sendChatMessageTo(s1, avatarWidth,
                    avatarHeight);

            pendingAvatars.put(s1, "");
            return true;
        }
        return false;
    }

    public final synchronized void storeImage(String s1, byte abyte0[]) {
        synchronized (avatarImages) {
            pendingAvatars.remove(s1);
            try {
                Image image = Image.createImage(abyte0, 0, abyte0.length);
                if (!avatarImages.isEmpty() && avatarImages.containsKey(s1)) {
                    avatarImages.remove(s1);
                }
                avatarImages.put(s1, image);
            } catch (Exception exception2) {
            }
        }
    }

    private boolean handleSoftKey(int i) {
        if (i == 15) {
            currentState = 15;
            clearDialogs();
            clearCommands();
            closeSecondMenu();
            closeFirstMenu();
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
                Token token;
                if ((token = (Token) enumeration.nextElement())
                        .width == i) {
                    return token.kind;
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
                Token token;
                if ((token = (Token) enumeration.nextElement())
                        .kind == i) {
                    return token.width;
                }
            }

        }
        return -1;
    }

    public static String[] getItemNames() {
        Enumeration enumeration = null;
        String as[] = null;
        if (buddyTable == null || buddyTable.isEmpty()) {
            return as;
        }
        enumeration = buddyTable.elements();
        int i = 0;
        as = new String[buddyTable.size()];
        for (; enumeration.hasMoreElements(); i++) {
            as[i] = ((Token) enumeration.nextElement()).text;
        }

        return as;
    }

    private static int[] getItemIds() {
        Enumeration enumeration = null;
        int ai[] = null;
        if (buddyTable == null || buddyTable.isEmpty()) {
            return ai;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            enumeration = buddyTable.keys();
            int i = 0;
            ai = new int[buddyTable.size()];
            for (; enumeration.hasMoreElements(); i++) {
                ai[i] = Integer.parseInt(enumeration.nextElement().toString());
            }

        }
        return ai;
    }

    private static int findItemIdByName(String s1) {
        Enumeration enumeration = null;
        if (buddyTable == null || buddyTable.isEmpty()) {
            return -1;
        }
        for (enumeration = buddyTable.elements(); enumeration
                .hasMoreElements(); ) {
            Token token;
            if ((token = (Token) enumeration.nextElement()).text == s1) {
                return token.kind;
            }
        }

        return -1;
    }

    private static Vector getActiveItemIds() {
        Enumeration enumeration = null;
        Vector vector = new Vector();
        if (buddyTable == null || buddyTable.isEmpty()) {
            return vector;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            enumeration = buddyTable.elements();
            while (enumeration.hasMoreElements()) {
                Token token;
                if ((token = (Token) enumeration.nextElement()).state == 1) {
                    vector.addElement(String.valueOf(token.width));
                }
            }
        }
        return vector;
    }

    public static void replaceItem(int i, Token token) {
        if (buddyTable == null || buddyTable.isEmpty()) {
            return;
        }
        if (buddyTable != null && !buddyTable.isEmpty()) {
            buddyTable.remove(String.valueOf(i));
            buddyTable.put(String.valueOf(token.kind), token);
        }
    }

    public static SettingsPacket loadSettings(int i) {
        return readSettingsRecord(i);
    }

    public static boolean applyItemImages(SettingsPacket tslevel) {
        if (tslevel.getByteField((short) 1) != null) {
            byte byte0 = tslevel.getByteField((short) 1).byteValue();
            byte abyte0[] = tslevel.getBytesField((short) 2);
            byte abyte1[] = tslevel.getBytesField((short) 3);
            byte abyte2[] = tslevel.getBytesField((short) 4);
            byte abyte3[] = tslevel.getBytesField((short) 5);
            byte abyte4[] = tslevel.getBytesField((short) 6);
            Token token;
            if ((abyte0 != null || abyte1 != null || abyte2 != null
                    || abyte3 != null || abyte4 != null)
                    && (token = findItemById(byte0)) != null) {
                if (abyte0 != null) {
                    try {
                        token.image = Image.createImage(
                                abyte0, 0, abyte0.length);
                    } catch (Exception exception) {
                    }
                }
                if (abyte1 != null) {
                    try {
                        Image.createImage(abyte1, 0,
                                abyte1.length);
                    } catch (Exception exception1) {
                    }
                }
                if (abyte2 != null) {
                    try {
                        token.disabledImage = Image.createImage(
                                abyte2, 0, abyte2.length);
                    } catch (Exception exception2) {
                    }
                }
                if (abyte3 != null) {
                    try {
                        token.activeImage = Image.createImage(
                                abyte3, 0, abyte3.length);
                    } catch (Exception exception3) {
                    }
                }
                if (abyte4 != null) {
                    try {
                        token.pressedImage = Image.createImage(
                                abyte4, 0, abyte4.length);
                    } catch (Exception exception4) {
                    }
                }
                replaceItem(byte0, token);
                return true;
            }
        }
        return false;
    }

    private static SettingsPacket readSettingsRecord(int i) {
        RecordStore recordStore = null;
        SettingsPacket tslevel = null;
        try {
            recordStore = RecordStore.openRecordStore("52", true);
            if (recordStore.getNumRecords() > 0) {
                RecordEnumeration recordEnumeration = recordStore
                        .enumerateRecords(null, null, false);
                while (recordEnumeration.hasNextElement()) {
                    (tslevel = new SettingsPacket()).readFrom(new ByteArrayInputStream(
                            recordEnumeration.nextRecord()));
                    if (tslevel.getByteField((short) 1) != null
                            && tslevel.getByteField(
                            (short) 1).byteValue() == i) {
                        return tslevel;
                    }
                    tslevel = null;
                }
            }
        } catch (Exception exception) {
        } finally {
            closeStore(recordStore);
        }
        return tslevel;
    }

    public static synchronized void saveSettingsRecord(SettingsPacket tslevel) {
        synchronized (buddyTable) {
            RecordStore recordStore = null;
            try {
                byte byte0 = -1;
                if (tslevel.getByteField((short) 1) != null) {
                    byte0 = tslevel.getByteField(
                            (short) 1).byteValue();
                }
                if (byte0 >= 0) {
                    recordStore = RecordStore.openRecordStore("52",
                            true);
                    if (readSettingsRecord(byte0) == null) {
                        byte abyte0[] = tslevel.toBytes();
                        recordStore.addRecord(abyte0, 0, abyte0.length);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                closeStore(recordStore);
            }
        }

    }

    public static Token findItemById(int i) {
        if (buddyTable != null && !buddyTable.isEmpty()) {
            Token token;
            return (token = (Token) buddyTable.get(String
                    .valueOf(i)));
        } else {
            return null;
        }
    }

    public static int countItemsOfType(int i) {
        int j = 0;
        if (buddyTable != null && !buddyTable.isEmpty()) {
            Enumeration enumeration = buddyTable.elements();
            while (enumeration.hasMoreElements()) {
                if (((Token) enumeration
                        .nextElement()).height == i) {
                    j++;
                }
            }

            return j;
        }
        return j;
    }

    private synchronized boolean isEnteredWord(String s1) {
        for (int i = 0; i < enteredWords.size(); i++) {
            if (enteredWords.elementAt(i).toString() == s1) {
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

    public void dispatchKey(int action, int keyCode) {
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
        if (y > commandBarTop) {
            if (x < screenWidth / 2) {
                keyPressed(-6);
            } else {
                keyPressed(-7);
            }
        }
        if (Main.flags[1]) {
            mediaPlayer.onPointerPressed(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        if (Main.flags[1]) {
            mediaPlayer.onPointerDragged(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        if (Main.flags[1]) {
            mediaPlayer.onPointerReleased(x, y);
        }
    }
}
