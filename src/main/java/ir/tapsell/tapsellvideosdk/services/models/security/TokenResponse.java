/*
 * Read-only holder for a key and its validity date, both kept as strings.
 */
package ir.tapsell.tapsellvideosdk.services.models.security;

public class TokenResponse {
    private String currentKey;
    private String validityDate;

    public String getCurrentKey() {
        return currentKey;
    }

    public String getValidityDate() {
        return validityDate;
    }
}
