package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The notifications list of the alerts tab (window type 2), newest first. Each notification is
 * a text and an optional link that the canvas opens. The network layer adds them with addAlert;
 * the thread then signals the arrival with a vibration, unless the canvas has muted it (pictures off), and
 * redraws. Every change locks on this object.
 */
public final class AlertList extends Thread {
    /** Width and height of the list area; the canvas sets them when the screen size changes. */
    public int width;
    public int height;
    /** The selected notification, -1 while the list is empty. */
    public int selectedIndex;
    /** Some notification has not been on screen yet. */
    public boolean hasUnread;
    private BrowserCanvas canvas;
    /** The notifications, as Alert entries. */
    private Vector alerts;
    private int topIndex;
    private boolean muted;
    /** Notifications added since the thread last signalled. */
    private int arrived;

    /**
     * One notification with its text wrapped for the current width.
     */
    private static final class Alert {
        String text;
        String link;
        boolean seen;
        Vector lines;
        int linesWidth;

        Alert(String text, String link) {
            this.text = text;
            this.link = link;
        }
    }

    public AlertList(BrowserCanvas canvas) {
        this.canvas = canvas;
        this.alerts = new Vector();
        // -1 while empty; the first addAlert makes it 0.
        this.selectedIndex = -1;
        this.width = BrowserCanvas.screenWidth - 4;
        this.height = BrowserCanvas.screenHeight - BrowserCanvas.headerHeight - 4;
    }

    /**
     * Server times are whole seconds since the epoch; stored timestamps are milliseconds.
     */
    public static long timeFor(int seconds) {
        // The cast comes first: in int, seconds * 1000 passes 2147483647, e.g. for 1,700,000,000
        // s.
        return (long) seconds * 1000L;
    }

    /**
     * Adds a notification at the top. While the newest notification is selected and shown at
     * the top, the new one takes its place; otherwise the selection and the view stay on the
     * notifications they were on.
     */
    public final synchronized void addAlert(String text, String link) {
        this.alerts.insertElementAt(new Alert(text, link), 0);
        // On an empty list selectedIndex goes from -1 to 0. Otherwise, unless both are 0, the
        // indices move down by one to stay on the same notifications; a topIndex of 0 stays, so
        // the new one shows at the top.
        if (this.selectedIndex > 0 || this.topIndex > 0) {
            ++this.selectedIndex;
            if (this.topIndex > 0) {
                ++this.topIndex;
            }
            this.showSelected();
        } else {
            this.selectedIndex = 0;
        }
        this.hasUnread = true;
        ++this.arrived;
        // arrived counts, so several adds before the thread runs give one vibration.
        this.notify();
    }

    /**
     * While muted, new notifications arrive without a vibration.
     */
    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final synchronized void clear() {
        this.alerts.removeAllElements();
        this.selectedIndex = -1;
        this.topIndex = 0;
        this.hasUnread = false;
    }

    /**
     * The link of the selected notification, or null.
     */
    public final synchronized String currentLink() {
        if (this.selectedIndex < 0) {
            return null;
        }
        return ((Alert) this.alerts.elementAt(this.selectedIndex)).link;
    }

    /**
     * At the first notification this wraps to the last. It returns false when there is nowhere
     * to move.
     */
    public final synchronized boolean moveUp() {
        int count = this.alerts.size();
        if (count < 2) {
            return false;
        }
        this.selectedIndex = this.selectedIndex == 0 ? count - 1 : this.selectedIndex - 1;
        this.showSelected();
        return true;
    }

    /**
     * At the last notification this wraps to the first.
     */
    public final synchronized boolean moveDown() {
        int count = this.alerts.size();
        if (count < 2) {
            return false;
        }
        this.selectedIndex = this.selectedIndex == count - 1 ? 0 : this.selectedIndex + 1;
        this.showSelected();
        return true;
    }

    /**
     * Selects the top notification shown, or when it is already selected, pages up so the one
     * above it ends the view.
     */
    public final synchronized void pageUp() {
        if (this.selectedIndex < 0) {
            return;
        }
        if (this.selectedIndex != this.topIndex) {
            this.selectedIndex = this.topIndex;
        } else if (this.topIndex > 0) {
            // Builds the previous page backwards from topIndex - 1 so that it ends the view; that
            // one is always included, even when it alone overfills.
            int first = this.topIndex - 1;
            int used = this.rowHeight(first);
            while (first > 0 && used + this.rowHeight(first - 1) <= this.height) {
                --first;
                used += this.rowHeight(first);
            }
            this.topIndex = first;
            this.selectedIndex = first;
        }
        // The same redraw flag that run uses after an arrival.
        this.canvas.addRedrawFlags(2);
    }

    /**
     * Selects the last notification fully shown, or when it is already selected, starts the view
     * at the one after it.
     */
    public final synchronized void pageDown() {
        if (this.selectedIndex < 0) {
            return;
        }
        int last = this.lastShown();
        if (this.selectedIndex != last) {
            this.selectedIndex = last;
        } else if (last < this.alerts.size() - 1) {
            // The one after the last shown starts the view and becomes the selection.
            this.topIndex = last + 1;
            this.selectedIndex = last + 1;
        }
        this.canvas.addRedrawFlags(2);
    }

    public final synchronized void scrollToTop() {
        if (this.selectedIndex < 0) {
            return;
        }
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.canvas.addRedrawFlags(2);
    }

    public final synchronized void scrollToBottom() {
        if (this.selectedIndex < 0) {
            return;
        }
        this.selectedIndex = this.alerts.size() - 1;
        this.showSelected();
        this.canvas.addRedrawFlags(2);
    }

    /**
     * Draws the tab body: each notification as wrapped text, the selected one highlighted, with
     * arrows when notifications are cut off above or below. Notifications drawn count as seen.
     */
    public final synchronized void paint(Graphics graphics) {
        int left = 2;
        int top = BrowserCanvas.headerHeight + 2;
        StringTable.drawPanel(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight, false, false);
        graphics.setClip(left, top, this.width, this.height);
        // The same small font as wrapped and rowHeight, so measured and drawn heights agree.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lineHeight = graphics.getFont().getHeight();
        int count = this.alerts.size();
        int y = top;
        int i = this.topIndex;
        // The last notification that starts inside the view is drawn even when the clip cuts it
        // off.
        for (; i < count && y < top + this.height; ++i) {
            Alert alert = this.wrapped(i);
            int rowHeight = alert.lines.size() * lineHeight + 4;
            boolean selected = i == this.selectedIndex;
            if (selected) {
                graphics.setColor(StringTable.getSetting(87));
                graphics.fillRect(left, y, this.width, rowHeight);
                graphics.setColor(StringTable.getSetting(88));
                graphics.drawLine(left, y, left + this.width - 1, y);
                graphics.drawLine(left, y + rowHeight - 1, left + this.width - 1, y + rowHeight - 1);
            } else {
                graphics.setColor(StringTable.getSetting(125));
                graphics.drawLine(left, y + rowHeight - 1, left + this.width - 1, y + rowHeight - 1);
            }
            graphics.setColor(StringTable.getSetting(selected ? 83 : 84));
            for (int line = 0; line < alert.lines.size(); ++line) {
                // 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawString((String) alert.lines.elementAt(line), left + 4, y + 2 + line * lineHeight, 20);
            }
            // A notification counts as seen once any part of it was drawn.
            alert.seen = true;
            y += rowHeight;
        }
        graphics.setClip(0, 0, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight);
        if (this.topIndex > 0) {
            StringTable.drawUpArrow(graphics, BrowserCanvas.screenWidth - 2 - 12, top);
        }
        // Down arrow when notifications are left or the last one drawn was cut off.
        if (i < count || y > top + this.height) {
            StringTable.drawDownArrow(graphics, BrowserCanvas.screenWidth - 2 - 12, BrowserCanvas.screenHeight - 2 - 12);
        }
        StringTable.drawPanelFrame(graphics, 0, BrowserCanvas.headerHeight, 2, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight - BrowserCanvas.headerHeight);
        // Recomputed over all notifications, not only the drawn ones.
        this.hasUnread = false;
        for (int k = 0; k < count; ++k) {
            if (!((Alert) this.alerts.elementAt(k)).seen) {
                this.hasUnread = true;
                break;
            }
        }
    }

    /**
     * Waits for new notifications, then vibrates unless muted and redraws.
     */
    public final void run() {
        while (true) {
            try {
                synchronized (this) {
                    // Waits only while nothing has arrived, so a notify sent before wait is not
                    // lost, and a spurious wakeup waits again.
                    while (this.arrived == 0) {
                        this.wait();
                    }
                    // Reset under the lock; the vibration and the redraw run outside it, so
                    // addAlert is not held up by them.
                    this.arrived = 0;
                }
                if (!this.muted) {
                    this.canvas.vibrate(500);
                }
                this.canvas.addRedrawFlags(2);
            } catch (InterruptedException e) {
                // An interrupt ends the thread.
                return;
            }
        }
    }

    /**
     * The notification at index, its text wrapped to the current width, at most as many lines
     * as fit in the view.
     */
    private Alert wrapped(int index) {
        Alert alert = (Alert) this.alerts.elementAt(index);
        // Kept per width; a width change rewraps.
        if (alert.lines == null || alert.linesWidth != this.width) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // Rows are capped at the lines the view holds, at least 1; e.g. height 200 and a 16 px
            // font give 196 / 16 = 12 lines.
            int maxLines = (this.height - 4) / font.getHeight();
            alert.lines = WrappedText.wrap(alert.text, this.width - 8, font, maxLines < 1 ? 1 : maxLines);
            alert.linesWidth = this.width;
        }
        return alert;
    }

    private int rowHeight(int index) {
        return this.wrapped(index).lines.size() * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
    }

    /**
     * The last notification that fits whole in the view from topIndex; at least topIndex.
     */
    private int lastShown() {
        int last = this.topIndex;
        int used = this.rowHeight(last);
        // Always at least topIndex, even when that one alone is taller than the view.
        while (last + 1 < this.alerts.size() && used + this.rowHeight(last + 1) <= this.height) {
            ++last;
            used += this.rowHeight(last);
        }
        return last;
    }

    /**
     * Scrolls so the selected notification is shown whole.
     */
    private void showSelected() {
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
        // Moves the view down one notification at a time until the selected one fits whole or is
        // at the top.
        while (this.topIndex < this.selectedIndex && this.lastShown() < this.selectedIndex) {
            ++this.topIndex;
        }
    }
}
