/*
 * Listens for connectivity broadcasts and forwards the current network info to
 * ConnectivityNotifier only when the network has newly become connected or has moved between
 * network type categories. Each receiver keeps the previous NetworkInfo as its baseline, seeded at
 * construction from the current state and replaced on every broadcast. register creates a fresh
 * receiver on each call, so repeated calls add more receivers, each with its own baseline.
 */
package com.huawei.hms.framework.network.core.monitor.netstate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.common.NetworkUtil;
import com.huawei.hms.framework.network.context.ContextProvider;
import com.huawei.hms.framework.network.Drv.Drvb.Drva.Drv.ConnectivityNotifier;

public class NetworkStateReceiver extends BroadcastReceiver {
    private NetworkInfo lastNetworkInfo;

    NetworkStateReceiver() {
        this.lastNetworkInfo = NetworkUtil.getNetworkInfo(ContextProvider.getContext());
        Logger.v("NetworkStateReceiver", "lastActivityNetInfo: %s",
                this.lastNetworkInfo == null ? "null" : this.lastNetworkInfo.toString());
    }

    public static void register(Context context) {
        if (context == null) {
            Logger.w("NetworkStateReceiver", "invalid parameter");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(new NetworkStateReceiver(), intentFilter);
        Logger.v("NetworkStateReceiver", "Register Network State Listen Success!");
    }

    /**
     * True only when there was no connected network before and there is one now; a null or
     * disconnected previous state both count as not connected.
     */
    private boolean isNewlyConnected(NetworkInfo lastInfo, NetworkInfo currentInfo) {
        if ((lastInfo != null && lastInfo.isConnected()) || !currentInfo.isConnected()) {
            return false;
        }
        Logger.v("NetworkStateReceiver", "Find network state changed to connected");
        return true;
    }

    private boolean isNetworkChanged(NetworkInfo lastInfo, NetworkInfo currentInfo) {
        return isNewlyConnected(lastInfo, currentInfo) || isActivityNetworkChanged(lastInfo, currentInfo);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("NetworkStateReceiver", "Capture network state change");
        NetworkInfo networkInfo = NetworkUtil.getNetworkInfo(context);
        // Every broadcast replaces the baseline. A disconnect is not forwarded, but it is recorded,
        // so the next connect counts as new.
        NetworkInfo lastInfo = this.lastNetworkInfo;
        this.lastNetworkInfo = networkInfo;
        // A null current state has already become the baseline, so the next connected broadcast is
        // treated as a new connection.
        if (networkInfo == null) {
            Logger.v("NetworkStateReceiver", "Get NetworkInfo failed");
            return;
        }
        Logger.v("NetworkStateReceiver", "networkInfo: %s", networkInfo);
        if (isNetworkChanged(lastInfo, networkInfo)) {
            ConnectivityNotifier.onNetworkChanged(networkInfo);
        }
    }

    // 1 for network type 1, 2 for network types 2 to 4, 0 for anything else
    private int getActivityNetworkType(NetworkInfo networkInfo) {
        int networkType = NetworkUtil.getNetworkType(networkInfo);
        return networkType == 1 ? 1 : (networkType == 2 || networkType == 3 || networkType == 4) ? 2 : 0;
    }

    /**
     * Compares categories only when both states are connected; for example, type 1 to type 3 maps
     * 1 to 2 and counts as a change, while type 2 to type 4 stays in category 2 and does not.
     */
    private boolean isActivityNetworkChanged(NetworkInfo lastInfo, NetworkInfo currentInfo) {
        if ((lastInfo == null || !lastInfo.isConnected()) || !currentInfo.isConnected() || getActivityNetworkType(lastInfo) == getActivityNetworkType(currentInfo)) {
            return false;
        }
        Logger.v("NetworkStateReceiver", "Find activity network changed");
        return true;
    }
}
