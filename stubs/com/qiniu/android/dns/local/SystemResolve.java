/*
 * Stand-in for happy-dns (com.qiniu.android.dns.local), not served by any registry: the lookup
 * that both local resolvers here make, through the system resolver (InetAddress).
 */
package com.qiniu.android.dns.local;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.Record;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

final class SystemResolve {
    private SystemResolve() {
    }

    static Record[] resolve(Domain domain) throws IOException {
        InetAddress[] addresses = InetAddress.getAllByName(domain.domain);
        long now = System.currentTimeMillis() / 1000;
        Record[] records = new Record[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            int type = addresses[i] instanceof Inet6Address ? Record.TYPE_AAAA : Record.TYPE_A;
            records[i] = new Record(addresses[i].getHostAddress(), type, 0, now);
        }
        return records;
    }
}
