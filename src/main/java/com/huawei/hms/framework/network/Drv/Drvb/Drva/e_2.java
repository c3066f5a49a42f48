/*
 * Resolves hostnames to addresses. It also converts between IP strings, InetAddress lists and
 * result records, and keeps the per-host resolve source in the a.a() singleton. a(String) tries a
 * memory cache, then the current source, then falls back to c(String). a(long, String, T) reads a
 * request's outcome and, on error, moves the host to another source through the switch table in
 * a(long, String). The timeout in a_3 is shared by all callers.
 */
package com.huawei.hms.framework.network.Drv.Drvb.Drva;

import android.text.TextUtils;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.Utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * DNS util.
 *
 */
public class e_2 {
    /**
     * Timeout in milliseconds; it changes only through a(int) and stays within 1..15000.
     */
    private static int a_3 = 10000;

    public static int a() {
        return a_3;
    }

    /**
     * Treats a null result as unusable, the same as one whose c() is true; a(String) uses this to
     * tell a cache miss.
     */
    public static boolean b(com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b result) {
        return result == null || result.c();
    }

    /**
     * Deduplicates the list b() returns, in place, before handing it back.
     */
    private static List<String> c(com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b result) {
        List<String> ips = result.b();
        b(ips);
        return ips;
    }

    /**
     * Set timeout.
     *
     * @param timeout Timeout
     */
    public static void a(int timeout) {
        // Out-of-range values are ignored silently, e.g. 0 or 20000 keep the previous timeout.
        if (timeout <= 0 || timeout > 15000) {
            return;
        }

        e_2.a_3 = timeout;
    }

    /**
     * IP literal.
     *
     * @param hostname hostname
     * @return True, or false
     */
    public static boolean b(String hostname) {
        // Returns true only when getByName gives an IPv4 address, so an IPv6 literal yields false.
        try {
            InetAddress address = InetAddress.getByName(hostname);
            if (address instanceof Inet4Address) {
                return true;
            }
        } catch (UnknownHostException | SecurityException e) {
            Logger.w("DnsUtil", "Get Address from literal IP failed, Address:" + hostname);
        }
        return false;
    }

    /**
     * convert addresses.
     *
     * @param ips ips.
     * @return List<InetAddress>
     */
    public static List<InetAddress> a(List<String> ips) {
        // Null or empty input gives a new mutable empty list, never null.
        if (ips == null || ips.isEmpty()) {
            return new ArrayList<>();
        }

        List<InetAddress> addresses = new ArrayList<>(ips.size());
        for (String ip : ips) {
            // Each IP is converted on its own, and unparseable ones are logged and dropped, so the
            // result can be shorter than the input.
            try {
                InetAddress address = InetAddress.getByName(ip);
                addresses.add(address);
            } catch (UnknownHostException e) {
                Logger.w("DnsUtil", "convertAddress failed, ip:" + ip);
            }
        }
        return addresses;
    }

    /**
     * resolve hostname.
     *
     * @param hostname hostname
     * @return List<InetAddress>
     * @throws UnknownHostException UnknownHostException
     */
    public static List<InetAddress> c(String hostname) throws UnknownHostException {
        // Records source 0 for the host before handing the lookup to the other resolver.
        a.a().b(hostname, 0);
        return com.huawei.hms.framework.network.Drv.Drvb.Drva.Drvb.a.a().b(hostname);
    }

    /**
     * Keeps first-seen order while dropping repeats, e.g. [x, y, x] becomes [x, y]; null is left
     * alone.
     */
    private static <T> void b(List<T> sourceList) {
        if (sourceList == null) {
            return;
        }

        LinkedHashSet<T> set = new LinkedHashSet<>(sourceList.size());
        set.addAll(sourceList);

        sourceList.clear();
        sourceList.addAll(set);
    }

    /**
     * convert addresses to result.
     *
     * @param addresses addresses
     * @return result
     */
    public static com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b a(InetAddress[] addresses) {
        com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b result =
            new com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b();
        // A null or empty array yields an empty result object, not null.
        if (addresses == null || addresses.length <= 0) {
            return result;
        }

        for (InetAddress address : addresses) {
            // Each address becomes a record tagged b.e with its text form, typed "A" for IPv4 and
            // "AAAA" otherwise.
            result.a(new com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b.a.a_2().a(b.e)
                .b(address.getHostAddress()).a(a(address) ? "A" : "AAAA").a());
        }
        return result;
    }

    public static List<InetAddress> a(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>();

        if (TextUtils.isEmpty(hostname)) {
            return addresses;
        }

        // The cache and source path below runs only when a.a().b() returns true; otherwise the
        // lookup goes straight to c(hostname).
        boolean dnsKeeperEnabled = !a.a().b();

        if (!dnsKeeperEnabled) {
            com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b result =
                com.huawei.hms.framework.network.Drv.Drvb.Drva.Drv.a.a(hostname);
            // On a cache hit the host is marked source 1. If its current source is 4, c.a is also
            // called with "dns_lazy_update", and its return value is not used.
            if (!b(result)) {
                Logger.v("DnsUtil", "Memory Cache host:" + hostname);
                a.a().b(hostname, 1);

                if (a.a().a(hostname) == 4) {
                    com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.c.a(hostname, "dns_lazy_update");
                }
            } else {
                // On a miss the host is marked source 0, then resolved through c.a using the
                // source a.a() holds for it.
                Logger.v("DnsUtil", "LocalDNS or DNKeeper host: " + hostname);
                a.a().b(hostname, 0);
                result = com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.c.a(hostname, a.a().a(hostname));
            }

            // A usable result has its IPs deduplicated, its first IP stored as the host's record,
            // and the IPs converted. The method returns only if at least one converts.
            if (!a(result)) {
                List<String> ips = c(result);
                a(ips, hostname);

                List<InetAddress> addrs = a(ips);
                if (!addrs.isEmpty()) {
                    return addrs;
                }
            }
        }

        // Reached when the path above is off, the result is unusable or no IP converts.
        return c(hostname);
    }

    /**
     * Only the first IP is kept in the host's record.
     */
    private static void a(List<String> ips, String hostname) {
        if (ips != null && ips.size() > 0) {
            a.a_2 hmsRecord = new a.a_2();
            hmsRecord.a(ips.get(0));
            a.a().a(hostname, hmsRecord);
        }
    }

    /**
     * Handles a request's outcome. An IOException or Integer is mapped to an error code, and any
     * other type leaves 0, which counts as success and calls a.a().e(hostname).
     */
    public static <T> void a(long sendTimestamp, String hostname, T exception) {
        Logger.v("DnsUtil", "enter DnsUtil.doRespone");

        if (!a.a().b()) {
            return;
        }

        if (TextUtils.isEmpty(hostname) || exception == null) {
            Logger.w("DnsUtil", "invalid parameter");
            return;
        }

        com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.a notifier = a.a().c();
        int errorCode = 0;
        if (exception instanceof IOException) {
            errorCode = com.huawei.hms.framework.network.Drva.b.a((IOException) exception);
        } else if (exception instanceof Integer) {
            errorCode = com.huawei.hms.framework.network.Drva.b.a(((Integer) exception).intValue());
        }
        // The source is switched only when a notifier exists and the code is non-zero.
        if (notifier != null && errorCode != 0) {
            a(sendTimestamp, hostname);
        }
        if (errorCode != 0) {
            // On error, Drv.a.c is called for the host. With a notifier, it is told too, and the
            // code is stored on the host's a_2 record if one exists.
            com.huawei.hms.framework.network.Drv.Drvb.Drva.Drv.a.c(hostname);
            if (notifier != null) {
                notifier.a(hostname);
                a.a_2 cacheRecord = a.a().d(hostname);
                if (cacheRecord != null) {
                    cacheRecord.a(errorCode);
                }
            }
        } else {
            a.a().e(hostname);
        }
    }

    public static boolean a(com.huawei.hms.framework.network.Drv.Drvb.Drva.Drva.Drv.b result) {
        return result == null || result.e();
    }

    public static boolean a(InetAddress inetAddr) {
        return inetAddr instanceof Inet4Address;
    }

    /**
     * Moves the host to another source: 4 goes to 5, 5 goes to 6 when b.d is 1 and to 4 otherwise,
     * and any other value goes to 4.
     */
    private static void a(long sendTimestamp, String hostname) {
        if (TextUtils.isEmpty(hostname)) {
            return;
        }

        c record = a.a().b(hostname);
        if (record != null) {
            // A record updated after the request was sent means a switch already happened, so an
            // older failure does not switch again.
            if (record.b() > sendTimestamp) {
                return;
            }
        } else {
            record = new c();
        }

        int source = a.a().a(hostname);
        int destination;

        switch (source) {
            case 4:
                destination = 5;
                break;
            case 5:
                if (b.d == 1) {
                    destination = 6;
                } else {
                    destination = 4;
                }
                break;
            default:
                destination = 4;
                break;
        }

        record.a(destination);
        // The switch time is stamped so later failures from earlier requests are filtered by the
        // check above.
        record.a(Utils.getCurrentTime(true));
        a.a().a(hostname, record);
        Logger.v("DnsUtil", "Switch resolve source, from: %s, to: %s",
            source, record.a());
    }
}
