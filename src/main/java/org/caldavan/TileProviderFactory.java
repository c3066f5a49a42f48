/*
 * Keeps one shared tile provider for the most recent document path and guards access with a
 * single-permit semaphore. getCurProvider returns null until the office kit reports it is
 * initialized. Otherwise it takes the permit and then reuses the cached provider when the path
 * matches, or builds a new one for a new path. setCurProvider replaces the cached provider without
 * touching the permit.
 */
package org.caldavan;

import android.app.Activity;

import com.obtenor.paint.utils.XLog;

import java.util.concurrent.Semaphore;

import org.caldavan.kit.LibreOfficeKit;

public class TileProviderFactory {

    private static TileProvider provider;
    private static Semaphore semaphore = new Semaphore(1);

    private static String mCurFile = "";

    private TileProviderFactory() {
    }

    public static TileProvider getCurProvider(Activity activity, String path) {
        if (!LibreOfficeKit.isInited()) return null;
        try {
            // Once acquired, the permit stays held whether a cached or a new provider is returned,
            // so callers must hand it back through releaseProvider.
            semaphore.acquire();
        } catch (Exception e) {
            XLog.error("get provider", e);
            return null;
        }

        if (path.equals(mCurFile)) {
            return provider;
        }
        return create(activity, path);
    }

    private static TileProvider create(Activity activity, String path) {
        mCurFile = path;
        provider = new LOKitTileProvider(activity, path);
        return provider;
    }

    public static void releaseProvider() {
        semaphore.release();
    }

    public static void setCurProvider(TileProvider curProvider, String path) {
        provider = curProvider;
        mCurFile = path;
    }

    /**
     * Initialize the underlying LibreOfficeKit library.
     */
    public static void initialize() {
        LibreOfficeKit.initializeLibrary();
    }
}
