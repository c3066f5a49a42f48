// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.util.DateTime): a point in time in
// milliseconds since the epoch.
package com.huawei.cloud.base.util;

public class DateTime {

    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return java.time.Instant.ofEpochMilli(value).toString();
    }
}
