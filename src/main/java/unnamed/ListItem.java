package unnamed;

/**
 * One row of the chat-room list. kind 1 is a category, 2 a room, 3 a status row of a category
 * ("loading", or "more" which asks for further rooms) or, with a url, a link, and 4 a link. A
 * category's own rows carry the category's id, which is how the list keeps them under it.
 */
public final class ListItem {
    public String name;
    public int kind;
    /**
     * For a category this is its own id; its rooms and status rows carry the same id.
     */
    public int id;
    /** Skin icon drawn at the left of the row, -1 for none. */
    public int icon;
    public String url;
    /** Text drawn at the right of the row, such as a room's user count; may be null. */
    public String info;
    /** For a category: collapsed, so its rows are hidden. */
    public boolean checked;
    /** For a room: it is one of the user's favourites. */
    public boolean expanded;
    /** A disabled row is greyed and only waits for the server. */
    public boolean enabled;
    /** For a category: its rooms have not been requested yet. */
    public boolean pending;
    /** For a category: its rooms come in pages, and asking for more drops the rooms shown. */
    public boolean temporary;

    /**
     * A new category starts collapsed, with its rooms still to be requested.
     */
    public ListItem(String name, int kind, int id, int icon, String url, String info) {
        this.name = name;
        this.kind = kind;
        this.id = id;
        this.icon = icon;
        this.url = url;
        this.info = info;
        this.enabled = true;
        // Only a category (kind 1) starts collapsed and pending; every other kind starts with both
        // false. Every row starts enabled, whatever its kind.
        this.checked = kind == 1;
        this.pending = kind == 1;
    }
}
