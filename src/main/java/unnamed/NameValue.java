package unnamed;

/**
 * One name=value pair of a form, for example a hidden input.
 */
public final class NameValue {
    public String name;
    public String value;

    /**
     * Stored as given; neither name nor value is checked for null.
     */
    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
