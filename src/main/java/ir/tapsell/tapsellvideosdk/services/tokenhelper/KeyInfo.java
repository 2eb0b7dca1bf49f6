package ir.tapsell.tapsellvideosdk.services.tokenhelper;

/**
 * The stored request key, the date (epoch ms) until which it holds, and the difference between
 * the server's clock and this device's.
 */
public class KeyInfo {
    private String key;
    private String validityDate;
    private long   timeDiff;

    public KeyInfo(String key, String validityDate, long timeDiff) {
        this.key = key;
        this.validityDate = validityDate;
        this.timeDiff = timeDiff;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValidityDate() {
        return validityDate;
    }

    /**
     * The time difference, added to the current time as createTokenRequest adds it.
     */
    public long getValidity() {
        return timeDiff;
    }
}
