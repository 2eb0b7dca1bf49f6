/*
 * Two-way outcome callback without payload: one method for success, one for failure.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

public interface ResponseCallback {
    void success();

    void failed();
}
