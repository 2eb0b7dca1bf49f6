package ir.tapsell.tapsellvideosdk.developer;

import static ir.tapsell.tapsellvideosdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import ir.tapsell.tapsellvideosdk.SdkTestSupport;
import ir.tapsell.tapsellvideosdk.UnityBridge;
import ir.tapsell.tapsellvideosdk.services.SdkInfo;
import ir.tapsell.tapsellvideosdk.services.models.cta.CtaAvailabilityState;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeveloperInterfaceTest extends SdkTestSupport {
    /**
     * Gives null while nothing has been sent, so the assertions fail on the value instead of
     * throwing an index error.
     */
    private static String lastUnityMessage() {
        List<String> messages = UnityPlayer.messages;
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * The count is cumulative over a test, so in the caching test 3 means the message after the
     * cached answer.
     */
    private static void awaitMessages(int count) throws InterruptedException {
        await(() -> UnityPlayer.messages.size() >= count);
    }

    @Test
    public void initAndAppUserIdMakeEveryRequestsFields() {
        DeveloperInterface.getInstance().setAppUserId("user-7");

        assertEquals("developer-key-1", DeveloperInterface.getInstance().getDeveloperKey(game));
        SdkInfo info = new SdkInfo(game);
        assertTrue(info.params.get(SdkInfo.deviceImeiKey).endsWith("direct"));
        assertTrue(info.params.get(SdkInfo.deviceImeiKey).contains(game.getPackageName()));
        assertEquals("user-7", info.params.get(SdkInfo.customerUserIdKey));
        // The key given to init comes back from getDeveloperKey, yet SdkInfo still sends bad-key
        // while no request key is stored; BackgroundWorkerTest shows the other case.
        assertEquals("bad-key", info.params.get(SdkInfo.developerKeyKey));
    }

    @Test
    public void availabilityIsAskedThenCachedUntilItExpires() throws Exception {
        DeveloperInterface.getInstance().checkCtaAvailability(5, 31);
        awaitMessages(1);
        // The text is the availability message followed by both arguments joined, so 5 and 31 give
        // the suffix 531.
        assertEquals(UnityBridge.availabilityMessage(true, true) + "531", lastUnityMessage());

        // inside the validity span no request is made: the server is gone, the cache answers
        server.stop(0);
        // The server is stopped and nothing is awaited, so the immediate answer ending 6031 can
        // only come from the cache.
        DeveloperInterface.getInstance().checkCtaAvailability(60, 31);
        assertEquals(UnityBridge.availabilityMessage(true, true) + "6031", lastUnityMessage());

        // an expired state is dropped and the server asked again, which now fails
        SharedPreferencesHandler.getInstance(game).saveCtaAvailabilityState(new Gson().fromJson(
                "{\"connected\": true, \"available\": true, \"savedTime\": 1}", CtaAvailabilityState.class));
        // A savedTime of 1 lies long past, so this stored state counts as expired.
        DeveloperInterface.getInstance().checkCtaAvailability(5, 31);
        // Three messages in all: the first server answer, the cached one, and this failed request.
        awaitMessages(3);
        assertEquals(UnityBridge.availabilityMessage(false, false) + "531", lastUnityMessage());
        // The failed request leaves no state stored.
        assertEquals(null, SharedPreferencesHandler.getInstance(game).getCtaAvailabilityState());
    }

    @Test
    public void phoneRefusingItsIdAnswersAtOnce() {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        DeveloperInterface.getInstance().checkCtaAvailability(5, 31);
        // Here the suffix is 0, not 531, and the answer arrives without any waiting.
        assertEquals(UnityBridge.availabilityMessage(false, false) + "0", lastUnityMessage());
    }
}
