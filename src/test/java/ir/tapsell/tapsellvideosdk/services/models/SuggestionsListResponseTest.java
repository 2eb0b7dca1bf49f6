package ir.tapsell.tapsellvideosdk.services.models;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsListResponseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Installs com.example.puzzle at the given versionCode. The file is parsed afresh on each
     * call, so two calls share no response.
     */
    private int suggestionsLeftWith(int installedVersion) throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        installed.versionCode = installedVersion;
        shadowOf(context.getPackageManager()).installPackage(installed);
        String inventory = new String(Files.readAllBytes(Paths.get(SdkTestSupport.INVENTORY)), "UTF-8");
        SuggestionsListResponse response = new Gson().fromJson("{\"suggestions\": " + inventory + "}",
                                                               SuggestionsListResponse.class);
        response.initSuggestions();
        response.filter(context);
        return response.getSuggestions().size();
    }

    @Test
    public void filterDropsAnAppInstallAdOnlyWhenItsVersionIsInstalled() throws Exception {
        // Three suggestions stay with version 1 installed, and two with version 2. The app-install
        // ad for this package is dropped at version 2 but kept at version 1.
        assertEquals(3, suggestionsLeftWith(1));
        assertEquals(2, suggestionsLeftWith(2));
    }

    @Test
    public void aListTheServerLeftOutBecomesEmpty() {
        SuggestionsListResponse response = new Gson().fromJson("{}", SuggestionsListResponse.class);
        // Both methods must cope with a missing suggestions field, and the list then reads as
        // empty, not null.
        response.shuffleSuggestions();
        response.initSuggestions();
        assertEquals(0, response.getSuggestions().size());
    }
}
