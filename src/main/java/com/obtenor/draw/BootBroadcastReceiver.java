/*
 * Broadcast receiver that only logs each broadcast it receives, plus a helper that disables one
 * component of a package and enables another.
 */
package com.obtenor.draw;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtenor.paint.utils.XLog;

public class BootBroadcastReceiver extends BroadcastReceiver {
    /**
     * Disables before enabling; DONT_KILL_APP keeps the app process running across both state
     * changes.
     */
    public void changeIcon(Context context, String packageName, String disable, String enable) {
        PackageManager pm = context.getPackageManager();
        ComponentName dis = new ComponentName(packageName, disable);
        ComponentName ena = new ComponentName(packageName, enable);

        pm.setComponentEnabledSetting(dis,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(ena,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        XLog.dbg("draw boot receiver");
    }
}
