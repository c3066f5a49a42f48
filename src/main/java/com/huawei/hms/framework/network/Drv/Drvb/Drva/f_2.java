/*
 * Declares a lookup contract with a default instance. It rejects an empty hostname, tries e_2.a,
 * and falls back to e_2.c when that yields nothing or fails with something other than
 * UnknownHostException. Setting the timeout delegates to e_2.a(int), which ignores out-of-range
 * values.
 */
package com.huawei.hms.framework.network.Drv.Drvb.Drva;

import android.text.TextUtils;

import com.huawei.hms.framework.common.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface f_2 {
    f_2 a = new f_2() {
        @Override
        public List<InetAddress> a(String hostname) throws UnknownHostException {
            if (TextUtils.isEmpty(hostname)) {
                throw new UnknownHostException("hostname == null");
            }
            List<InetAddress> addresses = null;
            try {
                addresses = e_2.a(hostname);
            } catch (UnknownHostException e) {
                // UnknownHostException is passed on unchanged, so no fallback is tried for it.
                throw e;
            } catch (Throwable e) {
                // Any other failure is only logged, leaving addresses null so the fallback below
                // runs.
                Logger.e("RCDns", "may be error", e);
            }

            if (addresses == null || addresses.isEmpty()) {
                addresses = e_2.c(hostname);
            }

            return addresses;
        }

        @Override
        public void a(int timeout) {
            e_2.a(timeout);
        }
    };

    /**
     * lookup.
     *
     * @param hostname hostname
     * @return List<InetAddress>
     * @throws UnknownHostException UnknownHostException
     */
    List<InetAddress> a(String hostname) throws UnknownHostException;

    /**
     * set timeout.
     *
     * @param timeout timeout
     */
    void a(int timeout);
}
