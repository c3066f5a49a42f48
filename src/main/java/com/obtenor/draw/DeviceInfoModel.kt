/*
 * Each call reads Build fields or system services afresh and returns text. A missing service or
 * network gives "" or "NONE", so the form always gets a string. Nothing is cached and the object
 * holds no state.
 */
package com.obtenor.draw

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Facts about this device that the feedback form sends along: model, system version, screen
 * size, network operator and network kind.
 */
object DeviceInfoModel {

    /** Maker and model, e.g. "Google Pixel 7". */
    @JvmStatic
    fun getPhoneModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** e.g. "Android 14 (API 34)". */
    @JvmStatic
    fun getOS(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /** Full screen size in pixels, width first: "1920x1080". */
    @JvmStatic
    fun getResolution(context: Context): String {
        // WindowManager is cast without a null check, unlike the telephony and connectivity
        // services below.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // getRealMetrics counts the system bars and follows the current orientation, so a screen
        // reads 1920x1080 in landscape and 1080x1920 in portrait.
        wm.defaultDisplay.getRealMetrics(metrics)
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /** The system's ANDROID_ID for this app, "" when there is none. */
    @JvmStatic
    fun getDeviceNo(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** Name of the mobile network operator, "" without a SIM or telephony. */
    @JvmStatic
    fun getNetOperator(context: Context): String {
        // The nullable cast turns a device without telephony into "" instead of a crash.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return tm?.networkOperatorName ?: ""
    }

    /** The active network's kind: "WIFI", "MOBILE", "ETHERNET", another type name, or "NONE". */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetMode(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo
        // A network that exists but is not connected also reads as "NONE".
        if (info == null || !info.isConnected) {
            return "NONE"
        }
        // Kotlin's uppercase() is locale-independent, so "mobile" always becomes "MOBILE".
        return info.typeName?.uppercase() ?: "NONE"
    }
}
