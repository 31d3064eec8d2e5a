/*
 * Builds and draws a scrollable form whose rows are Cell objects held in the items vector, each
 * with a numeric kind that decides its height, how it is drawn and whether focus can stop on it.
 * build fills the rows for one screen type, measures rows from the top to find bottomIndex, and
 * then moves focus to a starting row. moveDown, moveUp, scrollDown and scrollUp change
 * selectedIndex, topIndex, bottomIndex and scrollMode. paint reads those four fields to lay rows
 * out either downward from topIndex or upward from bottomIndex, draws dropdowns after all other
 * rows, and then draws the gradient title bar. measureItem uses the same heights that paint adds
 * when it lays rows out downward, so the window fields and what is painted stay in step.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable form screen made of typed rows (labels, input fields, buttons,
 * links, check boxes, dropdowns and images).
 */
public final class MenuView {
    /**
     * Picture drawn by kind-16 rows, set by the long constructor or by updateEntry. While it is
     * null, paint draws nothing for kind-16 rows.
     */
    private Image image = null;
    /**
     * Text used by type 60 as a wrapped block and by type 30 as the value of its kind-9 row;
     * updateEntry can replace it.
     */
    private String subtitle = null;
    /**
     * Rows in display order. Every index taken by the accessors, the navigation methods and paint
     * refers to a position in this vector.
     */
    public Vector items;
    /**
     * Screen type given to the constructor; build switches on it both to add rows and to choose
     * the first focused row.
     */
    public int type;
    /**
     * Text drawn centred at the top of the title bar.
     */
    private String title;
    /**
     * Height of the title bar (textRowHeight + 6); the form area starts at this y, and bgColors
     * has exactly this many entries.
     */
    private int topY;
    /**
     * Height of a kind-5 row (font height + 4); paint also uses it to place the last row when it
     * lays rows out upward.
     */
    private int rowHeight;
    private int lineHeight;
    private int textHeight;
    private int blockHeight;
    /**
     * Index of the focused row, read through focusIndex and compared against each row index in
     * paint to draw the focus.
     */
    private int selectedIndex;
    /**
     * First row of the visible window; paint starts here when scrollMode is 0.
     */
    private int topIndex;
    /**
     * Last row of the visible window; paint starts here and walks upward when scrollMode is 1.
     */
    private int bottomIndex;
    // 0: rows are laid out from topIndex downwards, 1: from bottomIndex upwards
    private int scrollMode;
    /**
     * Length of the arrays paint uses to remember dropdown rows. Only types 1, 52 and 57 set it,
     * and each sets it to the number of addDropdown calls it makes (2, 1 and 1), so every other
     * type gets empty arrays.
     */
    private int groupCount;
    /**
     * One colour per pixel row of the title bar, blended between settings 62 and 63 and drawn line
     * by line at the end of paint.
     */
    private int[] bgColors;
    /**
     * Gradient for the section header being drawn, rebuilt on every drawSectionHeader call.
     */
    private int[] headerColors;
    /**
     * Height of image, set by type 30 in build and again by each drawHeaderImage call; measureItem
     * and the upward layout both rely on it for kind-16 rows.
     */
    private int imageHeight;
    /**
     * Width text is wrapped to: screen width minus 6.
     */
    private int contentWidth;
    /**
     * Width of input boxes and dropdowns: 20 less than contentWidth.
     */
    private int valueWidth;

    /**
     * Sets image and subtitle before build runs, because build reads subtitle for types 30 and 60
     * and reads image to set imageHeight for type 30. build is given null in place of options.
     */
    public MenuView(String _title, int _type, String text, Vector options, Image _image, String des, String _subtitle) {
        this.image = _image;
        this.subtitle = _subtitle;
        build(_title, _type, text, null);
    }

    /**
     * Leaves image and subtitle null and passes options through, so the dropdown types can build
     * their choice lists from it.
     */
    public MenuView(String _title, int _type, String text, Vector options) {
        build(_title, _type, text, options);
    }

    /**
     * Sets the row metrics from the current font, appends the rows for _type, then finds how many
     * rows fit below the title bar and picks the first focused row. Every row is appended to items
     * in order, so the order of the calls in each case is the on-screen order.
     */
    private void build(String _title, int _type, String text, Vector options) {
        this.items = new Vector();
        // With a 176-pixel screen, contentWidth is 170 and valueWidth is 150.
        this.contentWidth = BrowserCanvas.screenWidth - 6;
        this.valueWidth = this.contentWidth - 20;
        this.topY = BrowserCanvas.textRowHeight + 6;
        // textHeight, blockHeight and lineHeight are all font height + 2, while rowHeight is font
        // height + 4; the draw helpers and measureItem mix these, so changing one changes only
        // some row kinds.
        this.textHeight = BrowserCanvas.graphicsContext.getFont().getHeight() + 2;
        this.blockHeight = this.textHeight;
        this.lineHeight = this.textHeight;
        this.rowHeight = BrowserCanvas.graphicsContext.getFont().getHeight() + 4;
        this.title = _title;
        this.type = _type;
        // The gradient has topY entries so that paint can index it by every pixel row from 0 to
        // topY - 1.
        this.bgColors = StringTable.createGradient(StringTable.getSetting(62), StringTable.getSetting(63), this.topY);
        switch (_type) {
            // A caption and a dropdown of online services, a caption and a field prefilled with
            // text, a caption and a dropdown built from options, then a spacer and a button row.
            case 1:
                this.groupCount = 2;
                this.items.addElement(new Cell(false, null, 2, Util.getString(188)));
                addDropdown(0, collectEntries(), 0, Util.getString(188));
                this.items.addElement(new Cell(false, null, 2, Util.getString(328)));
                this.items.addElement(new Cell(false, text, 0, Util.getString(328)));
                this.items.addElement(new Cell(false, null, 2, Util.getString(17)));
                addDropdown(0, buildChoices(options), 0, Util.getString(134));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(10)));
                break;
            // Two entry rows, a wrapped block and a kind-9 row, then one entry row per name from
            // BrowserCanvas.getItemNames, and a button row last.
            case 9:
                addEntryRow(Util.getString(104), null);
                addEntryRow(Util.getString(197), null);
                addWrappedText(Util.getString(199));
                this.items.addElement(new Cell(false, null, 9, Util.getString(199)));
                String[] itemNames = BrowserCanvas.getItemNames();
                if (itemNames != null && itemNames.length > 0) {
                    for (int i = 0; i < itemNames.length; i++) {
                        addEntryRow(itemNames[i], null);
                    }
                }
                this.items.addElement(new Cell(false, null, 5, Util.getString(322)));
                break;
            // Entry rows prefilled with the gateway host and port, then two check rows that start
            // checked when connectionMode is 2 and 1 respectively, so at most one of them starts
            // checked.
            case 13:
                addEntryRow(Util.getString(285), GatewayThread.gatewayHost);
                addEntryRow(Util.getString(233), GatewayThread.gatewayPort);
                addWrappedField(Util.getString(306), BrowserCanvas.connectionMode == 2, Util.getString(306));
                addWrappedField(Util.getString(148), BrowserCanvas.connectionMode == 1, Util.getString(148));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(82)));
                break;
            // A wrapped block, a spacer, a kind-9 row holding dataPath, and a button.
            case 14:
                addWrappedText(Util.getString(355));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(true, BrowserCanvas.dataPath, 9, Util.getString(199)));
                this.items.addElement(new Cell(false, null, 5, Util.getString(88)));
                break;
            // An entry row, a masked kind-1 field, four check rows whose checked state comes from
            // profile int fields 8, 5 and 7 and setting 25 (checked when the value is 1), then a
            // button and link rows separated by spacers.
            case 15:
                addEntryRow(Util.getString(328), null);
                this.items.addElement(new Cell(false, null, 2, Util.getString(227)));
                this.items.addElement(new Cell(false, null, 1, Util.getString(227)));
                addWrappedField(StringTable.text(252), RmsStorage.profile.getIntField((short) 8).intValue() == 1, StringTable.text(252));
                addWrappedField(StringTable.text(27), RmsStorage.profile.getIntField((short) 5).intValue() == 1, StringTable.text(27));
                addWrappedField(StringTable.text(184), RmsStorage.profile.getIntField((short) 7).intValue() == 1, StringTable.text(184));
                addWrappedField(StringTable.text(417), RmsStorage.getSettingOrDefault(25) == 1, StringTable.text(416));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(183)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 10, Util.getString(127)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 10, Util.getString(247)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 10, Util.getString(86)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 10, Util.getString(56)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 10, BrowserCanvas.appTitle));
                // The closing block is two ResourceDecoder.decode results joined by " is ",
                // wrapped like any other text.
                addWrappedText(new StringBuffer().append(ResourceDecoder.decode("4[k]\"hUZMcg^Y 0Mc\\a]f".getBytes())).append(" is ").append(ResourceDecoder.decode("1ZYgc]gQMc&".getBytes())).toString());
                break;
            // Two wrapped blocks, a kind-9 row, an entry row prefilled from profile string field
            // 1, and a button.
            case 23:
                addWrappedText(Util.getString(161));
                addWrappedText(Util.getString(199));
                this.items.addElement(new Cell(false, null, 9, Util.getString(199)));
                addEntryRow(StringTable.text(357), RmsStorage.profile.getStringField((short) 1));
                this.items.addElement(new Cell(false, null, 5, Util.getString(156)));
                break;
            // Starts with the kind-17 image-label row from addFormattedItem. If text is given it
            // is shown as a fixed caption row; otherwise an empty entry row is added instead.
            case 30:
                addFormattedItem("2", "3");
                if (text != null) {
                    this.items.addElement(new Cell(false, null, 2, Util.getString(328)));
                    this.items.addElement(new Cell(false, text != null ? text : null, 2, text));
                    this.items.addElement(new Cell(false, null, 4, null));
                } else {
                    addEntryRow(Util.getString(328), null);
                }
                this.items.addElement(new Cell(false, null, 2, Util.getString(227)));
                this.items.addElement(new Cell(false, null, 1, Util.getString(227)));
                // The caption for the kind-9 row gets a trailing "*".
                this.items.addElement(new Cell(false, null, 2, new StringBuffer(String.valueOf(Util.getString(199))).append("*").toString()));
                this.items.addElement(new Cell(true, this.subtitle, 9, Util.getString(199)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 2, Util.getString(116)));
                // Kind-16 row drawn by drawHeaderImage; imageHeight is set right after because
                // measureItem needs it for this row before the first paint.
                this.items.addElement(new Cell(false, null, 16, Util.getString(268)));
                if (this.image != null) {
                    this.imageHeight = this.image.getHeight();
                } else {
                    this.imageHeight = 0;
                }
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 4, null));
                // Check row that starts checked, with "TC" as its image argument.
                addWrappedField(Util.getString(150), true, "TC");
                this.items.addElement(new Cell(false, null, 10, Util.getString(307)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(304)));
                this.items.addElement(new Cell(false, null, 10, Util.getString(145)));
                addWrappedText(Util.getString(229));
                break;
            // For text "a\n\nb" this adds a row for "a", a 3-pixel spacer and a row for "b". A
            // trailing newline leaves lastPos equal to the length, so the loop ends without adding
            // an empty row.
            case 36:
                // one wrapped block per line, empty lines become spacers
                int lastPos = 0;
                while (lastPos < text.length()) {
                    int pos = text.indexOf("\n", lastPos);
                    if (pos == -1) {
                        addWrappedText(text.substring(lastPos, text.length()));
                        break;
                    }
                    // An empty slice means two newlines in a row.
                    if (text.substring(lastPos, pos) == null || text.substring(lastPos, pos).length() == 0) {
                        this.items.addElement(new Cell(false, null, 4, null));
                    } else {
                        addWrappedText(text.substring(lastPos, pos));
                    }
                    lastPos = pos + 1;
                }
                break;
            // Same rows as type 14, but with a different wrapped text and button label.
            case 40:
                addWrappedText(Util.getString(310));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(true, BrowserCanvas.dataPath, 9, Util.getString(199)));
                this.items.addElement(new Cell(false, null, 5, Util.getString(88)));
                break;
            // Image-label row, spacer, entry row, button, then two link rows each preceded by a
            // spacer.
            case 41:
                addFormattedItem("3", "3");
                this.items.addElement(new Cell(false, null, 4, null));
                addEntryRow(Util.getString(387), null);
                this.items.addElement(new Cell(false, null, 5, Util.getString(412)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 10, Util.getString(262)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 10, Util.getString(410)));
                break;
            case 43:
                // anchor 17 is passed to drawImageItem, so this image is
                // drawn centred at half the screen width.
                Cell item = new Cell(false, null, 15, "");
                item.icon = StringTable.loadImage(122);
                item.anchor = 17;
                this.items.addElement(item);
                addWrappedText(Util.getString(408));
                // Three button rows directly after each other, with no spacers between them.
                this.items.addElement(new Cell(false, null, 5, Util.getString(183)));
                this.items.addElement(new Cell(false, null, 5, Util.getString(248)));
                this.items.addElement(new Cell(false, null, 5, Util.getString(56)));
                break;
            // A single wrapped block, with no focusable row.
            case 49:
                addWrappedText(Util.getString(341));
                break;
            // Caption, kind-9 row, entry row, caption, a dropdown built from options, spacer and
            // button.
            case 52:
                this.items.addElement(new Cell(false, null, 2, Util.getString(228)));
                this.items.addElement(new Cell(false, null, 9, Util.getString(199)));
                this.groupCount = 1;
                addEntryRow(Util.getString(212), null);
                this.items.addElement(new Cell(false, null, 2, Util.getString(17)));
                addDropdown(0, buildChoices(options), 0, Util.getString(134));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(10)));
                break;
            // Wrapped text followed by three button rows, each preceded by a spacer.
            case 54:
                addWrappedText(Util.getString(414));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(306)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(148)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(189)));
                break;
            // Caption and field prefilled with text, caption and dropdown from options, an
            // unchecked check row, spacer and button.
            case 57:
                this.items.addElement(new Cell(false, null, 2, Util.getString(197)));
                this.items.addElement(new Cell(false, text, 0, Util.getString(328)));
                this.groupCount = 1;
                this.items.addElement(new Cell(false, null, 2, Util.getString(17)));
                addDropdown(0, buildChoices(options), 0, Util.getString(134));
                addWrappedField(Util.getString(290), false, Util.getString(289));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(10)));
                break;
            // subtitle as a wrapped block, spacers around a kind-16 image row, then a button.
            case 60:
                addWrappedText(this.subtitle);
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 16, Util.getString(268)));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 4, null));
                this.items.addElement(new Cell(false, null, 5, Util.getString(281)));
                break;
            // Image-label row, an optional caption when options is given, a caption and an entry
            // row prefilled with text or left empty, and then, for a non-null options, a caption
            // followed by one link row per element's toString.
            case 62:
                addFormattedItem("1", "3");
                if (options != null) {
                    this.items.addElement(new Cell(false, null, 2, Util.getString(392)));
                }
                this.items.addElement(new Cell(false, null, 2, Util.getString(394)));
                if (text != null) {
                    addEntryRow(Util.getString(328), text);
                } else {
                    addEntryRow(Util.getString(328), null);
                }
                if (options != null) {
                    this.items.addElement(new Cell(false, null, 2, Util.getString(393)));
                    for (int i = 0; i < options.size(); i++) {
                        this.items.addElement(new Cell(false, null, 10, options.elementAt(i).toString()));
                    }
                }
                this.items.addElement(new Cell(false, null, 5, Util.getString(391)));
                break;
        }
        // Measures rows from the top until the available height goes negative. For 100 pixels and
        // 20-pixel rows, rows 0 to 4 leave 80, 60, 40, 20 and 0, and row 5 leaves -20, so fitted
        // is 5. The partly visible row becomes bottomIndex. When every row fits, remaining stays
        // non-negative and bottomIndex is the last row, for example 2 for three rows.
        this.topIndex = 0;
        int remaining = BrowserCanvas.screenHeight - this.topY;
        int fitted = 0;
        while (fitted < getItemCount() && (remaining = measureItem(fitted, remaining)) >= 0) {
            fitted++;
        }
        if (remaining < 0) {
            this.bottomIndex = fitted;
        } else {
            this.bottomIndex = fitted - 1;
        }
        int start = 0;
        // Type 15 returns before selectItem, so focus stays on row 0. Types 36 and 49 focus
        // topIndex. Type 40 focuses its first kind-5 row, and every other type focuses the first
        // row of a focusable kind.
        switch (this.type) {
            case 15:
                return;
            case 36:
            case 49:
                start = this.topIndex;
                break;
            case 40:
                while (getItemType(start) != 5) {
                    start++;
                }
                break;
            default:
                // focus the first focusable row
                while (getItemType(start) != 5 && getItemType(start) != 0 && getItemType(start) != 1 && getItemType(start) != 12 && getItemType(start) != 9 && getItemType(start) != 16 && getItemType(start) != 3 && getItemType(start) != 10 && start < this.items.size()) {
                    start++;
                }
                break;
        }
        // selectItem can also move the window when start lies past bottomIndex.
        selectItem(start);
    }

    /**
     * Fills string 407 by replacing "%a" with valueA and "%b" with valueB, and adds it as a
     * kind-17 row with image 136 as its icon, which drawImageLabel draws right-aligned with the
     * text to its left.
     */
    private void addFormattedItem(String valueA, String valueB) {
        String des = Util.replacePlaceholder(Util.replacePlaceholder(Util.getString(407), valueA, "%a"), valueB, "%b");
        Cell cell = new Cell(false, null, 17, des);
        cell.icon = StringTable.loadImage(136);
        this.items.addElement(cell);
    }

    /**
     * Builds dropdown options. The first two entries come from strings 218 and 90 and have null
     * values. The second entry gets true as its third argument only when options has records. Each
     * Record then adds an entry labelled r.label whose value is parentId as a decimal string,
     * which is the form selectOption compares against.
     */
    private static Vector buildChoices(Vector options) {
        Vector choices = new Vector();
        choices.addElement(new ListField(Util.getString(218), null, false));
        if (options.size() > 0) {
            choices.addElement(new ListField(Util.getString(90), null, true));
            for (int i = 0; i < options.size(); i++) {
                Record r = (Record) options.elementAt(i);
                choices.addElement(new ListField(r.label, String.valueOf(r.parentId), false));
            }
        } else {
            choices.addElement(new ListField(Util.getString(90), null, false));
        }
        return choices;
    }

    /**
     * Only services whose accountState is 2 become options, each using its kind as the value. If the
     * table is empty or null, the result is an empty list.
     */
    private static Vector collectEntries() {
        Vector list = new Vector();
        ImService item = null;
        if (BrowserCanvas.buddyTable != null && !BrowserCanvas.buddyTable.isEmpty()) {
            Enumeration e = BrowserCanvas.buddyTable.elements();
            while (e.hasMoreElements()) {
                item = (ImService) e.nextElement();
                if (item.accountState == 2) {
                    // The option value is kind rendered as a decimal string, for example "3", so
                    // selectOption can match it.
                    list.addElement(new ListField(item.text, new StringBuffer().append(item.kind).toString(), false));
                }
            }
        }
        return list;
    }

    /**
     * Sets the option index of the first dropdown to the option whose value equals optionValue. If nothing
     * matches, the index is left unchanged.
     */
    public final void selectOption(String optionValue) {
        synchronized (this.items) {
            int j = 0;
            // Finds the first kind-12 row; j equals the size when there is none, and the later
            // check then skips the search.
            while (getItemType(j) != 12 && j < this.items.size()) {
                j++;
            }
            if (j < this.items.size()) {
                Cell cell = (Cell) this.items.elementAt(j);
                Vector optionList = cell.children;
                for (int i = 0; i < optionList.size(); i++) {
                    ListField option = (ListField) optionList.elementAt(i);
                    if (option.value.equals(optionValue)) {
                        cell.optionIndex = i;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds three rows: a kind-2 caption, a kind-0 field holding value, and a 3-pixel spacer.
     * updateEntry later finds such fields again by comparing their label text.
     */
    private void addEntryRow(String text, String value) {
        this.items.addElement(new Cell(false, null, 2, text));
        this.items.addElement(new Cell(false, value != null ? value : null, 0, text));
        this.items.addElement(new Cell(false, null, 4, null));
    }

    /**
     * Moves the window one row down and switches to upward layout, but only when the list would
     * overflow at an estimated lineHeight + 1 per row. For example, 180 pixels of space and 20
     * rows at 15 pixels gives -120, so it scrolls. At the last row only scrollMode changes.
     */
    public final void scrollDown() {
        synchronized (this) {
            if (this.bottomIndex <= getItemCount() - 1) {
                int remaining = (BrowserCanvas.screenHeight - this.topY) - (getItemCount() * (this.lineHeight + 1));
                if (remaining < 0) {
                    if (this.bottomIndex != getItemCount() - 1) {
                        this.bottomIndex++;
                        this.topIndex++;
                    }
                    this.scrollMode = 1;
                }
            }
        }
    }

    /**
     * Handles the down key. On an open dropdown it steps the option. Otherwise it moves focus to
     * the next focusable row and, when that row is at or past bottomIndex, rebuilds the window
     * upward from it. On the last row it can only step an open dropdown and keep the focused row
     * in view.
     */
    public final void moveDown() {
        synchronized (this) {
            if (focusIndex() < getItemCount() - 1) {
                // A dropdown whose selectable flag is set is open, so the key moves through its
                // options, stopping at the last one, instead of leaving the row.
                if (getItemType(focusIndex()) == 12) {
                    Cell cell = (Cell) this.items.elementAt(focusIndex());
                    if (cell.kind == 12 && cell.selectable) {
                        cell.optionIndex++;
                        if (cell.optionIndex > cell.children.size() - 1) {
                            cell.optionIndex--;
                            return;
                        }
                        return;
                    }
                }
                // Skips rows of kinds that take no focus. A kind-6 row stops focus only when its
                // leading flag is set; that is the first line of a wrapped check label, the one
                // that carries the check icon.
                int target = focusIndex() + 1;
                while (target <= getItemCount() - 1 && getItemType(target) != 0 && getItemType(target) != 9 && getItemType(target) != 12 && getItemType(target) != 16 && getItemType(target) != 1 && getItemType(target) != 3 && getItemType(target) != 5 && getItemType(target) != 10 && (getItemType(target) != 6 || (getItemType(target) == 6 && !isItemLeading(target)))) {
                    target++;
                }
                if (target > getItemCount() - 1) {
                    target = getItemCount() - 1;
                }
                if (target > getItemCount() - 1) {
                    return;
                }
                // The target is at or below the window's last row, so the window must be rebuilt
                // with the target near the bottom.
                if (target >= this.bottomIndex) {
                    selectItem(target);
                    // Moves bottomIndex past the continuation lines of a wrapped check row so that
                    // the whole label is shown.
                    if (getItemType(target) == 6) {
                        while (target + 1 <= getItemCount() - 1 && getItemType(target + 1) == 6 && !isItemLeading(target + 1)) {
                            target++;
                        }
                    }
                    this.bottomIndex = target;
                    // Measures upward from bottomIndex to find topIndex. For 100 pixels, 20-pixel
                    // rows and bottomIndex 7, rows 7 to 3 leave 80, 60, 40, 20 and 0, and row 2
                    // goes negative, so topIndex becomes 3 and rows are laid out from the bottom.
                    int remaining = BrowserCanvas.screenHeight - this.topY;
                    int i = this.bottomIndex;
                    while (i >= 0 && (remaining = this.measureItem(i, remaining)) >= 0) {
                        i--;
                    }
                    // Space is left only if the loop reached index -1, meaning every row from 0
                    // fits, so downward layout from row 0 is used.
                    if (remaining > 0) {
                        this.topIndex = i + 1;
                        this.scrollMode = 0;
                        return;
                    }
                    this.topIndex = i + 1;
                    this.scrollMode = 1;
                    return;
                }
                // The target is inside the window, so focus moves without scrolling, unless the
                // focused row is an open dropdown.
                Cell cell = (Cell) this.items.elementAt(focusIndex());
                if (cell.kind == 12 && cell.selectable) {
                    cell.optionIndex++;
                    if (cell.optionIndex > cell.children.size() - 1) {
                        cell.optionIndex--;
                        return;
                    }
                    return;
                }
                selectItem(target);
            } else if (focusIndex() < this.items.size()) {
                Cell cell = (Cell) this.items.elementAt(focusIndex());
                if (cell.kind == 12 && cell.selectable) {
                    cell.optionIndex++;
                    if (cell.optionIndex > cell.children.size() - 1) {
                        cell.optionIndex--;
                    }
                }
                if (focusIndex() > this.bottomIndex) {
                    this.topIndex += focusIndex() - this.bottomIndex;
                    this.bottomIndex = focusIndex();
                    this.scrollMode = 1;
                }
            }
        }
    }

    /**
     * Moves the window one row up and switches to downward layout, but only when the full list,
     * measured from row 0, is taller than the form area. At topIndex 0 only scrollMode changes.
     */
    public final void scrollUp() {
        synchronized (this) {
            if (this.topIndex >= 0) {
                int remaining = BrowserCanvas.screenHeight - this.topY;
                int i = 0;
                while (i < getItemCount() && (remaining = measureItem(i, remaining)) >= 0) {
                    i++;
                }
                if (remaining < 0) {
                    if (this.topIndex > 0) {
                        this.bottomIndex--;
                        this.topIndex--;
                    }
                    this.scrollMode = 0;
                }
            }
        }
    }

    /**
     * Handles the up key. On an open dropdown it steps the option back, stopping at 0. Otherwise
     * it looks for the nearest focusable row above, skipping spacers, captions, images and
     * continuation lines of check rows. The search stops at index 0, and row 0 is never focused
     * this way; when the target reaches 0 the window only scrolls up a row.
     */
    public final void moveUp() {
        synchronized (this) {
            if (focusIndex() > 0) {
                int target = focusIndex() - 1;
                while (target > 0 && (getItemType(target) == 4 || getItemType(target) == 2 || getItemType(target) == 15 || (getItemType(target) == 6 && !isItemLeading(target)))) {
                    target--;
                }
                Cell cell = (Cell) this.items.elementAt(focusIndex());
                if (cell.kind == 12 && cell.selectable) {
                    cell.optionIndex--;
                    if (cell.optionIndex < 0) {
                        cell.optionIndex = 0;
                    }
                } else if (target > 0) {
                    selectItem(target);
                    // Widens the view upward over the captions and spacers above the new focus, so
                    // a field's caption scrolls into view together with it.
                    while (target - 1 >= 0 && (getItemType(target - 1) == 4 || getItemType(target - 1) == 2)) {
                        target--;
                    }
                    // When that widened top reaches the window's first row or goes above it,
                    // topIndex is reset to it and rows are measured downward to find bottomIndex,
                    // which becomes the first row that does not fully fit.
                    if (target <= this.topIndex) {
                        this.topIndex = target;
                        int remaining = BrowserCanvas.screenHeight - this.topY;
                        int i = this.topIndex;
                        while (i < getItemCount() && (remaining = measureItem(i, remaining)) >= 0) {
                            i++;
                        }
                        this.bottomIndex = i;
                        this.scrollMode = 0;
                    }
                } else if (this.topIndex > 0) {
                    this.topIndex--;
                    this.bottomIndex--;
                    this.scrollMode = 0;
                }
            }
        }
    }

    // Returns the space left after the row at index i is taken from y.
    private int measureItem(int i, int y) {
        // Heights match what the draw helpers return, so the window fields agree with what paint
        // lays out.
        switch (getItemType(i)) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 12:
                return y - (this.textHeight + 2);
            case 2:
                return y - (this.lineHeight + 1);
            case 10:
                return y - (this.lineHeight + 2);
            case 4:
                return y - 3;
            case 5:
                return y - (this.rowHeight + 2);
            case 6:
                return y - (this.blockHeight + 2);
            case 15:
                return y - (5 + getItemImage(i).getHeight() + 2);
            case 16:
                return y - (this.textHeight + 3 + this.imageHeight);
            case 17:
                // An image-with-label row is 5 pixels of gap, then the image height + 2 when the
                // image is taller than lineHeight, else lineHeight + 1, as drawImageLabel draws it.
                y -= 5;
                int afterImage = y - (getItemImage(i).getHeight() + 2);
                if (afterImage < y - (this.lineHeight + 2)) {
                    return afterImage;
                }
                return y - (this.lineHeight + 1);
            default:
                // Any other kind resets the space left to 0.
                return 0;
        }
    }

    /**
     * Applies new values to an existing form. It replaces the kind-16 row and stores the new image
     * and subtitle, replaces the field labelled by string 328 with _title and the field labelled
     * by string 227 with _tag, and remembers the first of these left empty. At each kind-5 row it
     * moves focus: to the empty field if there is one, otherwise to the kind-5 row itself.
     */
    public final synchronized void updateEntry(String _title, String _tag, Image _image, String des, String _subtitle) {
        int focusedItem = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemType(i) == 16) {
                this.image = _image;
                this.subtitle = _subtitle;
                this.items.setElementAt(new Cell(false, null, getItemType(i), Util.getString(268)), i);
            } else if (getItemType(i) == 0 || getItemType(i) == 1) {
                if (labelAt(i).equals(StringTable.text(328))) {
                    this.items.setElementAt(new Cell(false, _title, 0, Util.getString(328)), i);
                    if (_title == null || _title.trim().length() == 0) {
                        focusedItem = i;
                    }
                } else if (labelAt(i).equals(StringTable.text(227))) {
                    this.items.setElementAt(new Cell(false, _tag, 1, Util.getString(227)), i);
                    // An empty title field takes precedence, so an empty tag field is focused only
                    // when no earlier field was chosen.
                    if ((_tag == null || _tag.length() == 0) && focusedItem == -1) {
                        focusedItem = i;
                    }
                }
            } else if (getItemType(i) == 5) {
                // An empty field at index 1 is focused directly, and a window starting at row 1 is
                // pulled back to row 0 so the row above it stays visible.
                if (focusedItem == 1) {
                    if (this.topIndex == 1) {
                        this.topIndex = 0;
                    }
                    this.selectedIndex = 1;
                } else if (focusedItem != -1) {
                    selectItem(focusedItem);
                } else {
                    // With no empty field the kind-5 row is focused. If it lies below the window,
                    // the window is extended down to it and laid out upward.
                    if (i > this.bottomIndex) {
                        this.scrollMode = 1;
                        this.bottomIndex = i;
                    }
                    this.selectedIndex = i;
                }
            }
        }
    }

    public final synchronized int getItemCount() {
        return this.items.size();
    }

    public final synchronized int focusIndex() {
        return this.selectedIndex;
    }

    public final synchronized int getItemType(int i) {
        return ((Cell) this.items.elementAt(i)).kind;
    }

    /**
     * Returns the icon of the row, used for the heights of kind-15 and kind-17 rows.
     */
    private synchronized Image getItemImage(int i) {
        return ((Cell) this.items.elementAt(i)).icon;
    }

    /**
     * Returns the row's visible flag. Kind-6 rows use it to mark the line that draws the check
     * icon and can take focus.
     */
    private synchronized boolean isItemLeading(int i) {
        return ((Cell) this.items.elementAt(i)).visible;
    }

    /**
     * Returns the row's selectable flag. It means checked for check rows and open for dropdowns.
     */
    public final synchronized boolean isChecked(int i) {
        return ((Cell) this.items.elementAt(i)).selectable;
    }

    public final synchronized void setChecked(int i, boolean b) {
        ((Cell) this.items.elementAt(i)).selectable = b;
    }

    /**
     * Sets caption, the text that field rows draw; kind-1 rows show it as asterisks.
     */
    public final synchronized void setValue(int i, String value) {
        ((Cell) this.items.elementAt(i)).caption = value;
    }

    /**
     * Sets displayText, which kind-3 rows show in place of caption whenever it is non-empty.
     */
    public final synchronized void setItemTag(int i, String _tag) {
        ((Cell) this.items.elementAt(i)).displayText = _tag;
    }

    /**
     * Returns the text a field row holds, for example what the user entered.
     */
    public final synchronized String valueAt(int i) {
        return ((Cell) this.items.elementAt(i)).caption;
    }

    /**
     * Returns the row's label text, which is what caption, button, check and link rows draw and
     * what updateEntry matches fields against.
     */
    public final synchronized String labelAt(int i) {
        return ((Cell) this.items.elementAt(i)).tooltip;
    }

    /**
     * Puts back the option index stored by saveItem, so a dropdown change made after saveItem is
     * undone.
     */
    public final synchronized void restoreItem(int i) {
        ((Cell) this.items.elementAt(i)).optionIndex = ((Cell) this.items.elementAt(i)).savedOptionIndex;
    }

    /**
     * Stores the current option index so that restoreItem can return to it.
     */
    public final synchronized void saveItem(int i) {
        ((Cell) this.items.elementAt(i)).savedOptionIndex = ((Cell) this.items.elementAt(i)).optionIndex;
    }

    /**
     * Draws the form panel, the rows in the current window, any dropdowns on top, the scroll
     * arrows, and finally the title bar over the top topY pixels.
     */
    public final synchronized void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Util.drawPanel(g, 0, this.topY, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - this.topY, false, false);
        // Clips to the inside of the panel, 2 pixels in from each edge, so rows that run past the
        // window are cut off.
        g.setClip(2, this.topY + 2, BrowserCanvas.screenWidth - 4, BrowserCanvas.screenHeight - this.topY - 4);
        // Downward layout: each draw helper returns its row height, which is added to y to place
        // the next row.
        if (this.scrollMode == 0) {
            int y = this.topY;
            int index = this.topIndex;
            // Slots record the index and y of each dropdown seen, so they can be drawn after all
            // other rows.
            int[] position = new int[this.groupCount];
            int[] positionY = new int[this.groupCount];
            int groups = 0;
            while (y <= BrowserCanvas.screenHeight && index <= getItemCount() - 1) {
                g.setStrokeStyle(0);
                Cell cell = (Cell) this.items.elementAt(index);
                switch (cell.kind) {
                    case 0:
                    case 1:
                    case 3:
                    case 9:
                        y += drawFieldItem(g, cell.kind, cell.caption, cell.displayText, y, index == focusIndex());
                        break;
                    case 2:
                        y += drawTextItem(g, cell.tooltip, y);
                        break;
                    case 4:
                        y += 3;
                        break;
                    case 5:
                        y += drawSectionHeader(g, cell.tooltip, 6, y, index == focusIndex());
                        break;
                    case 6:
                        y += drawCheckItem(g, cell.tooltip, 6, y, index == focusIndex(), cell.visible, cell.selectable);
                        break;
                    case 10:
                        y += drawLinkItem(g, cell.tooltip, 6, y, index == focusIndex());
                        break;
                    case 12:
                        // Only space is reserved here; the dropdown itself is drawn after the
                        // loop.
                        positionY[groups] = y;
                        y += this.textHeight + 2;
                        position[groups] = index;
                        groups++;
                        break;
                    case 15:
                        y += 5;
                        y += drawImageItem(g, cell.icon, 6, y, cell.anchor);
                        break;
                    case 16:
                        if (this.image != null) {
                            y += drawHeaderImage(g, cell.caption, y, index == focusIndex());
                        }
                        break;
                    case 17:
                        y += 5;
                        y += drawImageLabel(g, cell.tooltip, y, cell.icon);
                        break;
                }
                index++;
            }
            // dropdowns go last so an open list covers the rows below it
            int openGroup = -1;
            // A slot left unfilled holds 0, which ends the loop.
            for (int m = 0; m < position.length && position[m] != 0; m++) {
                Cell dropdown = (Cell) this.items.elementAt(position[m]);
                // The focused open dropdown is kept for last so its option list covers the closed
                // dropdowns as well.
                if (position[m] == focusIndex() && dropdown.selectable) {
                    openGroup = m;
                } else {
                    drawChoiceList(g, 4, positionY[m], position[m] == focusIndex(), dropdown.children, dropdown.optionIndex, dropdown.selectable, dropdown.spacing);
                }
            }
            if (openGroup != -1) {
                Cell dropdown = (Cell) this.items.elementAt(position[openGroup]);
                drawChoiceList(g, 4, positionY[openGroup], position[openGroup] == focusIndex(), dropdown.children, dropdown.optionIndex, dropdown.selectable, dropdown.spacing);
            }
            // An up arrow marks rows above the window, and a down arrow marks content that ran
            // past the screen bottom.
            if (this.topIndex > 0) {
                Util.drawUpArrow(g, (BrowserCanvas.screenWidth - 2) - 12, this.topY + 2);
            }
            if (y > BrowserCanvas.screenHeight) {
                Util.drawDownArrow(g, (BrowserCanvas.screenWidth - 2) - 12, (BrowserCanvas.screenHeight - 2) - 12);
            }
        } else {
            // Upward layout: the last visible row's top is placed rowHeight + 4 above the screen
            // bottom, which fits a kind-5 row with 2 pixels to spare. Each row is drawn at y, and
            // y is then lowered by its height to give the top of the row above.
            int y = (BrowserCanvas.screenHeight - this.rowHeight) - 4;
            int index = this.bottomIndex;
            int[] position = new int[this.groupCount];
            int[] positionY = new int[this.groupCount];
            int groups = 0;
            while (y >= 0 && index >= 0) {
                Cell cell = (Cell) this.items.elementAt(index);
                switch (cell.kind) {
                    case 0:
                    case 1:
                    case 3:
                    case 9:
                        y -= drawFieldItem(g, cell.kind, cell.caption, cell.displayText, y, index == focusIndex());
                        break;
                    case 2:
                        y -= drawTextItem(g, cell.tooltip, y);
                        break;
                    case 4:
                        y -= 3;
                        break;
                    case 5:
                        y -= drawSectionHeader(g, cell.tooltip, 6, y, index == focusIndex());
                        break;
                    case 6:
                        y -= drawCheckItem(g, cell.tooltip, 6, y, index == focusIndex(), cell.visible, cell.selectable);
                        break;
                    case 10:
                        y -= drawLinkItem(g, cell.tooltip, 6, y, index == focusIndex());
                        break;
                    case 12:
                        positionY[groups] = y;
                        y -= this.textHeight + 2;
                        position[groups] = index;
                        groups++;
                        break;
                    case 15: {
                        y -= 5;
                        // The image is drawn with its top one image height above the current y.
                        int imageTop = y - cell.icon.getHeight();
                        y = imageTop - drawImageItem(g, cell.icon, 6, imageTop, cell.anchor);
                        break;
                    }
                    case 16:
                        if (this.image != null) {
                            // The image sits above y and the box above it, so y ends up at the top
                            // of the box.
                            int imageTop = y - this.imageHeight;
                            drawHeaderImage(g, cell.caption, imageTop, index == focusIndex());
                            y = imageTop - this.textHeight;
                        }
                        break;
                    case 17:
                        // An icon taller than a text line takes its 5-pixel gap and its own height
                        // before the label is drawn.
                        if (cell.icon.getHeight() > this.lineHeight) {
                            y -= 5;
                            y -= cell.icon.getHeight();
                        }
                        y -= drawImageLabel(g, cell.tooltip, y, cell.icon);
                        break;
                }
                index--;
            }
            int openGroup = -1;
            // Unlike the downward branch, this reads the row at the slot before checking whether
            // the slot is unfilled.
            for (int m = 0; m < position.length; m++) {
                Cell dropdown = (Cell) this.items.elementAt(position[m]);
                if (position[m] == 0) {
                    break;
                }
                if (position[m] == focusIndex() && dropdown.selectable) {
                    openGroup = m;
                } else {
                    drawChoiceList(g, 4, positionY[m], position[m] == focusIndex(), dropdown.children, dropdown.optionIndex, dropdown.selectable, dropdown.spacing);
                }
            }
            if (openGroup != -1) {
                Cell dropdown = (Cell) this.items.elementAt(position[openGroup]);
                drawChoiceList(g, 4, positionY[openGroup], position[openGroup] == focusIndex(), dropdown.children, dropdown.optionIndex, dropdown.selectable, dropdown.spacing);
            }
            // Arrows appear only when rows were laid out past the top of the screen; icon 68 marks
            // the top, and icon 69 marks the bottom when rows remain below bottomIndex.
            if (y < 0) {
                if (this.topIndex >= 0) {
                    Util.drawIcon(g, 68, (BrowserCanvas.screenWidth - 2) - 12, this.topY + 2, 20);
                }
                if (this.bottomIndex != getItemCount() - 1) {
                    Util.drawIcon(g, 69, (BrowserCanvas.screenWidth - 2) - 12, (BrowserCanvas.screenHeight - 2) - 12, 20);
                }
            }
        }
        // Paints the title bar last, one gradient line per pixel row, so rows scrolled behind it
        // are covered.
        g.setClip(0, 0, BrowserCanvas.screenWidth, this.topY);
        for (int i = 0; i < this.topY; i++) {
            g.setColor(this.bgColors[i]);
            g.drawLine(0, i, BrowserCanvas.screenWidth + 1, i);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(StringTable.getSetting(64));
        // Anchor 17 is TOP | HCENTER, which centres the title on half the screen width.
        g.drawString(this.title, BrowserCanvas.screenWidth / 2, 0, 17);
        // The panel frame is drawn again after the title bar, so the bar does not cover the frame.
        Util.drawPanelFrame(g, 0, this.topY, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - this.topY);
    }

    /**
     * A negative anchor draws the image left-aligned at x 6. Any other value is used as the anchor at
     * the screen's horizontal centre.
     */
    private static int drawImageItem(Graphics g, Image img, int boxLeft, int y, int anchor) {
        if (anchor < 0) {
            g.drawImage(img, 6, y, 20);
        } else {
            g.drawImage(img, BrowserCanvas.screenWidth / 2, y, anchor);
        }
        // Returns the image height plus 2, matching measureItem once paint has added the 5-pixel
        // gap itself.
        return img.getHeight() + 2;
    }

    /**
     * Draws the icon flush against the right side, 4 pixels in from the screen edge, and the label
     * so it ends at the icon's left edge. The label is centred vertically in a text line below a
     * 5-pixel gap, then shifted by half the difference between icon height and line height.
     */
    private int drawImageLabel(Graphics g, String label, int y, Image img) {
        int x = (BrowserCanvas.screenWidth - 4) - img.getWidth();
        g.drawImage(img, x, y, 20);
        g.setColor(Util.getColor(48));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(label, (x - BrowserCanvas.graphicsContext.getFont().stringWidth(label)) - 0, (y + 5) + (this.lineHeight / 2) + (0 - (BrowserCanvas.getLineHeight(g) / 2)) + (img.getHeight() > this.lineHeight ? (img.getHeight() - this.lineHeight) / 2 : (this.lineHeight - img.getHeight()) / 2), 20);
        // A 30-pixel icon with a 16-pixel lineHeight returns 32; a 10-pixel icon returns 17.
        return img.getHeight() > this.lineHeight ? img.getHeight() + 2 : this.lineHeight + 1;
    }

    /**
     * Draws one line of a check row. Only the leading line draws the box icon: icons 0 and 1 are
     * unchecked and checked without focus, and 2 and 3 are the same with focus. The text starts at
     * x 22, to the right of the icon.
     */
    private int drawCheckItem(Graphics g, String text, int margin, int y, boolean selected, boolean leading, boolean checked) {
        g.setColor(Util.getColor(48));
        if (leading) {
            if (selected) {
                Util.drawIcon(g, checked ? 3 : 2, 6, y + 2, 20);
            } else {
                Util.drawIcon(g, checked ? 1 : 0, 6, y + 2, 20);
            }
        }
        g.drawString(text, 22, (y + (this.blockHeight / 2)) - (BrowserCanvas.getLineHeight(g) / 2), 20);
        return this.blockHeight + 2;
    }

    /**
     * Draws the closed box and, when open (listOpen) and focused, the visible slice of options
     * around the current index. customWidth 0 means valueWidth.
     */
    private int drawChoiceList(Graphics g, int margin, int y, boolean selected, Vector optionList, int index, boolean listOpen, int customWidth) {
        // customWidth 0 gives a right edge of 4 + valueWidth, for example 154 when valueWidth is
        // 150.
        int right = 4 + (customWidth == 0 ? this.valueWidth : customWidth);
        Util.drawFilledBox(g, 4, right, y, y + this.textHeight, Util.getColor(49), Util.getColor(52), Util.getColor(53));
        if (selected && !listOpen) {
            // The focus frame always spans valueWidth, even when customWidth is set.
            Util.drawFrame(g, 4, 4 + this.valueWidth, y, y + this.textHeight);
        }
        if (!listOpen || !selected) {
            // Icon 69 marks a closed or unfocused dropdown.
            Util.drawIcon(g, 69, right - 12, y, 20);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(Util.getColor(47));
        // The current option's label is shown in the box only for an index within the list.
        if (index >= 0 && index < optionList.size()) {
            g.drawString(Util.fitText(((ListField) optionList.elementAt(index)).label, this.valueWidth, g), 8, y + 2, 20);
        }
        if (selected && listOpen) {
            // open list: opens upwards in the lower half of the screen, downwards otherwise
            int sy = y + this.textHeight;
            int max = 0;
            // max is the number of option rows that fit between the header and the box, or between
            // the box and the screen bottom less one row. For example, with screenHeight 200,
            // textHeight 16, headerHeight 20 and y 150, max is 8 and the list starts at 22.
            if (y > BrowserCanvas.screenHeight / 2) {
                max = (y - BrowserCanvas.headerHeight) / this.textHeight;
                sy = y - (max * this.textHeight);
            } else {
                max = ((BrowserCanvas.screenHeight - this.textHeight) - y) / this.textHeight;
            }
            int from = 0;
            int to = 0;
            // The upward list shows max rows ending at the current option; for index 10 and max 8
            // that is rows 3 to 10, cut off at the last option.
            if (y > BrowserCanvas.screenHeight / 2) {
                int span = max - 1;
                from = index - span < 0 ? 0 : index - span;
                to = from + span > optionList.size() - 1 ? optionList.size() - 1 : from + span;
            } else if (index + 1 > ((BrowserCanvas.screenHeight - sy) / this.textHeight)) {
                from = (index + 1) - max;
                to = (from + max) - 1 > optionList.size() - 1 ? optionList.size() - 1 : (from + max) - 1;
            } else {
                to = max - 1 > optionList.size() - 1 ? optionList.size() - 1 : max - 1;
            }
            int listHeight = this.textHeight * ((to - from) + 1);
            int py = sy;
            for (int row = from; row <= to; row++) {
                if (row == index) {
                    g.setColor(Util.getColor(55));
                } else {
                    g.setColor(Util.getColor(54));
                }
                if (customWidth == 0) {
                    g.fillRect(4, py, this.valueWidth, this.textHeight);
                } else {
                    g.fillRect(4, py, customWidth, this.textHeight);
                }
                if (row == index) {
                    g.setColor(Util.getColor(56));
                } else {
                    g.setColor(Util.getColor(57));
                }
                g.drawString(Util.fitText(((ListField) optionList.elementAt(row)).label, (this.valueWidth - 4) - 12, g), 20, py + 2, 20);
                // A separator entry gets a dashed line at its bottom: dashes 4 pixels wide every 5
                // pixels across valueWidth, with at most 100 dashes.
                if (((ListField) optionList.elementAt(row)).separator) {
                    int k = 0;
                    int m = 4;
                    while (k < 100 && m + 3 <= this.valueWidth + 4) {
                        g.setColor(Util.getColor(58));
                        g.drawLine(m, (py + this.textHeight) - 1, m + 3, (py + this.textHeight) - 1);
                        m += 5;
                        k++;
                    }
                }
                py += this.textHeight;
            }
            g.setColor(StringTable.getSetting(55));
            if (customWidth == 0) {
                g.drawRect(4, sy, this.valueWidth, listHeight);
            } else {
                g.drawRect(4, sy, customWidth, listHeight);
            }
            // Arrows show that options are hidden above or below the visible slice.
            if (from > 0) {
                Util.drawUpArrow(g, (customWidth == 0 ? this.valueWidth : customWidth) - 10, y > BrowserCanvas.screenHeight / 2 ? sy + 2 : y + 18);
            }
            if (to < optionList.size() - 1) {
                Util.drawDownArrow(g, (customWidth == 0 ? this.valueWidth : customWidth) - 10, y > BrowserCanvas.screenHeight / 2 ? y - 12 : (sy + listHeight) - 12);
            }
        }
        // Every dropdown takes textHeight + 2 whether open or not; the open list draws over the
        // rows around it instead of pushing them down.
        return this.textHeight + 2;
    }

    /**
     * Draws a caption at x 4, centred vertically in a line of lineHeight, and returns lineHeight +
     * 1.
     */
    private int drawTextItem(Graphics g, String text, int y) {
        g.setColor(Util.getColor(48));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, 4, (y + (this.lineHeight / 2)) - (BrowserCanvas.getLineHeight(g) / 2), 20);
        return this.lineHeight + 1;
    }

    /**
     * Draws an input box the width of valueWidth. Kind 9 starts the box at x 16 with a "+" to its
     * left. Kind 1 shows one asterisk per character, so "abc" becomes "***". Kind 3 shows _tag
     * instead of text when _tag is non-empty and draws icon 6 at the right end. Text is trimmed to
     * fit the box.
     */
    private int drawFieldItem(Graphics g, int type, String text, String _tag, int y, boolean focused) {
        if (type == 9) {
            Util.drawFilledBox(g, 16, 4 + this.valueWidth, y, y + this.textHeight, Util.getColor(49), Util.getColor(52), Util.getColor(53));
            g.setColor(StringTable.getSetting(48));
            g.drawString("+", 6, y + 2, 20);
        } else {
            Util.drawFilledBox(g, 4, 4 + this.valueWidth, y, y + this.textHeight, Util.getColor(49), Util.getColor(52), Util.getColor(53));
        }
        if (focused) {
            if (type == 9) {
                Util.drawFrame(g, 16, 4 + this.valueWidth, y, y + this.textHeight);
            } else {
                Util.drawFrame(g, 4, 4 + this.valueWidth, y, y + this.textHeight);
            }
        }
        // An empty or null text leaves the box blank, and for kind 3 a _tag is then not shown
        // either.
        if (text != null && text.length() > 0) {
            g.setColor(Util.getColor(47));
            if (type == 1) {
                StringBuffer masked = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    masked.append('*');
                }
                text = masked.toString();
            }
            if (type == 3) {
                g.drawString(StringTable.fitText(StringTable.isEmpty(_tag) ? text : _tag, (this.valueWidth - 12) - 6, g), 6, y + (this.textHeight / 2) + (0 - (BrowserCanvas.getLineHeight(g) / 2)), 20);
            } else if (type == 9) {
                g.drawString(Util.fitText(text, (this.valueWidth - 12) - 4, g), 18, y + (this.textHeight / 2) + (0 - (BrowserCanvas.getLineHeight(g) / 2)), 20);
            } else {
                g.drawString(Util.fitText(text, this.valueWidth - 4, g), 6, y + (this.textHeight / 2) + (0 - (BrowserCanvas.getLineHeight(g) / 2)), 20);
            }
        }
        if (type == 3) {
            Util.drawIcon(g, 6, ((4 + this.valueWidth) - 12) - 2, ((y + (this.textHeight / 2)) - 6) + 1, 20);
        }
        return this.textHeight + 2;
    }

    /**
     * Draws a box half the value width holding _tag, with the picture below it at textHeight + 3.
     * It refreshes imageHeight from the picture before returning the total height.
     */
    private int drawHeaderImage(Graphics g, String _tag, int y, boolean focused) {
        this.imageHeight = this.image.getHeight();
        Util.drawFilledBox(g, 4, (4 + this.valueWidth) / 2, y + 1, (y + 1) + this.textHeight, Util.getColor(49), Util.getColor(52), Util.getColor(53));
        if (focused) {
            Util.drawFrame(g, 4, (4 + this.valueWidth) / 2, y + 1, y + this.textHeight);
        }
        if (_tag != null && _tag.length() > 0) {
            g.setColor(Util.getColor(47));
            g.drawString(Util.fitText(_tag, this.valueWidth - 4, g), 6, y + 1, 20);
        }
        g.drawImage(this.image, 4, y + this.textHeight + 3, 20);
        return this.textHeight + this.imageHeight + 3;
    }

    /**
     * Draws a framed button as wide as its text plus 16 pixels and rowHeight tall, filled with one
     * gradient line per inner pixel row from setting 18 to setting 19. The text is centred
     * vertically.
     */
    private int drawSectionHeader(Graphics g, String text, int margin, int y, boolean focused) {
        int right = 6 + g.getFont().stringWidth(text) + 10;
        int bottom = y + this.rowHeight;
        StringTable.drawField(g, 6, right, y, bottom, StringTable.getSetting(52), StringTable.getSetting(53));
        // rowHeight - 1 colours are built for the rowHeight - 1 lines drawn from y + 1 to bottom -
        // 1.
        this.headerColors = StringTable.createGradient(StringTable.getSetting(18), StringTable.getSetting(19), (bottom - y) - 1);
        int l = 0;
        for (int i = y + 1; i <= bottom - 1; i++) {
            g.setColor(this.headerColors[l]);
            g.drawLine(6 + 1, i, right - 1, i);
            l++;
        }
        if (focused) {
            Util.drawFrame(g, 6, right, y, bottom);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(Util.getColor(20));
        g.drawString(text, 6 + 6, y + ((bottom - y) - BrowserCanvas.getLineHeight(g)) / 2, 20);
        return this.rowHeight + 2;
    }

    /**
     * Draws an underlined label; when focused it sits on a filled highlight as wide as the text
     * plus 3 pixels.
     */
    private int drawLinkItem(Graphics g, String text, int margin, int y, boolean focused) {
        if (focused) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(Util.getColor(59));
            g.fillRect(6, y + 2, g.getFont().stringWidth(text) + 3, this.lineHeight - 2);
            g.setColor(Util.getColor(60));
            g.drawString(text, 6 + 1, y + 3, 20);
        } else {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(Util.getColor(61));
            g.drawString(text, 6 + 1, y + 3, 20);
        }
        // Goes back to the plain font so the rows drawn after this one are not underlined.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        return this.lineHeight + 2;
    }

    /**
     * Moves focus to row i and keeps it in the window. Past bottomIndex, the window's bottom jumps
     * to i while topIndex advances by only one, and the layout switches to upward. Above topIndex,
     * the window's top becomes i and bottomIndex drops by one.
     */
    private synchronized void selectItem(int i) {
        if (i > this.bottomIndex) {
            this.topIndex++;
            this.bottomIndex = i;
            this.scrollMode = 1;
        } else if (i < this.topIndex) {
            this.topIndex = i;
            this.bottomIndex--;
        }
        // Focus is refused only when i is the last row and that row is a caption or a spacer.
        if ((getItemType(i) != 2 && getItemType(i) != 4) || i != getItemCount() - 1) {
            this.selectedIndex = i;
        }
    }

    /**
     * Splits text into kind-2 rows no wider than contentWidth. When profile string field 6 is
     * "zh-CN" the lines come from wrapText. Otherwise words are joined greedily with single
     * spaces, and a word wider than the line gets a row of its own without being broken.
     */
    private synchronized void addWrappedText(String text) {
        int lastPos = 0;
        int words = 0;
        String line = "";
        // count the space separated words
        if (text != null && text.length() > 0) {
            int pos;
            do {
                words++;
                pos = text.indexOf(" ", lastPos);
                lastPos = pos + 1;
            } while (lastPos > 0);
        }
        int start = 0;
        if (RmsStorage.profile.getStringField((short) 6).equals("zh-CN")) {
            Vector lines = wrapText(text, BrowserCanvas.graphicsContext.getFont(), this.contentWidth);
            for (int i = 0; i < lines.size(); i++) {
                this.items.addElement(new Cell(false, null, 2, lines.elementAt(i).toString()));
            }
            return;
        }
        for (int word = 0; word < words; word++) {
            String current;
            if (word < words - 1) {
                current = text.substring(start, text.indexOf(" ", start));
                start = text.indexOf(" ", start) + 1;
            } else {
                current = text.substring(start, text.length());
            }
            // Example with room for 10 characters: "aa bb cccc dd" gives "aa bb cccc" and then
            // "dd".
            if (line.length() > 0 && BrowserCanvas.graphicsContext.getFont().stringWidth(new StringBuffer(String.valueOf(line)).append(" ").append(current).toString()) <= this.contentWidth) {
                line = line.concat(new StringBuffer(" ").append(current).toString());
            } else if (line.length() == 0 && BrowserCanvas.graphicsContext.getFont().stringWidth(current) <= this.contentWidth) {
                line = line.concat(current);
            } else {
                if (line.length() > 0) {
                    this.items.addElement(new Cell(false, null, 2, line));
                }
                line = current;
            }
            // The line still being built is added once the last word has been placed.
            if (word + 1 == words) {
                this.items.addElement(new Cell(false, null, 2, line));
            }
        }
    }

    // Breaks text into lines no wider than width; CJK text may break anywhere, other text at spaces
    // (a word wider than the line with no space before it breaks where it runs out of room).
    private static Vector wrapText(String text, Font f, int width) {
        Vector lines = new Vector();
        int firstPos = 0;
        int len = text.length();
        int pos = 0;
        // Walks pos forward and breaks where the text from firstPos fits up to pos but not through
        // pos. It cuts straight at pos when the previous character is at or above 19968 or the
        // segment has no space. Otherwise it steps back to the nearest space and drops that space
        // from both lines.
        while (pos <= len) {
            if (pos >= text.length()) {
                // The rest of the text after the last break becomes the final line.
                lines.addElement(text.substring(firstPos, pos));
                return lines;
            } else if (f.stringWidth(text.substring(firstPos, pos)) <= width && f.stringWidth(text.substring(firstPos, pos + 1)) > width) {
                if (text.charAt(pos - 1) >= 19968 && text.charAt(pos - 1) <= 171941 || text.substring(firstPos, pos + 1).indexOf(' ') < 0) {
                    lines.addElement(text.substring(firstPos, pos));
                    firstPos = pos;
                } else {
                    while (text.charAt(pos) != ' ' && text.charAt(pos - 1) != ' ') {
                        pos--;
                    }
                    if (text.charAt(pos) == ' ') {
                        lines.addElement(text.substring(firstPos, pos));
                        pos++;
                        firstPos = pos;
                    } else if (text.charAt(pos - 1) == ' ') {
                        lines.addElement(text.substring(firstPos, pos));
                        firstPos = pos;
                    }
                }
            }
            pos++;
        }
        return lines;
    }

    /**
     * Wraps a check row's label to contentWidth - 23, leaving room for the icon. The first line
     * becomes a kind-6 row with the leading flag set and the checked state; every later line is a
     * kind-2 caption. moveDown and moveUp therefore stop only on the first line, and moveDown
     * scrolls the following lines into view with it.
     */
    private synchronized void addWrappedField(String label, boolean checked, String image) {
        if (RmsStorage.profile.getStringField((short) 6).equals("zh-CN")) {
            Vector lines = wrapText(label, BrowserCanvas.graphicsContext.getFont(), (this.contentWidth - 19) - 4);
            for (int i = 0; i < lines.size(); i++) {
                if (i == 0) {
                    this.items.addElement(new Cell(true, checked, image, 6, lines.elementAt(i).toString()));
                } else {
                    this.items.addElement(new Cell(false, null, 2, lines.elementAt(i).toString()));
                }
            }
            return;
        }
        int lastPos = 0;
        int words = 0;
        String line = "";
        boolean first = true;
        // count the space separated words
        if (label.length() > 0) {
            int pos;
            do {
                words++;
                pos = label.indexOf(" ", lastPos);
                lastPos = pos + 1;
            } while (lastPos > 0);
        }
        int start = 0;
        for (int word = 0; word < words; word++) {
            String current;
            if (word < words - 1) {
                current = label.substring(start, label.indexOf(" ", start));
                start = label.indexOf(" ", start) + 1;
            } else {
                current = label.substring(start, label.length());
            }
            if (line.length() > 0 && BrowserCanvas.graphicsContext.getFont().stringWidth(new StringBuffer(String.valueOf(line)).append(" ").append(current).toString()) <= (this.contentWidth - 19) - 4) {
                line = line.concat(new StringBuffer(" ").append(current).toString());
            } else if (line.length() == 0 && BrowserCanvas.graphicsContext.getFont().stringWidth(current) <= (this.contentWidth - 19) - 4) {
                line = line.concat(current);
            } else {
                // The line is complete: the first line ever added becomes the check row, and later
                // ones become captions.
                if (first) {
                    this.items.addElement(new Cell(first, checked, image, 6, line));
                } else {
                    this.items.addElement(new Cell(false, null, 2, line));
                }
                first = false;
                line = current;
            }
            if (word + 1 == words) {
                // No break happened, so the whole label is the single check row line.
                if (first) {
                    this.items.addElement(new Cell(first, checked, image, 6, line));
                    // If the trimmed line differs from the trimmed label, the label's text beyond
                    // the line's length is added as a caption row.
                    if (!line.trim().equals(label.trim())) {
                        this.items.addElement(new Cell(false, null, 2, label.substring(line.length())));
                        return;
                    }
                    return;
                }
                this.items.addElement(new Cell(false, null, 2, line));
                first = false;
            }
        }
    }

    /**
     * Adds one kind-12 row whose children are optionList; paint draws it through drawChoiceList,
     * and moveDown and moveUp step its optionIndex while it is open.
     */
    private synchronized void addDropdown(int offX, Vector optionList, int selIndex, String _title) {
        this.items.addElement(new Cell(true, 12, 0, 0, optionList, false, 0, _title));
    }
}
