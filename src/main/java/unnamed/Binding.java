/*
 * Pairs a slot number with either a chat target or a page loader, leaving the other null; the
 * ready flag is read and written under the object's lock.
 */
package unnamed;

public final class Binding {
	public int slot;
	public ChatTarget chat;
	private boolean ready = false;
	public PageLoader page;

	public Binding(int slot, ChatTarget chat) {
		this.slot = slot;
		this.chat = chat;
	}

	public Binding(int slot, PageLoader page) {
		this.slot = slot;
		this.page = page;
	}

	public final synchronized boolean isReady() {
		return this.ready;
	}

	public final synchronized void setReady(boolean ready) {
		this.ready = ready;
	}
}
