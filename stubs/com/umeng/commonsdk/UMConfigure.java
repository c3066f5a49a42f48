/*
 * Stand-in for the Umeng analytics SDK (com.umeng.commonsdk), not served by any registry: a plain
 * stand-in that records nothing and sends nothing; init keeps no key and contacts no server.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;

    private UMConfigure() {
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        // nothing is set up: no analytics is collected here
    }
}
