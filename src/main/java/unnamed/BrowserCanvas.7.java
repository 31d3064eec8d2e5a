package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.Main;

/**
 *
 * Canvas which displays the browser
 *
 */
public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {

    public static String message;
    public static int lastKey;
    public static String caption;
    public static int width;
    public static int height;
    public static int headerHeight;
    public static boolean paused;
    public static SettingsPacket settingsProfile;
    public static SettingsPacket fallbackProfile;
    public static Image logoImage;
    public static Image iconImage;
    public static int offsetX;
    public static int offsetY;
    public static SettingsPacket currentState2;
    public static Graphics graphics;
    public static Font font;
    public static Font boldFont;
    public static int cursorX;
    public static int cursorY;
    public static int currentState;
    public static String helpUrl;
    public static int previousState;
    private static int tickCount;
    public static String errorText;
    public static String infoText;
    public DisplayManager flowState;
    public MenuList dataStore;
    public GatewayThread commandSender;
    public PrivacySettings bannerPanel;
    private int pendingChatType;
    private String pendingChatName;
    public MenuView leftPanel;
    public MenuView rightPanel;
    private Vector pendingItems;
    public int selectedIndex;
    public int scrollOffset;
    public Hashtable imageCache;
    public int itemCount;
    public Vector items;
    public Vector chatItems;
    public Vector history;
    public Vector contactItems;
    public Vector buffer;
    public Vector mainItems;
    public Vector formItems;
    public Vector extraItems;
    public Vector detailItems;
    public Vector subItems;
    public Vector bottomItems;
    private Cache cache;
    public Vector dialogStack;
    public MessageQueue messageQueue;
    private Main midlet;
    public static int currentScreen;
    public static String defaultUserAgent = ResourceDecoder.decode("0Mc\\a]f".getBytes()) + " " + ResourceDecoder.decode("5Qcm".getBytes());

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
                    } catch (Exception _ex) {
                    }
                }
            }
        } catch (Exception _ex) {
        } finally {
            closeStore(persistence);
        }
    }

    private static SettingsPacket loadLocalSettings(String s) {
        SettingsPacket wprls = new SettingsPacket();
        InputStream is = null;
        try {
            // Any object's class can locate a resource bundled in the application JAR. The leading
            // "/" makes the name absolute to the JAR root.
            Object obj = new Object();
            is = obj.getClass().getResourceAsStream("/" + s);
            wprls.readFrom(is);
        } catch (Exception e) {
            // A missing resource or a read error gives null instead of a half-filled profile. The
            // finally block still closes the stream.
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception _e) {
            }
        }
        return wprls;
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
        } catch (Exception _e) {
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
                // Only record 1 is read. An empty store throws here, leaves profile non-null but
                // unread, and the bundled fallback below is skipped because profile is no longer
                // null.
                profile.readFrom(new ByteArrayInputStream(persistence.getRecord(1)));
            } catch (Exception exception) {
            } finally {
                closeStore(persistence);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            } catch (Exception exception1) {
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
        errorText = "" + uid;
        infoText = "" + sessionId;
        SettingsPacket message = new SettingsPacket((short) 420);
        message.putField(new PacketField((short) 1, uid));
        message.putField(new PacketField((short) 2, sessionId));
        messageQueue.enqueue(message);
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
            } catch (Exception exception1) {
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
        } catch (Exception exception1) {
            result = false;
        } finally {
            closeStore(persistence);
        }

        // The in-memory profile and the language code in field 6 change only after the record was
        // written, so a failed write leaves the previous language active.
        if (result) {
            currentState2 = profile;
            RmsStorage.profile.putField(new PacketField((short) 6, profile.getStringField((short) 1)));
            RmsStorage.saveProfile();
        }
        return result;
    }

    public final void resetMenus() {
        MenuList.deleteStores();
        dataStore.initItems();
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
            BrowserCanvas client = this;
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
                client.checkIn(param);
            } else {
                if (action.equals("reorderHomeTab")) {
                    if (client.flowState.reorderTab(Integer.parseInt(param))) {
                        client.addRedrawFlags(Integer.MAX_VALUE);
                    }
                } else {
                    if (action.equals("auth")) {
                        client.closeFirstMenu();
                        currentState = 41;
                        client.addRedrawFlags(Integer.MAX_VALUE);
                    } else { // Post file to ScrapBook
                        if (action.equals("sendScrapbookPhoto")) {
                            String fileName = param;
                            BrowserCanvas owner = client;
                            // Locked on the tab manager so tab lookups, closing and focusing are
                            // not mixed with other tab changes.
                            synchronized (client.flowState) {
                                // The target tab is recorded in pendingChatType and
                                // pendingChatName before the upload starts. When no such tab
                                // exists, the photo is not sent and the pending values stay set.
                                int ci = owner.flowState.findTab(owner.pendingChatType, owner.pendingChatName);
                                if (ci != -1) {
                                    ChatTarget ct = owner.flowState.getChatTarget(ci);
                                    ct.addMessage(0, RmsStorage.profile.getStringField((short) 1), StringTable.getText(282), null, (short) 1, -1, -1, null, true, RmsStorage.profile.getStringField((short) 12), 0);
                                    // A known chat id sends to the recipient, otherwise a group id
                                    // sends to the group. The last branch covers no chat id and no
                                    // group, and sends as in the first branch.
                                    if (ct.getChatId() != -1) {
                                        this.commandSender.sendMessage((short) ct.type, ct.getRecipient(), ct.getChatId(), fileName, null, (short) 5, -1);
                                    } else if (ct.groupId != null) {
                                        this.commandSender.sendMessageWithText((short) ct.type, ct.groupId, fileName, ct.groupName, null, (short) 5, -1);
                                    } else if (ct.getChatId() == -1 && ct.groupId == null) {
                                        this.commandSender.sendMessage((short) ct.type, ct.getRecipient(), ct.getChatId(), fileName, null, (short) 5, -1);
                                    }
                                    // Tab type 7 is closed when it is the current tab after
                                    // sending. The index is then looked up again because closing a
                                    // tab can shift the indices.
                                    if (owner.flowState.getTabType(owner.flowState.currentTab) == 7) {
                                        owner.flowState.closeTab(owner.flowState.currentTab);
                                    }

                                    ci = owner.flowState.findTab(owner.pendingChatType, owner.pendingChatName);
                                    if (ci != -1) {
                                        owner.flowState.focusTab(ci);
                                    }
                                    // Clears the pending target so a later photo is not sent to
                                    // the same tab.
                                    owner.pendingChatName = null;
                                    owner.pendingChatType = -1;
                                }
                            }
                        } else { // Upload File to ScrapBook
                            if (action.equals("uploadPhotoToScrapbook")) {
                                client.dialogStack.addElement(buildModeMenu(26));
                                client.addRedrawFlags(Integer.MAX_VALUE);
                            } else { // Call to Native Browser
                                if (action.equals("invokeNativeBrowser")) {
                                    client.openExternalUrl(param);
                                    // On success platformRequest is followed by notifyDestroyed,
                                    // so the application ends.
                                    return;
                                } // Upload New Chat DisplayPicture
                                if (action.startsWith("setDisplayPicture")) {
                                    client.dialogStack.addElement(buildModeMenu(55));
                                    client.addRedrawFlags(Integer.MAX_VALUE);
                                } else {
                                    if (action.equals("inviteToMig33")) {
                                        client.showSettings();
                                    } else {
                                        if (action.equals("inviteFriend")) {
                                            client.showInputScreen(param);
                                        } else {
                                            if (action.equals("privateChat")) {
                                                client.addEntry(param, (byte) 1);
                                            } else {
                                                if (action.equals("call")) {
                                                    client.requestPage(StringTable.format("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s", param), null, true, true, null);
                                                } else {
                                                    if (action.equals("sms")) {
                                                        client.requestPage(StringTable.format("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", param), null, true, true, null);
                                                        return;
                                                    }
                                                    if (action.equals("updateStatus")) {
                                                        client.showNotice();
                                                    } else {
                                                        if (action.equals("joinGroupChatroom")) {
                                                            String url = StringTable.split(param, ",")[0];
                                                            client.openLink(url, false);
                                                            return;
                                                        }
                                                        if (action.equals("joinChatroom")) {
                                                            client.openLink(param, false);
                                                        } else {
                                                            if (action.equals("closeTab")) {
                                                                final int type = Integer.parseInt(param);
                                                                int closeTabIndex = -1;
                                                                // The current tab is closed first and a tab is then
                                                                // focused by type: 0 gives tab type 1, 1 gives type
                                                                // 2, 2 gives type 8. Other values close the tab
                                                                // without refocusing.
                                                                client.flowState.closeTab(client.flowState.currentTab);

                                                                switch (type) {
                                                                    case 0:
                                                                        closeTabIndex = client.flowState.indexOfType(1);
                                                                        break;

                                                                    case 1:
                                                                        closeTabIndex = client.flowState.indexOfType(2);
                                                                        break;

                                                                    case 2:
                                                                        closeTabIndex = client.flowState.indexOfType(8);
                                                                        break;

                                                                    default:
                                                                        break;
                                                                }
                                                                if (closeTabIndex != -1) {
                                                                    client.flowState.focusTab(closeTabIndex);
                                                                }
                                                                client.addRedrawFlags(Integer.MAX_VALUE);
                                                            } else { // Focus on any Tab
                                                                if (action.equals("focusTab")) {
                                                                    final int type = Integer.parseInt(param);
                                                                    int focusTabIndex = -1;

                                                                    switch (type) {
                                                                        case 0:
                                                                            focusTabIndex = client.flowState.indexOfType(1);
                                                                            break;

                                                                        case 1:
                                                                            focusTabIndex = client.flowState.indexOfType(2);
                                                                            break;

                                                                        case 2:
                                                                            focusTabIndex = client.flowState.indexOfType(8);
                                                                            break;

                                                                        case 3:
                                                                            // Type 3 focuses the last tab; the second switch
                                                                            // below has no case for it.
                                                                            focusTabIndex = client.flowState.getLastTabIndex();
                                                                            break;

                                                                        default:
                                                                            break;
                                                                    }
                                                                    if (focusTabIndex != -1) {
                                                                        client.flowState.focusTab(focusTabIndex);
                                                                        client.addRedrawFlags(Integer.MAX_VALUE);
                                                                        return;
                                                                    }
                                                                    // No such tab yet
                                                                    switch (type) {
                                                                        case 1:
                                                                            client.toggleBookmark();
                                                                            break;

                                                                        case 2:
                                                                            BrowserCanvas canvas = client;
                                                                            final int _chatFocusIndex;
                                                                            // The tab is looked up again, so a type 8 tab opened
                                                                            // in the meantime is focused instead of being
                                                                            // duplicated.
                                                                            if ((_chatFocusIndex = client.flowState.indexOfType(8)) != -1) {
                                                                                canvas.flowState.focusTab(_chatFocusIndex);
                                                                            } else {
                                                                                canvas.flowState.openTab(8, null, null, true);
                                                                                if (canvas.bannerPanel.needsRefresh && GatewayThread.sessionExpired) {
                                                                                    canvas.refreshList();
                                                                                }
                                                                                // Setting 19 is saved as 1 only when a new type 8
                                                                                // tab was opened.
                                                                                RmsStorage.saveSetting(19, 1);
                                                                            }
                                                                            canvas.clearDialogs();
                                                                            canvas.addRedrawFlags(Integer.MAX_VALUE);
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                } else { // Close Focused on Tab
                                                                    if (action.equals("close")) {
                                                                        client.flowState.closeCurrentTab();
                                                                    } else { // request url in a new window
                                                                        if (action.equals("newBrowser")) {
                                                                            client.requestPage(param, null, true, true, null);
                                                                        } else { // imMenu request
                                                                            if (action.equals("imMenu")) {
                                                                                client.dialogStack.addElement(client.buildImMenu());
                                                                                client.addRedrawFlags(Integer.MAX_VALUE);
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
            command = StringTable.resolveUrl(command, helpUrl);
            requestPage(command, null, true, true, loader);
        }
    }

    public final void clearLists() {
        this.history.removeAllElements();
        this.contactItems.removeAllElements();
        this.buffer.removeAllElements();
        this.mainItems.removeAllElements();
        this.extraItems.removeAllElements();
        this.chatItems.removeAllElements();
        this.formItems.removeAllElements();
        this.items.removeAllElements();
        this.bottomItems.removeAllElements();
        this.subItems.removeAllElements();
        this.detailItems.removeAllElements();
    }

    /**
     * Joins the given chatroom
     *
     * @param s the chatroom
     * @param seamless when false a dialog is shown first
     */
    public final void openLink(String s, boolean seamless) {
        if (!seamless) {
            showDialog(StringTable.getText(170));
        }

        commandSender.sendFriendRequest(s, false);
    }

    private void handleSelectedItem() {
        ListItem listitem;
        // The selected banner item decides the action by kind. Kind 4 opens its url, 1 toggles its
        // check mark, 2 joins the room named by its label, and 3 opens its url or sends field 0.
        // Other kinds do nothing.
        switch ((listitem = this.bannerPanel.getItem(this.bannerPanel.getSelectedIndex())).kind) {
            default:
                break;

            case 4:
                requestPage(listitem.url, null, true, true, null);
                break;

            case 1:
                // While the banner needs a refresh and the session has expired, the list is
                // refreshed instead of changing the selection.
                if (this.bannerPanel.needsRefresh && GatewayThread.sessionExpired) {
                    refreshList();
                    clearDialogs();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                ListItem temp;
                this.bannerPanel.setChecked(!(temp = this.bannerPanel.getItem(this.bannerPanel.getSelectedIndex())).checked, temp);
                // Saved right after the toggle so the stored selection always matches the check
                // marks.
                saveSelection();
                // A pending item is handled once: the flag is cleared, a disabled companion item
                // with the same id is inserted or updated, and value 1 is sent for the id.
                if (listitem.pending) {
                    listitem.pending = false;
                    if ((temp = this.bannerPanel.findItem(listitem.id)) == null) {
                        (temp = new ListItem(StringTable.getText(238), 3, listitem.id, 44, null, null)).enabled = false;
                        this.bannerPanel.insertItem(temp, false);
                    } else {
                        temp.enabled = false;
                        temp.label = StringTable.getText(238);
                    }
                    this.commandSender.sendUnignore(listitem.id, (byte) 1);
                }
                addRedrawFlags(2);
                break;

            case 2:
                openLink(listitem.label, false);
                break;

            case 3:
                if (this.bannerPanel.needsRefresh && GatewayThread.sessionExpired) {
                    refreshList();
                    clearDialogs();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (listitem.url != null) {
                    requestPage(listitem.url, null, true, true, null);
                    return;
                }
                synchronized (this.bannerPanel) {
                    ListItem found;
                    // findItemById is expected to find the item; a null result would throw here.
                    // Temporary items are removed, others stay and are disabled.
                    if ((found = this.bannerPanel.findItemById((int) listitem.id)).temporary) {
                        this.bannerPanel.removeItem(found.id);
                    }
                    listitem.enabled = false;
                    listitem.label = StringTable.getText(238);
                    this.commandSender.sendUnignore(listitem.id, (byte) 0);
                    addRedrawFlags(2);
                }
                break;
        }
    }

    //Save Selected
    public final void saveSelection() {
        // Builds the ids of all checked items separated by spaces with a trailing space, e.g. ids
        // 4 and 9 give "4 9 ". No checked items gives "".
        Vector sitems = bannerPanel.getItems();
        String s = "";
        for (int i = 0; i < sitems.size(); i++) {
            ListItem listitem = (ListItem) sitems.elementAt(i);
            if (listitem.checked) {
                if (s.length() > 0) {
                    s = s + listitem.id + " ";
                } else {
                    s = s + listitem.id + " ";
                }
            }
        }
        StringTable.storeSelection(s);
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
            addItem(StringTable.getText(317) + e.getMessage(), currentScreen, StringTable.getText(120), currentState, 2, -1);
        }
    }

    /**
     * Asks for a new status
     */
    private void showNotice() {
        showTextInput(StringTable.getText(323), StringTable.getText(162), 320, 0, 54);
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
                // When no property gives a value, falls back to the first three characters of
                // readImsi(); an empty IMSI gives "" rather than calling substring on it, which
                // would throw StringIndexOutOfBoundsException. Any other exception here is
                // swallowed by the catch below and the last value is kept.
                networkCode = readImsi().equals("") ? "" : readImsi().substring(0, 3);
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
                // Same IMSI fallback as in readNetworkCode, but using characters 3 and 4 (end
                // index 5 is exclusive). An IMSI shorter than five characters throws; the catch
                // below keeps the last value, which may be null and then becomes "".
                countryCode = readImsi().equals("") ? "" : readImsi().substring(3, 5);
            }
        } catch (Exception e) {
        }
        // Never returns null; "" when nothing usable was found.
        if (countryCode == null) {
            countryCode = "";
        }
        return countryCode;
    }
}
