/*
 * Stand-in for happy-dns (com.qiniu.android.dns.local), not served by any registry: the
 * resolver of the device's own DNS settings, here the system resolver (InetAddress).
 */
package com.qiniu.android.dns.local;

import com.qiniu.android.dns.IResolver;

public final class AndroidDnsServer {
    private AndroidDnsServer() {
    }

    public static IResolver defaultResolver() {
        return (domain, info) -> SystemResolve.resolve(domain);
    }
}
