/*
 * Tests the direct-ad flow from the game's showNewVideo call through Router to the middle screen's
 * result. Each case checks that Router forwards the result and waits for the ad to open. It
 * simulates the user's return with a pause-to-resume cycle, then checks the result code and the
 * connected, available and award extras. The expected urls and awards (30 for type 0, 50 for
 * skippable) come from the ad server the tests run against. Other cases cover a minimum award too
 * high to match, pointAtDeadServer, a socket that never answers, recreation from saved state, and
 * back presses.
 */
package ir.tapsell.tapsellvideosdk;

import static ir.tapsell.tapsellvideosdk.SdkTestSupport.await;
import static ir.tapsell.tapsellvideosdk.SdkTestSupport.pointAtDeadServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.util.List;

/**
 * showNewVideo from the game, through Router, to the middle screen's result.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectAdTest extends SdkTestSupport {
    /** The game's call, then Android starting Router and the screen Router asks for. */
    private ActivityController<DirectAdMiddleActivity> showNewVideo(int minAward, int type) {
        DeveloperInterface.getInstance().showNewVideo(minAward, type);
        ShadowActivity.IntentForResult forRouter = shadowOf(game).getNextStartedActivityForResult();
        // Router has to be started for a result with the SDK's request code, since FORWARD_RESULT
        // hands the middle screen's result back to that request.
        assertEquals(DeveloperInterface.TAPSELL_DIRECT_ADD_REQUEST_CODE, forRouter.requestCode);
        Router router = Robolectric.buildActivity(Router.class, forRouter.intent).create().get();
        Intent forScreen = shadowOf(router).getNextStartedActivity();
        // Router finishes at once and passes FORWARD_RESULT on, so the middle screen's setResult
        // reaches the game's request without Router in between.
        assertTrue(router.isFinishing());
        assertTrue((forScreen.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        return Robolectric.buildActivity(DirectAdMiddleActivity.class, forScreen).create().start().resume();
    }

    /** Waits for the screen to open the ad at the given url. */
    private static void awaitAdOpened(DirectAdMiddleActivity screen, String url) throws InterruptedException {
        // Waiting on either condition keeps a screen that finishes without an ad from hanging the
        // test; the checks below then fail instead.
        await(() -> screen.isFinishing() || shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    private static void assertResult(DirectAdMiddleActivity screen, boolean connected, boolean available, int award)
            throws InterruptedException {
        await(screen::isFinishing);
        assertEquals(DeveloperInterface.TAPSELL_DIRECT_ADD_RESULT_CODE, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing by chance; the award's default is -1 for the same reason.
        assertEquals(connected, result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, !connected));
        assertEquals(available, result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, !available));
        assertEquals(award, result.getIntExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, -1));
    }

    private List<?> doneSuggestions() {
        // The list the award request sends, so its size counts suggestions done but not yet
        // cleared.
        return (List<?>) SharedPreferencesHandler.getInstance(game).getAllDoneSuggestions().get("doneSuggestions");
    }

    @Test
    public void eachAdPaysItsOwnAward() throws Exception {
        ActivityController<DirectAdMiddleActivity> first = showNewVideo(0, 0);
        awaitAdOpened(first.get(), "https://example.com/ads/video-30");
        // Opening the ad recorded exactly one done suggestion.
        assertEquals(1, doneSuggestions().size());
        // The pause-to-resume cycle stands for the user returning from the ad, which is when the
        // screen asks for the award.
        first.pause().stop().restart().start().resume();
        assertResult(first.get(), true, true, 30);
        // The award answer cleared the recorded id, so the second ad starts from an empty list.
        assertEquals(0, doneSuggestions().size());

        ActivityController<DirectAdMiddleActivity> second = showNewVideo(0, DeveloperInterface.VideoPlay_TYPE_SKIPPABLE);
        awaitAdOpened(second.get(), "https://example.com/ads/skippable-50");
        second.pause().stop().restart().start().resume();
        assertResult(second.get(), true, true, 50);
    }

    @Test
    public void recreatedScreenStillTakesTheAwardPath() throws Exception {
        ActivityController<DirectAdMiddleActivity> shown = showNewVideo(0, 0);
        awaitAdOpened(shown.get(), "https://example.com/ads/video-30");
        Bundle state = new Bundle();
        // Saving state and destroying the screen while the ad is open mirrors Android reclaiming
        // the activity; the recreated screen has to reach the award from that saved state alone.
        shown.pause().stop().saveInstanceState(state).destroy();

        ActivityController<DirectAdMiddleActivity> recreated = Robolectric.buildActivity(
                DirectAdMiddleActivity.class, shown.getIntent()).create(state).start().restoreInstanceState(state).resume();
        assertResult(recreated.get(), true, true, 30);
    }

    @Test
    public void screenRecreatedBeforeTheAdAnswerDoesNotPayTheWholeBalance() throws Exception {
        ActivityController<DirectAdMiddleActivity> first = showNewVideo(0, 0);
        awaitAdOpened(first.get(), "https://example.com/ads/video-30");
        first.pause().stop().restart().start().resume();
        assertResult(first.get(), true, true, 30);

        // A server that never answers keeps the balance before the ad unknown when the screen is recreated.
        String serverUrl = System.getProperty("tapsell.api.url");
        // Port 0 binds a free port that never accepts, so requests to it connect but get no answer
        // and the ad is never opened.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("tapsell.api.url", "http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            ActivityController<DirectAdMiddleActivity> shown = showNewVideo(0, 0);
            Bundle state = new Bundle();
            shown.pause().stop().saveInstanceState(state).destroy();
            // The url is restored before recreation, so the recreated screen's award request
            // reaches the real server. Since the balance before the ad was never learned, the
            // award expected is 0 and not the whole balance.
            System.setProperty("tapsell.api.url", serverUrl);

            ActivityController<DirectAdMiddleActivity> recreated = Robolectric.buildActivity(
                    DirectAdMiddleActivity.class, shown.getIntent()).create(state).start().restoreInstanceState(state).resume();
            assertResult(recreated.get(), true, true, 0);
        }
    }

    @Test
    public void noMatchingAdIsConnectedButNotAvailable() throws Exception {
        // With a minimum award of 100 the server is reached but no ad qualifies, so the screen
        // reports connected, not available, and pays nothing.
        assertResult(showNewVideo(100, 0).get(), true, false, 0);
    }

    @Test
    public void serverDownIsNotConnected() throws Exception {
        pointAtDeadServer();
        // With the server unreachable, both flags are false and the award is 0.
        assertResult(showNewVideo(0, 0).get(), false, false, 0);
    }

    @Test
    public void backPressedAnswersWithNoAward() throws Exception {
        pointAtDeadServer();
        DirectAdMiddleActivity screen = showNewVideo(0, 0).get();
        // Pressing back on the open screen still has to finish it with the SDK's result code and
        // no award.
        screen.onBackPressed();
        assertResult(screen, false, false, 0);
    }
}
