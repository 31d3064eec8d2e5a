package unnamed;

/**
 * Plain holder for one menu entry; the fields are public and stay writable after construction.
 */
public final class MenuItem {
	public String key;
	public String value;
	public boolean enabled;
	public String label;
	public int order;

	MenuItem(String key, String value, String label, boolean enabled, int order) {
		this.key = key;
		this.value = value;
		// Without its own label the item shows its key.
		if(label != null) {
			this.label = label;
		} else {
			this.label = key;
		}

		this.enabled = enabled;
		this.order = order;
	}
}
