package mineren.doggy.onscreen.app_dog;

import org.greenrobot.eventbus.EventBus;

import mineren.doggy.onscreen.event_dog.OverlayServiceEvent;

/**
 * Holds the app-wide state: whether the overlay service is running.
 */
public enum AppEnvironment {
    INSTANCE;

    private boolean mOverlayServiceRunning;

    public boolean isOverlayServiceRunning() {
        return mOverlayServiceRunning;
    }

    /**
     * Keeps the flag and posts an {@link OverlayServiceEvent} so that open screens can follow it.
     */
    public void setOverlayServiceRunning(final boolean running) {
        mOverlayServiceRunning = running;
        EventBus.getDefault().post(new OverlayServiceEvent(running));
    }
}
