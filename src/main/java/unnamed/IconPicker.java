package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen grid picker of Icons with a cursor: the emoticon picker (entries with an image and a
 * code; a code whose image has not arrived yet shows as text) and the icon picker (entries known
 * only by their icon index). The grid pages with the 3 and 9 keys.
 */
public final class IconPicker {
    /** The entries, Icon each, in grid order. */
    private Vector entries = new Vector();
    /**
     * Index into entries. Only select changes it, keeping it inside the list, and clear sets it
     * back to 0.
     */
    private int selected = 0;
    /** First grid row on screen. */
    private int topRow = 0;
    /**
     * Columns and rows hold the last measure result. They start at 1 and measure never sets them
     * below 1, so the divisions by columns never divide by zero.
     */
    private int columns = 1;
    private int rows = 1;
    /** Entries on the last painted page that still have no image. */
    private int missing = 0;

    public IconPicker() {
    }

    /**
     * Registers the image of code: an entry waiting for it gets the image and the label, otherwise
     * a new entry is added at the end.
     */
    public void addEntry(String label, Image image, String code) {
        for (int index = 0; index < this.entries.size(); ++index) {
            Icon icon = (Icon) this.entries.elementAt(index);
            // The match is on the code, so entries added by addItem without a code are never
            // filled in here.
            if (icon.caption != null && icon.caption.equals(code)) {
                icon.image = image;
                icon.name = label;
                return;
            }
        }
        this.entries.addElement(new Icon(label, code, image));
    }

    public void addItem(Icon icon) {
        this.entries.addElement(icon);
    }

    public void clear() {
        this.entries.removeAllElements();
        this.selected = 0;
        this.topRow = 0;
    }

    /**
     * Code of the selected entry (what the picker inserts into the text), or null.
     */
    public String getText() {
        if (this.entries.size() == 0) {
            return null;
        }
        // Icon-only entries have no code, so this can be null even when the picker is not empty.
        return ((Icon) this.entries.elementAt(this.selected)).caption;
    }

    /**
     * Icon index of the selected entry, -1 when nothing can be picked.
     */
    public int getSelection() {
        if (this.entries.size() == 0) {
            return -1;
        }
        return ((Icon) this.entries.elementAt(this.selected)).index;
    }

    /**
     * How many entries on the page last drawn still wait for their image.
     */
    public int getLimit() {
        return this.missing;
    }

    public boolean moveLeft() {
        return this.select(this.selected - 1);
    }

    public boolean moveRight() {
        return this.select(this.selected + 1);
    }

    public boolean moveUp() {
        // Measures first because the grid width depends on the entries' images and the screen
        // size, which may have changed since the last paint.
        this.measure();
        return this.select(this.selected - this.columns);
    }

    /**
     * One row down; from a short last row it goes to the last entry.
     */
    public boolean moveDown() {
        this.measure();
        int size = this.entries.size();
        int target = this.selected + this.columns;
        // With 10 entries in 4 columns, from 6 the target 10 is past the end while row 1 is above
        // the last row 2, so the cursor goes to 9. From 9, already on the last row, nothing moves.
        if (target >= size && this.selected / this.columns < (size - 1) / this.columns) {
            target = size - 1;
        }
        return this.select(target);
    }

    public boolean pageUp() {
        this.measure();
        // Clamped to 0, so near the top a page up still reaches the first entry.
        int target = this.selected - this.rows * this.columns;
        return this.select(target < 0 ? 0 : target);
    }

    public boolean pageDown() {
        this.measure();
        int target = this.selected + this.rows * this.columns;
        int last = this.entries.size() - 1;
        // With no entries last is -1 and select refuses the move.
        return this.select(target > last ? last : target);
    }

    /**
     * Draws the picker over the screen: a title bar naming the selected entry and the grid page
     * that holds the cursor. Returns the code of the first entry on that page that has no image and
     * is not in pending (codes already requested; may be null), so that the canvas can ask for its
     * image, or null. total is the number of emoticons known: with an empty picker and total above
     * zero the entries are still being loaded, which the body says.
     */
    public String paintInput(Graphics g, Vector pending, int total) {
        int width = BrowserCanvas.screenWidth;
        int barHeight = BrowserCanvas.headerHeight;
        int bodyTop = barHeight;
        int bodyHeight = BrowserCanvas.screenHeight - bodyTop;
        Font font = BrowserCanvas.smallFont;
        // The caller's clip is saved here and restored before returning, because the picker clips
        // to the whole screen and to each cell.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, width, BrowserCanvas.screenHeight);
        g.setFont(font);

        int size = this.entries.size();
        int cell = this.measure();
        // Scrolls just enough to bring the cursor's row onto the page.
        int row = size > 0 ? this.selected / this.columns : 0;
        if (row < this.topRow) {
            this.topRow = row;
        } else if (row >= this.topRow + this.rows) {
            this.topRow = row - this.rows + 1;
        }

        int[] shades = StringTable.createGradient(StringTable.getSetting(62), StringTable.getSetting(63), barHeight);
        for (int line = 0; line < barHeight; ++line) {
            g.setColor(shades[line]);
            g.drawLine(0, line, width, line);
        }
        if (size > 0) {
            Icon current = (Icon) this.entries.elementAt(this.selected);
            String caption = current.name != null ? current.name : current.caption;
            if (caption != null) {
                if (current.name != null && current.caption != null) {
                    caption = caption + " " + current.caption;
                }
                g.setColor(Util.getColor(64));
                g.drawString(StringTable.fitText(caption, width - 8, g), width / 2, (barHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }

        StringTable.drawPanel(g, 0, bodyTop, 2, width, bodyHeight, false, false);
        if (size == 0 && total > 0) {
            g.setColor(Util.getColor(48));
            g.drawString(StringTable.text(238), width / 2, bodyTop + 6, Graphics.TOP | Graphics.HCENTER);
        }

        String request = null;
        this.missing = 0;
        int gridLeft = (width - this.columns * cell) / 2;
        int first = this.topRow * this.columns;
        int last = Math.min(first + this.rows * this.columns, size);
        for (int index = first; index < last; ++index) {
            Icon icon = (Icon) this.entries.elementAt(index);
            int x = gridLeft + (index % this.columns) * cell;
            // The 4-pixel top margin is half of the 8 pixels measure keeps free when it counts
            // rows.
            int y = bodyTop + 4 + (index / this.columns - this.topRow) * cell;
            // Reset for every cell because clipRect below only narrows the clip, which would
            // otherwise shrink cell after cell.
            g.setClip(0, bodyTop, width, bodyHeight);
            if (index == this.selected) {
                g.setColor(Util.getColor(55));
                g.fillRect(x + 1, y + 1, cell - 1, cell - 1);
                StringTable.drawFrame(g, x, x + cell, y, y + cell);
            }
            // Keeps a large image or long code inside the cell, within the cursor frame.
            g.clipRect(x + 1, y + 1, cell - 1, cell - 1);
            if (icon.image != null) {
                g.drawImage(icon.image, x + cell / 2, y + cell / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else if (icon.caption == null) {
                if (icon.index >= 0) {
                    // Centred as a 12-pixel square, the same minimum side measure allows for.
                    StringTable.drawIcon(g, icon.index, x + (cell - 12) / 2, y + (cell - 12) / 2, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.setColor(StringTable.getSetting(index == this.selected ? 56 : 48));
                g.drawString(StringTable.fitText(icon.caption, cell - 2, g), x + cell / 2, y + (cell - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                // Only entries with a code and no image are counted, so icon-only entries never
                // count as waiting.
                ++this.missing;
                // At most one code is returned per paint, the first not yet requested, so images
                // are asked for one at a time.
                if (request == null && (pending == null || !pending.contains(icon.caption))) {
                    request = icon.caption;
                }
            }
        }
        g.setClip(0, 0, width, BrowserCanvas.screenHeight);
        if (this.topRow > 0) {
            StringTable.drawUpArrow(g, width - 14, bodyTop + 3);
        }
        // Some entries remain below the page.
        if (last < size) {
            StringTable.drawDownArrow(g, width - 14, BrowserCanvas.screenHeight - 15);
        }
        StringTable.drawPanelFrame(g, 0, bodyTop, 2, width, bodyHeight);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return request;
    }

    /**
     * Sets the grid columns and rows for the current entries and screen, and returns the cell size:
     * the largest image plus a margin, at least room for a short code, at most a third of the
     * screen width.
     */
    private int measure() {
        // The cell has room for at least a three-character code drawn as text while its image is
        // missing.
        int side = Math.max(12, BrowserCanvas.smallFont.stringWidth(":-)"));
        for (int index = 0; index < this.entries.size(); ++index) {
            Image image = ((Icon) this.entries.elementAt(index)).image;
            if (image != null) {
                side = Math.max(side, Math.max(image.getWidth(), image.getHeight()));
            }
        }
        // The largest image side plus 6, between a floor of 18 and a third of the width. On a
        // 176-pixel screen a 20-pixel image gives a 26-pixel cell and 6 columns; a 60-pixel image
        // is capped at 56 and 3 columns.
        int cell = Math.min(side + 6, Math.max((BrowserCanvas.screenWidth - 8) / 3, 18));
        this.columns = Math.max((BrowserCanvas.screenWidth - 8) / cell, 1);
        this.rows = Math.max((BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - 8) / cell, 1);
        return cell;
    }

    private boolean select(int index) {
        // False means the cursor did not move: out of range, or already there.
        if (index < 0 || index >= this.entries.size() || index == this.selected) {
            return false;
        }
        this.selected = index;
        return true;
    }
}
