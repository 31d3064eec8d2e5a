package unnamed;

/**
 * Key repeat for the on-screen direction pad: while a pad button stays pressed it reports the
 * button to the canvas again and again as a repeat (action 2), after a first delay. The pad sets
 * stopped and interrupts the sleep when the button is released.
 */
public final class PointerWatch extends Thread {
    public boolean stopped = false;
    private ArrowNavigator navigator;

    public PointerWatch(ArrowNavigator navigator) {
        this.navigator = navigator;
    }

    public void run() {
        // The first repeat comes after 500 ms, then one every 100 ms: a 2-second hold gives 16
        // repeats.
        long delay = 500L;
        while (!this.stopped) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            // Checked again after the sleep, so a release that interrupts it sends no further
            // repeat.
            if (this.stopped) {
                return;
            }
            int key = this.navigator.selected;
            if (key != 0) {
                ((IntCallback) this.navigator.canvas).onChange(2, key);
            }
            delay = 100L;
        }
    }
}
