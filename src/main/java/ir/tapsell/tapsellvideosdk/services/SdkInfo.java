/*
 * Collects the device, app and SDK fields sent with requests into the public params map, which the
 * constructor fills once. The device identifier comes from TelephonyManager. If the reported value
 * is not a long enough number, a stored generated value is used instead. The identifier is then
 * combined with the package name, a number derived from the developer key and a direct-mode
 * marker. The direct flag lives in SharedPreferencesHandler and is read and written through static
 * helpers.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenManager;
import ir.tapsell.tapsellvideosdk.utils.SharedPreferencesHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SdkInfo {

    public static String sdkVersionKey = "sdk-version";
    public static String sdkTypeKey = "sdk-type";
    public static String developerKeyKey = "developer-key";
    public static String deviceModelKey = "device-model";
    public static String deviceImeiKey = "device-imei";
    public static String deviceOsKey = "device-os";
    public static String deviceOsVersionKey = "device-os-version";
    public static String appPackageNameKey = "app-package-name";
    public static String deviceClientDateKey = "device-client-date";
    public static String secretTokenKey = "secret-token";
    public static String customerUserIdKey = "customer-user-id";

    public static String platformName = "android";
    public static String sdkVersion = "2.3.1";
    public static String videoSdkType="video-sdk";


    public Map<String, String> params = new HashMap<String, String>();


    public SdkInfo(Context context) {
        // Without the phone-state permission, the platform's getDeviceId throws SecurityException.
        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (!isValidImei(deviceId))
            deviceId = SharedPreferencesHandler.getInstance(context).getGeneratedImei();

        String secretKey = TokenManager.getInstance().buildSecretKey(context);
        String appUserId = SharedPreferencesHandler.getInstance(context).getString("app-user-id");
        params.put(sdkVersionKey, sdkVersion);
        // The developer-key field carries TokenManager's secret key, not the raw stored developer
        // key.
        params.put(developerKeyKey, secretKey);
        params.put(deviceModelKey, getDeviceModel());
        // Example: id 123456789012345, package com.example.app, the key-derived number N and
        // direct mode give "123456789012345com.example.appNdirect".
        params.put(deviceImeiKey, deviceId + context.getPackageName() + hashSeed(SharedPreferencesHandler.getInstance(context).getDeveloperKey()) + (isDirect(context) ? "direct" : ""));
        params.put(deviceOsKey, platformName);
        params.put(deviceOsVersionKey, String.valueOf(android.os.Build.VERSION.SDK_INT));
        params.put(appPackageNameKey, context.getPackageName());
        // Millisecond timestamp taken at construction, so each SdkInfo carries its own creation
        // time.
        params.put(deviceClientDateKey, String.valueOf(System.currentTimeMillis()));
        params.put(secretTokenKey, getSecretToken(context));
        params.put(sdkTypeKey, videoSdkType);
        if (appUserId != null)
            params.put(customerUserIdKey, appUserId);
    }

    // Seeds a random generator with the sum of the key's characters
    private int hashSeed(String key) {
        int retVal = 0;
        for (int i = 0; i < key.length(); i++) {
            retVal += key.charAt(i);
        }
        // The first nextInt of a java.util.Random with a given seed is always the same, so a key
        // yields a stable number across runs. Keys whose characters sum to the same total, such as
        // anagrams, give the same number.
        return new Random(retVal).nextInt();
    }

    public static void setDirect(boolean isDirect, final Context context) {
        SharedPreferencesHandler.getInstance(context).setIsDirect(isDirect);
    }

    public static boolean isDirect(Context context) {
        return SharedPreferencesHandler.getInstance(context).getIsDirect();
    }


    private String  getSecretToken(Context context){
        return "YOUR_SECRET_TOKEN";
    }

    private boolean isNumeric(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isValidImei(String imei) {
        // Accepts only strings longer than 10 characters that parse as a long. An 11-digit value
        // such as 35000000000 passes, while values with letters, or with 20 digits that overflow a
        // long, fail.
        return imei != null && imei.length() > 10 && isNumeric(imei);
    }

    private String capitalize(String s) {
        // Upper-cases only the first character: "samsung" becomes "Samsung". An already
        // capitalized string is returned unchanged, and null or empty gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker. Model "Pixel 7" from manufacturer "Google" gives "Google
        // Pixel 7", while a model that already starts with the manufacturer string is returned on
        // its own. The prefix check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

}
