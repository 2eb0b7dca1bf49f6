package ir.tapsell.tapsellvideosdk.services.models.report;

import android.content.Context;

import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

/**
 * What the SDK keeps about the user, sent with each suggestions request.
 */
public class UserExtraInfo {
    private String appUserId;

    public static UserExtraInfo getInstance(Context context) {
        UserExtraInfo info = new UserExtraInfo();
        info.appUserId = SharedPreferencesHandler.getInstance(context).getString("app-user-id");
        return info;
    }
}
