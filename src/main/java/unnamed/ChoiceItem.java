package unnamed;

/**
 * One row of an ActionMenu. The fields are public; the canvas reads them and rewrites value when a
 * toggle changes.
 */
public final class ChoiceItem {
    /** Icon of the skin icon strip, or -1 for none. */
    public int icon;
    public String label;
    /** 1 = enabled, 2 = disabled (shown greyed, not acted on). */
    public byte state;
    /** Right-hand text, for example "*" for the current choice or an on/off word. */
    public String value;
    /** The number the canvas acts on (valueAt); -1 when the label alone decides. */
    public int id;
    /** The row opens a further menu. */
    public boolean submenu;
    /** Key hint shown at the right, for example "#" or "7"; null for none. */
    public String shortcut;
    /** A line is drawn under the row. */
    public boolean separator;
    /** A caption row: drawn as a heading and never selected. */
    public boolean header;
    /** Page opened when the row is chosen; null for none. */
    public String link;
    /** Extra code of the row, for example a language code; null for none. */
    public String code;

    /**
     * header, link and code are not set here. They stay false or null unless assigned after
     * construction. state must be 1 or 2 for the row to be drawn as enabled or disabled.
     */
    ChoiceItem(int icon, String label, byte state, String value, int id, boolean submenu, String shortcut, boolean separator) {
        this.icon = icon;
        this.label = label;
        this.state = state;
        this.value = value;
        this.id = id;
        this.submenu = submenu;
        this.shortcut = shortcut;
        this.separator = separator;
    }
}
