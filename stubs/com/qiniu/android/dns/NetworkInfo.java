/*
 * Stand-in for happy-dns (com.qiniu.android.dns), not served by any registry: the state of the
 * network a query is made on; `normal` is a working network of no particular provider.
 */
package com.qiniu.android.dns;

public final class NetworkInfo {
    public enum NetSatus { NO, WIFI, MOBILE }

    public static final int ISP_GENERAL = 0;

    public static final NetworkInfo noNetwork = new NetworkInfo(NetSatus.NO, ISP_GENERAL);
    public static final NetworkInfo normal = new NetworkInfo(NetSatus.WIFI, ISP_GENERAL);

    public final NetSatus netStatus;
    public final int provider;

    public NetworkInfo(NetSatus netStatus, int provider) {
        this.netStatus = netStatus;
        this.provider = provider;
    }
}
