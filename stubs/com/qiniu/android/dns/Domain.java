/*
 * Stand-in for happy-dns (com.qiniu.android.dns), not served by any registry: a host name to
 * resolve.
 */
package com.qiniu.android.dns;

public final class Domain {
    public final String domain;

    public Domain(String domain) {
        this.domain = domain;
    }

    @Override
    public String toString() {
        return domain;
    }
}
