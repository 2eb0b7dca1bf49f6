/*
 * Runs one HttpRequestSample as a POST on a fresh thread and delivers its outcome on the main
 * thread. makeHttpConnection sends the request's headers and builds the body from its params. It
 * then calls successfull with the read body on a 2xx code, or failed with the code otherwise. Any
 * exception turns into failed(NO_RESPONSE). The value either callback returns goes, with the
 * success flag, to postProcess through a main-looper Handler. So successfull and failed run on the
 * worker thread and must not touch views.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends requests off the main thread. A 2xx answer goes to successfull, anything else to failed
 * (-1 when no answer came); postProcess then runs on the main thread.
 */
public class HttpConnectionHelper {
    /**
     * Passed to failed when no status code was obtained, for example when the connection is
     * refused or when successfull itself throws.
     */
    public static final int NO_RESPONSE = -1;

    private static HttpConnectionHelper instance;

    /**
     * Created lazily on the first call; the helper keeps no per-request state, so every request
     * shares this one object.
     */
    public static HttpConnectionHelper getInstance() {
        if (instance == null) {
            instance = new HttpConnectionHelper();
        }
        return instance;
    }

    /**
     * Each call starts its own thread, so requests made together run in parallel and their
     * postProcess calls may arrive in any order.
     */
    public <P, R> void makeHttpConnection(final HttpRequestSample<P, R> request, Context context) {
        // Built on the calling thread but bound to the main looper, so postProcess lands on the
        // main thread whichever thread called this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                R result;
                try {
                    // The verb is POST for every request; getMethod only chooses how the body is
                    // encoded.
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // These headers are set before Content-Type, so a Content-Type among them is
                    // replaced by the one set below.
                    for (Map.Entry<String, String> header : request.getHeaders().entrySet())
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    String body;
                    // Any other value, including "POST" and null, gets the form encoding, since
                    // equals on the literal is false for them.
                    if ("POST_BODY".equals(request.getMethod())) {
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        body = new Gson().toJson(request.getParams());
                    } else {
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        StringBuilder form = new StringBuilder();
                        // Example: params {a=1, b="x y"} give "a=1&b=x+y", because URLEncoder
                        // turns a space into '+'. A null value is sent as "null" through
                        // String.valueOf. Pairs follow the map's iteration order.
                        for (Map.Entry<String, Object> param : request.getParams().entrySet())
                            form.append(form.length() == 0 ? "" : "&")
                                .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                        body = form.toString();
                    }
                    // The whole body is written and closed before getResponseCode, which is the
                    // call that waits for the answer.
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    // Integer division maps 200 to 299 onto 2, so 204 counts as success while 304
                    // goes to failed(304).
                    if (code / 100 == 2) {
                        // If successfull throws, the catch below also calls failed(NO_RESPONSE)
                        // after successfull has partly run, and success stays false.
                        result = request.successfull(read(connection.getInputStream()), null);
                        success = true;
                    } else {
                        // The error body is not read; failed gets only the status code.
                        result = request.failed(code, null);
                    }
                } catch (Exception e) {
                    Log.e("HttpConnectionHelper", "request to " + request.getUrl() + " failed", e);
                    result = request.failed(NO_RESPONSE, null);
                }
                final boolean succeeded = success;
                final R handled = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.postProcess(succeeded, handled);
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1; an empty body yields "".
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        in.close();
        // Decodes as UTF-8 whatever charset the response declares.
        return bytes.toString("UTF-8");
    }
}
