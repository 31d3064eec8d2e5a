package unnamed;

import java.util.Vector;

/**
 * Step tracker of the sign-up and connection flow. The screens report each step they reach as a
 * (step, screen) pair; (-1, -1) ends the flow. Nothing is drawn.
 */
public final class StepTracker {
    /** Step now reached, -1 when none. */
    public int step = -1;
    /** Screen the step belongs to, -1 when none. */
    public int screen = -1;
    /** Steps reached since the flow started, Integer each, in order. */
    public Vector trail = new Vector();

    public StepTracker() {
    }

    /**
     * Starts a new flow with no step reached.
     */
    public void init() {
        this.step = -1;
        this.screen = -1;
        this.trail.removeAllElements();
    }

    /**
     * Records that step of screen is reached; a negative step ends the flow.
     */
    public void show(int step, int screen) {
        if (step < 0) {
            // A negative step goes through init, so the trail is emptied as well, not only step
            // and screen.
            this.init();
            return;
        }
        this.step = step;
        this.screen = screen;
        // Vector holds objects only, hence the Integer. A step reached twice is recorded twice.
        this.trail.addElement(new Integer(step));
    }

    /**
     * Leaves the current step without ending the flow.
     */
    public void hide() {
        // Unlike init, the trail is kept, so the flow's history survives leaving a step.
        this.step = -1;
        this.screen = -1;
    }
}
