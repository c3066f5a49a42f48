/*
 * Runs a rate-limited network check that sends one DNS lookup over TCP and one over UDP in
 * parallel on a shared cached thread pool, then collects both outcomes. The pacing state, run
 * count and last run time, is static and guarded by the class lock, so every instance shares one
 * schedule. Futures and results belong to each instance. Callers run checkAndDiagnose or
 * submitQueries first, then the blocking collectResults, and only then read the two results.
 */
package com.huawei.hms.framework.network.core.monitor.netdiag;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.hms.framework.common.ExecutorsUtils;
import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.context.ContextProvider;
import com.huawei.hms.framework.network.restclient.R;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetDiagManager {
    private static ExecutorService executor = ExecutorsUtils.newCachedThreadPool("NetDiag_NetDiagManager");
    private static long lastCheckTime = 0;
    private static int diagCount = 0;
    private Future<DnsQueryResult> tcpFuture;
    private DnsQueryResult tcpResult;
    private Future<DnsQueryResult> udpFuture;
    private DnsQueryResult udpResult;

    /**
     * Caps the shared run count at one, so the next required pause falls back to five minutes
     * however many runs came before; a count of zero stays zero.
     */
    public static void limitDiagCount() {
        if (diagCount > 1) {
            diagCount = 1;
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Does nothing when no context exists or the server address string cannot be read, leaving any
     * earlier futures in place; otherwise both queries start at once against the same address and
     * replace the stored futures.
     */
    public void submitQueries() {
        Context context = ContextProvider.getContext();
        if (context != null) {
            final String dnsServerIp;
            try {
                dnsServerIp = context.getString(R.string.netdiag_dnsserver_ip);
            } catch (Throwable e) {
                Logger.v("NetDiagManager", "DEFAULT_DOMAIN_NAME failed: " + e);
                return;
            }
            this.tcpFuture = executor.submit(new Callable() {
                public DnsQueryResult runQuery() {
                    return new TcpDnsQuery().query(dnsServerIp);
                }

                @Override
                public Object call() throws Exception {
                    return runQuery();
                }
            });
            this.udpFuture = executor.submit(new Callable() {
                public DnsQueryResult runQuery() {
                    return new UdpDnsQuery().query(dnsServerIp);
                }

                @Override
                public Object call() throws Exception {
                    return runQuery();
                }
            });
        }
    }

    public DnsQueryResult getTcpResult() {
        return this.tcpResult;
    }

    public DnsQueryResult getUdpResult() {
        return this.udpResult;
    }

    /**
     * The first call goes straight to submitQueries; later calls do so only once the gap since the
     * last run exceeds a growing threshold, and a gap of more than an hour resets the count to
     * zero instead.
     */
    public void checkAndDiagnose() {
        synchronized (NetDiagManager.class) {
            if (diagCount == 0) {
                Logger.v("NetDiagManager", "netDiag count is zero");
                diagCount++;
                lastCheckTime = SystemClock.elapsedRealtime();
                submitQueries();
            } else {
                long interval = Math.abs(SystemClock.elapsedRealtime() - lastCheckTime);
                if (interval > 3600000) {
                    Logger.v("NetDiagManager", "netDiag interval beyond one hour");
                    diagCount = 0;
                    lastCheckTime = SystemClock.elapsedRealtime();
                    submitQueries();
                    return;
                }
                // the required pause starts at five minutes and grows by ten minutes per run
                long threshold = (long) ((((diagCount - 1) * 10) + 5) * 60000);
                if (interval > threshold) {
                    Logger.v("NetDiagManager", "netDiag Threshold:" + threshold);
                    lastCheckTime = SystemClock.elapsedRealtime();
                    diagCount++;
                    submitQueries();
                }
                Logger.v("NetDiagManager", "netDiag is prohibited ,count = " + diagCount);
            }
        }
    }

    /**
     * Requires both futures from submitQueries. Waits up to 6000 ms for UDP, then up to 6000 ms
     * more for TCP, so it can block about 12 seconds. If the UDP wait fails, the TCP result is not
     * read, and each result field keeps whatever it held before. Both futures are then cancelled,
     * interrupting any query still running.
     */
    public void collectResults() {
        if (this.tcpFuture == null || this.udpFuture == null) {
            Logger.v("NetDiagManager", "future is null");
            return;
        }
        try {
            this.udpResult = this.udpFuture.get(6000, TimeUnit.MILLISECONDS);
            this.tcpResult = this.tcpFuture.get(6000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            Logger.v("NetDiagManager", "netDiag exception:" + e.getClass().getSimpleName());
        } finally {
            this.udpFuture.cancel(true);
            this.tcpFuture.cancel(true);
        }
    }
}
