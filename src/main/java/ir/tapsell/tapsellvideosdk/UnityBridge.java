package ir.tapsell.tapsellvideosdk;

/**
 * Names of the Unity object and method that receive the SDK's availability answers.
 */
public class UnityBridge {
    public static final String gameObject         = "DirectAds";
    public static final String availabilityMethod = "OnCtaAvailability";

    /**
     * Both flags followed by commas, e.g. "true,false,", so the number the callers append stays
     * apart from them.
     */
    public static String availabilityMessage(boolean connected, boolean available) {
        return connected + "," + available + ",";
    }
}
