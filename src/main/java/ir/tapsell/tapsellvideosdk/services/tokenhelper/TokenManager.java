/*
 * Fetches and stores a time-limited key with a two-request handshake, then turns the stored key
 * into a per-call secret. initiate posts to the initiate URL and estimates the server clock offset
 * from the reply. It then builds an encrypted request from the developer key and the server-issued
 * guid, and requestToken posts it. The returned key is encrypted with the server-adjusted time,
 * its halves are swapped, and it is saved through SharedPreferencesHandler. buildSecretKey reads
 * it back, undoes the swap, and encrypts the developer key with it.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.security.TokenRequest;
import ir.tapsell.tapsellvideosdk.services.models.security.TokenResponse;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TokenManager {

    private static TokenManager instance;

    /**
     * Lazily creates a single shared instance on first call and returns that same object
     * afterwards.
     */
    public static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    /**
     * Estimates the server clock offset at the midpoint of the round trip. For example, with a
     * start of 1000, a reply at 1400 and a server date of 1500, the round trip is 400 and half of
     * it is 200, so the result is (1500 - 1000) - 200 = 300.
     */
    public long calculateTimeDiff(ResponseCallback responseCallback, Context applicationContext, InitiationResponse response, long requestStartTime) {
        long currentDate = new Date().getTime();
        long responseDiff = currentDate - requestStartTime;
        long halfResponseDiff = responseDiff / 2;
        long serverDiffFromCurrentDate = response.getServerDate() - requestStartTime;
        return serverDiffFromCurrentDate - halfResponseDiff;
    }

    /**
     * Returns a fixed marker string when no key has been stored and null when encryption throws;
     * otherwise it returns the encrypted developer key.
     */
    public String buildSecretKey(Context applicationContext) {
        SharedPreferencesHandler preferencesHandler = SharedPreferencesHandler.getInstance(applicationContext);
        KeyInfo keyInfo = preferencesHandler.getKeyInfo();
        String secretKey;

        if(keyInfo.getKey() == null) {
            secretKey = "bad-key";
        } else {
            String keyInfoKey = keyInfo.getKey();
            // The split point rounds up for odd lengths, while saveKeyInfo rounds down, so the
            // swap made at save time is exactly undone. For example, "abcde" is stored as "cdeab",
            // which splits here into "cde" and "ab" and rejoins as "abcde".
            String keyInfoFirstHalf = keyInfoKey.substring(0, keyInfoKey.length() % 2 == 0? keyInfoKey.length() / 2 : (keyInfoKey.length() / 2 + 1));
            String keyInfoSecondHalf = keyInfoKey.substring(keyInfoKey.length() % 2 == 0? keyInfoKey.length() / 2 : (keyInfoKey.length() / 2 + 1));
            keyInfo.setKey(keyInfoSecondHalf + keyInfoFirstHalf);

            TokenEncryptor tokenEncryptor = new TokenEncryptor(keyInfo.getKey(), "ENCRYPTION_PASSPHRASE_PLACEHOLDER");
            // The expiry is the current local time plus the stored validity, so it moves forward
            // on every call.
            long validityDate = (new Date()).getTime() + keyInfo.getValidity();
            try {
                // Line breaks are removed from the encryptor output so the secret is one unbroken
                // string.
                secretKey = tokenEncryptor.encrypt(new Date(validityDate), SharedPreferencesHandler.getInstance(applicationContext).getDeveloperKey(), 180)
                        .replace("\r\n", "")
                        .replace("\n", "");
            } catch (Exception e) {
                e.printStackTrace();
                secretKey = null;
            }

        }
        return secretKey;
    }

    /**
     * Sends the encrypted guid and secret key as a POST body. On success the received key is
     * re-encrypted, saved, and reported through the callback; on failure only the callback is
     * told.
     */
    protected void requestToken(final ResponseCallback responseCallback, final long timeDiff, TokenRequest request, final Context applicationContext) {
        Map parameters = new HashMap<>();
        parameters.put("guid", request.getGuid());
        parameters.put("secretKey", request.getSecretKey());
        HttpConnectionHelper.getInstance().makeHttpConnection(new HttpRequestSample<Void, String>(ApiUrls.getTokenUrl(), parameters, "POST_BODY", applicationContext) {
            @Override
            public String successfull(String data, Void param) {
                TokenResponse tokenResponse = new Gson().fromJson(data, TokenResponse.class);
                // Uses the clock offset measured during initiation, so the key is tied to the
                // estimated server time rather than the local clock.
                String encrypted = encryptWithTime(tokenResponse.getCurrentKey(), timeDiff);
                String validityDate = tokenResponse.getValidityDate();
                saveKeyInfo(encrypted, validityDate, timeDiff, applicationContext);
                responseCallback.success();
                return null;
            }

            @Override
            public String failed(int errorType, Void param) {
                responseCallback.failed();
                return null;
            }
        }, applicationContext);
    }

    /**
     * Both fields are encrypted with the same encryptor and the same expiry, which is the local
     * time shifted by the server offset. Any exception yields null instead of a partly filled
     * request.
     */
    private TokenRequest createTokenRequest(long timeDiff, InitiationResponse response, Context applicationContext) {
        TokenRequest request;
        try {
            TokenEncryptor encryptor = new TokenEncryptor("glieqknhmtotosaamqnc", "ENCRYPTION_PASSPHRASE_PLACEHOLDER");
            request = new TokenRequest();

            long currentDate = new Date().getTime();
            long expirationDate = currentDate + timeDiff;

            request.setSecretKey(encryptor.encrypt(new Date(expirationDate), SharedPreferencesHandler.getInstance(applicationContext).getDeveloperKey(), 180));
            // The guid is turned into a string by concatenation before it is encrypted.
            request.setGuid(encryptor.encrypt(new Date(expirationDate), "" + response.getGuid(), 180));
        } catch (Exception e) {
            e.printStackTrace();
            request = null;
        }
        return request;
    }


    /**
     * Starts the handshake; the token request is issued only from inside the success callback, so
     * it always follows a completed initiation.
     */
    public void initiate(final ResponseCallback responseCallback, final Context applicationContext) {
        // Captured before the request is sent so calculateTimeDiff can measure the full round
        // trip.
        final long requestStartTime = new Date().getTime();
        Map params = new HashMap<>();
        HttpConnectionHelper.getInstance().makeHttpConnection(new HttpRequestSample<Void, String>(ApiUrls.getTokenInitiateUrl(), params, "POST", applicationContext) {
            @Override
            public String failed(int errorType, Void param) {
                responseCallback.failed();
                return null;
            }

            @Override
            public String successfull(String data, Void param) {
                InitiationResponse response = new Gson().fromJson(data, InitiationResponse.class);

                final long timeDiff = calculateTimeDiff(responseCallback, applicationContext, response, requestStartTime);

                TokenRequest request = createTokenRequest(timeDiff, response, applicationContext);

                requestToken(responseCallback, timeDiff, request, applicationContext);

                return null;
            }
        }, applicationContext);

    }

    /**
     * Stores the key with its halves swapped at the rounded-down midpoint, together with the
     * validity and offset. Exceptions are printed, and nothing is saved in that case.
     */
    protected void saveKeyInfo(String encrypted, String validityDate, long timeDiff, Context applicationContext) {
        try {
            String firstHalf = encrypted.substring(0, encrypted.length() / 2);
            String secondHalf = encrypted.substring(encrypted.length() / 2);

            encrypted = secondHalf + firstHalf;
            SharedPreferencesHandler.getInstance(applicationContext).saveNewKeyInfo(new KeyInfo(encrypted, validityDate, timeDiff));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the text with the current local time plus the server offset; returns null if
     * encryption throws.
     */
    private String encryptWithTime(String inText, long timeDiff) {
        String encryptedKey = null;

        TokenEncryptor encryptor = new TokenEncryptor("jkgadekoraqccijreddd", "ENCRYPTION_PASSPHRASE_PLACEHOLDER");
        long timeDiffUsedInEncryption = (new Date()).getTime();
        try {
            encryptedKey = encryptor.encrypt(inText, timeDiff + timeDiffUsedInEncryption);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedKey;
    }

}
