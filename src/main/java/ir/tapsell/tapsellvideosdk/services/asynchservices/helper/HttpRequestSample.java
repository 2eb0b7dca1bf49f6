package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import android.content.Context;

import ir.tapsell.tapsellvideosdk.services.SdkInfo;

import java.util.Map;

/**
 * One request to the ad server. SdkInfo's params go out as its headers; "POST" sends the params
 * form-encoded, "POST_BODY" as a JSON body.
 *
 * @param <P> what successfull and failed get beside the answer
 * @param <R> what successfull and failed hand to postProcess
 */
public abstract class HttpRequestSample<P, R> {
    protected Context context;
    private final String              url;
    private final Map<String, Object> params;
    private final String              method;
    private final SdkInfo             sdkInfo;

    /**
     * Reads the phone's id through SdkInfo here, so a SecurityException reaches the caller at
     * once.
     */
    public HttpRequestSample(String url, Map<String, Object> params, String method, Context context) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.method = method;
        this.sdkInfo = new SdkInfo(context);
    }

    public abstract R successfull(String result, P param);

    public abstract R failed(int responseCode, P param);

    /**
     * Runs on the main thread once the answer has been handled.
     */
    public void postProcess(boolean success, R result) {
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return sdkInfo.params;
    }
}
