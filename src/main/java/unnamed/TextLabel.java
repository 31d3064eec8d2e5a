package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of page text. It keeps the font and colour the layout had set when it was made, so each
 * run is drawn the way its tags styled it.
 */
public final class TextLabel {
    public String text;
    public Font font;
    public int color;
    /** Colour filled behind the text of a span with a background, or null for none. */
    public Integer backColor;

    /**
     * Font and colour are copied now; later changes to graphics do not affect this run.
     */
    public TextLabel(Graphics graphics, String text) {
        this.text = text;
        this.font = graphics.getFont();
        this.color = graphics.getColor();
    }

    /**
     * Draws the text with its top-left corner at (x, y). withBackground fills backColor behind it
     * first, when one is set. A selected run belongs to the focused link and gets a frame, in
     * theme colour 121 on themed pages and black otherwise, as focused images do.
     */
    public final void paint(Graphics graphics, int x, int y, boolean selected, boolean themed, boolean withBackground) {
        int textWidth = this.font.stringWidth(this.text);
        int textHeight = this.font.getHeight();
        // backColor is an Integer so "no background" differs from black, which is 0.
        if (withBackground && this.backColor != null) {
            graphics.setColor(this.backColor.intValue());
            graphics.fillRect(x, y, textWidth, textHeight);
        }
        // paint leaves this font and colour set on graphics; it does not restore the previous
        // ones.
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        // 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawString(this.text, x, y, 20);
        if (selected) {
            if (themed) {
                graphics.setColor(StringTable.getSetting(121));
            } else {
                graphics.setColor(0);
            }
            // The frame runs from x - 1 to x + textWidth across and y to y + textHeight - 1 down,
            // one pixel clear of the text on each side.
            graphics.drawRect(x - 1, y, textWidth + 1, textHeight - 1);
        }
    }
}
