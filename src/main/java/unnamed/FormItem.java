package unnamed;

/**
 * One laid-out item of a page: its box from (left, top) to (right, bottom). kind says which widget is
 * set: 1 text, 2 submit or reset button, 3 check box, 4 text or password field, 5 image (name is
 * its URL), 6 drop-down list, 7 link text, 8 text area, 10 text on a background, 11 and 12 the
 * start and end of a table. For a button, formIndex is the index of the form it submits.
 */
public final class FormItem {
    public int kind;
    /**
     * This is only meaningful for kind 2.
     */
    public int formIndex;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public String name;
    public TextLabel labelField;
    public FormButton buttonField;
    public MenuItem textField;
    public ScrollList listField;
    public CheckBoxField checkField;
    public WrappedText areaField;

    /**
     * Every field starts at null or 0, and the creator sets kind and the widget field that matches
     * it.
     */
    public FormItem() {
    }
}
