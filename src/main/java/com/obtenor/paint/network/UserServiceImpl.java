/*
 * Lazily builds one shared Retrofit UserService over OkHttp, with two entry points that differ
 * only in where the app version for the User-Agent comes from. Whichever overload first completes
 * under the class lock fixes USER_AGENT, the client and the service. Later calls return that
 * instance and ignore their arguments. Every request passes through one interceptor that adds
 * User-Agent, an access-token cookie and Connection: close, and that reroutes the request when an
 * xurl query parameter is present. The base URL comes from the draw.user.server system property,
 * with BASE_URL as the fallback.
 */
package com.obtenor.paint.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtenor.paint.PanelManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ConnectionSpec;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserServiceImpl {

    /**
     * All state is static; the private constructor keeps the class from being instantiated.
     */
    private UserServiceImpl() {
    }

    /**
     * 获取Service唯一实例
     *
     * @param context 用于读取应用版本号
     * @return 返回此api展示后台接口的对象
     */
    public static synchronized UserService getUserService(Context context, String certificates) {
        // Both overloads test and set the same static userService, so only the first successful
        // call configures the client.
        if (userService == null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Returns null without caching anything, so a later call tries again from scratch.
                return null;
            }
            // The result has the shape "Note/" + versionName + " Android/" + SDK level + " |" +
            // device model + "| " + customer.
            USER_AGENT = SERVICE_APP + pi.versionName + " Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| " + PanelManager.getCustomer();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The spec list includes CLEARTEXT, so plain http URLs can be sent as well as TLS
            // ones, including URLs supplied through xurl.
            builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
            // Lets OkHttp repeat a request after some connection failures instead of failing at
            // once.
            builder.retryOnConnectionFailure(true);
            builder.addInterceptor(chain -> {
                // xurl carries a full replacement URL. When it is present, the request keeps its
                // method, body and headers but is sent there instead of to the built URL.
                String dynamicUrl = chain.request().url().queryParameter("xurl");
                if (dynamicUrl == null) {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader("User-Agent", UserServiceImpl.USER_AGENT);
                    // token is read each time a request passes through, so assigning
                    // UserServiceImpl.token after setup affects all later requests. With the
                    // default empty token, the cookie is just "access-token=".
                    requestBuilder.addHeader("cookie", "access-token=" + UserServiceImpl.token);
                    requestBuilder.addHeader("Connection", "close");
                    return chain.proceed(requestBuilder.build());
                } else {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader("User-Agent", UserServiceImpl.USER_AGENT);
                    requestBuilder.addHeader("cookie", "access-token=" + UserServiceImpl.token);
                    requestBuilder.addHeader("Connection", "close");
                    // OkHttp's Request.Builder.url(String) throws IllegalArgumentException when
                    // the value is not an http or https URL, so a malformed xurl fails the call
                    // here.
                    requestBuilder.url(dynamicUrl);
                    return chain.proceed(requestBuilder.build());
                }
            });
            client = builder.build();
            Retrofit.Builder retrofit = new Retrofit.Builder();
            // Setting the draw.user.server property before the first call points the service at
            // another server; after that, the property is not read again.
            retrofit.baseUrl(System.getProperty("draw.user.server", BASE_URL));
            retrofit.addConverterFactory(GsonConverterFactory.create());
            retrofit.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            retrofit.client(client);
            // Responses are decoded with Gson, and calls can be adapted to RxJava 2 types through
            // the registered call adapter.
            userService = retrofit.build().create(UserService.class);
        }
        return userService;
    }

    /**
     * Builds the same client as the Context overload, but the version name comes from
     * PanelManager, so this path has no package lookup and no null return.
     */
    public static synchronized UserService getUserService(PanelManager panelManager, String certificates) {
        if (userService == null) {
            USER_AGENT = SERVICE_APP + panelManager.getVersionName() + " Android/" + Build.VERSION.SDK_INT + " |" + Build.MODEL + "| " + PanelManager.getCustomer();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
            builder.retryOnConnectionFailure(true);
            builder.addInterceptor(chain -> {
                String dynamicUrl = chain.request().url().queryParameter("xurl");
                if (dynamicUrl == null) {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader("User-Agent", UserServiceImpl.USER_AGENT);
                    requestBuilder.addHeader("cookie", "access-token=" + UserServiceImpl.token);
                    requestBuilder.addHeader("Connection", "close");
                    return chain.proceed(requestBuilder.build());
                } else {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader("User-Agent", UserServiceImpl.USER_AGENT);
                    requestBuilder.addHeader("cookie", "access-token=" + UserServiceImpl.token);
                    requestBuilder.addHeader("Connection", "close");
                    requestBuilder.url(dynamicUrl);
                    return chain.proceed(requestBuilder.build());
                }
            });

            client = builder.build();
            Retrofit.Builder retrofit = new Retrofit.Builder();
            retrofit.baseUrl(System.getProperty("draw.user.server", BASE_URL));
            retrofit.addConverterFactory(GsonConverterFactory.create());
            retrofit.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            retrofit.client(client);
            userService = retrofit.build().create(UserService.class);
        }
        return userService;
    }

    private static SSLSocketFactory getCertificates(Context context, String certificates) {
        InputStream open = null;
        try {
            open = context.getAssets().open(certificates);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            keyStore.setCertificateEntry("0", certificateFactory.generateCertificate(open));

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // 使用默认的信任管理器
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static OkHttpClient.Builder getUnSaveBuilder() {
        try {
            // 信任所有证书,不安全有风险
            final TrustManager[] trustAllCerts =
                    new TrustManager[]{
                            new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(
                                        X509Certificate[] arg0, String arg1) {
                                }

                                @Override
                                public void checkServerTrusted(
                                        X509Certificate[] arg0, String arg1) {
                                }

                                @Override
                                public java.security.cert.X509Certificate[]
                                getAcceptedIssuers() {
                                    return new X509Certificate[]{};
                                }
                            }
                    };
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory ssl = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.hostnameVerifier((hostname, session) -> true);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Public and mutable; the interceptor reads it for every request, so any caller can change it
     * at any time.
     */
    public static String token = "";
    public static final String BASE_URL = "https://accounts.examplevendor.example:29081";
    /**
     * Written when the service is first built, and read by the interceptor for every request.
     */
    private static String USER_AGENT = "";
    private volatile static OkHttpClient client;
    /**
     * volatile, and only assigned inside the synchronized getters, so once built it is visible to
     * every thread.
     */
    private volatile static UserService userService;
    private static final String SERVICE_APP = "Note/";
}
