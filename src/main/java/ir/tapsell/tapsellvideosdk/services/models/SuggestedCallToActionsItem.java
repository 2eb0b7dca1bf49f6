package ir.tapsell.tapsellvideosdk.services.models;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

/**
 * One suggested ad. packageName and versionCode come only with an app-install call to action.
 */
public class SuggestedCallToActionsItem {
    private String  suggestionId;
    private String  callToActionId;
    private String  url;
    private String  packageName;
    private Integer versionCode;

    public String getPackageName() {
        return packageName;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    /**
     * Records the suggestion as done, so the award request lists it, leaves a parallel-job
     * checker for an app install, and opens the ad's url.
     */
    public void selectItem(Activity activity, Dialog dialog) {
        dialog.dismiss();
        SharedPreferencesHandler preferences = SharedPreferencesHandler.getInstance(activity);
        preferences.addDoneSuggestion(suggestionId);
        if (packageName != null)
            preferences.addParallelJobChecker(callToActionId + " " + suggestionId + " PackageExist "
                                              + versionCode + " " + packageName);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
