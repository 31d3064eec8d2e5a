package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Soft-key popup menu. The canvas keeps a stack of these; each is a box of rows (icon, label,
 * right-hand text, key hint, submenu mark) with one selected row, an optional title row, and
 * scrolling when the rows do not fit. The canvas acts on the selection through labelAt, valueAt,
 * linkAt and codeAt.
 */
public final class ActionMenu {
    /** Menu id given at construction; the canvas dispatches the chosen row on it. */
    public int itemCode;
    /** Context value set by the opener, for example the chat type of a member list. */
    public byte kind;
    /** The rows, ChoiceItem each, in display order. */
    public Vector items = new Vector();
    public int selectedIndex = 0;
    private String title;
    private int firstVisible = 0;
    /** Rows that fitted in the last paint; paging moves by this many. */
    private int visibleRows = 0;
    private boolean laidOut = false;
    private boolean hasIcons;
    private int naturalWidth;
    private int rowHeight;
    private int titleHeight;

    /**
     * A null title gives a menu without a title row.
     */
    public ActionMenu(int itemCode, String title) {
        this.itemCode = itemCode;
        this.title = title;
    }

    public void addItem(int icon, String label, byte state, String value, int id, boolean submenu, String shortcut) {
        this.addItem(icon, label, state, value, id, submenu, shortcut, false);
    }

    public void addItem(int icon, String label, byte state, String value, int id, boolean submenu, String shortcut, boolean separator) {
        this.items.addElement(new ChoiceItem(icon, label, state, value, id, submenu, shortcut, separator));
        // Every change to the rows or the title clears laidOut, so the next paint measures again.
        this.laidOut = false;
    }

    /**
     * Page menu row from a &lt;menuitem label href&gt; tag: enabled, no icon, opens link.
     */
    public void addItem(String label, String link) {
        this.addItem(null, label, link);
    }

    /**
     * Enabled plain row with right-hand text value that opens link; used to copy page menu rows.
     */
    public void addItem(String value, String label, String link) {
        // Icon -1 draws no icon; state 1 is an enabled row.
        ChoiceItem item = new ChoiceItem(-1, label, (byte) 1, value, -1, false, null, false);
        item.link = link;
        this.items.addElement(item);
        this.laidOut = false;
    }

    /**
     * Inserts a row at position (0 to items.size()).
     */
    public void addItemAt(int icon, int position, String label, byte state, String value, int id, boolean submenu, String shortcut, boolean separator) {
        this.items.insertElementAt(new ChoiceItem(icon, label, state, value, id, submenu, shortcut, separator), position);
        this.laidOut = false;
    }

    /**
     * Adds a caption row. It counts as an item (indexes include it) but is never selected.
     */
    public void addHeader(String caption) {
        // State 2, so isDisabled treats a caption as disabled both ways.
        ChoiceItem item = new ChoiceItem(-1, caption, (byte) 2, null, -1, false, null, false);
        item.header = true;
        this.items.addElement(item);
        this.laidOut = false;
    }

    /**
     * Ends the building: puts the selection on a selectable row and measures the rows. Calling it
     * again is harmless.
     */
    public void build() {
        int size = this.items.size();
        // An out-of-range selection, e.g. after the rows changed, restarts at row 0.
        if (this.selectedIndex < 0 || this.selectedIndex >= size) {
            this.selectedIndex = 0;
        }
        // When every row is a caption, nextSelectable finds none and the selection stays on row 0.
        if (size > 0 && this.entry(this.selectedIndex).header) {
            this.selectedIndex = this.nextSelectable(this.selectedIndex, 1, true);
        }

        Font font = BrowserCanvas.smallFont;
        Font titleFont = BrowserCanvas.boldFont;
        // Rows are at least as tall as the 12 px icons plus 4 px; e.g. a 10 px font gives 16 px
        // rows.
        this.rowHeight = Math.max(font.getHeight(), 12) + 4;
        this.titleHeight = this.title != null ? titleFont.getHeight() + 4 : 0;
        this.hasIcons = false;
        for (int index = 0; index < size; ++index) {
            if (this.entry(index).icon >= 0) {
                this.hasIcons = true;
            }
        }
        // The title keeps a 4 px inset on both sides.
        int width = this.title != null ? titleFont.stringWidth(this.title) + 8 : 0;
        for (int index = 0; index < size; ++index) {
            ChoiceItem item = this.entry(index);
            // These widths must match paint: 6 for the insets, 14 for the icon column (every row
            // gets it once any row has an icon, so labels line up), 6 before the value, 8 for the
            // shortcut box, 8 for the submenu arrow.
            int rowWidth = 6 + (item.label != null ? (item.header ? titleFont : font).stringWidth(item.label) : 0);
            if (this.hasIcons && !item.header) {
                rowWidth += 14;
            }
            if (item.value != null) {
                rowWidth += font.stringWidth(item.value) + 6;
            }
            if (item.shortcut != null) {
                rowWidth += font.stringWidth(item.shortcut) + 8;
            }
            if (item.submenu) {
                rowWidth += 8;
            }
            if (rowWidth > width) {
                width = rowWidth;
            }
        }
        this.naturalWidth = width;
        this.laidOut = true;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.laidOut = false;
    }

    public int count() {
        return this.items.size();
    }

    public String labelAt(int index) {
        return this.entry(index).label;
    }

    public int valueAt(int index) {
        return this.entry(index).id;
    }

    public String linkAt(int index) {
        return this.entry(index).link;
    }

    public String codeAt(int index) {
        return this.entry(index).code;
    }

    public boolean isDisabled(int index) {
        ChoiceItem item = this.entry(index);
        return item.header || item.state == 2;
    }

    /**
     * True when the row at index opens a submenu and is enabled; it then becomes the selection.
     */
    public boolean openSubmenu(int index) {
        if (index < 0 || index >= this.items.size()) {
            return false;
        }
        ChoiceItem item = this.entry(index);
        if (!item.submenu || this.isDisabled(index)) {
            return false;
        }
        this.selectedIndex = index;
        return true;
    }

    /**
     * Selects the previous selectable row; from the first one it wraps to the last.
     */
    public boolean moveUp() {
        return this.select(this.nextSelectable(this.selectedIndex, -1, true));
    }

    /**
     * Selects the next selectable row; from the last one it wraps to the first.
     */
    public boolean moveDown() {
        return this.select(this.nextSelectable(this.selectedIndex, 1, true));
    }

    /**
     * Moves the selection one screenful up, stopping at the first row.
     */
    public boolean pageUp() {
        // visibleRows is 0 before the first paint; paging then moves one row.
        int target = this.selectedIndex - Math.max(this.visibleRows, 1);
        if (target < 0) {
            target = 0;
        }
        // On a caption it looks down first, then up; with no selectable row the selection stays.
        return this.select(this.selectableNear(target, 1));
    }

    /**
     * Moves the selection one screenful down, stopping at the last row.
     */
    public boolean pageDown() {
        int target = this.selectedIndex + Math.max(this.visibleRows, 1);
        // On an empty menu the target is -1 and selectableNear keeps the selection.
        if (target > this.items.size() - 1) {
            target = this.items.size() - 1;
        }
        return this.select(this.selectableNear(target, -1));
    }

    /**
     * Draws the menu box with its top-left corner at (left, top). It is as wide as its longest row
     * allows within the screen and as tall as its rows, down to the soft-key row at most; the rows
     * scroll so that the selection stays visible.
     */
    public void paint(Graphics g, int left, int top) {
        if (!this.laidOut) {
            this.build();
        }
        int size = this.items.size();
        // At least half the screen wide, but never closer than 3 px to the right edge; e.g. screen
        // 240, left 20, natural 90 gives min(max(90, 120), 217) = 120.
        int width = Math.min(Math.max(this.naturalWidth, BrowserCanvas.screenWidth / 2), BrowserCanvas.screenWidth - left - 3);
        // Room for rows below the title, less 2 px above and below for the frame.
        int space = BrowserCanvas.screenHeight - top - 2 - this.titleHeight - 2;
        int rows = space / this.rowHeight;
        if (rows > size) {
            rows = size;
        }
        // At least one row, even when the space is smaller than one row.
        if (rows < 1) {
            rows = 1;
        }
        this.visibleRows = rows;
        // Scroll just enough for the selection to be visible.
        if (this.selectedIndex < this.firstVisible) {
            this.firstVisible = this.selectedIndex;
        } else if (this.selectedIndex >= this.firstVisible + rows) {
            this.firstVisible = this.selectedIndex - rows + 1;
        }
        // Then no blank rows at the end, e.g. after rows were removed; with no rows size - rows is
        // -1, and the next check makes it 0.
        if (this.firstVisible > size - rows) {
            this.firstVisible = size - rows;
        }
        if (this.firstVisible < 0) {
            this.firstVisible = 0;
        }
        // Plus a 1 px border line at the top and at the bottom.
        int height = this.titleHeight + rows * this.rowHeight + 2;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // drawRect covers width + 1 by height + 1 pixels, hence the larger clip; the caller's clip
        // saved above is put back at the end.
        g.setClip(left, top, width + 1, height + 1);

        int background = StringTable.getSetting(54);
        g.setColor(background);
        g.fillRect(left, top, width, height);

        Font font = BrowserCanvas.smallFont;
        if (this.title != null) {
            // One colour per pixel line of the title bar.
            int[] shades = StringTable.createGradient(StringTable.getSetting(18), StringTable.getSetting(19), this.titleHeight);
            for (int line = 0; line < this.titleHeight; ++line) {
                g.setColor(shades[line]);
                g.drawLine(left, top + line, left + width, top + line);
            }
            g.setFont(BrowserCanvas.boldFont);
            g.setColor(StringTable.getSetting(20));
            g.drawString(StringTable.fitText(this.title, width - 8, g), left + 4, top + 2, Graphics.TOP | Graphics.LEFT);
        }

        int y = top + this.titleHeight + 1;
        int textOffset = (this.rowHeight - font.getHeight()) / 2;
        for (int index = this.firstVisible; index < this.firstVisible + rows && index < size; ++index) {
            ChoiceItem item = this.entry(index);
            String label = item.label != null ? item.label : "";
            if (item.header) {
                g.setColor(StringTable.getSetting(18));
                g.fillRect(left + 1, y, width - 1, this.rowHeight);
                g.setFont(BrowserCanvas.boldFont);
                g.setColor(StringTable.getSetting(20));
                g.drawString(StringTable.fitText(label, width - 8, g), left + 4, y + (this.rowHeight - BrowserCanvas.boldFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                boolean selected = index == this.selectedIndex;
                if (selected) {
                    g.setColor(StringTable.getSetting(55));
                    g.fillRect(left + 1, y, width - 1, this.rowHeight);
                }
                int textColor = StringTable.getSetting(selected ? 56 : 57);
                if (item.state == 2) {
                    // Disabled rows are greyed: their text is mixed half-way into the row colour.
                    textColor = mix(textColor, selected ? StringTable.getSetting(55) : background);
                }
                g.setFont(font);
                int x = left + 3;
                if (this.hasIcons) {
                    if (item.icon >= 0) {
                        StringTable.drawIcon(g, item.icon, x, y + (this.rowHeight - 12) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    x += 14;
                }
                int right = left + width - 3;
                // The icon may change the colour, so it is set after it.
                g.setColor(textColor);
                if (item.submenu) {
                    int middle = y + this.rowHeight / 2;
                    g.fillTriangle(right - 4, middle - 4, right - 4, middle + 4, right, middle);
                    right -= 8;
                }
                if (item.shortcut != null) {
                    int keyWidth = font.stringWidth(item.shortcut);
                    g.drawRect(right - keyWidth - 3, y + 1, keyWidth + 3, this.rowHeight - 3);
                    g.drawString(item.shortcut, right - 1, y + textOffset, Graphics.TOP | Graphics.RIGHT);
                    right -= keyWidth + 8;
                }
                if (item.value != null) {
                    // The value gets at most half the room left; the label gets the rest.
                    String value = StringTable.fitText(item.value, (right - x) / 2, g);
                    g.drawString(value, right, y + textOffset, Graphics.TOP | Graphics.RIGHT);
                    right -= font.stringWidth(value) + 6;
                }
                g.drawString(StringTable.fitText(label, right - x, g), x, y + textOffset, Graphics.TOP | Graphics.LEFT);
            }
            if (item.separator) {
                g.setColor(StringTable.getSetting(58));
                // Dashes 4 px long every 5 px, the last one ending at least 2 px before the right
                // border.
                for (int dash = left + 2; dash + 3 <= left + width - 2; dash += 5) {
                    g.drawLine(dash, y + this.rowHeight - 1, dash + 3, y + this.rowHeight - 1);
                }
            }
            y += this.rowHeight;
        }

        if (this.firstVisible > 0) {
            StringTable.drawUpArrow(g, left + width - 12, top + this.titleHeight + 2);
        }
        if (this.firstVisible + rows < size) {
            StringTable.drawDownArrow(g, left + width - 12, top + height - 14);
        }
        g.setColor(StringTable.getSetting(55));
        g.drawRect(left, top, width, height);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private ChoiceItem entry(int index) {
        return (ChoiceItem) this.items.elementAt(index);
    }

    private boolean select(int index) {
        // False when the selection does not change.
        if (index == this.selectedIndex) {
            return false;
        }
        this.selectedIndex = index;
        return true;
    }

    /**
     * The next row from index in direction step (1 or -1) that is not a caption, wrapping round
     * when wrap is set; index itself when there is none.
     */
    private int nextSelectable(int index, int step, boolean wrap) {
        int size = this.items.size();
        int candidate = index;
        // At most size steps, so a menu of captions only still ends the search and returns index.
        for (int tries = 0; tries < size; ++tries) {
            candidate += step;
            if (candidate < 0 || candidate >= size) {
                if (!wrap) {
                    return index;
                }
                // Past either end: to the other end when wrapping, else no result.
                candidate = candidate < 0 ? size - 1 : 0;
            }
            if (!this.entry(candidate).header) {
                return candidate;
            }
        }
        return index;
    }

    /**
     * index when it is selectable, else the nearest selectable row, looking in direction step
     * first.
     */
    private int selectableNear(int index, int step) {
        // index is negative only for an empty menu.
        if (index < 0 || this.items.size() == 0) {
            return this.selectedIndex;
        }
        if (!this.entry(index).header) {
            return index;
        }
        int found = this.nextSelectable(index, step, false);
        // Nothing that way; search the other way.
        if (found == index) {
            found = this.nextSelectable(index, -step, false);
        }
        return found == index ? this.selectedIndex : found;
    }

    /**
     * Averages each channel and drops the top byte; e.g. 0xFFFFFF with 0x000000 gives 0x7F7F7F.
     */
    private static int mix(int color, int other) {
        int red = (((color >> 16) & 0xFF) + ((other >> 16) & 0xFF)) / 2;
        int green = (((color >> 8) & 0xFF) + ((other >> 8) & 0xFF)) / 2;
        int blue = ((color & 0xFF) + (other & 0xFF)) / 2;
        return red << 16 | green << 8 | blue;
    }
}
