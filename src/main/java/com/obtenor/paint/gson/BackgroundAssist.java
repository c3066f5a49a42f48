/*
 * Two-value enum that Gson writes as the strings "0" and "1"; get maps an index back and returns
 * nothing for any out-of-range index.
 */
package com.obtenor.paint.gson;

import com.google.gson.annotations.SerializedName;

public enum BackgroundAssist {
    @SerializedName("0") nothing,
    @SerializedName("1") cornell;

    public static BackgroundAssist get(int i) {
        BackgroundAssist[] values = BackgroundAssist.values();
        if (i >= 0 && i < values.length) return values[i];
        else return BackgroundAssist.nothing;
    }
}
