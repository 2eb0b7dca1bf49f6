package ir.tapsell.tapsellvideosdk.threads;

import static ir.tapsell.tapsellvideosdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import ir.tapsell.tapsellvideosdk.SdkTestSupport;
import ir.tapsell.tapsellvideosdk.services.SdkInfo;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerTest extends SdkTestSupport {
    /**
     * Fixed ids the tests search for inside the stored checker string.
     */
    private static final String INSTALLED = "4d0c7f7e-1111-4b2a-9c3d-000000000001";
    private static final String OLDER     = "4d0c7f7e-2222-4b2a-9c3d-000000000002";
    private static final String MISSING   = "4d0c7f7e-3333-4b2a-9c3d-000000000003";

    private SharedPreferencesHandler preferences;

    @Before
    public void setUp() throws Exception {
        preferences = SharedPreferencesHandler.getInstance(game);
        // the checker runs at most once in 20 seconds in one process
        Field lastRunTime = ParallelJobChecker.class.getDeclaredField("lastRunTime");
        lastRunTime.setAccessible(true);
        lastRunTime.set(null, 0L);
    }

    @Test
    public void storesARequestKeyThatRequestsThenCarry() throws Exception {
        BackgroundWorker.start(game);
        // await idles the main looper between polls until a key is stored.
        await(() -> preferences.getKeyInfo().getKey() != null);

        String developerKey = new SdkInfo(game).params.get(SdkInfo.developerKeyKey);
        // Once a key is stored, SdkInfo sends it instead of the bad-key placeholder, and it
        // carries no line break.
        assertFalse(developerKey == null || developerKey.equals("bad-key") || developerKey.contains("\n"));
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportsAndRemovesOnlyTheInstalledApps() throws Exception {
        install("com.example.installed", 3);
        install("com.example.older", 1);
        // Fields are separated by spaces: an id, the suggestion id searched for below,
        // PackageExist, a version and a package. com.example.installed is at 3 against the 3
        // asked, com.example.older at 1 against 2, and com.example.missing is absent.
        preferences.addParallelJobChecker("cta-1 " + INSTALLED + " PackageExist 3 com.example.installed");
        preferences.addParallelJobChecker("cta-2 " + OLDER + " PackageExist 2 com.example.older");
        preferences.addParallelJobChecker("cta-3 " + MISSING + " PackageExist 1 com.example.missing");

        BackgroundWorker.start(game);
        // Waits only until the installed entry is gone, since the other two are meant to stay.
        await(() -> !preferences.getParallelJobCheckers().contains(INSTALLED));

        // Entries are joined by ::: in the order added. Only the one whose package is installed at
        // the asked version was removed.
        assertEquals("cta-2 " + OLDER + " PackageExist 2 com.example.older:::"
                     + "cta-3 " + MISSING + " PackageExist 1 com.example.missing",
                     preferences.getParallelJobCheckers());
    }
}
