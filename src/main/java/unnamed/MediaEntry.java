package unnamed;

/**
 * One link or form control of a page: it covers the laid-out items firstItem to lastItem.
 * A plain link carries its URL in title, a sound link its player in sound.
 */
public final class MediaEntry {
    /** Index of the first page item of the link. */
    public int firstItem;
    /** Index of the last page item of the link. */
    public int lastItem;
    public SoundPlayer sound;
    public String title;

    /**
     * sound and title start null; the two indices are stored unchecked, even in reverse order.
     */
    public MediaEntry(int firstItem, int lastItem) {
        this.firstItem = firstItem;
        this.lastItem = lastItem;
    }
}
