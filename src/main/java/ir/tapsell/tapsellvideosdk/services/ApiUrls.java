/*
 * Builds the server endpoint URLs by appending fixed paths to a base that a system property can
 * override.
 */
package ir.tapsell.tapsellvideosdk.services;

public class ApiUrls {

    /**
     * The server's base, from the system property "tapsell.api.url" when it is set.
     */
    public static String getBaseUrl() {
        return System.getProperty("tapsell.api.url", "https://api.tapsell.ir/api/");
    }

    public static String getSuggestionsUrl() {
        // The status, parallel-job and video-extra-click URLs all build on this path, so changing
        // it moves them too.
        return getBaseUrl() + "v1/suggestions/";
    }

    public static String getTokenInitiateUrl() {
        return getBaseUrl() + "token/initiate/";
    }

    public static String getSuggestionStatusUrl(String id) {
        // Example: id "ab12" gives the base followed by "v1/suggestions/ab12/status/".
        return getSuggestionsUrl() + id + "/status/";
    }

    public static String getTokenUrl() {
        return getBaseUrl() + "token/";
    }

    public static String getParallelJobDoneUrl() {
        return getSuggestionsUrl() + "parallel-job/done/";
    }

    public static String getVideoExtraClickDoneUrl() {
        return getSuggestionsUrl() + "video-extra-click/done/";
    }


}
