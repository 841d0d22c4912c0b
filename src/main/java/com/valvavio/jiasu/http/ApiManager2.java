package com.valvavio.jiasu.http;

import com.galsatix.vpn.repository.AppRepository;
import com.valvavio.jiasu.util.immersion.AddCookiesInterceptor;

import retrofit2.Retrofit;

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
            retrofit = ApiManager.build(url, new AddCookiesInterceptor());
            baseUrl = url;
        }
        return retrofit.create(service);
    }
}
