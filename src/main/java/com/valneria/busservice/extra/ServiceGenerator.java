/*
 * Builds Retrofit services from one cached, Gson-converting Retrofit, which is rebuilt only when
 * the base URL in effect differs from the one it holds.
 */
package com.valneria.busservice.extra;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes the Retrofit services of ApiClient. The system property "busservice.baseUrl", where set,
 * replaces ApiClient.API_BASE_URL.
 */
public class ServiceGenerator {
    private static Retrofit retrofit;

    public static <S> S createService(Class<S> serviceClass) {
        // Read on every call, so setting or clearing the property takes effect for the next
        // service created.
        String baseUrl = System.getProperty("busservice.baseUrl", ApiClient.API_BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(serviceClass);
    }
}
