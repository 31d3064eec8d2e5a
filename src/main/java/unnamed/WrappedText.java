package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page text area. The page sets its size from the rows, cols and size attributes; text is
 * edited on the input screen, with hint (the alt text, else the name) as its prompt.
 */
public final class WrappedText {
    public String name;
    public String text;
    public String hint;
    /** Rows shown; each is one line spacing tall. */
    public int maxLines;
    /** Width of the box in pixels. */
    public int maxWidth;
    /** Most characters the input screen accepts. */
    public int areaWidth;

    /**
     * Defaults for attributes a page leaves out: two rows as in HTML, the full content width less
     * 4 (what cols 10 gives), and the 320 characters the other page inputs allow.
     */
    public WrappedText() {
        this.maxLines = 2;
        this.maxWidth = PageLoader.contentWidth - 4;
        this.areaWidth = 320;
    }

    /**
     * Draws the box, the focus frame when selected, and as many lines of the wrapped text as
     * there are rows.
     */
    public final void paint(Graphics graphics, int left, int top, int right, int bottom, boolean selected) {
        StringTable.drawField(graphics, left, right, top, bottom, StringTable.getSetting(52), StringTable.getSetting(53));
        if (selected) {
            StringTable.drawFrame(graphics, left, right, top, bottom);
        }
        if (this.text == null || this.text.length() == 0) {
            return;
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(StringTable.getSetting(47));
        // Wraps to the box width less 4 px, which leaves a 2 px margin on each side to match the x
        // of left + 2 below.
        Vector rows = WrappedText.wrap(this.text, right - left - 4, graphics.getFont(), this.maxLines);
        for (int i = 0; i < rows.size(); ++i) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Row i is drawn i line spacings below top
            // + 1, so row 1 starts at lineSpacing + 1 px.
            graphics.drawString((String) rows.elementAt(i), left + 2, top + 1 + i * PageLoader.lineSpacing, 20);
        }
    }

    /**
     * Splits text into at most maxLines lines no wider than width in the given font. Lines end
     * at a newline or after the last space that fits; a word longer than a line is cut where it
     * stops fitting. The space or newline at a break is dropped.
     */
    static Vector wrap(String text, int width, Font font, int maxLines) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        // Stops once maxLines lines exist, even with text left over; the rest is not returned.
        while (start < length && lines.size() < maxLines) {
            int end = start;
            int lastSpace = -1;
            int lineWidth = 0;
            while (end < length && text.charAt(end) != '\n') {
                lineWidth += font.charWidth(text.charAt(end));
                // The character that overflows is not added to the line, and end stays on it.
                if (lineWidth > width) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                ++end;
            }
            // Falls back to the last space only when the width cut the line, not at a newline or
            // the end of the text. A space at start itself is ignored so the line is never empty.
            // For example, with "ab cd" where only four characters fit, 'd' overflows, lastSpace
            // is 2, and the line is "ab".
            if (end < length && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // A single character wider than the line still takes a line of its own.
            if (end == start && text.charAt(end) != '\n') {
                ++end;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // Only one separator is dropped. In the example the next line starts at "cd", while a
            // second space would lead the next line.
            if (start < length && (text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
                ++start;
            }
        }
        return lines;
    }
}
