/*
 * Declares the Retrofit endpoints that XServiceImpl turns into a service: app version lookups,
 * sign and registration checks keyed by code and MAC values, a note upload, and a few resource
 * queries. Each call returns an RxJava Observable. The paths start with "/", so Retrofit resolves
 * them against the host of the base URL.
 */
package com.obtenor.paint.network;

import com.obtenor.paint.gson.ApkVersionInfo;
import com.obtenor.paint.gson.CheckInfo;
import com.obtenor.paint.gson.RegisterInfo;
import com.obtenor.paint.gson.SignInfo;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import io.reactivex.Observable;

public interface XService {

    @GET("/v1/apk/{package}")
    Observable<ApkVersionInfo> versionInfo(@Path("package") String pkg);
    @GET("/v1/sign/")
    Observable<SignInfo> signInfo(@Query("code") String code, @Query("mac") String mac);
    @GET("/v1/check_sign/")
    Observable<SignInfo> checkAndSignInfo(@Query("code") String code, @Query("mac") String mac, @Query("mac2") String mac2);
    @GET("/v1/cdkey/")
    Observable<RegisterInfo> register(@Query("code") String code, @Query("mac") String mac, @Query("magic") String magic);
    @GET("/v1/check/")
    Observable<CheckInfo> checkSigned(@Query("mac") String mac);
    @GET("/v1/gv_check/")
    Observable<CheckInfo> gvCheckSigned(@Query("mac") String mac);
    @Streaming
    @GET
    Observable<ResponseBody> downloadApk(@Url String url);
    /**
     * Uses the same path as the one-argument versionInfo, with an added flag query parameter.
     */
    @GET("/v1/apk/{package}")
    Observable<ApkVersionInfo> versionInfo(@Path("package") String pkg, @Query("flag") String flag);
    @POST("/v1/note")
    Observable<ResponseBody> uploadNote(@Body RequestBody file);
    @GET("/v1/office_so")
    Observable<ApkVersionInfo> officeSo();
    @GET("/v1/touchnotes")
    Observable<ResponseBody> getTouchNotesUrl();
    @GET("/v1/kt")
    Observable<ApkVersionInfo> hwkt();
    @GET("/v1/huawei")
    Observable<String> huaweiSplash();
}
