/*
 * Read-only holder for a guid and a server date kept as a long.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

public class InitiationResponse {
    private String guid;
    private long   serverDate;

    public String getGuid() {
        return guid;
    }

    public long getServerDate() {
        return serverDate;
    }
}
