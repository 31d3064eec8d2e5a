package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A submit or reset button of a page form. value is its caption; name and value are also what
 * the button adds to the submitted form.
 */
public final class FormButton {
    public String name;
    public String value;

    public FormButton(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Draws the button as a field box as wide as the caption plus a 2 pixel margin on each side,
     * with the focus frame of the other fields when selected.
     */
    public final void paint(Graphics graphics, int left, int top, int bottom, boolean selected) {
        // The font is set before measuring, so the box width matches the drawn caption.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The width is the caption plus 2 pixels on each side, so a 30 pixel caption at left 10
        // gives right 44.
        int right = left + graphics.getFont().stringWidth(this.value) + 4;
        StringTable.drawField(graphics, left, right, top, bottom, StringTable.getSetting(52), StringTable.getSetting(53));
        if (selected) {
            StringTable.drawFrame(graphics, left, right, top, bottom);
        }
        graphics.setColor(StringTable.getSetting(47));
        // 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawString(this.value, left + 2, top + 1, 20);
    }
}
