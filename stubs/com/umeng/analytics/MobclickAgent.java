/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), not served by any registry: a plain
 * stand-in that records nothing and sends nothing. onEventObject takes Map<String, ?> so that the
 * callers' Map<String, String> fits.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public final class MobclickAgent {
    public enum PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        // no pages are collected
    }

    public static void onEvent(Context context, String eventId) {
        // the event is neither recorded nor sent
    }

    public static void onEventObject(Context context, String eventId, Map<String, ?> map) {
        // the event is neither recorded nor sent
    }
}
