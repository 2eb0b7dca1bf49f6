/*
 * Runs a dimmed intermediate screen that fetches one ad suggestion from the server and lets that
 * suggestion take over. When the user comes back, it asks the server again to work out the coins
 * earned. onCreate sends a request of type "4" only on a fresh start. onResume sends a type "3"
 * award request only once this activity has been resumed before, either in this instance or as
 * recorded in the saved state. The coin balance from the first response is kept in userCoin and
 * saved to the instance bundle, so the second response can subtract it. Each path ends with
 * setResult carrying connected, available and award extras under DeveloperInterface keys and
 * result code 35.
 */
package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.SdkInfo;
import ir.tapsell.tapsellvideosdk.services.SuggestionManager;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.threads.BackgroundWorker;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.HashMap;
import java.util.Map;

public class DirectAdMiddleActivity extends Activity {
    /**
     * Set true at the end of every onResume. Together with the saved "isResumedBefore" flag, it
     * decides whether a pass is the initial fetch or the return from the ad.
     */
    private boolean                   resumedBefore         = false;
    /**
     * Holds the bundle from onCreate or onRestoreInstanceState. onResume reads it for the resume
     * flag and, when userCoin is null after recreation, for the saved coin balance.
     */
    private Bundle                    savedState;
    private LinearLayout              rootLayout;
    private SuggestedCallToActionsItem selectedSuggestion;
    /**
     * Coin balance reported with the first suggestion; it stays null until that response arrives.
     */
    private Integer                   userCoin              = null;

    private Integer videoType;
    private Integer minAward;

    private void setupLayout() {
        rootLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParamsMatchParent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        rootLayout.setLayoutParams(layoutParamsMatchParent);
        // 0xc0000000 is ARGB with alpha 0xc0 (192 of 255) over black, so the screen underneath
        // shows through dimly.
        rootLayout.setBackgroundColor(0xc0000000);
        setContentView(rootLayout);
    }

    /**
     * finishWithResult fills isAvailable from its isDone, so on the return path this extra means
     * an ad was completed. setResult only records the result; finish or the back press delivers
     * it.
     */
    private void putResult(boolean isConnected, boolean isAvailable, int totalAmount) {
        Intent data = new Intent();
        data.putExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, isConnected);
        data.putExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, isAvailable);
        data.putExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, totalAmount);
        this.setResult(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, data);
    }

    private void finishWithResult(boolean isConnected, boolean isDone, int totalAmount) {
        putResult(isConnected, isDone, totalAmount);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Records a not-connected, not-available, zero-award result before the default back
        // handling finishes the activity, so a cancel still returns these extras.
        putResult(false, false, 0);
        super.onBackPressed();
    }

    private SharedPreferencesHandler preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
        SdkInfo.setDirect(true, this);
        savedState = savedInstanceState;
        preferences = SharedPreferencesHandler.getInstance(this);
        // Tests for a fresh start: no resume has happened in this instance and the saved bundle
        // holds no true "isResumedBefore". After a recreation that had already resumed, this
        // branch is skipped and onResume's award request runs instead.
        if (!resumedBefore && (savedState == null || !savedState.containsKey("isResumedBefore") ||
                              !savedState.getBoolean("isResumedBefore"))) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("کمی صبر کنید");
            dialog.setMessage("در حال برقراری ارتباط");
            dialog.show();
            // Copies the stored done-suggestions into a separate map for the request. The original
            // doneMap is still read in the callback to clear the entries that were sent.
            Map<String, Object> doneSuggestions = new HashMap<String, Object>();
            final Map doneMap = SharedPreferencesHandler.getInstance(this).getAllDoneSuggestions();
            doneSuggestions.putAll(doneMap);
            // Both extras are optional, and showNewVideo leaves them off when they are zero. In
            // that case DEFAULT_MIN_AWARD (0) and VideoPlay_TYPE (3) apply.
            minAward = getIntent().getIntExtra("minAward", DeveloperInterface.DEFAULT_MIN_AWARD);
            videoType = getIntent().getIntExtra("type", DeveloperInterface.VideoPlay_TYPE);
            SuggestionManager.getInstance().requestSuggestions(
                    minAward, this, doneSuggestions,
                    "4", videoType, new ServiceSimpleCallback() {
                        @Override
                        public void onResponse(Boolean success, Integer responseCode,
                                               Object response,
                                               Integer userTapCoinAmount, Integer awardedCoin) {
                            // Clears the cached availability state whatever the outcome, so a
                            // later availability check goes to the server again.
                            SharedPreferencesHandler.getInstance(DirectAdMiddleActivity.this)
                                    .removeCtaAvailabilityState();
                            if (success) {
                                // On success, the done suggestions that were sent are removed from
                                // preferences, using the string form of the "doneSuggestions"
                                // entry.
                                SharedPreferencesHandler.getInstance(DirectAdMiddleActivity.this)
                                        .removeDoneSuggestions(doneMap.get("doneSuggestions").toString());
                                // No suggestion survived filtering, so the result is reported as
                                // connected but unavailable and the activity closes.
                                if (response == null) {
                                    finishWithResult(true, false, 0);
                                    dialog.dismiss();
                                    finish();
                                } else {
                                    // The balance is stored before selectItem hands control to the
                                    // suggestion, so onSaveInstanceState can save it if the
                                    // activity is destroyed while the ad runs.
                                    selectedSuggestion = (SuggestedCallToActionsItem) response;
                                    userCoin = userTapCoinAmount;
                                    selectedSuggestion.selectItem(DirectAdMiddleActivity.this,
                                                                  dialog);
                                }
                            } else {
                                finishWithResult(false, false, 0);
                                try {
                                    dialog.dismiss();
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
            BackgroundWorker.start(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Keeps the restored bundle for onResume, which the lifecycle calls after
            // onRestoreInstanceState.
            savedState = savedInstanceState;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onCreate's check to detect the return path: it is true after this instance has
        // resumed once, or when the saved bundle records an earlier resume.
        if (resumedBefore || (
                savedState != null && savedState.containsKey("isResumedBefore") &&
                savedState.getBoolean("isResumedBefore"))) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("کمی صبر کنید");
            dialog.setMessage("در حال برقراری ارتباط");
            dialog.show();
            final Map doneMap = SharedPreferencesHandler.getInstance(this).getAllDoneSuggestions();
            // Request type "3" makes requestSuggestions add toGetAward=true. The minimum award and
            // type are left out.
            SuggestionManager.getInstance().requestSuggestions(null, this, doneMap,
                                                               "3"
                    , null, new ServiceSimpleCallback() {
                        @Override
                        public void onResponse(Boolean success, Integer responseCode,
                                               Object response,
                                               Integer currentUserTapCoinAmount,
                                               Integer awardedCoin) {
                            SharedPreferencesHandler.getInstance(DirectAdMiddleActivity.this)
                                    .removeCtaAvailabilityState();
                            if (success) {
                                SharedPreferencesHandler.getInstance(DirectAdMiddleActivity.this)
                                        .removeDoneSuggestions(
                                                doneMap.get("doneSuggestions").toString()
                                        );
                                // The award is the growth in balance since the first response plus
                                // any awardedCoin. Example: a balance of 120 before and 150 now,
                                // with awardedCoin 10, gives 30 + 10 = 40. If either balance is
                                // missing, the subtraction throws and is caught, so only
                                // awardedCoin counts.
                                int totalAward = 0;
                                try {
                                    // When the userCoin field is null after recreation, the value
                                    // falls back to the "userCoin" entry in the saved bundle.
                                    totalAward = currentUserTapCoinAmount - (
                                            userCoin == null ? (Integer) savedState.get("userCoin") : userCoin
                                    );
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                                finishWithResult(true, true, totalAward + (awardedCoin == null ? 0 : awardedCoin));
                            } else {
                                finishWithResult(false, false, 0);
                            }
                            try {
                                dialog.dismiss();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
        }
        // Set after the check, so the first onResume that follows onCreate skips the award path
        // and every later one takes it.
        resumedBefore = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);
        try {
            // putBoolean runs first, so the resume flag is stored even if unboxing a null userCoin
            // for putInt throws and is caught.
            instance.putBoolean("isResumedBefore", resumedBefore);
            instance.putInt("userCoin", userCoin);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
