package unnamed;

/**
 * One option of a drop-down list: the text shown, the value it stands for, and whether a dotted
 * separator line is drawn under it.
 */
public final class ListField {
    public String label;
    public String value;
    public boolean separator;

    /**
     * All three values are stored as given; a null label or value is not checked.
     */
    public ListField(String label, String value, boolean separator) {
        this.label = label;
        this.value = value;
        this.separator = separator;
    }
}
