/*
 * Declares one callback that receives a request's outcome as five boxed values.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.callback;

public interface ServiceSimpleCallback {
    void onResponse(Boolean success, Integer responseCode, Object response,
                    Integer userTapCoinAmount, Integer awardedCoin);
}
