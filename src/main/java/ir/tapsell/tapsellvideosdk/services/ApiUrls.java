package ir.tapsell.tapsellvideosdk.services;

/**
 * All endpoints are absolute and end with a slash.
 */
public class ApiUrls {

    public static String getTokenInitiateUrl() {
        return "https://api.tapsell.ir/api/token/initiate/";
    }

    public static String getSuggestionStatusUrl(String id) {
        // The id is inserted as given, with no encoding, so it must already be valid in a URL
        // path.
        return "https://api.tapsell.ir/api/v1/suggestions/" + id + "/status/";
    }

    public static String getTokenUrl() {
        return "https://api.tapsell.ir/api/token/";
    }

    public static String getParallelJobDoneUrl() {
        return "https://api.tapsell.ir/api/v1/suggestions/parallel-job/done/";
    }

    public static String getVideoExtraClickDoneUrl() {
        return "https://api.tapsell.ir/api/v1/suggestions/video-extra-click/done/";
    }


}
