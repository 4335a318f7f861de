package mineren.doggy.onscreen.event_dog;

/**
 * Event that is published when the status of the overlay service changes.
 */
public class OverlayServiceEvent {

    /**
     * Flag indicating whether the overlay service is running or not.
     */
    public final boolean isRunning;

    /**
     * Creates an overlay service event.
     *
     * @param running flag indicating whether the overlay service is running or not
     */
    public OverlayServiceEvent(final boolean running) {
        // The flag is final and set only here, so each event reports one fixed status that never
        // changes afterwards.
        isRunning = running;
    }
}
