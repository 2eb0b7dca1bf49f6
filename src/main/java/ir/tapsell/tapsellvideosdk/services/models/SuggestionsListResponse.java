/*
 * Holds a suggestions answer and prepares its list for display. filter walks suggestions without a
 * null check, so initSuggestions has to run first whenever the list may be absent.
 * shuffleSuggestions reorders the list in place and skips a missing list.
 */
package ir.tapsell.tapsellvideosdk.services.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The server's answer to a suggestions request.
 */
public class SuggestionsListResponse {
    private List<SuggestedCallToActionsItem> suggestions;
    private Boolean                          selectDirectAdRandomly;
    private Integer                          userTapCoinAmount;
    private Integer                          awardedCoin;

    public List<SuggestedCallToActionsItem> getSuggestions() {
        return suggestions;
    }

    public Boolean getSelectDirectAdRandomly() {
        return selectDirectAdRandomly;
    }

    public Integer getUserTapCoinAmount() {
        return userTapCoinAmount;
    }

    public Integer getAwardedCoin() {
        return awardedCoin;
    }

    /**
     * Collections.shuffle changes the list itself, so anyone holding the list returned by
     * getSuggestions sees the new order.
     */
    public void shuffleSuggestions() {
        if (suggestions != null)
            Collections.shuffle(suggestions);
    }

    /**
     * A list that the server left out becomes empty.
     */
    public void initSuggestions() {
        if (suggestions == null)
            suggestions = new ArrayList<SuggestedCallToActionsItem>();
    }

    /**
     * Drops each app-install suggestion whose package is already installed at its version or
     * later.
     */
    public void filter(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Removal goes through the iterator, because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        for (Iterator<SuggestedCallToActionsItem> it = suggestions.iterator(); it.hasNext(); ) {
            SuggestedCallToActionsItem item = it.next();
            // Suggestions with no package name are not install ads and always stay.
            if (item.getPackageName() == null)
                continue;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(item.getPackageName(), 0);
                // A null versionCode removes the ad for any installed version. For example,
                // installed 12 against a required 15 keeps the ad, while installed 15 or 20
                // removes it.
                if (item.getVersionCode() == null || packageInfo.versionCode >= item.getVersionCode())
                    it.remove();
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: the ad stays
            }
        }
    }
}
