package ir.tapsell.tapsellvideosdk.threads;

import android.content.Context;
import android.util.Log;

import ir.tapsell.tapsellvideosdk.services.tokenhelper.KeyInfo;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.ResponseCallback;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenManager;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.Date;

/**
 * The SDK's background work: reports finished app-install ads, and fetches a request key when
 * none is stored or the stored one has expired.
 */
public class BackgroundWorker {
    public static void start(Context context) {
        final Context applicationContext = context.getApplicationContext();
        ParallelJobChecker.startIfDue(applicationContext);
        KeyInfo keyInfo = SharedPreferencesHandler.getInstance(applicationContext).getKeyInfo();
        if (keyInfo.getKey() == null || Long.parseLong(keyInfo.getValidityDate()) < new Date().getTime()) {
            try {
                TokenManager.getInstance().initiate(new ResponseCallback() {
                    @Override
                    public void success() {
                        Log.i("BackgroundWorker", "request key stored");
                    }

                    @Override
                    public void failed() {
                        Log.w("BackgroundWorker", "request key not fetched");
                    }
                }, applicationContext);
            } catch (SecurityException e) {
                // the phone refused its id: no request can be made
                Log.w("BackgroundWorker", "request key not fetched", e);
            }
        }
    }
}
