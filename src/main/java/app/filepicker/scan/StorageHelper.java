/*
 * Gets every storage volume and each volume's root path by calling StorageManager and
 * StorageVolume methods through reflection. Failures are swallowed: getVolumePath falls back to an
 * empty path and getVolumeList to null, so callers have to handle both.
 */
package app.filepicker.scan;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.lang.reflect.Method;

public final class StorageHelper {
    public static String getVolumePath(StorageVolume volume) {
        String path = "";
        try {
            Class c = Class.forName("android.os.storage.StorageVolume");
            Method getPath = c.getMethod("getPath");
            path = (String) getPath.invoke(volume);
        } catch (Exception e) {
        }
        return path;
    }

    public static StorageVolume[] getVolumeList(Context context) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // Looked up by name at run time; any lookup or invocation error ends in the catch and
            // returns null.
            Method getVolumeList = StorageManager.class.getDeclaredMethod("getVolumeList");
            return (StorageVolume[]) getVolumeList.invoke(mStorageManager);
        } catch (Exception e) {
            return null;
        }
    }
}
