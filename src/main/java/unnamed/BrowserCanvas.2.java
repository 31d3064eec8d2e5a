package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class BrowserCanvas extends Canvas
        implements IntCallback, Runnable, CommandListener {
    public static String title;
    public static int connectionMode;
    private static int bodyHeight;
    public static SettingsPacket currentScreen2;
    public static SettingsPacket alternateScreen;
    public static String dataPath;

    public static String fallbackUrl;

    public static String homeUrl;
    public static String helpUrl;
    public static int lineHeight;
    public static int itemHeight;
    private static int pendingCount;
    public static boolean busy;
    public static boolean paused;
    public static String errorText;
    public static String infoText;
    public static boolean autoLogin;
    public DisplayManager flowState;
    public MenuList dataStore;
    public int cacheSize;
    public GatewayThread commandSender;
    private Vector audioTypes;

    public int alignment;
    public int pageIndex2;
    public Vector contactItems;
    public Vector mainItems;
    public Vector formItems;
    public Vector detailItems;
    public Vector subItems;
    public Vector bottomItems;

    public static int currentScreen;
    public static Hashtable buddyTable;
    public static ArrowNavigator mediaPlayer;
    public static String footerLabel = new StringBuffer()
            .append(ResourceDecoder.decode("0Mc\\a]f".getBytes())).append(" ")
            .append(ResourceDecoder.decode("5Qcm".getBytes())).toString();

    private ActionMenu buildMainMenu() {
        boolean flag = GatewayThread.sessionActive;
        String label;
        // Byte state 1 is used while a gateway session is active and 2 otherwise. The other menus
        // in this class build their b the same way.
        byte b = (byte) ((flag) ? 1 : 2);

        ActionMenu actionmenu = new ActionMenu(54, StringTable.get(288));
        actionmenu.addItem(-1, StringTable.get(59), b, null, -1, false, null);
        actionmenu.addItem(-1, StringTable.get(405), b, null, -1, false, null);
        actionmenu.addItem(-1,StringTable.get(235), b, null, -1, true, null);
        actionmenu.addItem(-1, StringTable.get(183), (byte) 1, null, -1, true,
                null);
        actionmenu.addItem(-1, StringTable.get(151), (byte) 1, null, -1, true,
                null);
        label = (RmsStorage.getSettingOrDefault(2) == 1) ? StringTable
                .get(223) : StringTable.get(221);
        actionmenu.addItem(-1, StringTable.get(302), (byte) 1, label, -1, false,
                null);
        actionmenu.addItem(-1, StringTable.get(57), (byte) 1, null, -1, false,
                null);
        // The value shown is the part of profile string field 6 after its last '-'; with no '-',
        // lastIndexOf gives -1 and the whole string is shown.
        actionmenu.addItem(
                -1,
                StringTable.get(172),
                (byte) 1,
                RmsStorage.profile.getStringField((short) 6).substring(
                        RmsStorage.profile.getStringField((short) 6)
                                .lastIndexOf('-') + 1), -1, true, null);
        actionmenu.addItem(-1, StringTable.get(71), b, null, -1, false, null);
        // This item appears only when the first mode is available, and it comes before the footer
        // and the appended extras.
        if (StringTable.isFirstModeAvailable())
            actionmenu.addItem(-1, StringTable.get(48), (byte) 1, null, -1, true,
                    null);
        actionmenu.addItem(-1, footerLabel, (byte) 1, null, -1, false, null);

        // Extras from mainItems go in after every fixed item, so their stored indexes count
        // against the finished fixed list.
        actionmenu = BrowserCanvas.appendItems(actionmenu, mainItems);
        actionmenu.build();

        return actionmenu;
    }

    private static ActionMenu buildHelpMenu2() {
        boolean flag = GatewayThread.sessionActive;
        byte b = (byte) ((flag) ? 1 : 2);

        ActionMenu actionmenu = new ActionMenu(62, null);
        actionmenu.addItem(-1, StringTable.get(69), b, null, -1, false, null);
        actionmenu.addItem(-1, StringTable.get(5), b,  null, -1, false, null);
        actionmenu.addItem(-1, StringTable.get(36), b, null, -1, false, null);
        actionmenu.addItem(-1, StringTable.get(313), b, null, -1, false, null);
        actionmenu.build();

        return actionmenu;
    }

    /**
     * Without buddy entries, label 296, kind 0 and the unchecked third value are kept. The title
     * is still looked up by pageIndex2.
     */
    public final ActionMenu buildItemMenu() {
        int i = 0;
        boolean flag = false;
        String label = StringTable.get(296);
        byte kind = 0;

        if (buddyTable != null && !buddyTable.isEmpty()) {
            Token obj = findItemById(pageIndex2);

            // Only heights 1 and 2 enable the last item, and height 2 also switches the first
            // label to 297.
            if (obj.height == 1 || obj.height == 2) {
                flag = true;
                if (obj.height == 2)
                    label = StringTable.get(297);
            }
            // The third item shows the 223 text when the stored value for this kind is 1, and the
            // 221 text otherwise.
            if (RmsStorage.fetchOrCreate(obj.kind) == 1)
                i = 1;
            kind = obj.kind;
        }

        ActionMenu actionmenu = new ActionMenu(24 , findItemById(pageIndex2).text);
        actionmenu.addItem(-1, label, (byte) 1, null, kind, false, null);
        actionmenu.addItem(-1, StringTable.get(108), (byte) 1, null, -1, false,
                null, true);
        actionmenu.addItem(-1, StringTable.get(27), (byte) 1, (i != 0) ? StringTable
                .get(223) : StringTable.get(221), -1, false, null);
        actionmenu.addItem(-1, StringTable.get(255), (byte) ((flag) ? 1 : 2), null,
                -1, false, null);

        actionmenu.build();
        return actionmenu;
    }

    private ActionMenu buildListMenu(String title, boolean flag) {
        ActionMenu actionmenu = new ActionMenu(8, title);
        // The extra leading item is added only while screen 33 is current. Record items follow in
        // the order given by getHeaders.
        if (currentScreen == 33)
            actionmenu.addItem(-1, StringTable.get(218), (byte) 1, null, -1, false,
                    null);
        Vector vector = dataStore.getHeaders();

        for (int i = 0; i < vector.size(); i++)
            actionmenu.addItem(-1, ((Record) vector.elementAt(i)).name, (byte) 1,
                    null, ((Record) vector.elementAt(i)).id, false, null);
        actionmenu.build();
        return actionmenu;
    }

    private ActionMenu buildAlignMenu() {
        ActionMenu actionmenu = new ActionMenu(9, StringTable.get(234));
        // The extra value of each item is the alignment code it stands for: 1, 4, 3 or 99. The
        // entry whose code equals the current alignment is marked "*".
        actionmenu.addItem(8, StringTable.get(224), (byte) 1,
                alignment == 1 ? "*" : null, 1, false, null);
        actionmenu.addItem(9, StringTable.get(28), (byte) 1,
                alignment == 4 ? "*" : null, 4, false, null);
        actionmenu.addItem(10, StringTable.get(35), (byte) 1,
                alignment == 3 ? "*" : null, 3, false, null);
        actionmenu.addItem(11, StringTable.get(26), (byte) 1,
                alignment == 99 ? "*" : null, 99, false, null);
        actionmenu.build();
        return actionmenu;
    }

    /**
     * Both parameters are unused. buddyTable must be non-null here, since elements() is called on
     * it directly.
     */
    private static ActionMenu buildFilteredMenu(boolean flag, String title) {
        ActionMenu actionmenu = new ActionMenu(27, title);
        Enumeration enumeration = buddyTable.elements();

        while (enumeration.hasMoreElements()) {
            Token token = (Token) enumeration.nextElement();

            // Only height-0 entries are listed. Hashtable enumeration order is not insertion
            // order, so the item order is not fixed.
            if (token.height == 0)
                actionmenu.addItem(-1, token.text, (byte) 1, null, token.kind,
                        false, null);
        }

        actionmenu.build();
        return actionmenu;
    }

    private ActionMenu buildBuddyMenu() {
        boolean flag = false;
        boolean flag1 = true;
        ActionMenu actionmenu = new ActionMenu(27, StringTable.get(188));

        if (buddyTable != null && !buddyTable.isEmpty()) {
            Enumeration enumeration = buddyTable.elements();

            while (enumeration.hasMoreElements()) {
                Token obj = (Token) enumeration.nextElement();

                // Heights other than 0, 1 and 2 are ignored. Height 0 only clears flag1, height 1
                // adds a plain entry, and height 2 adds an entry and sets flag.
                switch (obj.height) {
                    case 0:
                        flag1 = false;
                        break;

                    case 1:
                        actionmenu.addItem(-1, obj.text, (byte) 1, null,
                                obj.kind, true, null);
                        break;

                    case 2:
                        flag = true;
                        actionmenu.addItem(-1, obj.text, (byte) 1, null,
                                obj.kind, true, null);
                        break;
                }
            }

            // This uses a non-short-circuit '&', so both sides are always evaluated; the result is
            // the same as with '&&'. The item is added only when entries of height 1 were found
            // and none of height 2.
            if (flag == false & actionmenu.items.size() > 0) {
                actionmenu.addItem(-1, StringTable.get(294), (byte) 1, null, -1,
                        false, null);
            }

            if (flag)
                actionmenu.addItem(-1, StringTable.get(295), (byte) 1, null, -1,
                        false, null);
            // A menu that is still empty at this point is swapped for one listing the height-0
            // entries, and that menu is built instead. If buddyTable is null or empty, the menu is
            // returned without build().
            if (actionmenu.items.size() > 0) {
                // The item for height-0 entries is offered only when at least one such entry
                // exists.
                if (!flag1)
                    actionmenu.addItem(-1, StringTable.get(14), (byte) 1, null,
                            -1, true, null);
            } else {
                actionmenu = buildFilteredMenu(false, StringTable.get(14));
            }

            actionmenu.build();
        }

        return actionmenu;
    }

    private static ActionMenu buildResolutionMenu() {
        // Setting 8 selects the marked entry, 0 to 8. Each size entry is enabled (state 1) only
        // when its stored record value is non-zero, and shown in state 2 otherwise.
        int i = RmsStorage.getSettingOrDefault(8);
        ActionMenu actionmenu = new ActionMenu(36, StringTable.get(50));
        actionmenu.addItem(-1, StringTable.get(49), (byte) 1,
                i == 0 ? "*" : null, 0, false, null);
        actionmenu.addItem(-1, "120x160",
                (byte) ((loadRecordValue(1) != 0) ? 1 : 2),
                i == 1 ? "*" : null, 1, false, null);
        actionmenu.addItem(-1, "240x320",
                (byte) ((loadRecordValue(2) != 0) ? 1 : 2),
                i == 2 ? "*" : null, 2, false, null);
        actionmenu.addItem(-1, "288x352",
                (byte) ((loadRecordValue(3) != 0) ? 1 : 2),
                i == 3 ? "*" : null, 3, false, null);
        actionmenu.addItem(-1, "480x640",
                (byte) ((loadRecordValue(4) != 0) ? 1 : 2),
                i == 4 ? "*" : null, 4, false, null);
        actionmenu.addItem(-1, "160x120",
                (byte) ((loadRecordValue(5) != 0) ? 1 : 2),
                i == 5 ? "*" : null, 5, false, null);
        actionmenu.addItem(-1, "320x240",
                (byte) ((loadRecordValue(6) != 0) ? 1 : 2),
                i == 6 ? "*" : null, 6, false, null);
        actionmenu.addItem(-1, "352x288",
                (byte) ((loadRecordValue(7) != 0) ? 1 : 2),
                i == 7 ? "*" : null, 7, false, null);
        actionmenu.addItem(-1, "640x480",
                (byte) ((loadRecordValue(8) != 0) ? 1 : 2),
                i == 8 ? "*" : null, 8, false, null);
        actionmenu.build();
        return actionmenu;
    }

    private static ActionMenu buildConfirmMenu() {
        ActionMenu actionmenu = new ActionMenu(62, StringTable.get(48));
        // Both items carry the same extra value 0, so they can be told apart only by their
        // position.
        actionmenu.addItem(-1, StringTable.get(50), (byte) 1, null, 0, false,
                null);
        actionmenu.addItem(-1, StringTable.get(51), (byte) 1, null, 0, false,
                null);
        actionmenu.build();
        return actionmenu;
    }

    /**
     * currentScreen is briefly set to 55, then left equal to i when the method returns. Only i ==
     * 26 leaves out the last item and uses title 326.
     */
    private static ActionMenu buildModeMenu(int i) {
        currentScreen = 55;
        ActionMenu actionmenu = null;
        if (i == 26)
            actionmenu = new ActionMenu(28, StringTable.get(326));
        else if (i == 55) {
            actionmenu = new ActionMenu(28, StringTable.get(55));
        } else {
            actionmenu = new ActionMenu(28, StringTable.get(292));
        }
        // The rest of this method reads currentScreen only through i, so the value left for
        // callers is i.
        currentScreen = i;

        actionmenu.addItem(-1, StringTable.get(130), (byte) ((StringTable.isFirstModeAvailable()) ? 1 : 2), null,
                -1, false, null);
        actionmenu.addItem(-1, StringTable.get(129), (byte) ((StringTable.isSecondModeAvailable()) ? 1 : 2), null,
                -1, false, null);
        if (i != 26) {
            actionmenu.addItem(-1, StringTable.get(131), (byte) 1, null, -1, false, null);
        }
        actionmenu.build();
        return actionmenu;
    }

    private ActionMenu buildDetailMenu() {
        // The menu depends on the kind of the current target. Kind 3 uses bottomItems as extras,
        // kind 2 uses subItems, and other kinds use detailItems only when type is 1; otherwise no
        // extras are added.
        ChatTarget chattarget = flowState.getTarget(flowState.currentIndex);
        Vector vector = null;
        ActionMenu actionmenu = new ActionMenu(29, StringTable.get(191));
        actionmenu.addItem(-1, StringTable.get(342), (byte) 1, null, -1, false,
                null, true);
        if (chattarget.count > 0)
            actionmenu.addItem(-1, StringTable.get(403), (byte) 1, null, -1, true,
                    null);
        if (chattarget.kind == 3) {
            actionmenu.addHeader(chattarget.header);

            actionmenu.addItem(-1, StringTable.get(330), (byte) 1, null, 102,
                    true, "*");
            actionmenu.addItem(-1, StringTable.get(237), (byte) 1, null, 101, true,
                    null);
            actionmenu
                    .addItem(-1, StringTable.get(418), (byte) 1, null, 103, true, null);
            actionmenu
                    .addItem(-1, StringTable.get(133), (byte) 1, null, 100, true, null);
            actionmenu
                    .addItem(-1, StringTable.get(45), (byte) 1, null, 106, true, null);
            actionmenu
                    .addItem(-1, StringTable.get(404), (byte) 1, null, 108, true, null);
            actionmenu
                    .addItem(-1, StringTable.get(313), (byte) 1, null, 1000, true, null);
            actionmenu
                    .addItem(-1, StringTable.get(171), (byte) 1, null, 104, true, null);
            actionmenu.addItem(-1, StringTable.get(32), (byte) 1, null, 105, true,
                    null);
            actionmenu.addItem(-1, StringTable.get(259), (byte) 1, null, -1, false,
                    null);
            actionmenu.addItem(-1, StringTable.get(358), (byte) 1, null, -1, false, null);
            actionmenu.addItem(-1, StringTable.get(267), (byte) 1, null, -1, false, null, true);
            vector = bottomItems;
        } else if (chattarget.kind == 2) {
            actionmenu.addHeader(StringTable.get(135));
            if (chattarget.type == 1)
                actionmenu.addItem(-1, StringTable.get(330), (byte) 1, null, 102,
                        true, "*");
            if (chattarget.type == 1) {
                actionmenu.addItem(-1, StringTable.get(16), (byte) 1, null,
                        chattarget.type, true, null);
                actionmenu.addItem(-1, StringTable.get(237), (byte) 1, null, 101,
                        true, null);
                actionmenu.addItem(-1, StringTable.get(418), (byte) 1, null, 103,
                        true, null);
            } else {
                Vector vector1;
                // Type 1 always gets these items. Other types get them only if the type appears
                // among the active item ids. Each id is parsed from its string form, so a
                // non-numeric id throws NumberFormatException.
                if ((vector1 = getActiveItemIds()).size() > 0)
                    for (int i = 0; i < vector1.size(); i++)
                        if (chattarget.type == Integer.parseInt(vector1
                                .elementAt(i).toString())) {
                            actionmenu.addItem(-1, StringTable.get(16), (byte) 1,
                                    null, chattarget.type, true, null);
                            actionmenu.addItem(-1, StringTable.get(237), (byte) 1,
                                    null, 101, true, null);
                            actionmenu.addItem(-1, StringTable.get(418), (byte) 1,
                                    null, 103, true, null);
                        }
            }
            actionmenu.addItem(-1, StringTable.get(292), (byte) 1, null, -1, true, null);
            if (chattarget.type == 1) {
                actionmenu.addItem(-1, StringTable.get(45), (byte) 1, null, 106,
                        true, null, true);

                actionmenu.addItem(-1, StringTable.get(313), (byte) 1, null, 1000,
                        true, null);
                actionmenu.addItem(-1, StringTable.get(133), (byte) 1, null, 100,
                        true, null);
                actionmenu.addItem(-1, StringTable.get(32), (byte) 1, null, 105,
                        true, null);
                actionmenu.addItem(-1, StringTable.get(259), (byte) 1, null, -1,
                        false, null);
            }
            vector = subItems;
        } else {
            actionmenu.addHeader(StringTable.get(237));

            if (chattarget.type == 1) {
                actionmenu.addItem(-1, StringTable.get(418), (byte) 1, null, 103,
                        false, null);
                actionmenu.addItem(-1, StringTable.get(329), (byte) 1, null, -1,
                        false, null);
                actionmenu.addItem(-1, StringTable.get(185), (byte) 1, null, -1,
                        false, null);
                actionmenu.addItem(-1, StringTable.get(133), (byte) 1, null, -1,
                        false, null);
            }
            if (chattarget.type == 1) {
                actionmenu.addItem(-1, StringTable.get(16), (byte) 1, null,
                        chattarget.type, true, null);
            } else {
                Vector vector2;
                if ((vector2 = getActiveItemIds()).size() > 0)
                    for (int j = 0; j < vector2.size(); j++)
                        if (chattarget.type == Integer.parseInt(vector2
                                .elementAt(j).toString()))
                            actionmenu.addItem(-1, StringTable.get(16), (byte) 1,
                                    null, chattarget.type, true, null);
            }
            // The two branches differ only in the final argument given to addItem.
            if (chattarget.type == 1) {
                actionmenu.addItem(-1, StringTable.get(292), (byte) 1, null, -1, true,
                        null);
            } else {
                actionmenu.addItem(-1, StringTable.get(292), (byte) 1, null, -1, true,
                        null, true);
            }

            if (chattarget.type == 1) {
                actionmenu.addItem(-1, StringTable.get(45), (byte) 1, null, 106,
                        false, null);
                actionmenu.addItem(-1, StringTable.get(404), (byte) 1, null, 108,
                        false, null);
                actionmenu.addItem(-1, StringTable.get(313), (byte) 1, null, 1000,
                        false, null);
                actionmenu.addItem(-1, StringTable.get(32), (byte) 1, null, -1,
                        false, null, true);
                vector = detailItems;
            }
        }
        // These closing items are common to every kind and come before the extras, so extra
        // indexes count them too.
        actionmenu.addItem(-1, StringTable.get(9), (byte) 1, null, -1, true,
                "#");

        if (chattarget.kind == 3)
            actionmenu.addItem(-1, StringTable.get(270), (byte) 1, null, -1,
                    false, null);
        actionmenu.addItem(-1, StringTable.get(194), (byte) 1, null, -1, false, null, true);
        actionmenu.addItem(-1, StringTable.get(373), (byte) 1, null, -1, true, null);
        actionmenu.addItem(-1, StringTable.get(75), (byte) 1, null, -1, false, null);

        actionmenu = appendItems(actionmenu, vector);
        actionmenu.build();

        return actionmenu;
    }

    // Inserts each extra item at its stored position, or at the end if that position is past the last item.
    private static ActionMenu appendItems(ActionMenu actionmenu, Vector vector) {
        if (vector != null && vector.size() > 0) {
            for (int i = 0; i < vector.size(); i++) {
                IdLabel obj = (IdLabel) vector.elementAt(i);

                // Checked first because with zero items the "size() - 1" test below would compare
                // against -1.
                if (actionmenu.items.size() == 0)
                    actionmenu.addItemAt(-1, 0, obj.label, (byte) 1, null,
                            obj.id, false, null, false);
                else if (obj.index > actionmenu.items.size() - 1)
                    actionmenu.addItemAt(-1, actionmenu.items.size(), obj.label,
                            (byte) 1, null, obj.id, false, null, false);
                else
                    actionmenu.addItemAt(-1, obj.index, obj.label, (byte) 1,
                            null, obj.id, false, null, false);
            }
        }
        return actionmenu;
    }

    /**
     * The description item is added only when a description exists and the record type is not 99.
     * Each listed entry carries its width as the item value, not its kind.
     */
    private static ActionMenu buildTargetMenu(Record record) {
        ActionMenu actionmenu = new ActionMenu(25, StringTable.get(237));
        if (record.description != null && record.type != 99)
            actionmenu.addItem(-1, StringTable.get(63), (byte) 1,
                    null, 1, false, null);
        Enumeration enumeration = buddyTable.elements();

        while (enumeration.hasMoreElements()) {
            Token obj = (Token) enumeration.nextElement();
            // A height-2 entry is listed only when the record has an attribute keyed by the
            // entry's kind and that attribute's integer value is not 99.
            if (obj.height == 2
                    && record.getAttribute(String.valueOf(obj.kind)) != null
                    && record.getIntAttribute(String.valueOf(obj.kind)) != 99)
                actionmenu.addItem(-1, obj.text, (byte) 1, null, obj.width,
                        false, null);
        }
        actionmenu.build();
        return actionmenu;
    }

    /**
     * When flag is true, item 73 leads the menu. Extras from formItems are then inserted by their
     * stored index.
     */
    private ActionMenu buildListOptionsMenu(boolean flag) {
        ActionMenu actionmenu = new ActionMenu(46, StringTable.get(191));
        if (flag)
            actionmenu.addItem(-1, StringTable.get(73), (byte) 1,
                    null, -1, false, null, true);
        actionmenu.addItem(-1, StringTable.get(373), (byte) 1, null, -1, true,
                null);

        actionmenu.addItem(-1, StringTable.get(76), (byte) 1, null, -1, false,
                null);

        actionmenu = appendItems(actionmenu, formItems);
        actionmenu.build();

        return actionmenu;
    }

    private ActionMenu buildCurrentMenu() {
        return flowState.buildMenu();
    }

    private static ActionMenu buildSoundMenu() {
        boolean flag = GatewayThread.sessionActive;
        byte b = (byte) ((flag) ? 1 : 2);
    ActionMenu actionmenu = new ActionMenu(29, null);
    actionmenu.addItem(-1, StringTable.get(402), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(66), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(400), b, null, -1, false, null, false);
    actionmenu.addItem(-1, StringTable.get(401), b, null, -1, false, null);
    actionmenu.build();
    return actionmenu;
}

private static ActionMenu buildDisplayMenu() {
    boolean flag = GatewayThread.sessionActive;
    byte b = (byte) ((flag) ? 1 : 2);
    ActionMenu actionmenu = new ActionMenu(62, null);
    actionmenu.addItem(-1, StringTable.get(210), b, null, -1, false, String.valueOf(1));
    actionmenu.addItem(-1, StringTable.get(377), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(374), b, null, -1, false, String.valueOf(7));
    actionmenu.addItem(-1, StringTable.get(382), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(209), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(390), b, null, -1, true, null);
    actionmenu.addItem(-1, StringTable.get(55), b, null, -1, true, null);
    actionmenu.addItem(-1, StringTable.get(371), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(54), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(92), b, null, -1, true, null);
    actionmenu.build();
    return actionmenu;
}

private static ActionMenu buildKeyMenu() {
    boolean flag = GatewayThread.sessionActive;
    byte b = (byte) ((flag) ? 1 : 2);
    ActionMenu actionmenu = new ActionMenu(61, StringTable.get(44));
    actionmenu.addItem(-1, StringTable.get(41), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(299), b, null, -1, false, null);
    actionmenu.build();
    return actionmenu;
}

private static ActionMenu buildServerMenu() {
    boolean flag = GatewayThread.sessionActive;
    byte b = (byte) ((flag) ? 1 : 2);

    ActionMenu actionmenu = new ActionMenu(62, StringTable.get(12));
    actionmenu.addItem(-1, StringTable.get(40), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(39), b, null, -1, false, null);
    actionmenu.addItem(-1, StringTable.get(15), b, null, -1, false, null);

    // At most one 372 item is added: the loop stops at the first height-2 entry. A null buddyTable
    // is skipped here.
    if (buddyTable != null) {
        Enumeration enumeration = buddyTable.elements();
        while (enumeration.hasMoreElements()) {
            Token obj = (Token) enumeration.nextElement();

            if (obj.height == 2) {
                actionmenu.addItem(-1, StringTable.get(372), b,
                        null, -1, false, null);
                break;
            }
        }
    }

    actionmenu.build();
    return actionmenu;
}

    private ActionMenu buildNetworkMenu2() {
        boolean flag = GatewayThread.sessionActive;
        byte b = (byte) ((flag) ? 1 : 2);
        ActionMenu actionmenu = new ActionMenu(62, null);
        actionmenu.addItem(-1, StringTable.get(12), b, null,
                -1, true, null);
        // The label follows dataStore.showHiddenRecords, with 359 shown when it is set and 360
        // when it is not.
        actionmenu.addItem(-1, ((dataStore).showHiddenRecords) ? StringTable
                .get(359) : StringTable.get(360), b, null, -1,
                false, null);
        actionmenu.addItem(-1, StringTable.get(324), b, null, -1, false,
                null);
        actionmenu.build();
        return actionmenu;
    }

    private ActionMenu buildInfoMenu() {
        ActionMenu actionmenu = new ActionMenu(62, StringTable.get(373));
        actionmenu = addCommonItems(actionmenu, false);
        actionmenu.build();
        return actionmenu;
    }

    /**
     * All items here except 121 follow the session state through b. Item 121 is always enabled and
     * appears only when flag is true.
     */
    private static ActionMenu addCommonItems(ActionMenu actionmenu,
                                             boolean flag) {
        boolean flag1 = GatewayThread.sessionActive;
        byte b = (byte) ((flag1) ? 1 : 2);
        actionmenu.addItem(-1, StringTable.get(195), b, null, -1,
                false, String.valueOf(3));
        actionmenu.addItem(-1, StringTable.get(190), b, null,
                -1, true, null);
        actionmenu.addItem(-1, StringTable.get(128), b, null,
                -1, true, null);
        actionmenu.addItem(-1, StringTable.get(158), b, null,
                -1, false, null);
        actionmenu.addItem(-1, StringTable.get(140), b, null,
                -1, false, String.valueOf(7));
        actionmenu.addItem(-1, StringTable.get(367), b, null,
                -1, false, null);
        actionmenu.addItem(-1, StringTable.get(194), b, null,
                -1, false, null);
        actionmenu.addItem(-1, StringTable.get(385), b, null,
                -1, false, null);
        actionmenu.addItem(-1, StringTable.get(192), b, null,
                -1, false, null, true);

        // The 188 item appears only when buddyTable holds at least one entry.
        if (buddyTable != null && !buddyTable.isEmpty()) {
            actionmenu.addItem(-1, StringTable.get(188), b, null,
                    -1, true, null);
        }
        actionmenu.addItem(-1, StringTable.get(44), b, null,
                -1, true, null);

        actionmenu.addItem(-1, StringTable.get(396), b, null,
                -1, false, null);

        actionmenu.addItem(-1, StringTable.get(288), b, null,
                -1, true, null);
        // The two 145 items differ only in the final addItem argument; when flag is set, 121
        // follows.
        if (flag) {
            actionmenu.addItem(-1, StringTable.get(145), b, null,
                    -1, false, null, true);
            actionmenu.addItem(-1, StringTable.get(121), (byte) 1, null,
                    -1, false, null);
        } else {
            actionmenu.addItem(-1, StringTable.get(145), b, null,
                    -1, false, null);
        }
        return actionmenu;
    }

}
