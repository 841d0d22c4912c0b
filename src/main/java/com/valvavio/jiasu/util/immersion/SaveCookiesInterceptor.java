package com.valvavio.jiasu.util.immersion;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the session cookie that the panel sets on sign-in. The whole panel shares one session, so
 * it is kept under the key "cookie" in the prefs file cookies_prefs (callers clear it with
 * saveCookie("cookie", "cookie", "")); AddCookiesInterceptor sends it back.
 */
public class SaveCookiesInterceptor implements Interceptor {

    static final String COOKIE_PREF = "cookies_prefs";
    static final String COOKIE_KEY = "cookie";

    private final Context context;

    public SaveCookiesInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        List<String> setCookies = response.headers("Set-Cookie");
        if (!setCookies.isEmpty()) {
            saveCookie(COOKIE_KEY, COOKIE_KEY, encodeCookie(setCookies));
        }
        return response;
    }

    /**
     * Joins the name=value part of each Set-Cookie header into one Cookie header value.
     */
    private static String encodeCookie(List<String> setCookies) {
        StringBuilder builder = new StringBuilder();
        for (String setCookie : setCookies) {
            String pair = setCookie.split(";")[0].trim();
            if (pair.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(pair);
        }
        return builder.toString();
    }

    public void saveCookie(String url, String domain, String cookies) {
        SharedPreferences.Editor editor = context.getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(url, cookies);
        editor.putString(domain, cookies);
        editor.commit();
    }
}
