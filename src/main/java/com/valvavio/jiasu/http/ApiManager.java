package com.valvavio.jiasu.http;

import android.content.Context;

import com.blankj.utilcode.util.Utils;
import com.galsatix.vpn.repository.AppRepository;
import com.valvavio.jiasu.util.immersion.SaveCookiesInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The panel's API at the URL given to init (the splash tries each URL in turn). Its calls save the
 * session cookie that sign-in answers set.
 */
public class ApiManager {

    private static final ApiManager INSTANCE = new ApiManager();

    private Retrofit retrofit;

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String url) {
        retrofit = build(url, new SaveCookiesInterceptor(context.getApplicationContext()));
    }

    /** A Retrofit for url with Gson and RxJava 2, its calls going through the cookie interceptor. */
    static Retrofit build(String url, Interceptor cookies) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(cookies)
                .build();
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /** Before any init, the first URL of AppRepository.getUrlList() is used. */
    public synchronized <T> T getService(Class<T> service) {
        if (retrofit == null) {
            init(Utils.getApp(), AppRepository.INSTANCE.getUrlList().get(0));
        }
        return retrofit.create(service);
    }
}
