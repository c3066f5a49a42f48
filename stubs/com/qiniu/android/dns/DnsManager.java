/*
 * Stand-in for happy-dns (com.qiniu.android.dns), not served by any registry: asks its resolvers
 * in turn for a host's addresses and gives the first answer that has any. An address literal is
 * answered as itself. Written from the callers: DnsManager(NetworkInfo, IResolver[]) and
 * queryInetAdress(Domain) (the library's spelling).
 */
package com.qiniu.android.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class DnsManager {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private final NetworkInfo info;
    private final IResolver[] resolvers;

    public DnsManager(NetworkInfo info, IResolver[] resolvers) {
        this.info = info == null ? NetworkInfo.normal : info;
        this.resolvers = resolvers == null ? new IResolver[0] : resolvers.clone();
    }

    public InetAddress[] queryInetAdress(Domain domain) throws IOException {
        String host = domain.domain;
        if (host == null || host.isEmpty()) {
            throw new UnknownHostException("empty host name");
        }
        if (IPV4.matcher(host).matches() || host.indexOf(':') >= 0) {
            return new InetAddress[]{InetAddress.getByName(host)}; // a literal: no lookup
        }
        IOException last = null;
        for (IResolver resolver : resolvers) {
            Record[] records;
            try {
                records = resolver.resolve(domain, info);
            } catch (IOException e) {
                last = e;
                continue;
            }
            List<InetAddress> addresses = new ArrayList<>();
            if (records != null) {
                for (Record record : records) {
                    if (record.isA() || record.isAAAA()) {
                        byte[] raw = InetAddress.getByName(record.value).getAddress();
                        addresses.add(InetAddress.getByAddress(host, raw));
                    }
                }
            }
            if (!addresses.isEmpty()) {
                return addresses.toArray(new InetAddress[0]);
            }
        }
        UnknownHostException e = new UnknownHostException(host + " resolve failed.");
        if (last != null) {
            e.initCause(last);
        }
        throw e;
    }
}
