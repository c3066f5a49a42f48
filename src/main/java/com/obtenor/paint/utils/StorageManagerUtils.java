/*
 * Wraps Android storage lookups: it fetches the StorageManager system service, lists storage
 * volumes by calling StorageManager's getVolumeList through reflection, and reads each volume's
 * path and UUID through reflected getters on StorageVolume. Reflection failures are logged with
 * XLog.error and not thrown, so callers get an empty string or a null array in place of an
 * exception.
 */
package com.obtenor.paint.utils;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.lang.reflect.Method;

public final class StorageManagerUtils {

    private StorageManagerUtils() {

    }

    public static String getPath(final StorageVolume storageVolume) {
        // Stays empty only when the reflective call throws; a null returned by getPath itself is
        // passed through to the caller.
        String path = "";

        try {
            path = (String) Class.forName("android.os.storage.StorageVolume")
                    .getMethod("getPath").invoke(storageVolume);
        } catch (Exception e) {
            XLog.error("getPath", e);
        }

        return path;
    }

    public static StorageManager getStorageManager(final Context context) {
        StorageManager storageManager;

        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        return storageManager;
    }

    public static String getUuid(final StorageVolume storageVolume) {
        String uuid = "";

        try {
            uuid = (String) Class.forName("android.os.storage.StorageVolume")
                    .getMethod("getUuid").invoke(storageVolume);
        } catch (Exception e) {
            XLog.error("getUuid", e);
        }

        return uuid;
    }

    public static StorageVolume[] getVolumeList(final Context context) {
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);

        StorageVolume[] storageVolumeList;

        try {
            // getDeclaredMethod matches only a method declared on StorageManager itself, not one
            // it inherits.
            Method method = StorageManager.class.getDeclaredMethod("getVolumeList");
            storageVolumeList = (StorageVolume[]) method.invoke(storageManager);
        } catch (Exception e) {
            XLog.error("getVolumeList", e);
            // Callers must check for null before iterating the result.
            storageVolumeList = null;
        }

        return storageVolumeList;
    }

}
