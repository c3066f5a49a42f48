/*
 * Stand-in for happy-dns (com.qiniu.android.dns.local), not served by any registry: in the
 * library, a resolver that queries the given DNS server. This stand-in never contacts that
 * server (the code names a fixed public address): it keeps the address only to name itself and
 * resolves through the system resolver (InetAddress), like AndroidDnsServer.defaultResolver().
 */
package com.qiniu.android.dns.local;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.Record;

import java.io.IOException;
import java.net.InetAddress;

public final class Resolver implements IResolver {
    private final InetAddress address;

    public Resolver(InetAddress address) {
        this.address = address;
    }

    @Override
    public Record[] resolve(Domain domain, NetworkInfo info) throws IOException {
        return SystemResolve.resolve(domain);
    }

    @Override
    public String toString() {
        return "Resolver(" + (address == null ? "" : address.getHostAddress()) + ", via the system resolver)";
    }
}
