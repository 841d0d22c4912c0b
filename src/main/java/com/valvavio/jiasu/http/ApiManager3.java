package com.valvavio.jiasu.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Plain asynchronous OkHttp requests to full URLs (the subscription, the payment notify URL).
 * A URL that does not parse is reported to the callback as a failure.
 */
public class ApiManager3 {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /** GET of url. */
    public static void getAsync(String url, Callback callback) {
        enqueue(url, null, callback);
    }

    /** POST of body to url. */
    public static void getAsyncWithParams(String url, RequestBody body, Callback callback) {
        enqueue(url, body, callback);
    }

    private static void enqueue(String url, RequestBody body, Callback callback) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            Call call = CLIENT.newCall(new Request.Builder().url("http://localhost/").build());
            callback.onFailure(call, new IOException("Bad URL: " + url));
            return;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        if (body != null) {
            builder.post(body);
        }
        CLIENT.newCall(builder.build()).enqueue(callback);
    }
}
