package unnamed;

/**
 * One link or form control of a page: it covers the laid-out items width (first) to height
 * (last). A plain link carries its URL in title, a sound link its player in sound.
 */
public final class MediaEntry {
    /** Index of the first page item of the link. */
    public int width;
    /** Index of the last page item of the link. */
    public int height;
    public SoundPlayer sound;
    public String title;

    public MediaEntry(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
