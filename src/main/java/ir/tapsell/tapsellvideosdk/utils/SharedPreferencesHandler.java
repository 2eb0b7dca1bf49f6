/*
 * Reads and writes the SDK's persisted settings and bookkeeping in one private SharedPreferences
 * file, storing structured values as JSON strings through Gson. Every write uses commit, so the
 * value is on disk before the method returns and can be read back at once, while the calling
 * thread blocks meanwhile. Done suggestions are kept as a JSON list of ids. Parallel-job checkers
 * are kept as plain strings joined by ":::", and each checker is split on spaces with the
 * suggestion id as its second field.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.tapsell.tapsellvideosdk.services.models.cta.CtaAvailabilityState;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.KeyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The SDK's one preferences file. Objects are kept as Gson JSON.
 */
public class SharedPreferencesHandler {
    private static final String PREFERENCES_NAME        = "tapsell-video-sdk";
    private static final String DEVELOPER_KEY           = "developer-key";
    private static final String IS_DIRECT               = "is-direct";
    private static final String GENERATED_IMEI          = "generated-imei";
    private static final String CTA_AVAILABILITY_STATE  = "cta-availability-state";
    private static final String DONE_SUGGESTIONS        = "doneSuggestions";
    private static final String PARALLEL_JOB_CHECKERS   = "parallel-job-checkers";
    private static final String PARALLEL_JOB_SEPARATOR  = ":::";
    private static final String KEY_INFO                = "key-info";

    private final SharedPreferences preferences;
    private final Gson              gson = new Gson();

    private SharedPreferencesHandler(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A handler over the preferences of the context's application; Android keeps one
     * SharedPreferences per file, so every handler sees the same values.
     */
    public static SharedPreferencesHandler getInstance(Context context) {
        return new SharedPreferencesHandler(context);
    }

    public String getString(String key) {
        // The null default lets callers tell a missing key from a stored empty string.
        return preferences.getString(key, null);
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getDeveloperKey() {
        return getString(DEVELOPER_KEY);
    }

    public void setDeveloperKey(String key) {
        saveString(DEVELOPER_KEY, key);
    }

    public boolean getIsDirect() {
        return preferences.getBoolean(IS_DIRECT, false);
    }

    public void setIsDirect(boolean isDirect) {
        preferences.edit().putBoolean(IS_DIRECT, isDirect).commit();
    }

    /**
     * A 15-digit id, made on the first call and kept.
     */
    public String getGeneratedImei() {
        // The id is generated once and then read back, so every later call returns the same 15
        // digits.
        String imei = getString(GENERATED_IMEI);
        if (imei == null) {
            Random random = new Random();
            // The first digit comes from 1 to 9, so the id never starts with 0. For example, 7
            // followed by fourteen digits from 0 to 9 gives 15 characters.
            StringBuilder digits = new StringBuilder().append(1 + random.nextInt(9));
            while (digits.length() < 15)
                digits.append(random.nextInt(10));
            imei = digits.toString();
            saveString(GENERATED_IMEI, imei);
        }
        return imei;
    }

    public CtaAvailabilityState getCtaAvailabilityState() {
        // Gson returns null for a null string, so when no state has been saved this returns null.
        return gson.fromJson(getString(CTA_AVAILABILITY_STATE), CtaAvailabilityState.class);
    }

    public void saveCtaAvailabilityState(CtaAvailabilityState state) {
        saveString(CTA_AVAILABILITY_STATE, gson.toJson(state));
    }

    public void removeCtaAvailabilityState() {
        preferences.edit().remove(CTA_AVAILABILITY_STATE).commit();
    }

    private List<String> getDoneSuggestionIds() {
        // A missing entry parses to null and is replaced by a new list, so callers can add to the
        // result directly.
        List<String> ids = gson.fromJson(getString(DONE_SUGGESTIONS), new TypeToken<List<String>>() {}.getType());
        return ids == null ? new ArrayList<String>() : ids;
    }

    /**
     * Always holds "doneSuggestions": the ids of the suggestions done since the server last
     * heard of them, empty when none.
     */
    public Map<String, Object> getAllDoneSuggestions() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(DONE_SUGGESTIONS, getDoneSuggestionIds());
        return map;
    }

    public void addDoneSuggestion(String suggestionId) {
        List<String> ids = getDoneSuggestionIds();
        // No duplicate check: adding the same id twice stores it twice.
        ids.add(suggestionId);
        saveString(DONE_SUGGESTIONS, gson.toJson(ids));
    }

    /**
     * Drops each stored id that the text names.
     */
    public void removeDoneSuggestions(String text) {
        // An id is dropped when it occurs anywhere in text as a substring. For example, text
        // "[12,34]" drops stored ids "12" and "34", and also "2". With at least one id stored, a
        // null text throws NullPointerException.
        List<String> ids = new ArrayList<String>();
        for (String id : getDoneSuggestionIds())
            if (!text.contains(id))
                ids.add(id);
        saveString(DONE_SUGGESTIONS, gson.toJson(ids));
    }

    /**
     * The checkers joined by ":::", or null when none is stored.
     */
    public String getParallelJobCheckers() {
        return getString(PARALLEL_JOB_CHECKERS);
    }

    /**
     * A checker is "callToActionId suggestionId PackageExist versionCode packageName".
     */
    public void addParallelJobChecker(String checker) {
        String checkers = getParallelJobCheckers();
        // For example, stored "A" plus new "B" becomes "A:::B"; a checker must not itself contain
        // ":::", or it would later be split apart.
        saveString(PARALLEL_JOB_CHECKERS, checkers == null ? checker : checkers + PARALLEL_JOB_SEPARATOR + checker);
    }

    public void removeParallelJob(UUID suggestionId) {
        String checkers = getParallelJobCheckers();
        if (checkers == null)
            return;
        List<String> kept = new ArrayList<String>();
        // split takes a regex, but ":::" has no special characters, so it splits literally. The
        // second space-separated field is the suggestion id, as in the format
        // addParallelJobChecker documents. A checker with fewer than two fields throws
        // ArrayIndexOutOfBoundsException.
        for (String checker : checkers.split(PARALLEL_JOB_SEPARATOR))
            if (!checker.split(" ")[1].equals(suggestionId.toString()))
                kept.add(checker);
        // The key is removed rather than stored as "", so getParallelJobCheckers returns null
        // again and the next addParallelJobChecker call adds no leading separator.
        if (kept.isEmpty())
            preferences.edit().remove(PARALLEL_JOB_CHECKERS).commit();
        else
            saveString(PARALLEL_JOB_CHECKERS, TextUtils.join(PARALLEL_JOB_SEPARATOR, kept));
    }

    /**
     * The stored key, or a KeyInfo with a null key when none is stored.
     */
    public KeyInfo getKeyInfo() {
        KeyInfo keyInfo = gson.fromJson(getString(KEY_INFO), KeyInfo.class);
        // The default has a null validityDate; BackgroundWorker tests the key for null before it
        // parses the date, so this null is never parsed there.
        return keyInfo == null ? new KeyInfo(null, null, 0) : keyInfo;
    }

    public void saveNewKeyInfo(KeyInfo keyInfo) {
        saveString(KEY_INFO, gson.toJson(keyInfo));
    }
}
