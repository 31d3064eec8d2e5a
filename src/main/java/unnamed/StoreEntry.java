package unnamed;

/**
 * One cached image while the cache is trimmed: its cache key, the record store holding it and
 * the time it was stored.
 */
public final class StoreEntry {
    public String key;
    public String path;
    public long timestamp;

    /**
     * Fields are stored as given; a null key or path is not rejected here.
     */
    public StoreEntry(String key, String path, long timestamp) {
        this.key = key;
        this.path = path;
        this.timestamp = timestamp;
    }
}
