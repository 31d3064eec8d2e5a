/*
 * Runs as a timer task that marks the session as scrolling, refreshes its view and then keeps
 * requesting canvas redraws. Slow mode asks for flag 2 every 500 ms; fast mode asks for flag 64,
 * paced by the session's marquee state. The loop ends once scrolling or running turns false.
 */
package unnamed;

import java.util.TimerTask;

public final class PollerTask extends TimerTask {
	private MenuList session;
	private BrowserCanvas repaintTarget;
	private boolean fastPolling;
	private boolean stopOnFinish;
	private boolean running;

	public PollerTask(MenuList session, BrowserCanvas repaintTarget, boolean stopOnFinish) {
		this.session = session;
		this.repaintTarget = repaintTarget;
		this.stopOnFinish = stopOnFinish;
	}

	public final void run() {
		this.running = true;
		this.session.scrolling = true;
		this.session.refreshView();

		do {
			if(this.fastPolling) {
				this.repaintTarget.addRedrawFlags(64);
				// Offset 0 waits 2 s; a finished marquee waits 1.5 s and restarts at offset 0;
				// otherwise steps come every 100 ms.
				if(this.session.marqueeOffset == 0) {
					try {
						Thread.sleep(2000L);
					} catch (Exception e) {
					}
				} else if(this.session.marqueeDone) {
					try {
						Thread.sleep(1500L);
					} catch (Exception e) {
					}

					this.session.marqueeDone = false;
					this.session.marqueeOffset = 0;
				} else {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
				}
			} else {
				this.repaintTarget.addRedrawFlags(2);

				try {
					Thread.sleep(500L);
				} catch (Exception e) {
				}
			}

			// After the first pass the task returns unless stopOnFinish is set, which switches it
			// to fast mode.
			if(this.running) {
				if(!this.stopOnFinish) {
					return;
				}

				this.fastPolling = true;
			}
		} while(this.session.scrolling && this.running);

	}

	public final boolean cancel() {
		this.running = false;
		this.session.marqueeOffset = 0;
		return true;
	}
}
