/*
 * Reads the stored cookie from shared preferences on each request and sends a copy of the request
 * that carries it.
 */
package com.valvavio.jiasu.util.immersion;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the session cookie that SaveCookiesInterceptor kept.
 */
public class AddCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The app of this process, read at each call.
        String cookie = Utils.getApp().getSharedPreferences(SaveCookiesInterceptor.COOKIE_PREF, Context.MODE_PRIVATE)
                .getString(SaveCookiesInterceptor.COOKIE_KEY, "");
        Request.Builder builder = chain.request().newBuilder();
        // An empty value, as after clearing, lets the request go out without a Cookie header.
        if (cookie != null && !cookie.isEmpty()) {
            // header() replaces any Cookie the request already had.
            builder.header("Cookie", cookie);
        }
        return chain.proceed(builder.build());
    }
}
