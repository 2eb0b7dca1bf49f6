/*
 * Sends suggestion requests to the suggestions endpoint and turns the JSON reply into a filtered
 * list of ads. requestSuggestionsForUnity answers the Unity availability query. It caches a
 * CtaAvailabilityState and sends the result to Unity with the same minAward*100 + videoType suffix
 * that DeveloperInterface uses. requestSuggestions serves DirectAdMiddleActivity and passes the
 * first remaining suggestion, the user's coin balance and any awarded coin to a
 * ServiceSimpleCallback. Both post a body built from a parameter map and shuffle the list when the
 * server asks for random selection. They then run initSuggestions and filter before counting.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import ir.tapsell.tapsellvideosdk.UnityBridge;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.ServiceSimpleCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.services.models.cta.CtaAvailabilityState;
import ir.tapsell.tapsellvideosdk.services.models.report.UserExtraInfo;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SuggestionManager {
    /**
     * Created lazily without synchronization and shared by all callers.
     */
    private static SuggestionManager instance;
    public static SuggestionManager getInstance(){
        if(instance==null){
            instance = new SuggestionManager();
        }
        return instance;
    }

    public void requestSuggestionsForUnity( final int minAward,final int videoType) {
        Activity activity = UnityPlayer.currentActivity;
        // Zero inputs are treated as absent: no minimumAward is sent, and the type falls back to
        // VideoPlay_TYPE (3).
        Integer type = videoType == 0 ? null : videoType;
        Integer minAwardVal = minAward == 0 ? null : minAward;
        Map<String, Object> jsonParam = new HashMap<String, Object>();
        if (minAwardVal != null)
            jsonParam.put("minimumAward", minAwardVal);
        // Request type "2" is the availability check. DirectAdMiddleActivity sends "4" for its
        // first fetch and "3" for the award request.
        jsonParam.put("requestType", "2");
        if (type != null)
            jsonParam.put("type", type);
        else
            jsonParam.put("type", DeveloperInterface.VideoPlay_TYPE);
        // Stored done-suggestion entries are merged in last, so a key they share with the fields
        // above replaces that field.
        jsonParam.putAll(SharedPreferencesHandler.getInstance(activity).getAllDoneSuggestions());
        HttpRequestSample<Void, String> suggestingRequest = new HttpRequestSample<Void, String>(ApiUrls.getSuggestionsUrl(), jsonParam, "POST_BODY", activity) {
            @Override
            public String failed(int responseCode, Void data) {
                // Failure yields null; postProcess reads the result only on success.
                return null;
            }

            @Override
            public void postProcess(boolean success, String result) {
                super.postProcess(success, result);
                if (success) {
                    SuggestionsListResponse suggestions = new Gson().fromJson(result, SuggestionsListResponse.class);
                    // getSelectDirectAdRandomly returns a Boolean that may be null, so the null
                    // check must come before unboxing.
                    if (suggestions.getSelectDirectAdRandomly() != null && suggestions.getSelectDirectAdRandomly())
                        suggestions.shuffleSuggestions();
                    suggestions.initSuggestions();
                    suggestions.filter(context);
                    // Available means at least one suggestion survived filtering.
                    // checkCtaAvailability reuses this cached value within its validity window.
                    SharedPreferencesHandler.getInstance(context).saveCtaAvailabilityState(
                            new CtaAvailabilityState(true, suggestions.getSuggestions().size() > 0)
                    );

                    try {
                        UnityPlayer.UnitySendMessage(UnityBridge.gameObject, UnityBridge.availabilityMethod
                                , UnityBridge.availabilityMessage(true, suggestions.getSuggestions().size() > 0) +(minAward *100 +videoType));
                    }
                    catch(Exception e){
                        Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
                    }
                }
                else{
                    // A failed check removes any cached state, so the next query goes back to the
                    // server.
                    SharedPreferencesHandler.getInstance(context).removeCtaAvailabilityState();
                    try {
                        UnityPlayer.UnitySendMessage(UnityBridge.gameObject, UnityBridge.availabilityMethod
                                , UnityBridge.availabilityMessage(false,false)+(minAward *100 +videoType));
                    }
                    catch(Exception e){
                        Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
                    }
                }
            }

            @Override
            public String successfull(String result, Void binary) {
                return result;
            }

        };
        HttpConnectionHelper.getInstance().makeHttpConnection(suggestingRequest, activity);
    }

    public void requestSuggestions(Integer minAward,  final Activity activity, final Map<String, Object> doneSuggestions, String requestType, Integer type, final ServiceSimpleCallback callback) {
        try {
            HashMap<String, Object> jsonParam = new HashMap<String, Object>();
            if (minAward != null)
                jsonParam.put("minimumAward", minAward);
            jsonParam.put("userExtraInfo", UserExtraInfo.getInstance(activity));
            // Supplied done suggestions are copied as given; otherwise an empty doneSuggestions
            // list is sent.
            if (doneSuggestions != null)
                jsonParam.putAll(doneSuggestions);
            else
                jsonParam.put("doneSuggestions", new ArrayList<String>());
            jsonParam.put("requestType", requestType);
            // Only request type "3" adds toGetAward=true.
            if (requestType.equals("3"))
                jsonParam.put("toGetAward", true);
            if (type != null)
                jsonParam.put("type", type);
            HttpRequestSample<Void, String> suggestingRequest = new HttpRequestSample<Void, String>(ApiUrls.getSuggestionsUrl(), jsonParam, "POST_BODY", activity) {
                @Override
                public String failed(int responseCode, Void nullObj) {
                    // The HTTP code is returned as text so postProcess can parse it back with
                    // Integer.parseInt for the callback.
                    return responseCode + "";
                }

                @Override
                public void postProcess(boolean success, String result) {
                    super.postProcess(success, result);
                    // Cleared before either branch, so any cached availability is void after this
                    // request.
                    SharedPreferencesHandler.getInstance(context).removeCtaAvailabilityState();
                    if (success) {
                        SuggestionsListResponse suggestions = new Gson().fromJson(result, SuggestionsListResponse.class);
                        if (suggestions.getSelectDirectAdRandomly() != null && suggestions.getSelectDirectAdRandomly())
                            suggestions.shuffleSuggestions();
                        suggestions.initSuggestions();
                        suggestions.filter(activity);
                        // Passes only the first suggestion left after shuffling and filtering, or
                        // null when none remain. DirectAdMiddleActivity treats null as connected
                        // but unavailable.
                        callback.onResponse(true, null, suggestions.getSuggestions().size() == 0 ? null : suggestions.getSuggestions().get(0), suggestions.getUserTapCoinAmount(), suggestions.getAwardedCoin());
                    } else {
                        callback.onResponse(false, Integer.parseInt(result), null, null, null);
                    }
                }

                @Override
                public String successfull(String result, Void binary) {
                    return result;
                }
            };
            HttpConnectionHelper.getInstance().makeHttpConnection(suggestingRequest, activity);
        } catch (SecurityException e){
            callback.onResponse(false, null, null, null, null);
        }
    }

}
