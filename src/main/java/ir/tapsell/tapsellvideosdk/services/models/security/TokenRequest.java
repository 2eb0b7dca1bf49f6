/*
 * Mutable holder pairing a guid with a secret key, both filled through setters.
 */
package ir.tapsell.tapsellvideosdk.services.models.security;

public class TokenRequest {
    private String guid;
    private String secretKey;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
