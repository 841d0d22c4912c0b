package com.valvavio.jiasu.http;

import com.galsatix.vpn.repository.AppRepository;
import com.valvavio.jiasu.util.immersion.AddCookiesInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The panel's API at the first URL of AppRepository.getUrlList(); its calls send the saved session
 * cookie. The client is built again when that first URL changes.
 */
public class ApiManager2 {

    private static final ApiManager2 INSTANCE = new ApiManager2();

    private Retrofit retrofit;
    private String baseUrl;

    public static ApiManager2 getInstance() {
        return INSTANCE;
    }

    public synchronized <T> T getService(Class<T> service) {
        String url = AppRepository.INSTANCE.getUrlList().get(0);
        if (retrofit == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new AddCookiesInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            baseUrl = url;
        }
        return retrofit.create(service);
    }
}
