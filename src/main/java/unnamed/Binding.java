package unnamed;

/**
 * Links a slot to either a ChatTarget or a PageLoader; the other one stays null.
 */
public final class Binding {
	public int slot;
	public ChatTarget source;
	private boolean ready = false;
	public PageLoader target;

	public Binding(int slot, ChatTarget source) {
		this.slot = slot;
		this.source = source;
	}

	public Binding(int slot, PageLoader target) {
		this.slot = slot;
		this.target = target;
	}

	/**
	 * Synchronized so that a value set on one thread is seen when read on another.
	 */
	public final synchronized boolean isReady() {
		return this.ready;
	}

	public final synchronized void setReady(boolean ready) {
		this.ready = ready;
	}
}
