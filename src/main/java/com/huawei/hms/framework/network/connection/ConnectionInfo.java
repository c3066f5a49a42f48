/*
 * Keeps a host name with a weak reference to a connection object and reports health by calling p
 * on it with the caller's flag, so holding this info does not keep the connection alive.
 */
package com.huawei.hms.framework.network.connection;

import com.huawei.hms.framework.common.Logger;

import d.a.b.e_2;

import java.lang.ref.WeakReference;

public class ConnectionInfo {
    private WeakReference<e_2> connectionRef;
    private String host;

    public ConnectionInfo(String host, e_2 connection) {
        this.host = host;
        this.connectionRef = new WeakReference<>(connection);
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Returns false without logging once the referent has been garbage-collected; otherwise the
     * result of p is passed straight through and logged with the host.
     */
    public boolean isConnectionHealthy(boolean extensiveCheck) {
        if (this.connectionRef == null) {
            return false;
        }
        e_2 connection = this.connectionRef.get();
        if (connection == null) {
            return false;
        }
        if (connection.p(extensiveCheck)) {
            Logger.v("ConnectionInfo", "the host is : %s,and the connection is healthy!", this.host);
            return true;
        }
        Logger.v("ConnectionInfo", "the host is : %s,but the connection is unhealthy!", this.host);
        return false;
    }
}
