package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page drop-down list (select). The page draws the closed field with the selected option; this
 * class draws the open list while the page has it open. selected is the option the field shows
 * and the form sends; focused is the option highlighted in the open list, which OK makes the
 * selected one (HtmlPage.resetSelect) and cancelling leaves unused.
 */
public final class ScrollList {
    /** Form field name the selected option's value is submitted under. */
    public String name;
    public int x;
    public int y;
    public int selected;
    public int focused;
    /** Screen y of the closed field, recorded by the page each time it draws the field. */
    public int top;
    public int width;
    public int color;
    /** The options, as ListFields. */
    public Vector items;

    public ScrollList(String name, int x, int y, int selected, int width, Vector items, int color) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.selected = selected;
        // The open list starts on the option the field shows.
        this.focused = selected;
        this.width = width;
        this.items = items;
        this.color = color;
    }

    /**
     * Highlights the selected option (the list as the page gave it).
     */
    public final synchronized void resetToSelected() {
        this.focused = this.selected;
    }

    public final synchronized void moveUp() {
        // No wrap: stops at the first option.
        if (this.focused > 0) {
            --this.focused;
        }
    }

    public final synchronized void moveDown() {
        // Stops at the last option; with no options focused stays put.
        if (this.focused < this.items.size() - 1) {
            ++this.focused;
        }
    }

    /**
     * Draws the open list, one line spacing per option, under the field, or above it when the
     * field is in the lower half of the screen. The visible options always include the
     * highlighted one, and arrows show when options are cut off above or below.
     */
    public final synchronized void paint(Graphics graphics) {
        int rowHeight = PageLoader.lineSpacing;
        int count = this.items.size();
        // A field below the middle of the screen opens upwards.
        boolean upwards = this.top > BrowserCanvas.screenHeight / 2;
        int room;
        if (upwards) {
            // Rows between the header plus a 2 pixel margin and the field's top. Example: top 200,
            // header 20, rows 15 high give 11.
            room = (this.top - BrowserCanvas.headerHeight - 2) / rowHeight;
        } else {
            // Leaves the field's own row and a 2 pixel margin. Example: screen 320 high, top 100,
            // rows 15 give 13.
            room = (BrowserCanvas.screenHeight - 2 - this.top - rowHeight) / rowHeight;
        }
        int rows = count < room ? count : room;
        // At least one row even with no room, so the list can run past the screen edge.
        if (rows < 1) {
            rows = 1;
        }
        // Upwards the list ends at the field's top; downwards it starts one row below, under the
        // field.
        int listTop = upwards ? this.top - rows * rowHeight : this.top + rowHeight;
        int first = 0;
        if (this.focused >= rows) {
            // Scrolls so the highlighted option is the last row shown. Example: focused 9 with 5
            // rows shows options 5 to 9.
            first = this.focused - rows + 1;
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int rowY = listTop;
        for (int i = first; i < first + rows && i < count; ++i) {
            ListField option = (ListField) this.items.elementAt(i);
            graphics.setColor(StringTable.getSetting(i == this.focused ? 55 : 54));
            graphics.fillRect(this.x, rowY, this.width, rowHeight);
            graphics.setColor(StringTable.getSetting(i == this.focused ? 56 : 57));
            if (option.label != null) {
                // 12 pixels are kept clear for the scroll arrows.
                graphics.drawString(StringTable.fitText(option.label, this.width - 4 - 12, graphics), this.x + 2, rowY + 1, 20);
            }
            if (option.separator) {
                // a dotted line of 4 pixel dashes every 5 pixels
                graphics.setColor(StringTable.getSetting(58));
                for (int dash = this.x; dash + 3 <= this.x + this.width; dash += 5) {
                    graphics.drawLine(dash, rowY + rowHeight - 1, dash + 3, rowY + rowHeight - 1);
                }
            }
            rowY += rowHeight;
        }
        graphics.setColor(StringTable.getSetting(55));
        // drawRect covers width + 1 by rows * rowHeight + 1 pixels.
        graphics.drawRect(this.x, listTop, this.width, rows * rowHeight);
        if (first > 0) {
            StringTable.drawUpArrow(graphics, this.x + this.width - 12, listTop + 2);
        }
        if (first + rows < count) {
            StringTable.drawDownArrow(graphics, this.x + this.width - 12, listTop + rows * rowHeight - 12);
        }
    }
}
