/*
 * Exposes the entry points a Unity game calls: storing the developer key and app user id, asking
 * whether an ad is available, and launching the ad flow. Availability answers go back through
 * UnityPlayer.UnitySendMessage. They come either from a cached CtaAvailabilityState still inside
 * its validity window or from a fresh server request in SuggestionManager. showNewVideo starts the
 * Router activity for a result with request code 36. The result extras and code 35 defined here
 * are what DirectAdMiddleActivity sets. A single lazily created instance is bound to the Unity
 * activity that is current at first use.
 */
package ir.tapsell.tapsellvideosdk.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.Router;
import ir.tapsell.tapsellvideosdk.UnityBridge;
import ir.tapsell.tapsellvideosdk.services.SdkInfo;
import ir.tapsell.tapsellvideosdk.services.SuggestionManager;
import ir.tapsell.tapsellvideosdk.services.models.cta.CtaAvailabilityState;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.Date;

/**
 * This class handles the interaction between the SDK and the host Unity app.
 */
public class DeveloperInterface implements NoProguard {
    /**
     * Intent extra keys for the result that DirectAdMiddleActivity returns.
     */
    public static final  String  TAPSELL_DIRECT_CONNECTED_RESPONSE = "TAPSELL_DIRECT_CONNECTED_RESPONSE";
    public static final  String  TAPSELL_DIRECT_AVAILABLE_RESPONSE = "TAPSELL_DIRECT_AVAILABLE_RESPONSE";
    public static final  String  TAPSELL_DIRECT_AWARD_RESPONSE     = "TAPSELL_DIRECT_AWARD_RESPONSE";
    /**
     * Default video type, used when a request gives none.
     */
    public static final  int     VideoPlay_TYPE                    = 3;
    public static final  int     VideoPlay_TYPE_SKIPPABLE          = 31;
    public static final  int     VideoPlay_TYPE_NON_SKIPPABLE      = 32;
    public static final  int     TAPSELL_DIRECT_ADD_REQUEST_CODE   = 36;
    public static final  int     TAPSELL_DIRECT_ADD_RESULT_CODE    = 35;
    public static final  Integer DEFAULT_MIN_AWARD                 = 0;
    /**
     * Created on the first getInstance call, without synchronization.
     */
    private static       DeveloperInterface _instance              = null;
    /**
     * The context from which the {@link DeveloperInterface} was called.
     */
    Context context;
    private SharedPreferencesHandler preferences;

    /**
     * Answers from the cache when it can: a saved state counts while savedTime plus
     * validityDuration is still later than the current time. The message suffix is minAward*100 +
     * videoType, the same suffix SuggestionManager appends. For example, minAward 5 with type 31
     * appends 531.
     */
    public void checkCtaAvailability(int minAward,int videoType){
        CtaAvailabilityState state = preferences.getCtaAvailabilityState();
        if(state!=null){
            boolean isValid = state.getSavedTime()+ CtaAvailabilityState.validityDuration > new Date().getTime();
            if(isValid){
                try {
                    UnityPlayer.UnitySendMessage(UnityBridge.gameObject, UnityBridge.availabilityMethod
                            , UnityBridge.availabilityMessage(state.getConnected(),state.getAvailable()) + (minAward *100 +videoType));
                }
                catch(Exception e){
                    Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
                }
                return;
            }
            else{
                // An expired entry is dropped before falling through to a server request.
                preferences.removeCtaAvailabilityState();
            }
        }
        try {
            // The request reports its answer to Unity asynchronously. If setting it up throws
            // SecurityException, the catch sends a not-connected, not-available message ending in
            // "0" in place of the request suffix.
            SuggestionManager.getInstance().requestSuggestionsForUnity(minAward, videoType);
        }
        catch(SecurityException ex){
            try {
                UnityPlayer.UnitySendMessage(UnityBridge.gameObject, UnityBridge.availabilityMethod
                        , UnityBridge.availabilityMessage(false,false)+"0");
            }catch(Exception e){
                Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
            }
        }
    }

    /**
     * Constructor for {@link DeveloperInterface}.
     *
     * @param context
     *            the context from which {@link DeveloperInterface} was called.
     */
    public DeveloperInterface(Context context) {
        this.context = context;
        this.preferences = SharedPreferencesHandler.getInstance(context);
    }

    /**
     * Returns the instance of {@link DeveloperInterface}. You should always get {@link DeveloperInterface}
     * through this method.
     *
     * @return the instance of {@link DeveloperInterface}
     */
    public static DeveloperInterface getInstance() {
        // Binds to whatever UnityPlayer.currentActivity is at the first call; later calls reuse
        // that context.
        if(_instance == null) {
            _instance = new DeveloperInterface(UnityPlayer.currentActivity);
        }
        return _instance;
    }

    public String getDeveloperKey(Context context) {
        return SharedPreferencesHandler.getInstance(context).getDeveloperKey();
    }

    /**
     * Stores the key and turns on the same direct flag that DirectAdMiddleActivity sets. While the
     * flag is on, SdkInfo adds "direct" to the device id field.
     */
    public void init(String key){
        Activity currentActivity = UnityPlayer.currentActivity;
        preferences.setDeveloperKey(key);
        SdkInfo.setDirect(true, currentActivity);
    }

    public void setAppUserId(String id) {
        // Stored under "app-user-id"; SdkInfo reads it and sends it as customer-user-id when
        // present.
        SharedPreferencesHandler.getInstance(context).saveString("app-user-id", id);
    }

    public void showNewVideo(int minAward,int videoType) {
        Activity currentActivity = UnityPlayer.currentActivity;
        // Zero means not given, and in that case the extra is left off the intent.
        Integer type = videoType == 0 ? null : videoType;
        Integer minimumAward = minAward == 0 ? null : minAward;

        Intent intent = new Intent(currentActivity, Router.class);
        if(type != null)
            intent.putExtra("type", type);
        if(minimumAward != null)
            intent.putExtra("minAward", minimumAward);
        // The result comes back to the Unity activity's onActivityResult under request code 36.
        currentActivity.startActivityForResult(intent, DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE);
    }
}
