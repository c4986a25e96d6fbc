/*
 * Sends GET requests to the ad service through one shared OkHttp client with 15-second connect and
 * read timeouts. Both the asynchronous get and the blocking getSync build the request the same
 * way, appending the parameters as a URI-encoded query string to the given URL. get reads the
 * whole body as a string before reporting, so its callback gets plain data and no open response.
 */
package com.eldedor.android.mediation.http;

import android.net.Uri;

import com.eldedor.android.mediation.sdk.RequestStringBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/** GET requests to the ad service, the parameters in the query string. */
public class OkHttpProcessor {
    /**
     * One lazily created instance, so every request shares the same client and its connection
     * pool.
     */
    private static OkHttpProcessor sInstance;
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Synchronised so two first calls at once still get a single instance.
     */
    public static synchronized OkHttpProcessor getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpProcessor();
        }
        return sInstance;
    }

    public void get(String url, Map<String, Object> params, final OkHttpCallBack<String> callBack) {
        // OkHttp runs the enqueued callbacks on its own worker threads, not the caller's thread,
        // so callBack is called there too.
        mClient.newCall(buildRequest(url, params)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String body;
                try {
                    // A missing body is reported as null; a failure while reading it goes to
                    // onError instead, and onResponse is then not called.
                    body = response.body() == null ? null : response.body().string();
                } catch (IOException e) {
                    callBack.onError(e);
                    return;
                } finally {
                    // The response is closed in finally, before onResponse, so the connection is
                    // released whether the read worked or failed; callBack only ever sees the
                    // copied string.
                    response.close();
                }
                callBack.onResponse(code, body);
            }
        });
    }

    public Response getSync(String url, Map<String, Object> params) throws IOException {
        // Blocks the calling thread; the caller gets the open Response and must close it.
        return mClient.newCall(buildRequest(url, params)).execute();
    }

    private Request buildRequest(String url, Map<String, Object> params) {
        RequestStringBuilder query = new RequestStringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();
                // A List is turned into a JSONArray so its text is JSON: the list [1, 2] becomes
                // "[1,2]", then "%5B1%2C2%5D" after Uri.encode.
                if (value instanceof List) {
                    value = new JSONArray((List<?>) value);
                }
                // Other values use toString() before encoding; a null value is passed on as null
                // and not encoded.
                query.appendParam(param.getKey(), value == null ? null : Uri.encode(value.toString()));
            }
        }
        // The built query is appended directly to the URL, so the URL given should carry no query
        // of its own.
        return new Request.Builder().url(url + query.build()).build();
    }
}
