// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.util.StringUtils).
package com.huawei.cloud.base.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
