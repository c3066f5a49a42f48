/*
 * Holds a domain-to-IP pair stamped with its creation time in epoch milliseconds, and reports it
 * expired once that stamp differs from the current clock by more than CacheConfig.ttl.
 */
package com.huawei.hms.framework.network.Drv.Drvb.Drva.Drv;

import com.huawei.hms.framework.network.Drv.Drvb.Drva.CacheConfig;
import java.util.Date;

class CachedAddress {
    String domain;
    String ip;
    long timestamp;

    private long currentTime() {
        return new Date().getTime();
    }

    /**
     * Judge whether the domain name is expired.
     */
    public boolean isExpired() {
        // Testing both signs also expires stamps lying in the future; with ttl 60000, stamp 100000
        // and now 170000, diff is -70000, so the entry is expired.
        long diff = timestamp - currentTime();
        return diff < -CacheConfig.ttl || diff > CacheConfig.ttl;
    }

    public CachedAddress() {
    }

    public CachedAddress(String domain, String ip) {
        this.domain = domain;
        this.ip = ip;
        this.timestamp = currentTime();
    }

    @Override
    public String toString() {
        return "Addree{" +
                "domain='" + domain + '\'' +
                ", ip=" + ip +
                ", ttl=" + timestamp +
                '}';
    }
}
