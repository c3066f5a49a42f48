/*
 * Lazily builds the single XService with OkHttp and Retrofit under the class lock. The first call
 * fixes USER_AGENT, either to the caller's string or to a default built from the device. Later
 * calls return the cached service whatever agent they pass. An interceptor adds User-Agent and
 * Connection: close to every request and sends the request to the xurl query value when one is
 * present; no cookie is added.
 */
package com.obtenor.paint.network;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class XServiceImpl {

    public final static String SERVICE_APP = "Note/";
    private static String USER_AGENT = "";
    private volatile static OkHttpClient client;
    private volatile static XService XService;
    public final static String BASE_URL = "https://api.examplevendor.example";

    private XServiceImpl() {
    }

    /**
     * RxJava
     * Get Service Singleton
     *
     * @return Back to the object that showcases the background interface
     */
    public static synchronized XService getXService() {
        // Passing null selects the default User-Agent. Both getters take the same class lock, so
        // this nested call simply re-enters it.
        return getXService(null);
    }

    public static synchronized XService getXService(String userAgent) {
        if (XService == null) {
            if (userAgent == null) {
                USER_AGENT =
                        SERVICE_APP + "100 Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| examplevendor";
            } else {
                USER_AGENT = userAgent;
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Reads may wait up to 30 seconds; UserServiceImpl's client keeps OkHttp's default
            // read timeout.
            builder.readTimeout(30L, TimeUnit.SECONDS);
            builder.addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            String dynamicUrl = chain.request().url().queryParameter("xurl");
                            if (dynamicUrl == null) {
                                Request.Builder requestBuilder = chain.request().newBuilder();
                                requestBuilder.addHeader("User-Agent", XServiceImpl.USER_AGENT);
                                requestBuilder.addHeader("Connection", "close");
                                return chain.proceed(requestBuilder.build());
                            } else {
                                Request.Builder requestBuilder = chain.request().newBuilder();
                                requestBuilder.addHeader("User-Agent", XServiceImpl.USER_AGENT);
                                requestBuilder.addHeader("Connection", "close");
                                // The original URL is replaced whole by the xurl value; method,
                                // body and the added headers carry over.
                                requestBuilder.url(dynamicUrl);
                                return chain.proceed(requestBuilder.build());
                            }
                        }
                    });

            client = builder.build();
            Retrofit.Builder retrofit = new Retrofit.Builder();
            // draw.app.server overrides BASE_URL only if it is set before the first call builds
            // the service.
            retrofit.baseUrl(System.getProperty("draw.app.server", BASE_URL));
            retrofit.addConverterFactory(GsonConverterFactory.create());
            retrofit.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            retrofit.client(client);
            XService = retrofit.build().create(XService.class);
        }
        return XService;
    }
}
