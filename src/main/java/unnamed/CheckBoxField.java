package unnamed;

/**
 * A page check box. The page draws it and toggles checked; the name is the form field it submits.
 */
public final class CheckBoxField {
    public String name;
    public boolean checked;

    /**
     * The page sets the starting state here and changes checked afterwards.
     */
    public CheckBoxField(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }
}
