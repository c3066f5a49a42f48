/*
 * Stand-in for happy-dns (com.qiniu.android.dns), not served by any registry: one answer of a
 * resolver: an address (type A or AAAA) or an alias (CNAME).
 */
package com.qiniu.android.dns;

public final class Record {
    public static final int TYPE_A = 1;
    public static final int TYPE_CNAME = 5;
    public static final int TYPE_AAAA = 28;

    public final String value;
    public final int type;
    /** Seconds the answer may be kept; 0 when the resolver does not tell. */
    public final int ttl;
    /** When the answer was got, in seconds since the epoch. */
    public final long timeStamp;

    public Record(String value, int type, int ttl, long timeStamp) {
        this.value = value;
        this.type = type;
        this.ttl = ttl;
        this.timeStamp = timeStamp;
    }

    public boolean isA() {
        return type == TYPE_A;
    }

    public boolean isAAAA() {
        return type == TYPE_AAAA;
    }
}
