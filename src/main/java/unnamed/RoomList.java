package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The chat-room list of the rooms tab (window type 8). Its rows are ListItems: categories, each
 * followed by its own rows (rooms, links and one status row) while it is expanded, and links
 * outside any category. The network layer fills it with insertItem and takes rows out with
 * remove and removeItem; the canvas moves the selection and acts on the selected row. Row
 * indexes passed in and out count only the rows shown. Every change locks on this object.
 */
public final class RoomList {
    /** The connection was lost, so the rooms shown may be stale and are requested again first. */
    public boolean needsRefresh;
    /** Rows were added since the list was last drawn. */
    public boolean hasUnread;
    /** Set by the canvas when it closes the rooms tab. */
    public boolean viewed;
    private BrowserCanvas canvas;
    /** All rows, in list order. */
    private Vector items;
    /** The rows shown: all rows but those of collapsed categories. */
    private Vector visible;
    /**
     * Index into visible, not items; 0 when nothing is shown.
     */
    private int selectedIndex;
    /**
     * Index into visible of the first row drawn.
     */
    private int topIndex;
    private int rowHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Whole rows that fit in the view, at least 1; a partly fitting last row is not counted.
     */
    private int pageRows;
    private int[] normalGradient;
    private int[] selectedGradient;

    public RoomList(BrowserCanvas canvas) {
        this.canvas = canvas;
        this.items = new Vector();
        this.visible = new Vector();
        this.relayout();
    }

    /**
     * Takes the row and view sizes from the screen again, as the contact list does: rows are the
     * text-row height plus 6 and at least 13 pixels, and the view is the tab body inside its
     * 2 pixel frame.
     */
    public final synchronized void relayout() {
        // Example: a text-row height of 10 gives 16; a height of 5 gives 11, raised to 13.
        this.rowHeight = BrowserCanvas.textRowHeight + 6;
        if (this.rowHeight < 13) {
            this.rowHeight = 13;
        }
        this.viewWidth = BrowserCanvas.screenWidth - 4;
        this.viewHeight = BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - 4;
        // Example: a view 200 high with 16 pixel rows gives 12 rows; the 8 pixels left over are
        // not a row.
        this.pageRows = this.viewHeight / this.rowHeight;
        if (this.pageRows < 1) {
            this.pageRows = 1;
        }
        // drawCategory reads one colour per pixel line of a row, so both gradients are built again
        // whenever rowHeight changes.
        this.normalGradient = StringTable.createGradient(StringTable.getSetting(97), StringTable.getSetting(98), this.rowHeight);
        this.selectedGradient = StringTable.createGradient(StringTable.getSetting(94), StringTable.getSetting(95), this.rowHeight);
        // pageRows may have changed, so the scroll is clamped again around the selection.
        this.showSelected();
    }

    public final synchronized int getCount() {
        return this.visible.size();
    }

    public final synchronized int selectedIndex() {
        return this.selectedIndex;
    }

    public final synchronized ListItem getRoom(int index) {
        return (ListItem) this.visible.elementAt(index);
    }

    /**
     * All rows, shown or not, in list order.
     */
    public final Vector getItems() {
        return this.items;
    }

    /**
     * The categories whose rooms have been requested. The canvas asks for their rooms again when
     * the list needs a refresh, so handing them out clears needsRefresh.
     */
    public final synchronized Vector getContacts() {
        Vector categories = new Vector();
        for (int i = 0; i < this.items.size(); ++i) {
            ListItem row = (ListItem) this.items.elementAt(i);
            if (row.kind == 1 && !row.pending) {
                categories.addElement(row);
            }
        }
        this.needsRefresh = false;
        return categories;
    }

    /**
     * Collapses (true) or expands (false) a category. The selection stays on the same row.
     */
    public final synchronized void setChecked(boolean checked, ListItem category) {
        category.checked = checked;
        // refresh keeps the selection; a row hidden by the collapse passes it to its category.
        this.refresh();
    }

    /**
     * Adds a row. A category goes to the end of the list. Any other row whose id is a
     * category's goes to the end of that category's rows, before its status row if it has one;
     * other rows go to the end of the list. With replace, a row already there with the same
     * kind and id (and, below a category, the same name) is updated in place instead, so that
     * rooms sent again do not show twice; a category keeps its collapsed and requested state.
     */
    public final synchronized void insertItem(ListItem item, boolean replace) {
        if (replace) {
            for (int i = 0; i < this.items.size(); ++i) {
                ListItem row = (ListItem) this.items.elementAt(i);
                // All rows of a category share its id, so rows below a category also need the same
                // name to count as the same row; categories match on kind and id alone.
                if (row.kind == item.kind && row.id == item.id && (item.kind == 1 || row.name.equals(item.name))) {
                    // pending and checked are not copied, which keeps the category's requested and
                    // collapsed state.
                    row.name = item.name;
                    row.icon = item.icon;
                    row.url = item.url;
                    row.info = item.info;
                    row.expanded = item.expanded;
                    row.enabled = item.enabled;
                    row.temporary = item.temporary;
                    // An update in place does not set hasUnread; only a new row does.
                    this.refresh();
                    this.canvas.addRedrawFlags(2);
                    return;
                }
            }
        }
        int position = this.items.size();
        int category;
        // A category always goes to the end, even when a category with this id is already there.
        if (item.kind != 1 && (category = this.indexOfCategory(item.id)) >= 0) {
            position = category + 1;
            while (position < this.items.size()) {
                ListItem row = (ListItem) this.items.elementAt(position);
                // The scan stops at the next category, at a row of another id, or at the status
                // row (kind 3 without url). Example: [C5, R5, S5, C6] with a new room of id 5
                // inserts at index 2, before S5.
                if (row.kind == 1 || row.id != item.id || row.kind == 3 && row.url == null) {
                    break;
                }
                ++position;
            }
        }
        this.items.insertElementAt(item, position);
        this.hasUnread = true;
        this.refresh();
        this.canvas.addRedrawFlags(2);
    }

    /**
     * The status row of category id (kind 3 without a url), or null.
     */
    public final synchronized ListItem findItem(int id) {
        for (int i = 0; i < this.items.size(); ++i) {
            ListItem row = (ListItem) this.items.elementAt(i);
            if (row.kind == 3 && row.url == null && row.id == id) {
                return row;
            }
        }
        return null;
    }

    /**
     * The category with this id, or null.
     */
    public final synchronized ListItem findItemById(int id) {
        int index = this.indexOfCategory(id);
        return index >= 0 ? (ListItem) this.items.elementAt(index) : null;
    }

    /**
     * Takes out the rooms and links of category id. The category and its status row stay.
     */
    public final synchronized void removeItem(int id) {
        // Walks backwards so removing a row does not skip the one after it.
        for (int i = this.items.size() - 1; i >= 0; --i) {
            ListItem row = (ListItem) this.items.elementAt(i);
            // Any non-category row with this id goes, wherever it stands, except a status row.
            if (row.id == id && row.kind != 1 && !(row.kind == 3 && row.url == null)) {
                this.items.removeElementAt(i);
            }
        }
        this.refresh();
        this.canvas.addRedrawFlags(2);
    }

    public final synchronized void remove(ListItem item) {
        // A removed category's rows stay; refresh then shows them at the top level, unindented and
        // no longer hidden by a collapse.
        this.items.removeElement(item);
        this.refresh();
        this.canvas.addRedrawFlags(2);
    }

    /**
     * Empties the list. Nothing shown is stale any more; the next paint of the empty tab makes
     * the canvas request the categories again.
     */
    public final synchronized void clear() {
        this.items.removeAllElements();
        this.visible.removeAllElements();
        // Resets the selection directly; refresh and a redraw request are not run here.
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.hasUnread = false;
        this.needsRefresh = false;
    }

    /**
     * At the first row this wraps to the last. It returns false when there is nowhere to move.
     */
    public final synchronized boolean moveUp() {
        int count = this.visible.size();
        // With zero or one row there is nowhere to move.
        if (count < 2) {
            return false;
        }
        this.selectedIndex = this.selectedIndex == 0 ? count - 1 : this.selectedIndex - 1;
        this.showSelected();
        return true;
    }

    /**
     * At the last row this wraps to the first, unless stopAtEnd is set (key repeat), which stops
     * there and returns false.
     */
    public final synchronized boolean moveDown(boolean stopAtEnd) {
        int count = this.visible.size();
        if (count < 2) {
            return false;
        }
        if (this.selectedIndex == count - 1) {
            if (stopAtEnd) {
                return false;
            }
            this.selectedIndex = 0;
        } else {
            ++this.selectedIndex;
        }
        this.showSelected();
        return true;
    }

    /**
     * Selects the top row shown, or when it is already selected, the row one page up.
     */
    public final synchronized void pageUp() {
        if (this.selectedIndex != this.topIndex) {
            this.selectedIndex = this.topIndex;
        } else {
            // Example: topIndex 10 and 6 rows a page selects row 4; topIndex 3 selects row 0. On
            // an empty list both are 0 and nothing changes.
            this.selectedIndex = this.topIndex - this.pageRows < 0 ? 0 : this.topIndex - this.pageRows;
        }
        this.showSelected();
    }

    /**
     * Selects the bottom row shown, or when it is already selected, the row one page down.
     */
    public final synchronized void pageDown() {
        int count = this.visible.size();
        if (count == 0) {
            return;
        }
        // The last row on screen. Example: topIndex 4, 6 rows a page, 20 rows gives 9; with 7 rows
        // it gives 6.
        int bottom = (this.topIndex + this.pageRows < count ? this.topIndex + this.pageRows : count) - 1;
        if (this.selectedIndex != bottom) {
            this.selectedIndex = bottom;
        } else {
            // Example: from row 9 with 6 rows a page and 20 rows, row 15; near the end it stops at
            // the last row.
            this.selectedIndex = bottom + this.pageRows < count ? bottom + this.pageRows : count - 1;
        }
        this.showSelected();
    }

    public final synchronized boolean scrollToTop() {
        if (this.selectedIndex == 0 && this.topIndex == 0) {
            return false;
        }
        this.selectedIndex = 0;
        // Showing row 0 needs topIndex 0, so showSelected is not needed.
        this.topIndex = 0;
        return true;
    }

    public final synchronized boolean scrollToBottom() {
        int count = this.visible.size();
        if (count == 0 || this.selectedIndex == count - 1) {
            return false;
        }
        this.selectedIndex = count - 1;
        this.showSelected();
        return true;
    }

    /**
     * How many rows are shown below the selected one.
     */
    public final synchronized int getItemsBelow() {
        int count = this.visible.size();
        // Example: 10 rows with row 3 selected gives 6.
        return count == 0 ? 0 : count - 1 - this.selectedIndex;
    }

    /**
     * Draws the tab body in the contact list's style: categories as group headers (icon 5 when
     * collapsed, 4 when expanded), their rows indented below them, disabled rows greyed, each
     * row's info text at the right, and arrows when rows are cut off above or below.
     */
    public final synchronized void paint(Graphics graphics) {
        // Drawing the list counts as seeing the new rows.
        this.hasUnread = false;
        int left = 2;
        int top = BrowserCanvas.headerHeight + 2;
        StringTable.drawPanel(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight, false, false);
        // A row that starts inside the view but does not fit whole is cut at the view's bottom.
        graphics.setClip(left, top, this.viewWidth, this.viewHeight);
        int count = this.visible.size();
        int y = top;
        for (int i = this.topIndex; i < count && y < top + this.viewHeight; ++i) {
            ListItem row = (ListItem) this.visible.elementAt(i);
            if (row.kind == 1) {
                this.drawCategory(graphics, row, left, y, i == this.selectedIndex);
            } else {
                this.drawRow(graphics, row, left, y, i == this.selectedIndex);
            }
            y += this.rowHeight;
        }
        // The frame lies outside the view's clip, so the clip is widened to the whole screen
        // before the arrows and frame.
        graphics.setClip(0, 0, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight);
        if (this.topIndex > 0) {
            StringTable.drawUpArrow(graphics, BrowserCanvas.screenWidth - 2 - 12, top);
        }
        // Rows remain past the last full page.
        if (this.topIndex + this.pageRows < count) {
            StringTable.drawDownArrow(graphics, BrowserCanvas.screenWidth - 2 - 12, BrowserCanvas.screenHeight - 2 - 12);
        }
        StringTable.drawPanelFrame(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight);
    }

    private void drawCategory(Graphics graphics, ListItem row, int x, int y, boolean selected) {
        int[] gradient = selected ? this.selectedGradient : this.normalGradient;
        // One colour per pixel line; the gradient must hold at least rowHeight entries.
        for (int line = 0; line < this.rowHeight; ++line) {
            graphics.setColor(gradient[line]);
            graphics.drawLine(x, y + line, x + this.viewWidth - 1, y + line);
        }
        graphics.setColor(StringTable.getSetting(selected ? 96 : 99));
        graphics.drawLine(x, y, x + this.viewWidth - 1, y);
        graphics.drawLine(x, y + this.rowHeight - 1, x + this.viewWidth - 1, y + this.rowHeight - 1);
        // Icon 5 when collapsed (checked), 4 when expanded, centred for a 12 pixel high icon;
        // anchor 20 is TOP | LEFT.
        StringTable.drawIcon(graphics, row.checked ? 5 : 4, x + 4, y + this.rowHeight / 2 - 6, 20);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(StringTable.getSetting(selected ? 92 : 93));
        // Text starts after an 8 pixel margin and the 12 pixel icon and keeps 4 pixels clear on
        // the right.
        graphics.drawString(StringTable.fitText(row.name, this.viewWidth - 8 - 12 - 4, graphics), x + 8 + 12, y + this.rowHeight / 2 - BrowserCanvas.getLineHeight(graphics) / 2 - 1, 20);
    }

    private void drawRow(Graphics graphics, ListItem row, int x, int y, boolean selected) {
        if (selected) {
            graphics.setColor(StringTable.getSetting(87));
            graphics.fillRect(x, y, this.viewWidth, this.rowHeight);
            graphics.setColor(StringTable.getSetting(88));
            graphics.drawLine(x, y, x + this.viewWidth - 1, y);
            graphics.drawLine(x, y + this.rowHeight - 1, x + this.viewWidth - 1, y + this.rowHeight - 1);
        }
        // Rows whose id is a category's are indented 8 pixels, whether or not they sit under it.
        int indent = this.indexOfCategory(row.id) >= 0 ? 8 : 0;
        // A negative icon means the row has none.
        if (row.icon >= 0) {
            StringTable.drawIcon(graphics, row.icon, x + 4 + indent, y + this.rowHeight / 2 - 6, 20);
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int textY = y + this.rowHeight / 2 - BrowserCanvas.getLineHeight(graphics) / 2 - 1;
        int infoWidth = 0;
        if (row.info != null) {
            // The 4 extra pixels keep a gap between the name and the info text.
            infoWidth = graphics.getFont().stringWidth(row.info) + 4;
            graphics.setColor(StringTable.getSetting(selected ? 85 : 86));
            // Anchor 24 is TOP | RIGHT: the info ends 4 pixels inside the view's right edge.
            graphics.drawString(row.info, x + this.viewWidth - 4, textY, 24);
        }
        // Disabled rows use the unselected info colour, even when selected.
        if (!row.enabled) {
            graphics.setColor(StringTable.getSetting(86));
        } else {
            graphics.setColor(StringTable.getSetting(selected ? 83 : 84));
        }
        int textX = x + 8 + 12 + indent;
        // Example: x 2, view 236 wide, indent 8 and info 30 wide give textX 30 and 174 pixels for
        // the name.
        graphics.drawString(StringTable.fitText(row.name, x + this.viewWidth - 4 - infoWidth - textX, graphics), textX, textY, 20);
        if (!selected) {
            graphics.setColor(StringTable.getSetting(125));
            // Stroke 1 is DOTTED; it is set back to SOLID so later drawing is not dotted.
            graphics.setStrokeStyle(1);
            graphics.drawLine(x, y + this.rowHeight - 1, x + this.viewWidth - 1, y + this.rowHeight - 1);
            graphics.setStrokeStyle(0);
        }
    }

    private int indexOfCategory(int id) {
        for (int i = 0; i < this.items.size(); ++i) {
            ListItem row = (ListItem) this.items.elementAt(i);
            if (row.kind == 1 && row.id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the shown rows after a change. The selected row stays selected at the same place
     * on screen; if its category was collapsed, the category is selected; if it is gone, the
     * selection stays at its index, within the list.
     */
    private void refresh() {
        ListItem selectedRow = null;
        int offset = 0;
        // With no rows, selectedIndex can be past the end and there is no row to keep.
        if (this.selectedIndex < this.visible.size()) {
            selectedRow = (ListItem) this.visible.elementAt(this.selectedIndex);
            // The selected row's distance from the top, kept so it stays at the same place on
            // screen.
            offset = this.selectedIndex - this.topIndex;
        }
        this.visible.removeAllElements();
        ListItem category = null;
        for (int i = 0; i < this.items.size(); ++i) {
            ListItem row = (ListItem) this.items.elementAt(i);
            // A category opens a group; the rows with its id that follow it belong to it. Rows are
            // only grouped while they follow the category without a gap, which insertItem keeps.
            if (row.kind == 1) {
                category = row;
            } else if (category != null && category.id == row.id) {
                if (category.checked) {
                    // Rows of a collapsed category are hidden.
                    continue;
                }
            } else {
                // A row of another id ends the group and is shown at the top level.
                category = null;
            }
            this.visible.addElement(row);
        }
        int index = selectedRow == null ? -1 : this.visible.indexOf(selectedRow);
        // Only a non-category row is passed to its category; a removed category falls through to
        // the index rule below.
        if (index < 0 && selectedRow != null && selectedRow.kind != 1) {
            // a row hidden by collapsing its category leaves the selection on the category
            index = this.visible.indexOf(this.findItemById(selectedRow.id));
        }
        if (index >= 0) {
            this.selectedIndex = index;
            // May leave topIndex negative or past the end; showSelected clamps it. Example: row
            // moved from index 7 to 4 with offset 5 gives -1, then 0.
            this.topIndex = index - offset;
        } else if (this.selectedIndex >= this.visible.size()) {
            // The selected row is gone: the index stays, clamped to the last row, or 0 when empty.
            this.selectedIndex = this.visible.size() > 0 ? this.visible.size() - 1 : 0;
        }
        this.showSelected();
    }

    /**
     * Scrolls so the selected row is shown, without leaving empty rows at the bottom.
     */
    private void showSelected() {
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
        if (this.selectedIndex >= this.topIndex + this.pageRows) {
            this.topIndex = this.selectedIndex - this.pageRows + 1;
        }
        // Keeps the last page full. Example: 20 rows, 12 a page gives topIndex at most 8.
        if (this.topIndex > this.visible.size() - this.pageRows) {
            this.topIndex = this.visible.size() - this.pageRows;
        }
        if (this.topIndex < 0) {
            // Fewer rows than a page, or none, makes the bound above negative.
            this.topIndex = 0;
        }
    }
}
