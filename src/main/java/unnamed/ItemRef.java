package unnamed;

/**
 * Background band of a page block: the rectangle from (row, column) to (span, offset) filled with
 * colour key. Layout sets the left and top at creation and the right (span) and bottom (offset)
 * when the block ends.
 */
public final class ItemRef {
    /** Fill colour, -1 for none. */
    public int key;
    /** Left x. */
    public int row;
    /** Top y on the page. */
    public int column;
    /** Right x. */
    public int span;
    /** Bottom y on the page. */
    public int offset;

    public ItemRef(int key, int row, int column) {
        this.key = key;
        this.row = row;
        this.column = column;
    }
}
