package unnamed;

/**
 * One laid-out item of a page. The box fields keep the names the page uses for them: y is the
 * left x, width the top y, height the right x and flags the bottom y. kind says which widget is
 * set: 1 text, 2 submit or reset button, 3 check box, 4 text or password field, 5 image (name is
 * its URL), 6 drop-down list, 7 link text, 8 text area, 10 text on a background, 11 and 12 the
 * start and end of a table. For a button, x is the index of the form it submits.
 */
public final class FormItem {
    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;
    public String name;
    public TextLabel labelField;
    public TextTag buttonField;
    public MenuItem textField;
    public ScrollList listField;
    public CheckBoxField checkField;
    public WrappedText areaField;

    public FormItem() {
    }
}
