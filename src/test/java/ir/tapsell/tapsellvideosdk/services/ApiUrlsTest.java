/*
 * Checks that each of the six ApiUrls getters gives the tapsell.api.url system property with its
 * own fixed path appended.
 */
package ir.tapsell.tapsellvideosdk.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApiUrlsTest {
    @Test
    public void everyUrlHangsOffTheOneBaseSetting() {
        // Set before any getter is called, so each assertion sees this base; it also stays set for
        // later tests in the same JVM.
        System.setProperty("tapsell.api.url", "http://127.0.0.1:8089/api/");
        assertEquals("http://127.0.0.1:8089/api/token/initiate/", ApiUrls.getTokenInitiateUrl());
        assertEquals("http://127.0.0.1:8089/api/token/", ApiUrls.getTokenUrl());
        assertEquals("http://127.0.0.1:8089/api/v1/suggestions/", ApiUrls.getSuggestionsUrl());
        // The id passed in, here "ab", goes between suggestions/ and /status/.
        assertEquals("http://127.0.0.1:8089/api/v1/suggestions/ab/status/", ApiUrls.getSuggestionStatusUrl("ab"));
        assertEquals("http://127.0.0.1:8089/api/v1/suggestions/parallel-job/done/", ApiUrls.getParallelJobDoneUrl());
        assertEquals("http://127.0.0.1:8089/api/v1/suggestions/video-extra-click/done/",
                     ApiUrls.getVideoExtraClickDoneUrl());
    }
}
