package com.obtenor.paint.network;

import com.obtenor.paint.gson.ApkVersionInfo;
import com.obtenor.paint.gson.CheckInfo;
import com.obtenor.paint.gson.RegisterInfo;
import com.obtenor.paint.gson.SignInfo;

import n.f0;
import n.h0;

import r.z.a;
import r.z.f_2;
import r.z.o_2;
import r.z.s_2;
import r.z.t;
import r.z.w;
import r.z.y;

/**
 * Server endpoints. Their paths are resolved against the base address that XServiceImpl builds the
 * instance with.
 */
public interface XService {

    @f_2("/v1/apk/{package}")
    j.a.f_2<ApkVersionInfo> versionInfo(@s_2("package") String pkg);
    @f_2("/v1/sign/")
    j.a.f_2<SignInfo> signInfo(@t("code") String code, @t("mac") String mac);
    @f_2("/v1/check_sign/")
    j.a.f_2<SignInfo> checkAndSignInfo(@t("code") String code, @t("mac") String mac, @t("mac2") String mac2);
    @f_2("/v1/cdkey/")
    j.a.f_2<RegisterInfo> register(@t("code") String code, @t("mac") String mac, @t("magic") String magic);
    @f_2("/v1/check/")
    j.a.f_2<CheckInfo> checkSigned(@t("mac") String mac);
    @f_2("/v1/gv_check/")
    j.a.f_2<CheckInfo> gvCheckSigned(@t("mac") String mac);
    /**
     * This method names no path; the address comes from the url argument.
     */
    @w
    @f_2
    j.a.f_2<h0> downloadApk(@y String url);
    /**
     * Uses the same path as the one-argument versionInfo; only the extra flag value differs.
     */
    @f_2("/v1/apk/{package}")
    j.a.f_2<ApkVersionInfo> versionInfo(@s_2("package") String pkg, @t("flag") String flag);
    @o_2("/v1/note")
    j.a.f_2<h0> uploadNote(@a f0 file);
    @f_2("/v1/office_so")
    j.a.f_2<ApkVersionInfo> officeSo();
    @f_2("/v1/touchnotes")
    j.a.f_2<h0> getTouchNotesUrl();
    @f_2("/v1/kt")
    j.a.f_2<ApkVersionInfo> hwkt();
    @f_2("/v1/huawei")
    j.a.f_2<String> huaweiSplash();
}
