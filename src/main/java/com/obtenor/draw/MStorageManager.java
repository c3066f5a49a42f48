/*
 * getInstance looks up the vendor singleton on each call and wraps it. Each getter then calls the
 * vendor method of the same name through call, which finds the method by name and parameter types
 * and swallows any failure. A wrapper whose lookup failed still works and answers null everywhere.
 */
package com.obtenor.draw;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The vendor storage manager of MStar boards (com.mstar.android.storage.MStorageManager), reached
 * by reflection so the app runs on devices without it. SavePanelDialog uses it below API 24, and
 * only after it found the vendor class. Each call hands on to the vendor object; where that class
 * or call is missing the answer is null.
 */
public class MStorageManager {
    private static final String VENDOR_CLASS = "com.mstar.android.storage.MStorageManager";

    private final Object vendor;

    private MStorageManager(Object vendor) {
        this.vendor = vendor;
    }

    /**
     * Never returns null: a missing class, a missing method or an exception inside the vendor call
     * all leave vendor null inside a usable wrapper.
     */
    public static MStorageManager getInstance(Context context) {
        Object vendor = null;
        try {
            Class<?> cls = Class.forName(VENDOR_CLASS);
            Method getInstance = cls.getMethod("getInstance", Context.class);
            vendor = getInstance.invoke(null, context);
        } catch (Exception e) {
            vendor = null;
        }
        return new MStorageManager(vendor);
    }

    public String[] getVolumePaths() {
        Object paths = call("getVolumePaths", new Class<?>[0]);
        // A result of any other type is treated like a missing call and gives null.
        return paths instanceof String[] ? (String[]) paths : null;
    }

    public String getVolumeState(String mountPoint) {
        Object state = call("getVolumeState", new Class<?>[]{String.class}, mountPoint);
        return state instanceof String ? (String) state : null;
    }

    public String getVolumeLabel(String mountPoint) {
        Object label = call("getVolumeLabel", new Class<?>[]{String.class}, mountPoint);
        return label instanceof String ? (String) label : null;
    }

    /**
     * Looks up only public methods, anew on every call.
     */
    private Object call(String name, Class<?>[] types, Object... args) {
        if (vendor == null) {
            return null;
        }
        try {
            // The parameter types pick the overload and args must match them; getVolumePaths
            // passes an empty array and no arguments.
            return vendor.getClass().getMethod(name, types).invoke(vendor, args);
        } catch (Exception e) {
            return null;
        }
    }
}
