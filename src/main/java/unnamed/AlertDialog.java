package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen message: a title bar, an optional image and wrapped text that scrolls line by line.
 * The canvas keeps these in overlays (the last one is shown) and picks the soft keys by type.
 */
public final class AlertDialog {
    public int type;
    /** What the canvas does when the message is confirmed; -1 = nothing beyond closing it. */
    public int callbackId = -1;
    private String title;
    private Image image;
    /** Text blocks: the text from setText, then one per addError. */
    private Vector paragraphs = new Vector();
    /** Wrapped lines of the paragraphs, rebuilt when the text or the width changes. */
    private Vector lines;
    /**
     * -1 matches no width, so the first paint wraps the text.
     */
    private int wrapWidth = -1;
    private int scrollOffset = 0;
    private int viewHeight = 0;
    private int contentHeight = 0;

    public AlertDialog(int type, String title) {
        this(type, title, null);
    }

    public AlertDialog(int type, String title, Image image) {
        this.type = type;
        this.title = title;
        this.image = image;
    }

    /**
     * Replaces the whole text and scrolls back to the top.
     */
    public void setText(String text) {
        this.paragraphs.removeAllElements();
        if (text != null) {
            this.paragraphs.addElement(text);
        }
        this.lines = null;
        this.scrollOffset = 0;
    }

    /**
     * Adds one more message (for example a form field that failed validation) on its own line.
     */
    public void addError(String text) {
        this.paragraphs.addElement(text);
        this.lines = null;
    }

    /**
     * Scrolls one line up; false when already at the top.
     */
    public boolean scrollUp() {
        if (this.scrollOffset <= 0) {
            return false;
        }
        this.scrollOffset -= lineHeight();
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        return true;
    }

    /**
     * Scrolls one line down; false when the end of the text is already in view.
     */
    public boolean scrollDown() {
        // viewHeight and contentHeight come from the last paint; before it both are 0 and this
        // returns false.
        if (this.scrollOffset + this.viewHeight >= this.contentHeight) {
            return false;
        }
        this.scrollOffset += lineHeight();
        return true;
    }

    /**
     * Draws the message over the whole screen from y down to the soft-key row.
     */
    public void paint(Graphics g, int y) {
        int width = BrowserCanvas.screenWidth;
        int barHeight = BrowserCanvas.headerHeight;
        int bodyTop = y + barHeight;
        int bodyHeight = BrowserCanvas.screenHeight - bodyTop;
        Font font = BrowserCanvas.smallFont;
        int lineHeight = lineHeight();

        // Rewrapped when the screen width changes; 12 leaves the 6 px text inset on each side.
        if (this.lines == null || this.wrapWidth != width - 12) {
            this.wrapWidth = width - 12;
            this.lines = new Vector();
            for (int index = 0; index < this.paragraphs.size(); ++index) {
                Vector wrapped = wrap((String) this.paragraphs.elementAt(index), font, this.wrapWidth);
                for (int line = 0; line < wrapped.size(); ++line) {
                    this.lines.addElement(wrapped.elementAt(line));
                }
            }
        }
        // 4 px padding above and below the text inside the body.
        this.viewHeight = bodyHeight - 8;
        this.contentHeight = (this.image != null ? this.image.getHeight() + 4 : 0) + this.lines.size() * lineHeight;
        // When the text got shorter or the view taller, pull back so no space shows past the end;
        // never below 0.
        if (this.scrollOffset > 0 && this.scrollOffset + this.viewHeight > this.contentHeight) {
            this.scrollOffset = Math.max(0, this.contentHeight - this.viewHeight);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, y, width, BrowserCanvas.screenHeight - y);

        int[] shades = StringTable.createGradient(StringTable.getSetting(62), StringTable.getSetting(63), barHeight);
        for (int line = 0; line < barHeight; ++line) {
            g.setColor(shades[line]);
            g.drawLine(0, y + line, width, y + line);
        }
        g.setFont(font);
        g.setColor(StringTable.getSetting(64));
        if (this.title != null) {
            g.drawString(StringTable.fitText(this.title, width - 8, g), width / 2, y + (barHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }

        StringTable.drawPanel(g, 0, bodyTop, 2, width, bodyHeight, false, false);
        // Inside the panel's 2 px border.
        g.setClip(2, bodyTop + 2, width - 4, bodyHeight - 4);
        int top = bodyTop + 4 - this.scrollOffset;
        if (this.image != null) {
            g.drawImage(this.image, width / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += this.image.getHeight() + 4;
        }
        g.setColor(StringTable.getSetting(48));
        for (int line = 0; line < this.lines.size(); ++line) {
            // Only lines at least partly inside the body are drawn.
            if (top + lineHeight > bodyTop && top < BrowserCanvas.screenHeight) {
                g.drawString((String) this.lines.elementAt(line), 6, top, Graphics.TOP | Graphics.LEFT);
            }
            top += lineHeight;
        }
        // Back to the whole dialog area for the arrows and the frame.
        g.setClip(0, y, width, BrowserCanvas.screenHeight - y);
        if (this.scrollOffset > 0) {
            StringTable.drawUpArrow(g, width - 14, bodyTop + 3);
        }
        if (this.scrollOffset + this.viewHeight < this.contentHeight) {
            StringTable.drawDownArrow(g, width - 14, BrowserCanvas.screenHeight - 15);
        }
        StringTable.drawPanelFrame(g, 0, bodyTop, 2, width, bodyHeight);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static int lineHeight() {
        return BrowserCanvas.smallFont.getHeight() + 2;
    }

    /**
     * Breaks text into lines no wider than width: at "\n", between words, and inside a word that is
     * wider than a whole line.
     */
    static Vector wrap(String text, Font font, int width) {
        Vector result = new Vector();
        if (text == null) {
            return result;
        }
        int start = 0;
        int length = text.length();
        // <= so a text ending in "\n" gives a last empty line, and "" gives one empty line.
        while (start <= length) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = length;
            }
            String rest = text.substring(start, end);
            if (rest.length() == 0) {
                result.addElement(rest);
            }
            while (rest.length() > 0) {
                if (font.stringWidth(rest) <= width) {
                    result.addElement(rest);
                    break;
                }
                // longest prefix that fits, then back off to the last space in it
                int fit = 1;
                // Starting at 1, every line takes at least one character, so the loop ends even
                // when one character is wider than width.
                while (fit < rest.length() && font.substringWidth(rest, 0, fit + 1) <= width) {
                    ++fit;
                }
                // Searches back from index fit, so a space just after the fitting prefix counts;
                // with no space past index 0 the word is cut at fit.
                int cut = rest.lastIndexOf(' ', fit);
                if (cut <= 0) {
                    cut = fit;
                }
                // trim drops the space at the cut, and also any leading and trailing spaces of
                // each piece.
                result.addElement(rest.substring(0, cut).trim());
                rest = rest.substring(cut).trim();
            }
            start = end + 1;
        }
        return result;
    }
}
