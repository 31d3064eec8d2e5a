package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.Main;

/**
 * The main canvas dispatches every soft-key command. Most actions depend on currentState, which
 * selects the active view, and on currentScreen, which records the pending prompt or confirmation.
 * Both are shared statics.
 */
public final class BrowserCanvas extends Canvas implements IntCallback, Runnable, CommandListener {
    public static String appTitle;
    public static int connectionMode;
    public static String serverAddress;
    private static int tickCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static boolean paused;
    public static SettingsPacket loginPacket;
    public static SettingsPacket sessionPacket;
    public static Image avatarImage;
    public static Image logoImage;
    public static String hostName;
    public static String statusText;
    public static Hashtable emoticonTable;
    private static Hashtable imageCache;
    public static int lastKey;
    public static SettingsPacket stateRecord;
    public static Graphics graphics;
    public static int scrollX;
    public static int scrollY;
    public static int scrollOffset;
    public static String userAgent;
    public static int retryCount;
    public static String sessionId;
    public static byte presence;
    public static String lastInput;
    private static String callNumber;
    public static int currentState;
    public static boolean gatewayPending;
    public static String lastUrl;
    public static String homeUrl;
    public static String referrer;
    public static int unreadCount;
    public static int messageCount;
    private static int pageCount;
    public static boolean sessionValid;
    public static boolean muted;
    private static String[] uploadResult;
    public static String clientVersion;
    public static String platformName;
    public static boolean debugMode;
    public DisplayManager chats;
    public MenuList contacts;
    public int displayMode;
    public GatewayThread commandSender;
    public AlertSettings notifications;
    public PrivacySettings rooms;
    public Display display;
    public boolean quietMode;
    public boolean animateOn;
    private boolean connected;
    public boolean initialized;
    private int lType;
    private String lName;
    public MenuView form;
    public MenuView previousForm;
    private Vector pendingItems;
    public int alignment;
    public int fallbackState;
    public int pageIndex2;
    public Record groupBuddy;
    public Record currentBuddy;
    public Vector chatItems;
    public Vector roomItems;
    public Vector contactItems;
    public Vector groupItems;
    public Vector queuedItems;
    public SettingsPacket packetQueue;
    public InputHelper inputPicker;
    private InputHelper stylePicker;
    public ScreenState popup;
    public Vector dialogStack;
    public Vector errorItems;
    public Form optionsForm;
    public Vector messages;
    public int pendingAction;
    private String pendingTarget;
    private ProgressTask progressTask;
    private RequestTask optionPanel;
    private Main midlet;
    private Command backCommand2;
    private Command addCommand;
    private Command cancelCommand;
    private Command closeCommand;
    private Command clearCommand;
    private Command submitCommand;
    private Command editCommand;
    private Command exitCommand;
    private Command refreshCommand;
    private Command startCommand;
    private Command okCommand;
    private Command altPrevCommand;
    private Command acceptCommand;
    private Command declineCommand;
    private Command editCommand2;
    private Command attachCommand;
    private Command openMenuCommand;
    private Command openSettingsCommand;
    private Command insertCommand;
    private Command extraCommand;
    private Command altBackCommand;
    private Command joinCommand;
    private Command infoCommand;
    private boolean needsLoading;
    private boolean confirmed;
    private int loadStep;
    private TextBox inputBox;
    private TextBox chatBox;
    public static int currentScreen;
    public static int textSize;
    public static int textColor;
    public static Hashtable buddyTable;
    public static int savedState;
    public static String registrationToken;
    private static String chatRoomName;
    public DisplayHelper alertHandler;
    public static ArrowNavigator appState;
    /**
     * The label is assembled at class load from two decoded parts joined by a space, and is
     * compared by value in commandAction.
     */
    public static String specialOptionLabel = new StringBuffer().append(ResourceDecoder.decode("0Mc\\a]f".getBytes())).append(" ")
            .append(ResourceDecoder.decode("5Qcm".getBytes())).toString();

    /**
     * Each branch ends with addRedrawFlags(Integer.MAX_VALUE), which sets every redraw flag. A
     * branch that returns early without it leaves the screen unrefreshed until the next repaint.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == infoCommand) {
            // In state 60 the info command restores the saved state instead of dismissing the top
            // message.
            if (currentState == 60) {
                restoreState(savedState);
            } else {
                popOverlay();
                if (messages.size() > 0) {
                    messages.removeElementAt(0);
                }
            }
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == editCommand2) {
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
                commandSender.sendFlagPair((byte) 1, ((QueuedMessage) messages.elementAt(0)).id);
                messages.removeElementAt(0);
            } else if (currentScreen == 67) {
                ActionMenu menu;
                // Choosing the built-in language saves it to the profile, clears every form and
                // dialog, and restarts the session. Any other language is downloaded first from
                // its link.
                if ((menu = getTopDialog()).codeAt(menu.selectedIndex).equals("en-US")) {
                    stateRecord = createStateRecord(true);
                    RmsStorage.profile.putField(new PacketField((short) 6, menu.codeAt(menu.selectedIndex)));
                    RmsStorage.saveProfile();
                    removeCommands();
                    popOverlay();
                    clearDialogs();
                    this.form = null;
                    previousForm = null;
                    commandSender.sendSessionToken("en-US");
                    addRedrawFlags(Integer.MAX_VALUE);
                } else {
                    String languageLink = menu.linkAt(menu.selectedIndex);
                    showDialog(StringTable.text(264));
                    commandSender.sendStatusRequest(languageLink);
                }
            } else if (currentScreen == 108) {
                openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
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
                commandSender.sendFlagPair((byte) 0, ((QueuedMessage) messages.elementAt(0)).id);
                messages.removeElementAt(0);
            }
            popOverlay();
            clearDialogs();
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == openMenuCommand) {
            currentState = 7;
            display.setCurrent(this);
            addRedrawFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == openSettingsCommand) {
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
            if ((target = chats.getChat(chats.current)).chatType() != 3 && target.chatType() != 2) {
                lastInput = chatBox.getString().trim();
                chatBox.setString(new StringBuffer(String.valueOf(lastInput)).append(" ").append(target.displayName()).toString());
                currentScreen = 7;
                display.setCurrent(chatBox);
                return;
            }
            currentScreen = 44;
            showDialog(StringTable.text(176));
            if (target.chatType() == 3) {
                commandSender.sendCommand((short) 707, target.chatName);
            } else {
                commandSender.sendIgnore(target.chatName, (byte) target.imType());
            }
            display.setCurrent(this);
            addRedrawFlags(Integer.MAX_VALUE);
        } else {
            if (command == attachCommand) {
                String text = chatBox.getString();
                if (currentState == 7) {
                    // When unregisterAll returns true, the picker text is appended to the existing
                    // chat text. Otherwise the picker text alone replaces it. An empty or blank
                    // picker text returns without changing the text box.
                    if (unregisterAll(chatBox)) {
                        if (inputPicker.getText() == null || inputPicker.getText().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(new StringBuffer(String.valueOf(inputPicker.getText())).append(" ").toString());
                    } else if ((text = new StringBuffer(String.valueOf(inputPicker.getText())).append(" ").toString()).trim()
                            .length() == 0) {
                        return;
                    }
                } else if (currentState == 61) {
                    if (unregisterAll(chatBox)) {
                        if (((InputHelper) null).getText() == null || ((InputHelper) null).getText().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(new StringBuffer(String.valueOf(((InputHelper) null).getText())).append(" ").toString());
                    } else if ((text = new StringBuffer(String.valueOf(((InputHelper) null).getText())).append(" ").toString()).trim()
                            .length() == 0) {
                        return;
                    }
                }
                chats.show(chats.current);
                addRedrawFlags(Integer.MAX_VALUE);
                chatBox.setString(text);
                display.setCurrent(chatBox);
                return;
            }
            if (command == okCommand) {
                if (currentScreen == 51) {
                    commandSender.sendFlagPair((byte) 1, ((QueuedMessage) messages.elementAt(0)).id);
                    messages.removeElementAt(0);
                    popOverlay();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (currentScreen == 62) {
                    midlet.display();
                    return;
                }
                if (currentState == 48 && currentScreen == 32) {
                    openUrl(uploadResult[1]);
                    return;
                }
                if (currentScreen == 108) {
                    openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=apn");
                    popOverlay();
                    clearDialogs();
                    return;
                }
                if (currentScreen == 107) {
                    Record contact = contacts.getContact(contacts.selectedIndex());
                    commandSender.sendSubscribe(contact.username, true);
                    popOverlay();
                    clearDialogs();
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                // This default branch of OK is reached only when no screen matched; it requests
                // the profile page stored under field 5 and returns home.
                requestPage(activeProfile().getString((short) 5), null, true, true, null);
                popOverlay();
                returnHome();
                return;
            }
            if (command == altPrevCommand) {
                if (currentScreen == 51) {
                    commandSender.sendFlagPair((byte) 0, ((QueuedMessage) messages.elementAt(0)).id);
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
                    returnHome();
                }
                popOverlay();
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == startCommand) {
                progressTask.stage = 1;
                progressTask.start();
                display.setCurrent(this);
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == altBackCommand) {
                startShare();
                return;
            }
            if (command == joinCommand) {
                if (chats.typeAt(chats.current) == 5) {
                    storeOrLoadPair(chats.getChat(chats.current).chatName, true);
                }
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == refreshCommand) {
                splitLinesWithKnownCount();
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == backCommand2) {
                switch (currentState) {
                    case 6:
                        {
                            chats.close(chats.current);
                            break;
                        }
                    case 7:
                        currentState = 6;
                        display.setCurrent(chatBox);
                        addRedrawFlags(Integer.MAX_VALUE);
                        break;
                    case 36:
                        currentState = 30;
                        break;
                    case 45:
                    case 47:
                        // States 45 and 47 share this case. 47 only drops the option panel, while
                        // 45 stops and discards the progress task; an exception from stop is
                        // ignored.
                        if (currentState == 47) {
                            optionPanel = null;
                        } else if (currentState == 45) {
                            display.setCurrent(this);
                            try {
                                progressTask.stop();
                                progressTask = null;
                            } catch (Exception ex) {}
                        }
                        currentState = 6;
                        chats.show(chats.current);
                        break;
                    case 59:
                        currentState = 6;
                        display.setCurrent(chatBox);
                        break;
                    case 61:
                        currentState = 6;
                        display.setCurrent(chatBox);
                        addRedrawFlags(Integer.MAX_VALUE);
                        break;
                    default:
                        break;
                }
                popOverlay();
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == addCommand) {
                // While a connection is in progress and the user is not logged in, only the info
                // menu is offered, whatever the state.
                if (!GatewayThread.loggedIn && commandSender.connecting) {
                    dialogStack.addElement(buildInfoMenu());
                } else if (currentState == 6) {
                    dialogStack.addElement(buildPageActionsMenu());
                } else if (currentState == 10) {
                    Record contact;
                    switch ((contact = contacts.getContact(contacts.selectedIndex())).kind) {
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
                            dialogStack.addElement(buildHelpMenu());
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
                    switch ((page = chats.getPage(chats.current)).getType()) {
                        case 2:
                        case 6:
                            menu.addEntry(-1, StringTable.text(278), (byte) 1, null, -1, false, null, true);
                            break;
                        case 3:
                        case 4:
                        case 8:
                            menu.addEntry(-1, StringTable.text(106), (byte) 1, null, -1, false, null, true);
                            break;
                        case 5:
                        case 7:
                            menu.addEntry(-1, StringTable.text(73), (byte) 1, null, -1, false, null, true);
                            break;
                        default:
                            break;
                    }
                    ActionMenu pageMenu;
                    if ((pageMenu = page.pendingMenu()) != null) {
                        int itemCount = pageMenu.count();
                        for (int index = 0; index < itemCount; index++) {
                            ChoiceItem item = (ChoiceItem) pageMenu.items.elementAt(index);
                            menu.addEntry(item.value, item.label, item.code);
                        }
                        menu.setTitle(pageMenu.getTitle());
                    }
                    // Save, close-others and more apply only to chats other than type 9.
                    // Close-others is offered only on the main chat.
                    if (chats.typeAt(chats.current) != 9) {
                        menu.addEntry(-1, StringTable.text(244), (byte) 1, null, -1, false, null);
                        if (chats.current == chats.main) {
                            menu.addEntry(-1, StringTable.text(415), (byte) 1, null, -1, false, null);
                        }
                        menu.addEntry(-1, StringTable.text(373), (byte) 1, null, -1, true, null);
                    }
                    String windowTitle;
                    if ((windowTitle = chats.getWindow(chats.current).header.getTitle()) == StringTable.text(195)
                            && GatewayThread.sessionActive) {
                        menu.addEntry(-1, StringTable.text(76), (byte) 1, null, -1, false, null);
                    } else if (chats.current != chats.main) {
                        menu.addEntry(-1, StringTable.text(76), (byte) 1, null, -1, false, null);
                    } else {
                        menu.addEntry(-1, StringTable.text(121), (byte) 1, null, -1, false, null);
                    }
                    menu.finish();
                    dialogStack.addElement(menu);
                } else if (currentState == 50) {
                    // A cursor of 0 or more means a notification is selected, which adds the
                    // item-specific options.
                    if (notifications.cursor >= 0) {
                        dialogStack.addElement(buildListOptionsMenu(true));
                    } else {
                        dialogStack.addElement(buildListOptionsMenu(false));
                    }
                } else if (currentState == 55) {
                    dialogStack.addElement(buildPageActionsMenu2());
                }
                addRedrawFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == cancelCommand) {
                ActionMenu menu = getTopDialog();
                AlertDialog alert = getTopOverlay();
                // An open popup takes priority. It is closed and the gateway is signalled ready,
                // and the text box and dialog handling below is skipped.
                if (popup != null) {
                    closeFirstMenu();
                    commandSender.signalReady();
                    addRedrawFlags(Integer.MAX_VALUE);
                } else {
                    if (display.getCurrent() == inputBox || display.getCurrent() == chatBox) {
                        switch (currentScreen) {
                            case 2:
                                try {
                                    showTextInput(StringTable.text(301), lastInput != null ? lastInput : "", 160, 0, 1);
                                } catch (Exception ex) {}
                                // The commands are removed before being added again so each
                                // appears exactly once on the reused text box.
                                inputBox.removeCommand(clearCommand);
                                inputBox.removeCommand(cancelCommand);
                                inputBox.addCommand(clearCommand);
                                inputBox.addCommand(cancelCommand);
                                inputBox.setCommandListener(this);
                                display.setCurrent(inputBox);
                                return;
                            case 5:
                                showTextInput(StringTable.text(199), "", 320, 3, 4);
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
                            chats.show(chats.current);
                        }
                        display.setCurrent(this);
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    }
                    if (alert != null) {
                        switch (alert.action) {
                            case 40:
                                loadStep = 9;
                                needsLoading = false;
                                break;
                            default:
                                break;
                        }
                        if (currentState == 47) {
                            optionPanel = null;
                            currentState = 6;
                            chats.show(chats.current);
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
                                if (chats.typeAt(chats.current) == 7) {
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
                        if (this.form.typeAt(this.form.focusIndex()) == 12 && this.form.isChecked(this.form.focusIndex())) {
                            this.form.setChecked(this.form.focusIndex(), false);
                            this.form.collapse(this.form.focusIndex());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (currentState != 14 && currentState != 30 && currentState != 60) {
                            switch (currentState) {
                                case 1:
                                case 57:
                                    chats.show(chats.current);
                                    break;
                                case 13:
                                    // Cancel from state 13 goes to 49 if no "25" record is stored,
                                    // and to 54 once it exists.
                                    if (RmsStorage.find("25") == null) {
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
                                    optionPanel.state = 0;
                                    optionPanel.payload = null;
                                    optionPanel.label = StringTable.text(238);
                                    break;
                                case 48:
                                    chats.getPage(chats.current).menuOpen = false;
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
                                    chats.show(chats.current);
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
            if (command == closeCommand) {
                if (currentState == 57 || currentState == 30 || currentState == 52 || currentState == 1) {
                    // These states edit forms with list fields. Toggling a checked field opens its
                    // selected option, and choosing the text at index 90 with no value asks for a
                    // new name on screen 0.
                    Cell field = (Cell) this.form.fields.elementAt(this.form.focusIndex());
                    if (this.form.isChecked(this.form.focusIndex())) {
                        // columnCount is the index of the selected option within the field's
                        // children.
                        ListField option = (ListField) field.children.elementAt(field.columnCount);
                        this.form.toggle(this.form.focusIndex());
                        if (option.value == null && option.label.equals(StringTable.text(90))) {
                            currentScreen = 0;
                            showTextInput(StringTable.text(138), "", 320, 0, currentScreen);
                        }
                    }
                    this.form.setChecked(this.form.focusIndex(), !this.form.isChecked(this.form.focusIndex()));
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                if (currentState == 59) {
                    // A selection of -1 means nothing is picked, and the command then falls
                    // through with no effect.
                    if (stylePicker.getSelection() != -1) {
                        display.setCurrent(chatBox);
                        chats.getChat(chats.current).chatIndex = stylePicker.getSelection();
                        return;
                    }
                } else {
                    ActionMenu menu = getTopDialog();
                    PageLoader page;
                    // An open page menu closes before any dialog is acted on, so the first press
                    // only dismisses the menu.
                    if ((page = chats.getPage(chats.current)) != null && page.menuOpen) {
                        page.reloadCurrent();
                        page.menuOpen = false;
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
                                    commandSender.sendSetValue(currentBuddy.contactId, menu.valueAt(menu.selectedIndex));
                                }
                                clearDialogs();
                                break;
                            case 9:
                                // The old alignment is sent together with the new value before the
                                // field is updated, so the order of these two lines matters.
                                commandSender.sendEventCode(menu.valueAt(menu.selectedIndex), alignment);
                                alignment = menu.valueAt(menu.selectedIndex);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 10:
                                if (label.equals(StringTable.text(145))) {
                                    showDialog(StringTable.text(264));
                                    commandSender.sendPresenceCode(1);
                                    return;
                                }
                                if (menu.linkAt(menu.selectedIndex) != null) {
                                    openPage(menu.linkAt(menu.selectedIndex), (PageLoader) null);
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            case 25:
                                chats.openChat(currentBuddy, menu.valueAt(menu.selectedIndex), 1);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 27:
                                pageIndex2 = menu.valueAt(menu.selectedIndex);
                                pendingAction = 2;
                                if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(294))) {
                                    Enumeration services = buddyTable.elements();
                                    while (services.hasMoreElements()) {
                                        Token service;
                                        // Token height selects the services: height 1 is sent with
                                        // command 206 and +1, height 2 with command 302 and -1.
                                        if ((service = (Token) services.nextElement()).height == 1) {
                                            commandSender.sendSlot((short) 206, service.kind, 1, false);
                                        }
                                    }
                                    clearDialogs();
                                } else if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(295))) {
                                    Enumeration services = buddyTable.elements();
                                    while (services.hasMoreElements()) {
                                        Token service;
                                        if ((service = (Token) services.nextElement()).height == 2) {
                                            commandSender.sendSlot((short) 302, service.kind, -1, false);
                                        }
                                    }
                                    clearDialogs();
                                } else if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(14))) {
                                    dialogStack.addElement(buildFilteredMenu(false, StringTable.text(14)));
                                } else if (findItemById(pageIndex2).height <= 0) {
                                    requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=im&a=setup_im&im=%s&v=midlet",
                                            new StringBuffer().append(findItemById(pageIndex2).kind).toString()), null), null, true, true,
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
                                        optionsForm.addCommand(startCommand);
                                        optionsForm.addCommand(backCommand2);
                                        optionsForm.setCommandListener(this);
                                        progressTask = new ProgressTask(this);
                                        display.setCurrent(optionsForm);
                                        addRedrawFlags(Integer.MAX_VALUE);
                                        return;
                                    } catch (Exception ex) {
                                        display.setCurrent(this);
                                        chats.show(chats.current);
                                        addItem(new StringBuffer(String.valueOf(StringTable.text(318))).append(ex.getMessage()).toString(),
                                                currentScreen, StringTable.text(120), menu.getTitle() == StringTable.text(326) ? 48 : 6, 2, -1);
                                        addRedrawFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                }
                                if (menu.labelAt(menu.selectedIndex).equals(StringTable.text(129))) {
                                    currentState = 47;
                                    clearDialogs();
                                    optionPanel = new RequestTask(this);
                                    optionPanel.mode = 0;
                                    optionPanel.start();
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
                                    lType = chats.typeAt(chats.current);
                                    if (lType == 4) {
                                        lName = chats.getChat(chats.current).chatName;
                                    } else {
                                        lName = chats.getChat(chats.current).displayName();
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
                                        if ((target = chats.getChat(chats.current)).chatType() == 3) {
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
                                        startShare();
                                    } else if (label.equals(StringTable.text(403))) {
                                        dialogStack.addElement(buildAccountMenu());
                                    } else if (label.equals(StringTable.text(402))) {
                                        ChatTarget target = chats.getChat(chats.current);
                                        String query = new StringBuffer("&cid=").append(target.chatId).toString();
                                        requestPage(StringTable.siteUrl(new StringBuffer("/sites/index.php?c=group&v=midlet&a=home").append(query)
                                                .toString(), null), null, true, true, null);
                                    } else if (label.equals(StringTable.text(400))) {
                                        ChatTarget target = chats.getChat(chats.current);
                                        String query = new StringBuffer("&cid=").append(target.chatId).toString();
                                        requestPage(StringTable.siteUrl(new StringBuffer("/sites/index.php?c=group&v=midlet&a=view_forum")
                                                .append(query).toString(), null), null, true, true, null);
                                    } else if (label.equals(StringTable.text(401))) {
                                        ChatTarget target = chats.getChat(chats.current);
                                        String query = new StringBuffer("&cid=").append(target.chatId).toString();
                                        requestPage(new StringBuffer(String.valueOf(StringTable.siteUrl("/sites/index.php?c=group&v=midlet&a=members",
                                                null))).append(query).toString(), null, true, true, null);
                                    } else if (label.equals(StringTable.text(66))) {
                                        ChatTarget target = chats.getChat(chats.current);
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
                                        if ((members = contacts.getMembers(menu.valueAt(menu.selectedIndex))).size() > 0) {
                                            do {
                                                memberMenu.addEntry(-1, members.firstElement().toString(), (byte) 1, null, -1, false,
                                                        null);
                                                members.removeElementAt(0);
                                            } while (members.size() > 0);
                                            memberMenu.finish();
                                            dialogStack.addElement(memberMenu);
                                        } else {
                                            addItem(StringTable.text(219), currentScreen, StringTable.text(337), currentState, 2, -1);
                                        }
                                    } else if (action.equals(StringTable.text(259))) {
                                        ChatTarget target;
                                        if ((target = chats.getChat(chats.current)).chatType() == 3) {
                                            requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Chatroom&subject_id=%s",
                                                    target.chatName), null), null, true, true, null);
                                        } else if (target.chatType() == 2) {
                                            requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Group%20Chat&subject_id=%s",
                                                    target.chatName), null), null, true, true, null);
                                        }
                                        clearDialogs();
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (action.equals(StringTable.text(267))) {
                                        commandSender.addFavoriteRoom(chats.getChat(chats.current).chatName);
                                        clearDialogs();
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (action.equals(StringTable.text(358))) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s", chats.getChat(chats.current).chatName),
                                                null, true, true, null);
                                    } else if (action.equals(StringTable.text(75))) {
                                        ChatTarget target;
                                        if ((target = chats.getChat(chats.current)).chatType() == 3) {
                                            commandSender.buddyNames.addElement(target.chatName);
                                            commandSender.sendCommand((short) 704, target.chatName);
                                        } else if (target.chatType() == 2) {
                                            commandSender.ignoreNames.addElement(target.chatName);
                                            commandSender.sendUnignore(target.chatName, (byte) keyToCode(target.imType()));
                                        }
                                        chats.close(chats.current);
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
                                        dialogStack.addElement(buildMoreMenu());
                                        addRedrawFlags(Integer.MAX_VALUE);
                                    } else if (label.equals(StringTable.text(380))) {
                                        requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                                chats.getChat(chats.current).chatName), null), null, true, true, null);
                                    } else if (action.equals(StringTable.text(413))) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                                rooms.getRoom(rooms.selectedIndex()).name), null, true, true, null);
                                    } else {
                                        // The fallback branch leaves rooms and ignores group chats
                                        // first. Only direct chats reach the label-specific
                                        // actions below.
                                        ChatTarget target;
                                        if ((target = chats.getChat(chats.current)).chatType() == 3) {
                                            showDialog(StringTable.text(176));
                                            commandSender.sendCommand((short) 707, target.chatName);
                                        } else if (target.chatType() == 2) {
                                            showDialog(StringTable.text(264));
                                            commandSender.sendIgnore(target.chatName, (byte) keyToCode(target.imType()));
                                        } else if (action.equals(StringTable.text(313))) {
                                            if (target.username() != null && target.username() != "") {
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
                                                        .append(currentBuddy.presence).toString()), null, true, true, null);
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
                                                this.form = new MenuView(StringTable.text(11), 57, target.username(), contacts.getGroups());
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
                                    ChatTarget target = chats.getChat(chats.current);
                                    chats.addNotice(target.chatName, 5, 3, StringTable.format(StringTable.text(327), menu.labelAt(menu.selectedIndex)), 16741120, null);
                                    // A named chat is addressed by name and sends a null display
                                    // name. An unnamed chat is addressed by display name.
                                    commandSender.sendMessageWithText(target.chatName != null ? null : target.displayName(), menu.labelAt(menu.selectedIndex), target.chatName, (byte) keyToCode(target.imType()));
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
                                        openPage(menu.linkAt(menu.selectedIndex), page);
                                        addRedrawFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                // The three page-type entries at the top of the type 38 menu are
                                // handled by re-entering commandAction with clearCommand. That
                                // routes them through the same path as the soft key that clears or
                                // submits.
                                commandAction(clearCommand, this);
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
                                        if (choice.endsWith(")")) {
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
                                    this.form.setRawValue(focus, choice);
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
                                    chats.getChat(chats.current);
                                    if (currentScreen == 44) {
                                        lastInput = chatBox.getString().trim();
                                        chatBox.setString(new StringBuffer(String.valueOf(lastInput)).append(" ").append(menu.labelAt(menu.selectedIndex))
                                                .toString());
                                        currentScreen = 7;
                                        display.setCurrent(chatBox);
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
                                                showTextInput(StringTable.text(119), null, 320, 0, 109);
                                                break;
                                            }
                                            startChat(name, getTopDialog().kind);
                                            break;
                                        case 102:
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s", name), null,
                                                    true, true, null);
                                            break;
                                        case 103:
                                            {
                                                if (getTopDialog().kind == 1) {
                                                    this.form = new MenuView(StringTable.text(11), 57, name, contacts.getGroups());
                                                    currentState = 57;
                                                    break;
                                                }
                                                this.form = new MenuView(StringTable.text(372), 1, name, contacts.getGroups());
                                                MenuView view = this.form;
                                                StringTable.text(188);
                                                view.setDefault(new StringBuffer().append(getTopDialog().kind).toString());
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
                                                commandSender.sendPairedCommand((short) 710, name, chats.getChat(chats.current).chatName);
                                                break;
                                            }
                                            pendingTarget = name;
                                            addItemWithImage(StringTable.format(StringTable.text(34), name), 107, StringTable.text(32), currentState, 3, 107, StringTable.loadImage(137));
                                            addRedrawFlags(Integer.MAX_VALUE);
                                            break;
                                        case 106:
                                            currentBuddy = contacts.getContact(contacts.selectedIndex());
                                            requestPage(StringTable.siteUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                    currentBuddy.phone), null, true, true, null);
                                            break;
                                        case 107:
                                            commandSender.sendSubscribe(name, true);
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
                                chats.show(menu.valueAt(menu.selectedIndex));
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
                                            currentBuddy = contacts.getContact(contacts.selectedIndex());
                                            requestPage(new StringBuffer(String.valueOf(link)).append("cid=").append(currentBuddy.contactId)
                                                    .append("&pres=").append(currentBuddy.presence).toString(), null, true, true, null);
                                            return;
                                        }
                                        if (menu.itemCode == 2) {
                                            groupBuddy = contacts.getContact(contacts.selectedIndex());
                                            requestPage(new StringBuffer(String.valueOf(link)).append("gid=").append(groupBuddy.groupId)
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
                            currentBuddy = contacts.getContact(contacts.selectedIndex());
                            ActionMenu chatMenu;
                            // Chat choice is shown only when the contact has more than one chat
                            // option; with exactly one, that chat opens at once.
                            if ((chatMenu = buildChatChoiceMenu(currentBuddy)).count() > 1) {
                                dialogStack.addElement(chatMenu);
                            } else {
                                clearDialogs();
                                chats.openChat(currentBuddy, chatMenu.valueAt(0), 1);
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
                            requestPage(StringTable.siteUrl(StringTable.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s", chats.getChat(chats.current).chatName), null),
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
                                    RmsStorage.profile.getString((short) 1)), null), null, true, true, null);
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
                            dialogStack.addElement(buildShareMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(169))) {
                            storeOrLoadPair(rooms.getRoom(rooms.selectedIndex()).name, false);
                            return;
                        }
                        if (label.equals(StringTable.text(358))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s", rooms.getRoom(rooms.selectedIndex()).name), null,
                                    true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(267))) {
                            commandSender.addFavoriteRoom(rooms.getRoom(rooms.selectedIndex()).name);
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
                            ListItem room = rooms.getRoom(rooms.selectedIndex());
                            commandSender.removeRoom(room.name, room.id);
                            rooms.remove(room);
                            clearDialogs();
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(288))) {
                            dialogStack.addElement(buildRoomMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(415))) {
                            chats.closeOthers();
                            clearDialogs();
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(373))) {
                            dialogStack.addElement(buildMoreMenu());
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(76))) {
                            // Closing the notification tab (type 2) or room tab (type 8) also
                            // resets its unread setting. It posts a one-off notice if unread items
                            // were pending.
                            if (chats.typeAt(chats.current) == 2) {
                                RmsStorage.saveSetting(17, 0);
                                commandSender.markChatRead((byte) 0);
                                if (notifications.hasUnread) {
                                    notifications.hasUnread = false;
                                    addItem(StringTable.text(325), -1, StringTable.text(152), currentState, 1, -1);
                                }
                                notifications.clear();
                            } else if (chats.typeAt(chats.current) == 8) {
                                RmsStorage.saveSetting(19, 0);
                                if (rooms.hasUnread) {
                                    rooms.hasUnread = false;
                                    addItem(StringTable.text(67), -1, StringTable.text(152), currentState, 1, -1);
                                }
                                rooms.viewed = true;
                            }
                            clearDialogs();
                            chats.close(chats.current);
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(StringTable.text(271))) {
                            currentBuddy = contacts.getContact(contacts.selectedIndex());
                            requestPage(StringTable.siteUrl("/sites/index.php?c=email&a=compose&v=midlet%s",
                                    new StringBuffer("&to=").append(currentBuddy.username).toString()), null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(133))) {
                            currentBuddy = contacts.getContact(contacts.selectedIndex());
                            requestPage(StringTable.siteUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s", currentBuddy.username), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(110))) {
                            requestPage(homeUrl, null, true, true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(323))) {
                            showStatusEditor();
                            return;
                        }
                        if (label.equals(StringTable.text(388))) {
                            navigateTo("HOME");
                            return;
                        }
                        if (label.equals(StringTable.text(333)) || label.equals(StringTable.text(330)) || label.equals(StringTable.text(329))) {
                            requestPage(StringTable.siteUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s", contacts.getContact(contacts.selectedIndex()).username), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(StringTable.text(73))) {
                            if (menu.itemCode == 46) {
                                openPage(notifications.currentLink(), page);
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
                            if (chats.typeAt(chats.current) == 1 && contacts.kindAt(contacts.selectedIndex()) == 7) {
                                requestPage(contacts.getContact(contacts.selectedIndex()).url, null, true, true, null);
                                return;
                            }
                        } else {
                            if (label.equals(StringTable.text(107))) {
                                currentBuddy = contacts.getContact(contacts.selectedIndex());
                                this.form = new MenuView(StringTable.text(87), 9, null, null);
                                int fieldCount = this.form.size();
                                for (int index = 0; index < fieldCount; index++) {
                                    if (this.form.typeAt(index) == 0) {
                                        if (this.form.labelAt(index).compareTo(StringTable.text(104)) == 0) {
                                            this.form.setValue(index, currentBuddy.name);
                                        } else if (this.form.labelAt(index).compareTo(StringTable.text(197)) == 0 && currentBuddy.username != null) {
                                            this.form.setValue(index, currentBuddy.username);
                                        } else if (this.form.labelAt(index).compareTo(StringTable.text(199)) == 0) {
                                            this.form.setValue(index, currentBuddy.phone);
                                        } else if (buddyTable != null && buddyTable.size() > 0) {
                                            int[] serviceIds;
                                            int length = (serviceIds = imServiceIds()).length;
                                            for (int service = 0; service < length; service++) {
                                                // This looks up the display name for each IM service
                                                // id. The loop is ended early by setting the index
                                                // to the array length once a label matches.
                                                if (this.form.labelAt(index).compareTo(buddyTable.get(String.valueOf(serviceIds[service])).toString())
                                                        == 0) {
                                                    this.form.setValue(index, currentBuddy.accountFor(String.valueOf(serviceIds[service])));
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
                                commandSender.sendSlot((short) 206, menu.valueAt(menu.selectedIndex), 1, false);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(297))) {
                                commandSender.sendSlot((short) 302, menu.valueAt(menu.selectedIndex), -1, false);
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
                                        new StringBuffer().append(findItemById((byte) pageIndex2).kind).toString()), null), null, true, true,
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
                                if (chats.typeAt(chats.current) == 8) {
                                    deleteSelected();
                                } else if (chats.typeAt(chats.current) == 1) {
                                    contacts.setExpanded(false, contacts.selectedIndex());
                                }
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(77))) {
                                if (chats.typeAt(chats.current) == 8) {
                                    rooms.setFavorite(true, rooms.getRoom(rooms.selectedIndex()));
                                    refreshRooms();
                                } else if (chats.typeAt(chats.current) == 1) {
                                    contacts.setExpanded(true, contacts.selectedIndex());
                                }
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(96))) {
                                currentScreen = 21;
                                currentBuddy = contacts.getContact(contacts.selectedIndex());
                                addItemWithImage(new StringBuffer(String.valueOf(StringTable.format(StringTable.text(97), currentBuddy.name))).append(currentBuddy.hasNote() ? StringTable.text(311) : "")
                                        .toString(), currentScreen, StringTable.text(96), currentState, 3, -1, StringTable.loadImage(137));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(136))) {
                                groupBuddy = contacts.getContact(contacts.selectedIndex());
                                if (groupBuddy.status == 0) {
                                    currentScreen = 22;
                                    addItemWithImage(StringTable.format(StringTable.text(99), groupBuddy.groupName), currentScreen, StringTable.text(98), currentState, 3, -1, StringTable.loadImage(137));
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
                                    commandSender.sendSimple((short) 300);
                                    return;
                                }
                                midlet.display();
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
                                dialogStack.addElement(buildGroupChoiceMenu());
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(242))) {
                                if (!commandSender.syncing) {
                                    commandSender.sync();
                                }
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(48))) {
                                dialogStack.addElement(buildCallMenu());
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(41))) {
                                requestPage(StringTable.siteUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s", contacts.getContact(contacts.selectedIndex()).phone),
                                        null, true, true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(15))) {
                                showAddOptions();
                                return;
                            }
                            if (label.equals(StringTable.text(39))) {
                                showSearch();
                                return;
                            }
                            if (label.equals(StringTable.text(40))) {
                                showInbox(null);
                                return;
                            }
                            if (label.equals(StringTable.text(372))) {
                                showAddContact();
                                return;
                            }
                            if (label.equals(StringTable.text(13)) || label.equals(StringTable.text(139))) {
                                if (label.equals(StringTable.text(13))) {
                                    currentScreen = 0;
                                } else if (label.equals(StringTable.text(139))) {
                                    currentScreen = 10;
                                    groupBuddy = contacts.getContact(contacts.selectedIndex());
                                }
                                showTextInput(label.equals(StringTable.text(13)) ? StringTable.text(138) : StringTable.text(213), "", 320, 0, currentScreen);
                                clearDialogs();
                                return;
                            }
                            if (label.equals(StringTable.text(284)) || label.equals(StringTable.text(299))) {
                                currentBuddy = contacts.getContact(contacts.selectedIndex());
                                requestPage(StringTable.siteUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", currentBuddy.phone), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(StringTable.text(205))) {
                                currentScreen = 33;
                                dialogStack.addElement(buildGroupMenu(StringTable.text(205), false));
                                currentBuddy = contacts.getContact(contacts.selectedIndex());
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(287)) || label.equals(StringTable.text(390))) {
                                dialogStack.addElement(buildSmsMenu());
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
                                RmsStorage.profile.putField(new PacketField((short) 8, RmsStorage.profile.getInteger((short) 8).intValue() == 1 ? 0 : 1));
                                if (RmsStorage.profile.getInteger((short) 8).intValue() == 0) {
                                    RmsStorage.profile.putField(new PacketField((short) 2, ""));
                                }
                                RmsStorage.saveProfile();
                                showToggle(StringTable.text(252), RmsStorage.profile.getInteger((short) 8).intValue() == 1 ? StringTable.text(223) : StringTable.text(221));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(27))) {
                                if (menu.itemCode == 24) {
                                    Enumeration services = buddyTable.elements();
                                    int found = 0;
                                    while (services.hasMoreElements() && found == 0) {
                                        Token service;
                                        // The service is matched on the menu title by reference,
                                        // so the title must be the same string object as the
                                        // service text. At most one service is toggled.
                                        if ((service = (Token) services.nextElement()).text == menu.getTitle()) {
                                            RmsStorage.saveServiceSetting(service.kind, RmsStorage.loadServiceSetting(service.kind) == 1 ? 0 : 1);
                                            showToggle(StringTable.text(27), RmsStorage.loadServiceSetting(service.kind) == 1 ? StringTable.text(223) : StringTable.text(221));
                                            found = 1;
                                        }
                                    }
                                } else {
                                    RmsStorage.profile.putField(new PacketField((short) 5, RmsStorage.profile.getInteger((short) 5).intValue() == 1 ? 0 : 1));
                                    RmsStorage.saveProfile();
                                    showToggle(StringTable.text(27), RmsStorage.profile.getInteger((short) 5).intValue() == 1 ? StringTable.text(223) : StringTable.text(221));
                                }
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(184))) {
                                // This is the only toggle that shows its result before saving; the
                                // value shown is read from the profile in memory.
                                RmsStorage.profile.putField(new PacketField((short) 7, RmsStorage.profile.getInteger((short) 7).intValue() == 1 ? 0 : 1));
                                showToggle(StringTable.text(184), RmsStorage.profile.getInteger((short) 7).intValue() == 1 ? StringTable.text(223) : StringTable.text(221));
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
                                RmsStorage.saveSetting(2, RmsStorage.loadSetting(2) == 1 ? 0 : 1);
                                showToggle(StringTable.text(302), RmsStorage.loadSetting(2) == 1 ? StringTable.text(223) : StringTable.text(221));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(90))) {
                                showTextInput(StringTable.text(138), "", 320, 0, 0);
                                clearDialogs();
                                return;
                            }
                            if (label.equals(StringTable.text(359))) {
                                contacts.setShowOffline(false);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(360))) {
                                contacts.setShowOffline(true);
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(112))) {
                                displayMode = displayMode == 1 ? 0 : 1;
                                RmsStorage.saveSetting(11, displayMode);
                                showToggle(StringTable.text(112), displayMode == 1 ? StringTable.text(293) : StringTable.text(147));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(416))) {
                                animateOn = !animateOn;
                                RmsStorage.saveSetting(25, animateOn ? 1 : 0);
                                showToggle(StringTable.text(416), animateOn ? StringTable.text(293) : StringTable.text(147));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(240))) {
                                quietMode = !quietMode;
                                RmsStorage.saveSetting(18, quietMode ? 1 : 0);
                                // Quiet mode shows the opposite labels from the other two toggles,
                                // because "on" here means notifications are muted.
                                showToggle(StringTable.text(240), quietMode ? StringTable.text(147) : StringTable.text(293));
                                notifications.setMuted(quietMode);
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(71))) {
                                addItem(StringTable.text(245), 61, StringTable.text(152), currentState, 6, -1);
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(StringTable.text(255))) {
                                addItemWithImage(StringTable.format(StringTable.text(100), findItemById(pageIndex2).text), 30, StringTable.text(255), currentState, 3, -1, StringTable.loadImage(137));
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (!label.equals(StringTable.text(50)) && !label.equals(StringTable.text(51))) {
                                if (label.equals(StringTable.text(12))) {
                                    dialogStack.addElement(buildEmoteMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(158))) {
                                    showSearch();
                                    return;
                                }
                                if (label.equals(StringTable.text(204))) {
                                    dialogStack.addElement(buildItemMenu(contacts.getContact(contacts.selectedIndex()), false, true));
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(172))) {
                                    showDialog(StringTable.text(264));
                                    commandSender.downloadLanguages("http://www.messenger.example/sites/resources/language/v4.6/l");
                                    return;
                                }
                                if (label.equals(StringTable.text(151))) {
                                    dialogStack.addElement(buildNotifyMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(183))) {
                                    dialogStack.addElement(buildLanguageMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(92))) {
                                    dialogStack.addElement(buildTransferMenu());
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
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home", RmsStorage.profile.getString((short) 1)),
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
                                            new StringBuffer("&to=").append(RmsStorage.profile.getString((short) 1)).toString()), null, true,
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
                                            chats.getChat(chats.current).chatName), null), null, true, true, null);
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
                                    currentBuddy = contacts.getContact(contacts.selectedIndex());
                                    if (currentBuddy.username != null) {
                                        addItemWithImage(StringTable.format(StringTable.text(34), currentBuddy.username), 107, StringTable.text(32), currentState, 5, 107, StringTable.loadImage(137));
                                    }
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(StringTable.text(334))) {
                                    currentBuddy = contacts.getContact(contacts.selectedIndex());
                                    if (currentBuddy.username != null) {
                                        requestPage(StringTable.siteUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home", currentBuddy.username), null, true,
                                                true, null);
                                        return;
                                    }
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home", RmsStorage.profile.getString((short) 1)),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(38))) {
                                    currentBuddy = contacts.getContact(contacts.selectedIndex());
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=buzz&a=home&v=midlet%s",
                                            new StringBuffer("&cid=").append(currentBuddy.contactId).append("&pres=").append(currentBuddy.presence)
                                            .toString()), null, true, true, null);
                                    return;
                                }
                                if (label.equals(StringTable.text(185))) {
                                    currentBuddy = contacts.getContact(contacts.selectedIndex());
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=lookout&a=home&v=midlet%s",
                                            new StringBuffer("&cid=").append(currentBuddy.contactId).append("&pres=").append(currentBuddy.presence)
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
                                    currentBuddy = contacts.getContact(contacts.selectedIndex());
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
                                if (label.equals(specialOptionLabel)) {
                                    ResourceDecoder.decoder.reset();
                                    return;
                                }
                                if (label.equals(StringTable.text(405))) {
                                    requestPage(StringTable.siteUrl("/sites/index.php?c=settings&a=change_tab_order&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                            } else {
                                // Both update labels reset loadStep to 1 before branching. Only
                                // the label at index 51 saves setting 9 and wakes the waiting
                                // thread; the other one opens the update menu.
                                loadStep = 1;
                                if (!label.equals(StringTable.text(51))) {
                                    dialogStack.addElement(buildUpdateMenu());
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                // Setting 9 is written as 0 and read straight back; the loading
                                // dialog and the wake-up only happen if the stored value reads
                                // back as 0.
                                RmsStorage.saveSetting(9, 0);
                                if (RmsStorage.loadSetting(9) == 0) {
                                    needsLoading = true;
                                    // The loading dialog shows loadStep times ten as a percentage;
                                    // loadStep was just set to 1, so it shows "10%".
                                    showDialog(StringTable.format(StringTable.text(80), new StringBuffer(String.valueOf(loadStep * 10)).append("%").toString()));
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
            } else if (command == extraCommand) {
                PageLoader page;
                if ((page = chats.getPage(chats.current)).menuOpen) {
                    page.menuOpen = false;
                    addRedrawFlags(Integer.MAX_VALUE);
                    return;
                }
                String url;
                if ((url = page.getLinkUrl()) != null) {
                    requestPage(url, null, true, false, page);
                    return;
                }
            } else if (command != clearCommand && command != submitCommand) {
                if (command == editCommand) {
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
                            if (this.form.typeAt(this.form.focusIndex()) != 0 && this.form.typeAt(this.form.focusIndex()) != 1
                                    && this.form.typeAt(this.form.focusIndex()) != 16 && this.form.typeAt(this.form.focusIndex()) != 9) {
                                if (this.form.typeAt(this.form.focusIndex()) == 6) {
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
                            if (currentState == 9 && this.form.typeAt(this.form.focusIndex()) == 0 && this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(197))) {
                                break;
                            }
                            if (currentState == 13 && this.form.typeAt(this.form.focusIndex()) == 0 && this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(233))) {
                                showTextInput(this.form.labelAt(this.form.focusIndex()), this.form.valueAt(this.form.focusIndex()) != null ? this.form.valueAt(this.form.focusIndex()) : "",
                                        320, 2, currentScreen);
                                return;
                            }
                            if (currentState == 9) {
                                currentScreen = 11;
                            } else if (currentState == 15) {
                                currentScreen = 9;
                            }
                            showTextInput(this.form.labelAt(this.form.focusIndex()), this.form.valueAt(this.form.focusIndex()) != null ? this.form.valueAt(this.form.focusIndex()) : "", 320,
                                    this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(199)) ? 3
                                    : this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(227)) ? 65536 : 0, currentScreen);
                            return;
                        default:
                            {
                                currentScreen = 27;
                                int constraints = 0;
                                if (currentState == 23) {
                                    if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(199))) {
                                        constraints = 3;
                                    }
                                } else if (currentState == 52) {
                                    if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(199))) {
                                        constraints = 3;
                                    }
                                } else if (currentState == 40) {
                                    currentScreen = 15;
                                    constraints = 3;
                                } else if (currentState == 14) {
                                    currentScreen = 24;
                                    constraints = 3;
                                }
                                showTextInput(this.form.labelAt(this.form.focusIndex()), this.form.valueAt(this.form.focusIndex()) != null ? this.form.valueAt(this.form.focusIndex()) : "",
                                        320, constraints, currentScreen);
                                return;
                            }
                    }
                } else if (command == exitCommand) {
                    // Outside states 15, 49 and 54, exit first asks the server with command 300
                    // and shows screen 68. In those three states it returns to the midlet display
                    // directly.
                    if (currentState != 15 && currentState != 49 && currentState != 54) {
                        currentScreen = 68;
                        showDialog(StringTable.text(182));
                        commandSender.sendSimple((short) 300);
                        return;
                    }
                    midlet.display();
                }
            } else {
                AlertDialog alert = getTopOverlay();
                // While a text box is showing, submit is handled by currentScreen, which records
                // which input was requested; the canvas state is not used here.
                if (display.getCurrent() == inputBox || display.getCurrent() == chatBox) {
                    switch (currentScreen) {
                        case 0:
                        case 8:
                        case 10:
                            // unregisterAll gates each submit; when it returns false the input
                            // stays on screen and nothing is sent.
                            if (unregisterAll(inputBox)) {
                                if (currentScreen == 0) {
                                    showDialog(StringTable.text(238));
                                    commandSender.sendTextMessage(inputBox.getString());
                                } else if (currentScreen == 10) {
                                    showDialog(StringTable.text(238));
                                    commandSender.sendChatMessageTo(inputBox.getString(), groupBuddy.groupId);
                                } else if (currentScreen == 8) {
                                    showDialog(StringTable.text(238));
                                    commandSender.sendMessage((short) 9, currentBuddy.username, currentBuddy.contactId, inputBox.getString(), null, (short) 1, -1);
                                }
                                display.setCurrent(this);
                            }
                            return;
                        case 1:
                            if (unregisterAll(inputBox)) {
                                lastInput = inputBox.getString();
                                // Screen 1 stores the first entry in lastInput, then prompts for a
                                // phone number on screen 2. Screen 2 sends both, so the two
                                // prompts must run in this order.
                                showTextInput(StringTable.text(199), currentBuddy != null && currentBuddy.phone != null ? currentBuddy.phone : "", 320, 3, 2);
                            }
                            return;
                        case 2:
                            if (unregisterAll(inputBox)) {
                                clearHint2();
                                showDialog(StringTable.text(283));
                                commandSender.sendMessage((short) 2, inputBox.getString(), -1, lastInput, null, (short) 1, -1);
                            }
                            return;
                        case 4:
                            if (unregisterAll(inputBox)) {
                                clearHint2();
                                lastInput = inputBox.getString();
                                showTextInput(StringTable.text(104), "", 320, 0, 5);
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
                                // lower case and skips clearHint2.
                                if (inputBox.getTitle().equals(StringTable.text(328))) {
                                    this.form.setValue(this.form.focusIndex(), inputBox.getString().toLowerCase());
                                    break;
                                }
                                clearHint2();
                                this.form.setValue(this.form.focusIndex(), value);
                                if (currentScreen == 6) {
                                    this.form.setRawValue(this.form.focusIndex(), value);
                                    if (!inputBox.getTitle().equals(StringTable.text(101))
                                            && inputBox.getTitle().equals(StringTable.text(303))) {}
                                }
                                break;
                            }
                        case 7:
                            {
                                String message;
                                if ((message = chatBox.getString().trim()).length() > 0) {
                                    // Message insertion and sending happen under the chats lock.
                                    // Input starting with "/" is treated as a command: it is sent,
                                    // but no local copy is added.
                                    synchronized (chats) {
                                        ChatTarget target;
                                        (target = chats.getChat(chats.current)).markRead();
                                        String styleCode = RmsStorage.profile.getString((short) 12);
                                        if (!message.startsWith("/")) {
                                            String formatted = matchKeywords(message, hostName);
                                            if (styleCode != null && styleCode.length() > 0) {
                                                target.addMessage(0, RmsStorage.profile.getString((short) 1), message, formatted, (short) 1, -1, target.chatIndex, hostName, true, styleCode, 0);
                                            } else {
                                                target.addMessage(0, RmsStorage.profile.getString((short) 1), message, formatted, (short) 1, -1, target.chatIndex, hostName, true, "0",
                                                        0);
                                            }
                                        }
                                        // The route depends on the target. A named room or group
                                        // is sent by name, a contact with an id by id, otherwise
                                        // by username, and as a last step by the account for the
                                        // IM type. A target with none of these is not sent.
                                        if (target.chatName != null) {
                                            commandSender.sendRoomMessage((short) target.imType(), target.chatName, message, target.chatType(), null, (short) 1, target.chatIndex);
                                            commandSender.sendSessionInfo(styleCode, textColor, textSize);
                                        } else if (target.chatCid() != -1) {
                                            commandSender.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), message, null, (short) 1, target.chatIndex);
                                            // Session style info follows a direct message only
                                            // when a style code is set; room and username sends
                                            // always include it.
                                            if (styleCode != null && styleCode != "" && styleCode.length() > 0) {
                                                commandSender.sendSessionInfo(styleCode, textColor, textSize);
                                            }
                                        } else if (target.username() != null) {
                                            commandSender.sendMessage((short) target.imType(), target.username(), -1, message, null, (short) 1, target.chatIndex);
                                            commandSender.sendSessionInfo(styleCode, textColor, textSize);
                                        } else if (target.accountFor(target.imType()) != null) {
                                            commandSender.sendMessage((short) target.imType(), target.accountFor(target.imType()), -1, message, null, (short) 1, target.chatIndex);
                                        }
                                    }
                                    currentState = 6;
                                    break;
                                }
                                return;
                            }
                        case 38:
                            if (unregisterAll(inputBox)) {
                                clearDialogs();
                                Record contact;
                                (contact = new Record(inputBox.getString().toLowerCase(), 1, 1, 0))
                                        .setValue(57, inputBox.getString().toLowerCase(), 0, 0);
                                chats.openChat(contact, 1, 1);
                                break;
                            }
                            return;
                        case 47:
                            chats.getPage(chats.current).submit(inputBox.getString());
                            break;
                        case 54:
                            commandSender.updateStatus(inputBox.getString(), RmsStorage.profile.getString((short) 4));
                            clearDialogs();
                            RmsStorage.profile.putField(new PacketField((short) 4, inputBox.getString()));
                            RmsStorage.saveProfile();
                            addRedrawFlags(Integer.MAX_VALUE);
                            break;
                        case 109:
                            if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                                startChat(inputBox.getString(), (byte) 1);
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
                                commandSender.sendSubscribe(pendingTarget, true);
                                popOverlay();
                                clearDialogs();
                                addRedrawFlags(Integer.MAX_VALUE);
                                return;
                            case 108:
                                currentBuddy = contacts.getContact(contacts.selectedIndex());
                                commandSender.sendSubscribe(currentBuddy.username, true);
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
                            sessionId = null;
                            sessionValid = false;
                            popOverlay();
                            currentScreen = 0;
                            handleBack(3);
                            chats.setVisible(chats.firstOfType(2), false);
                            break;
                        case 15:
                            if (unregisterAll(inputBox)) {
                                alertHandler.show(13, 7);
                                clearHint2();
                                showDialog(StringTable.text(260));
                                commandSender.sendCommand((short) 205, inputBox.getString());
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
                                if ((chatIndex = chats.indexOf(currentBuddy.username)) > 0) {
                                    chats.close(chatIndex);
                                }
                                commandSender.sendCommand((short) 406, currentBuddy.contactId);
                                return;
                            }
                        case 22:
                            showDialog(StringTable.text(238));
                            commandSender.sendCommand((short) 409, groupBuddy.groupId);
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
                            commandSender.sendLocationUpdate(lastInput, callNumber, 0, 1);
                            break;
                        case 30:
                            pendingAction = 3;
                            // packetQueue is created once and reused; each confirmation adds one
                            // more field 30 with the service id before connecting.
                            if (packetQueue == null) {
                                packetQueue = new SettingsPacket((short) 906);
                            }
                            popOverlay();
                            clearDialogs();
                            // pageIndex2 is cast to byte for the packet field, so only ids from
                            // -128 to 127 survive unchanged.
                            packetQueue.putField(new PacketField((short) 30, (byte) pageIndex2));
                            RmsStorage.saveServiceSetting(pageIndex2, 0);
                            showDialog(findItemById(pageIndex2).text);
                            commandSender.connectIm((byte) 1);
                            break;
                        case 31:
                            popOverlay();
                            commandSender.sendPairedCommand((short) 706, pendingTarget, chats.getChat(chats.current).chatName);
                            break;
                        case 33:
                            popOverlay();
                            commandSender.sendPairedCommand((short) 709, pendingTarget, chats.getChat(chats.current).chatName);
                            break;
                        case 43:
                            popOverlay();
                            if (messages.size() > 0) {
                                messages.removeElementAt(0);
                            }
                            break;
                        case 61:
                            {
                                confirmed = true;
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
                PageLoader page = chats.getPage(chats.current);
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
                                    commandSender.sendPresenceCode(5);
                                }
                            } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(56))) {
                                showDialog(StringTable.text(264));
                                commandSender.downloadLanguages("http://www.messenger.example/sites/resources/language/v4.6/l");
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
                                    if (connected) {
                                        alertHandler.show(2, 8);
                                    }
                                    currentState = 13;
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(306))) {
                                    if (!connected) {
                                        gatewayPending = true;
                                    } else {
                                        alertHandler.show(2, 8);
                                    }
                                    connectionMode = 2;
                                    initSession(1, new StringBuffer(String.valueOf(StringTable.text(308))).append(StringTable.text(306)).toString());
                                    commandSender.sendSimple((short) 2);
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(148))) {
                                    if (!connected) {
                                        gatewayPending = true;
                                    } else {
                                        alertHandler.show(2, 8);
                                    }
                                    connectionMode = 1;
                                    GatewayThread.gatewayUrl = "http://gateway.messenger.example/";
                                    initSession(1, new StringBuffer(String.valueOf(StringTable.text(308))).append(StringTable.text(148)).toString());
                                    commandSender.sendSimple((short) 2);
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(387))) {
                                    showTextInput(StringTable.text(387), "", 320, 2, 13);
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(412))) {
                                    if (unregisterAll(inputBox)) {
                                        showDialog(StringTable.text(238));
                                        commandSender.sendCommand((short) 204, inputBox.getString());
                                    }
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(specialOptionLabel)) {
                                    ResourceDecoder.decoder.reset();
                                    return;
                                }
                                if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(262))) {
                                    currentState = 40;
                                } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(410))) {
                                    // Alert 14 is shown and then alert -1 with -1. The handler
                                    // then goes back two steps and shows the current chat.
                                    alertHandler.show(14, 7);
                                    alertHandler.show(-1, -1);
                                    handleBack(2);
                                    chats.show(chats.current);
                                } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(127))) {
                                    currentState = 14;
                                } else if (currentState != 62 && this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(247))) {
                                    alertHandler.hide();
                                    alertHandler.show(3, 4);
                                    currentState = 62;
                                    addRedrawFlags(Integer.MAX_VALUE);
                                } else if (currentState == 62 && this.form.typeAt(this.form.focusIndex()) != 5) {
                                    alertHandler.show(10, 3);
                                    alertHandler.show(6, 3);
                                    initSession(1, StringTable.text(264));
                                    chatRoomName = this.form.labelAt(this.form.focusIndex());
                                    commandSender.sendHello();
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
                                    int fieldCount = this.form.size();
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
                                        if (this.form.typeAt(index) != 0 && this.form.typeAt(index) != 16 && this.form.typeAt(index) != 3) {
                                            if (this.form.typeAt(index) == 9) {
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
                                            } else if (this.form.typeAt(index) == 1) {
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
                                            } else if (this.form.typeAt(index) == 12) {
                                                if (currentState == 57 || currentState == 52 || currentState == 1) {
                                                    Cell choiceField;
                                                    // A columnCount of 1 means the selection is still on
                                                    // the placeholder option and counts as missing. A
                                                    // value of -1 means no selection, which is neither
                                                    // an error nor a value.
                                                    if ((choiceField = (Cell) this.form.fields.elementAt(index)).columnCount == 1) {
                                                        valid = 0;
                                                        errorAlert.addError(StringTable.format(StringTable.text(167), choiceField.tooltip));
                                                    } else if (choiceField.columnCount != -1) {
                                                        if (choiceField.tooltip.equals(StringTable.text(188))) {
                                                            // The selected option's value is parsed as an int
                                                            // here. A non-numeric value throws
                                                            // NumberFormatException out of commandAction.
                                                            contactType = Integer.parseInt(((ListField) choiceField.children.elementAt(choiceField.columnCount)).value);
                                                        } else if (choiceField.tooltip.equals(StringTable.text(140))) {
                                                            groupId = ((ListField) choiceField.children.elementAt(choiceField.columnCount)).value;
                                                        }
                                                    }
                                                }
                                            } else if (this.form.typeAt(index) == 6) {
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
                                                        fallbackState = 99;
                                                    } else {
                                                        fallbackState = 1;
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
                                            } else if (fieldValue != null && fieldValue.length() > 0 && imTypeIndex(fieldLabel.trim()) >= 0) {
                                                if (accountTypes == null) {
                                                    accountTypes = new Vector();
                                                }
                                                accountTypes.addElement(new StringBuffer().append(imTypeIndex(fieldLabel.trim())).toString());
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
                                                commandSender.addContact(null, null, userName, (byte) contactType,
                                                        groupId != null && !groupId.equals(StringTable.text(218)) ? Integer.parseInt(groupId) : -1,
                                                        false, null);
                                                break;
                                            case 9:
                                                showDialog(StringTable.text(238));
                                                commandSender.sendGroupListRequest(displayName, mobile, loginName, accountNames, accountTypes, currentBuddy.contactId, currentBuddy.groupId);
                                                break;
                                            case 13:
                                                {
                                                    if (!connected) {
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
                                                    initSession(1, StringTable.text(308));
                                                    commandSender.sendSimple((short) 2);
                                                    break;
                                                }
                                            case 14:
                                                showDialog(StringTable.text(263));
                                                commandSender.requestPassword(mobile);
                                                break;
                                            case 15:
                                                login(loginName, password);
                                                break;
                                            case 23:
                                                showDialog(StringTable.text(238));
                                                commandSender.sendNotice(mobile, displayName);
                                                break;
                                            case 30:
                                                showDialog(StringTable.text(238));
                                                commandSender.register(chatRoomName, password, mobile, registrationToken, verificationCode);
                                                break;
                                            case 40:
                                                {
                                                    alertHandler.show(13, 7);
                                                    showDialog(StringTable.text(238));
                                                    commandSender.sendCommand((short) 205, mobile);
                                                    break;
                                                }
                                            case 52:
                                                showDialog(StringTable.text(238));
                                                commandSender.updateContactDetails(displayName, mobile, null, null, null, null, null, null,
                                                        groupId != null && !groupId.equals(StringTable.text(218)) ? Integer.parseInt(groupId) : -1,
                                                        false, null);
                                                break;
                                            case 57:
                                                showDialog(StringTable.text(238));
                                                commandSender.updateContactDetails(null, null, userName, null, null, null, null, null,
                                                        groupId != null && !groupId.equals(StringTable.text(218)) ? Integer.parseInt(groupId) : -1,
                                                        hideNumber, null);
                                                break;
                                            case 60:
                                                showDialog(StringTable.text(238));
                                                commandSender.verifyCode(verificationCode);
                                                break;
                                            case 62:
                                                showDialog(StringTable.text(264));
                                                commandSender.fetchUrl(StringTable.format("http://www.messenger.example/sites/index.php?c=registration_api&v=midlet&a=check_username&username=%s",
                                                        userName));
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // On a validation failure nothing is sent; the alert is
                                        // queued on errorItems to be shown instead.
                                        errorItems.addElement(errorAlert);
                                    }
                                } else {
                                    // This is reached only when the focused label is the text at
                                    // index 307; it opens the terms page in the platform browser.
                                    openUrl("http://www.messenger.example/sites/index.php?c=help&v=wap&a=tc");
                                }
                            }
                            addRedrawFlags(Integer.MAX_VALUE);
                            return;
                        }
                    case 43:
                        if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(183))) {
                            alertHandler.show(4, 2);
                            currentState = 15;
                        } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(248))) {
                            alertHandler.show(3, 2);
                            currentState = 62;
                            resetForm();
                            closeFirstMenu();
                        } else if (this.form.labelAt(this.form.focusIndex()).equals(StringTable.text(56))) {
                            alertHandler.show(5, 2);
                            showDialog(StringTable.text(264));
                            commandSender.downloadLanguages("http://www.messenger.example/sites/resources/language/v4.6/l");
                        }
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    case 45:
                    case 47:
                        // Option panel state 0 means the request has not run yet, so submit
                        // advances it instead of sending.
                        if (currentState == 47 && optionPanel != null && optionPanel.state == 0) {
                            optionPanel.proceed();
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
                            synchronized (chats) {
                                ChatTarget target;
                                (target = chats.getChat(chats.current)).markRead();
                                target.addMessage(0, RmsStorage.profile.getString((short) 1), StringTable.text(282), null, (short) 1, -1, -1, null, true,
                                        RmsStorage.profile.getString((short) 12), 0);
                                if (target.chatCid() != -1) {
                                    commandSender.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), StringTable.text(282), currentState == 45 ? progressTask.data : optionPanel.payload, (short) 2,
                                            -1);
                                } else if (target.chatName != null) {
                                    commandSender.sendRoomMessage((short) target.imType(), target.chatName, null, target.chatType(), currentState == 45 ? progressTask.data : optionPanel.payload, (short) 2, -1);
                                } else if (target.chatCid() == -1 && target.chatName == null) {
                                    commandSender.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), StringTable.text(282), currentState == 45 ? progressTask.data : optionPanel.payload, (short) 2,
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
                            // The payload comes from progressTask in state 45 and from optionPanel
                            // otherwise. Both copies are cleared after sending so the data is not
                            // kept or sent twice.
                            commandSender.sendBinaryPayload((short) 1, currentState == 45 ? progressTask.data : optionPanel.payload, uploadMode, (byte) 0);
                            if (optionPanel != null) {
                                optionPanel.payload = null;
                            }
                            if (progressTask != null) {
                                progressTask.data = null;
                            }
                            currentState = 48;
                            currentScreen = -1;
                            return;
                        }
                        if (currentScreen == 55) {
                            showDialog(StringTable.text(238));
                            commandSender.sendBinaryPayload((short) 1, currentState == 45 ? progressTask.data : optionPanel.payload, (short) -1, (byte) 1);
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
                                    chats.close(chats.indexOfPage(page));
                                    chats.show(chats.firstOfType(1));
                                    commandSender.updateAvatar(uploadResult[1], RmsStorage.profile.getString((short) 3));
                                    avatarImage = null;
                                    RmsStorage.profile.putField(new PacketField((short) 3, uploadResult[1]));
                                    RmsStorage.saveProfile();
                                    currentScreen = -1;
                                    addRedrawFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                synchronized (chats) {
                                    int chatIndex;
                                    // lType and lName were recorded when the photo share started.
                                    // If that chat has been closed since, the result is dropped
                                    // and this method returns before the redraw.
                                    if ((chatIndex = chats.indexOfPair(lType, lName)) == -1) {
                                        return;
                                    }
                                    ChatTarget target;
                                    (target = chats.getChat(chatIndex))
                                            .addMessage(0, RmsStorage.profile.getString((short) 1), StringTable.text(282), null, (short) 1, -1, -1, null, true,
                                            RmsStorage.profile.getString((short) 12), 0);
                                    if (target.chatCid() != -1) {
                                        commandSender.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), uploadResult[1], null, (short) 5, target.chatIndex);
                                    } else if (target.chatName != null) {
                                        commandSender.sendRoomMessage((short) target.imType(), target.chatName, uploadResult[1], target.chatType(), null, (short) 5, target.chatIndex);
                                    } else if (target.chatCid() == -1 && target.chatName == null) {
                                        commandSender.sendMessage((short) target.imType(), target.displayName(), target.chatCid(), uploadResult[1], null, (short) 5, target.chatIndex);
                                    }
                                }
                                chats.close(chats.indexOfPage(page));
                            } else if (!uploadResult[0].equals("0") && !uploadResult[0].equals("1")) {
                                if (uploadResult[0].equals("4")) {
                                    currentScreen = 32;
                                    addItem(StringTable.text(122), 32, StringTable.text(81), currentState, 5, -1);
                                } else {
                                    dialogStack.addElement(buildModeMenu(26));
                                }
                            } else if (uploadResult[1].startsWith("mig33:")) {
                                openPage(uploadResult[1], page);
                            } else {
                                requestPage(uploadResult[1], uploadResult[2], true, true, page);
                            }
                        }
                        addRedrawFlags(Integer.MAX_VALUE);
                        return;
                    case 49:
                        {
                            alertHandler.show(8, 1);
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
}
