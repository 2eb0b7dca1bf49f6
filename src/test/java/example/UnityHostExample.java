/*
 * Drives the SDK from start to finish the way a Unity script would: it initializes with a
 * developer key and user id, asks for availability, waits for the answer message, then asks for a
 * video. It then builds Router from the intent the game started and the middle screen from
 * Router's intent, and waits until the ad opens or the screen finishes. It cycles the screen back
 * to the front and prints the result extras. Last, it waits for the background request key and
 * prints the developer-key header the next request would carry.
 */
package example;

import static ir.tapsell.tapsellvideosdk.SdkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.tapsellvideosdk.DirectAdMiddleActivity;
import ir.tapsell.tapsellvideosdk.Router;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;
import ir.tapsell.tapsellvideosdk.services.SdkInfo;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, under Robolectric: a game activity makes the calls a Unity script makes, and
 * Android starts the screens. Run it against the ad server named by -Dtapsell.api.url (README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        System.out.println("ad server: " + System.getProperty("tapsell.api.url"));
        // The game activity exists and is set on UnityPlayer before any SDK call is made.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity game = UnityPlayer.currentActivity;

        // the game's script
        DeveloperInterface.getInstance().init("example-developer-key");
        DeveloperInterface.getInstance().setAppUserId("player-42");
        DeveloperInterface.getInstance().checkCtaAvailability(5, DeveloperInterface.VideoPlay_TYPE_SKIPPABLE);
        // Waits for at least one message to Unity, the availability answer, before a video is
        // requested.
        await(() -> !UnityPlayer.messages.isEmpty());
        DeveloperInterface.getInstance().showNewVideo(0, 0);

        // Android starts Router, then the screen it asks for
        Intent forRouter = shadowOf(game).getNextStartedActivityForResult().intent;
        Router router = Robolectric.buildActivity(Router.class, forRouter).create().get();
        ActivityController<DirectAdMiddleActivity> screen = Robolectric.buildActivity(
                DirectAdMiddleActivity.class, shadowOf(router).getNextStartedActivity()).create().start().resume();
        // The screen either opens an ad or finishes without one, so the wait ends on whichever
        // happens first.
        await(() -> screen.get().isFinishing() || shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent ad = shadowOf(screen.get()).getNextStartedActivity();
        System.out.println("ad opened: " + (ad == null ? "none" : ad.getDataString()));

        // the user comes back from the ad
        if (!screen.get().isFinishing())
            screen.pause().stop().restart().start().resume();
        await(screen.get()::isFinishing);
        Intent result = shadowOf(screen.get()).getResultIntent();
        System.out.println("result code " + shadowOf(screen.get()).getResultCode() + ": connected "
                + result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_CONNECTED_RESPONSE, false) + ", available "
                + result.getBooleanExtra(DeveloperInterface.TAPSELL_DIRECT_AVAILABLE_RESPONSE, false) + ", award "
                + result.getIntExtra(DeveloperInterface.TAPSELL_DIRECT_AWARD_RESPONSE, 0));

        // The request key is fetched in the background, so the example waits for it before reading
        // the headers SdkInfo would send.
        await(() -> SharedPreferencesHandler.getInstance(game).getKeyInfo().getKey() != null);
        System.out.println("next request's developer-key: " + new SdkInfo(game).params.get(SdkInfo.developerKeyKey));
    }
}
