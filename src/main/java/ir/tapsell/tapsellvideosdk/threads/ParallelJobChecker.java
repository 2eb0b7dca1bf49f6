/*
 * Runs in the background to check stored install tasks and report those whose app is now
 * installed. startIfDue throttles launches through a class-wide timestamp shared by every
 * instance. run parses the stored checker string and, for package checks, scans the installed
 * packages. It posts a completion for each match, and each successful post removes that job from
 * storage.
 */
package ir.tapsell.tapsellvideosdk.threads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ir.tapsell.tapsellvideosdk.services.ApiUrls;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParallelJobChecker extends Thread {
    /**
     * Shared by all threads; both startIfDue and run set it, and it gates how often a check may
     * start.
     */
    private static Long lastRunTime = 0L;
    private static Long minIntervalMillis = 20*1000L; //20 seconds

    private Context context;

    public ParallelJobChecker(Context context) {
        this.context = context;
    }

    /**
     * Synchronized on the class, so concurrent callers cannot both pass the 20-second gate; any
     * call within 20 seconds of the last run returns without starting a thread.
     */
    public static synchronized void startIfDue(Context context) {
        if(lastRunTime + minIntervalMillis > (new Date()).getTime()) {
            return;
        }
        lastRunTime = (new Date()).getTime();
        new ParallelJobChecker(context).start();
    }

    /**
     * The stored job is deleted only when the POST succeeds, so a failed report leaves it to be
     * retried on a later run.
     */
    private void reportCompletion(String suggestionId, String callToActionId) {
        Map params = new HashMap<>();
        params.put("suggestionId", suggestionId);
        params.put("callToActionId", callToActionId);
        HttpConnectionHelper.getInstance().makeHttpConnection(new HttpRequestSample<Void, Void>(ApiUrls.getParallelJobDoneUrl(), params, "POST_BODY", context) {
            @Override
            public Void successfull(String data, Void param) {
                return null;
            }

            @Override
            public Void failed(int errorType, Void param) {
                return null;
            }

            @Override
            public void postProcess(boolean succeed, Void result) {
                super.postProcess(succeed, result);
                if (succeed) {
                    // suggestionId must be a UUID string, otherwise fromString throws here.
                    SharedPreferencesHandler.getInstance(context).removeParallelJob(UUID.fromString(suggestionId));
                }
            }
        }, context);
    }


    /**
     * Reports at most once per entry: the loop stops at the first installed package with a
     * matching name and a version code at least the required one.
     */
    private void checkPackageAndReport(String versionCode, String packageName, String suggestionId, String callToActionId) {
        // A non-numeric version code throws here, and the catch in run stops the remaining
        // entries.
        Integer minVersion = Integer.parseInt(versionCode);
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo: packages) {
            if(packageInfo.packageName.equals(packageName) && packageInfo.versionCode >= minVersion) {
                reportCompletion(suggestionId, callToActionId);
                break;
            }
        }
    }

    @Override
    public void run() {

        super.run();
        try{
            // Refreshed again when the thread actually runs, so the throttle window counts from
            // the start of the work.
            lastRunTime = (new Date()).getTime();
            String checkers = SharedPreferencesHandler.getInstance(context).getParallelJobCheckers();
            if(checkers != null) {
                // Entries are separated by ":::" and each holds space-separated fields in the
                // order cta, suggestionId, check type, minimum version code, package name, for
                // example "a id PackageExist 12 pkg". An entry with fewer than five fields throws,
                // which skips every entry after it.
                String[] checkersArray = checkers.split(":::");
                for(String s: checkersArray) {
                    String[] params = s.split(" ");
                    String cta = params[0];
                    String suggestionId = params[1];
                    String packageNameCheck = params[2];
                    String versionCode = params[3];
                    String packageName = params[4];
                    // Only check types containing "PackageExist" are acted on; other entries are
                    // skipped silently.
                    if(packageNameCheck.contains("PackageExist")) {
                        checkPackageAndReport(versionCode, packageName, suggestionId, cta);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
