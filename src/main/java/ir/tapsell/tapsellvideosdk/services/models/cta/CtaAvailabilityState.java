/*
 * Holds two availability flags stamped with the device time they were created, so a reader can
 * compare savedTime plus validityDuration with the current time.
 */
package ir.tapsell.tapsellvideosdk.services.models.cta;

import java.util.Date;

/**
 * The last availability answer given to Unity, reused until validityDuration has passed.
 */
public class CtaAvailabilityState {
    public static final long validityDuration = 60 * 1000L;

    private Boolean connected;
    private Boolean available;
    private long    savedTime;

    public CtaAvailabilityState(Boolean connected, Boolean available) {
        this.connected = connected;
        this.available = available;
        // Device wall-clock time in epoch milliseconds, so changing the phone's clock shifts when
        // this state expires.
        this.savedTime = new Date().getTime();
    }

    public Boolean getConnected() {
        return connected;
    }

    public Boolean getAvailable() {
        return available;
    }

    public long getSavedTime() {
        return savedTime;
    }
}
