package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Busy box or status strip. Types 1, 3 and 4 are a modal box in the middle of the screen with
 * wrapped text and a turning spinner (the canvas holds navigation keys while one is shown; type 4
 * keeps the soft keys). Type 5 is a full-width status strip. show() starts the spinner, which asks
 * the canvas for redraw bit 16 (box only) every frame; close() stops it.
 */
public final class StatusBox implements Runnable {
    public int type;
    /** Height of the box or strip in pixels, as laid out for the current screen. */
    public int height;
    private BrowserCanvas canvas;
    private String text;
    private Vector lines;
    private int left;
    private int top;
    private int width;
    /**
     * Spinner frame, 0 to 3.
     */
    private int frame = 0;
    private boolean closed = false;
    private Thread spinner;

    public StatusBox(BrowserCanvas canvas, int type, String text) {
        this.canvas = canvas;
        this.type = type;
        this.text = text;
        this.relayout();
    }

    /**
     * Puts the box on screen: asks for its redraw and, for a busy box, starts the spinner.
     */
    public void show() {
        // Cleared so a box closed earlier can be shown again.
        this.closed = false;
        // The strip (type 5) has no spinner, and a running spinner is not started twice.
        if (this.type != 5 && this.spinner == null) {
            this.spinner = new Thread(this);
            this.spinner.start();
        }
        this.canvas.addRedrawFlags(16);
    }

    /**
     * Stops the spinner; the canvas drops the box right after.
     */
    public void close() {
        this.closed = true;
        if (this.spinner != null) {
            // Wakes the spinner from its sleep, so it stops now and not up to 250 ms later.
            this.spinner.interrupt();
            this.spinner = null;
        }
    }

    /**
     * Replaces the text (for example a progress line) and redraws the box.
     */
    public void setStatus(String text) {
        this.text = text;
        // New text can wrap to a different number of lines, which changes the height and position.
        this.relayout();
        this.canvas.addRedrawFlags(16);
    }

    /**
     * Wraps the text and places the box again for the current screen size.
     */
    public void relayout() {
        Font font = BrowserCanvas.smallFont;
        int lineHeight = font.getHeight() + 2;
        if (this.type == 5) {
            this.width = BrowserCanvas.screenWidth;
            this.lines = AlertDialog.wrap(this.text, font, this.width - 8);
            // At least one line's height even for empty text. Example: 2 lines in a 12 pixel font
            // give 2 * 14 + 4 = 32.
            this.height = Math.max(this.lines.size(), 1) * lineHeight + 4;
            this.left = 0;
            this.top = 0;
        } else {
            this.width = BrowserCanvas.screenWidth - 20;
            // The spinner takes a 12 pixel column and a gap left of the text.
            this.lines = AlertDialog.wrap(this.text, font, this.width - 12 - 12 - 6);
            // At least the 12 pixel spinner, plus 8 pixels above and below. Example: 3 lines of 14
            // give 58; no lines give 28.
            this.height = Math.max(this.lines.size() * lineHeight, 12) + 16;
            // Centred. Example: a 240 wide screen gives a box 220 wide at left 10.
            this.left = (BrowserCanvas.screenWidth - this.width) / 2;
            this.top = (BrowserCanvas.screenHeight - this.height) / 2;
        }
    }

    /**
     * Busy box: full draws the whole box with its shadow; otherwise only its inside (text and the
     * next spinner frame) is redrawn. Status strip: full means the strip fits in the free room
     * under the content, so it is drawn at the bottom of the body there; otherwise it is drawn
     * over the top of the screen.
     */
    public void paint(Graphics g, boolean full) {
        Font font = BrowserCanvas.smallFont;
        int lineHeight = font.getHeight() + 2;
        g.setFont(font);
        if (this.type == 5) {
            // At the bottom of the screen when full, otherwise over its top.
            int y = full ? BrowserCanvas.screenHeight - this.height : 0;
            StringTable.drawFilledBox(g, 0, this.width - 1, y, y + this.height - 1, StringTable.getSetting(49), StringTable.getSetting(52), StringTable.getSetting(53));
            g.setColor(StringTable.getSetting(47));
            for (int line = 0; line < this.lines.size(); ++line) {
                g.drawString((String) this.lines.elementAt(line), 4, y + 2 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        int right = this.left + this.width;
        int bottom = this.top + this.height;
        if (full) {
            g.setColor(StringTable.getSetting(53));
            // The shadow is drawn first, offset 3 pixels, so the box covers it except on its right
            // and bottom.
            g.fillRect(this.left + 3, this.top + 3, this.width, this.height);
            StringTable.drawFilledBox(g, this.left, right, this.top, bottom, StringTable.getSetting(49), StringTable.getSetting(52), StringTable.getSetting(53));
        } else {
            g.setColor(StringTable.getSetting(49));
            // Clears only inside the border, so the old spinner frame and text are overwritten
            // without drawing the frame and shadow again.
            g.fillRect(this.left + 2, this.top + 2, this.width - 3, this.height - 3);
        }
        // Icons 28 to 31, one per frame, centred for a 12 pixel icon.
        StringTable.drawIcon(g, 28 + this.frame, this.left + 8, this.top + (this.height - 12) / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(StringTable.getSetting(47));
        // The text block is centred vertically in the box.
        int y = this.top + (this.height - this.lines.size() * lineHeight) / 2;
        for (int line = 0; line < this.lines.size(); ++line) {
            g.drawString((String) this.lines.elementAt(line), this.left + 8 + 12 + 6, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Spinner: the next of the four frames (icons 28 to 31) every 250 ms until closed.
     */
    public void run() {
        while (!this.closed) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
            }
            // Checked again after the sleep so no redraw is asked for once the box is closed.
            if (this.closed) {
                return;
            }
            this.frame = (this.frame + 1) % 4;
            this.canvas.addRedrawFlags(16);
        }
    }
}
