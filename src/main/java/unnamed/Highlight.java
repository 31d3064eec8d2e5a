package unnamed;

/**
 * Background band of a page block: the rectangle from (left, top) to (right, bottom) filled with
 * color. Layout sets the left and top at creation and the right and bottom
 * when the block ends.
 */
public final class Highlight {
    /** Fill colour, -1 for none. */
    public int color;
    /** Left x. */
    public int left;
    /** Top y on the page. */
    public int top;
    /** Right x. */
    public int right;
    /** Bottom y on the page. */
    public int bottom;

    /**
     * The right and bottom stay 0 until layout sets them when the block ends, so a band is only
     * complete after that.
     */
    public Highlight(int color, int left, int top) {
        this.color = color;
        this.left = left;
        this.top = top;
    }
}
