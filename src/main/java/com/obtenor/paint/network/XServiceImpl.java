package com.obtenor.paint.network;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import n.c0;
import n.e0;
import n.g0;
import n.z;

import r.s_2;
import r.x.a.h_2;

/**
 * Shared XService for the process, built once on first use. Unlike UserServiceImpl, it sends no
 * access-token cookie.
 */
public class XServiceImpl {

    public final static String SERVICE_APP = "Note/";
    private static String USER_AGENT = "";
    private volatile static c0 client;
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
        // Uses the default user agent, unless an earlier call has already built the service.
        return getXService(null);
    }

    public static synchronized XService getXService(String userAgent) {
        // The userAgent argument only counts on the first call. Once the service exists, it is
        // ignored.
        if (XService == null) {
            if (userAgent == null) {
                // Example: SDK 30 and model "X1" give "Note/100 Android/30 |X1| examplevendor".
                // The version is always 100 here.
                USER_AGENT =
                        SERVICE_APP + "100 Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| examplevendor";
            } else {
                USER_AGENT = userAgent;
            }
            c0.a builder = new c0.a();
            builder.O(30L, TimeUnit.SECONDS);
            builder.a(new z() {
                        @Override
                        public g0 a(z.a chain) throws IOException {
                            // Both branches add the same two headers; the second also hands the
                            // xurl value to the request builder.
                            String dynamicUrl = chain.S().k().q("xurl");
                            if (dynamicUrl == null) {
                                e0.a requestBuilder = chain.S().h();
                                requestBuilder.a("User-Agent", XServiceImpl.USER_AGENT);
                                requestBuilder.a("Connection", "close");
                                return chain.a(requestBuilder.b());
                            } else {
                                e0.a requestBuilder = chain.S().h();
                                requestBuilder.a("User-Agent", XServiceImpl.USER_AGENT);
                                requestBuilder.a("Connection", "close");
                                requestBuilder.o(dynamicUrl);
                                return chain.a(requestBuilder.b());
                            }
                        }
                    });

            client = builder.c();
            s_2.b retrofit = new s_2.b();
            retrofit.c(BASE_URL);
            retrofit.b(r.y.a.a.f());
            retrofit.a(h_2.d());
            retrofit.g(client);
            XService = retrofit.e().b(XService.class);
        }
        return XService;
    }
}
