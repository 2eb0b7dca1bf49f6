package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import adserver.AdServer;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: a game activity that Unity would hand the SDK, and the
 * stand-in ad server with the sample inventory, started for each test.
 */
public abstract class SdkTestSupport {
    public static final String INVENTORY = "stubs/adserver/inventory.json";

    protected HttpServer server;
    protected Activity   game;

    @Before
    public void startServerAndGame() throws Exception {
        server = startServer();
        game = startGame("developer-key-1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the stand-in on a free port and points the SDK at it. */
    public static HttpServer startServer() throws Exception {
        HttpServer server = AdServer.start(new String(Files.readAllBytes(Paths.get(INVENTORY)), "UTF-8"), 0);
        System.setProperty("tapsell.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        return server;
    }

    /** Points the SDK at a port where nothing answers. */
    public static void pointAtDeadServer() {
        System.setProperty("tapsell.api.url", "http://127.0.0.1:1/api/");
    }

    /** A fresh game activity as UnityPlayer.currentActivity, and a DeveloperInterface made from it. */
    public static Activity startGame(String developerKey) throws Exception {
        Field instance = DeveloperInterface.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        DeveloperInterface.getInstance().init(developerKey);
        return UnityPlayer.currentActivity;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        fail("timed out");
    }
}
