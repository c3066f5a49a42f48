/*
 * Prepares and starts the native office engine, with initLibreOfficeKit as the entry point. That
 * method proceeds only when a usable plug library exists, either on disk or among the assets.
 * updateAssets then unpacks the assets "unpack" tree into the app data directory, refreshes the
 * on-disk plug library and loads it. Only after that are putenv, redirectStdio and
 * initializeNative called, because those native methods resolve from the loaded library. Progress
 * lives in static state: mInited tracks the whole sequence and initializeDone tracks the native
 * start.
 */
package org.caldavan.kit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public final class LibreOfficeKit {

    public static final String PLUG_MD5 = "EC81ED8CDAD49A877EC1BD913BFBF144";

    private static String LOGTAG = "paint";
    /**
     * 2 means the full startup finished; while the value is 1, initLibreOfficeKit polls instead of
     * starting again.
     */
    private static int mInited = 0;

    private static AssetManager mgr;

    public static native void putenv(String s);

    private static native boolean initializeNative(String dataDir, String cacheDir,
                                                   String apkPath, AssetManager assetManager);

    public static native ByteBuffer getLibreOfficeKitHandle();

    /**
     * Set only when initializeNative reports success, so a failed start is tried again on the next
     * init call.
     */
    static boolean initializeDone = false;

    public static void initializeLibrary() {
    }

    public static native void redirectStdio(boolean enable);

    private static final String ASSETS_EXTRACTED_PREFS_KEY = "ASSETS_EXTRACTED";

    /**
     * Streams one asset into toPath through an 8 KiB buffer, overwriting any file already there.
     * flip exposes the bytes just read for writing, and clear readies the buffer for the next
     * read. Returns false if the asset or target cannot be opened or if any read, write or close
     * fails; both channels are closed first.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        ReadableByteChannel source = null;
        FileChannel destination = null;
        long bytesTotal = 0;
        try {
            try {
                source = Channels.newChannel(assetManager.open(fromAssetPath));
                destination = new FileOutputStream(toPath).getChannel();

                ByteBuffer buffer = ByteBuffer.allocate(8 * 1024);
                while (source.read(buffer) > 0) {
                    buffer.flip();
                    bytesTotal += destination.write(buffer);
                    buffer.clear();
                }
                Log.v(LOGTAG, "Success copying " + fromAssetPath + " to " + toPath + " bytes: " + bytesTotal);
            } finally {
                if (destination != null)
                    destination.close();
                if (source != null)
                    source.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG, "file " + fromAssetPath + " not found! " + e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e(LOGTAG, "failed to copy file " + fromAssetPath + " from assets to " + toPath + " - " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true only if every chunk was written and flushed; a failure while copying is logged
     * and yields false. Both streams are closed afterwards in either case, and exceptions thrown
     * while closing are not caught here.
     */
    public static boolean copyFile(InputStream in, OutputStream out) throws IOException {
        boolean result = false;
        try {
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
                XLog.dbg("copy done");
                result = true;
            } catch (Exception e) {
                XLog.error("copy file", e);
            }
        } catch (Throwable e) {
            // any failure only makes the copy report false; the streams are closed below
        }
        in.close();
        out.close();
        return result;
    }

    /**
     * An entry that lists no children is copied as a file after its target directory is created;
     * any other entry is descended into. Results are ANDed, so one failed copy makes the whole
     * call false while the remaining entries are still copied; an exception from listing also
     * yields false.
     */
    private static boolean copyFromAssets(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            boolean result = true;
            String[] files = assetManager.list(fromAssetPath);
            for (String file : files)
                if (assetManager.list(fromAssetPath + "/" + file).length == 0) {
                    new File(toPath).mkdirs();
                    result &= copyAsset(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
                } else
                    result &= copyFromAssets(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOGTAG, "copyFromAssets failed: " + e.getMessage());
        }
        return false;
    }

    public static File getPlugFile(Context context) {
        return new File(context.getApplicationInfo().dataDir + "/liblo-native-code.so");
    }

    public static boolean hasBuiltinPlugFile(Context context) {
        try {
            InputStream in = context.getAssets().open("libs/libo.so");
            boolean result = in != null;
            if (result) {
                in.close();
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Redirects stdio, then passes the data directory, cache directory, APK path and asset manager
     * to the native side; after a successful start, later calls return at once.
     */
    public static synchronized void init(Activity activity) {
        if (initializeDone) return;

        mgr = activity.getResources().getAssets();

        String dataDir = activity.getApplicationInfo().dataDir;
        Log.i(LOGTAG, String.format("Initializing LibreOfficeKit, dataDir=%s\n", dataDir));
        redirectStdio(true);
        String cacheDir = activity.getApplication().getCacheDir().getAbsolutePath();
        String apkPath = activity.getApplication().getPackageResourcePath();
        if (initializeNative(dataDir, cacheDir, apkPath, mgr)) {
            initializeDone = true;
        } else {
            Log.e(LOGTAG, "Initialize native failed!");
        }
    }

    /**
     * While the state is 1, this sleeps in 100 ms steps for at most 30 s and returns as soon as
     * the state becomes 2. It gives up without changing state when neither a matching plug file
     * nor the built-in asset exists.
     */
    public static synchronized void initLibreOfficeKit(Activity activity) {
        if (mInited == 2) {
            return;
        }
        long ts = System.currentTimeMillis();
        while (mInited == 1
                && System.currentTimeMillis() - ts <= 30000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (mInited == 2) {
                return;
            }
        }

        if (!isPlugFileOk(activity) && !hasBuiltinPlugFile(activity)) {
            XLog.error("office no plug and builtin");
            return;
        }

        updateAssets(activity);
        putenv("SAL_LOG=+WARN+INFO");
        init(activity);
        mInited = 2;
    }

    public static boolean isInited() {
        return mInited == 2;
    }

    public static boolean isPlugFileOk(Context context) {
        File plugFile = getPlugFile(context);
        if (!plugFile.exists()) return false;
        String md5 = Utils.getFileMD5(plugFile);
        // The computed hash is upper-cased so that a lower-case hex digest still matches the
        // upper-case expected value.
        if ("EC81ED8CDAD49A877EC1BD913BFBF144".equals(md5.toUpperCase())) {
            return true;
        }
        return false;
    }

    public static void updateAssets(Context context) {
        // Unpack the resources from the assets/unpack directory unless this version was already extracted.

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 on first run, which triggers extraction. The marker is written only when
        // every asset copied, so a partial extraction is repeated on the next start.
        int code = preferences.getInt(ASSETS_EXTRACTED_PREFS_KEY, 0);

        if(code != 291) {
            if (copyFromAssets(context.getAssets(), "unpack", context.getApplicationInfo().dataDir))
                preferences.edit().putInt(ASSETS_EXTRACTED_PREFS_KEY, 291).apply();
        }

        File plugFile = getPlugFile(context);
        boolean copyPlugFile = true;
        // A missing plug file, or one whose MD5 differs from PLUG_MD5, is replaced from the
        // built-in asset; a failed copy is only logged.
        if(plugFile.exists()) {
            String md5 = Utils.getFileMD5(plugFile);
            copyPlugFile = !(PLUG_MD5.equals(md5.toUpperCase()));
        }
        if(copyPlugFile) {
            try {
                copyFile(context.getAssets().open("libs/libo.so"),
                        new FileOutputStream(plugFile));
            } catch (IOException e) {
                XLog.error("copy", e);
            }
        }
        XLog.dbg("### " + plugFile.exists());
        // Loading runs whether or not the copy succeeded; System.load throws UnsatisfiedLinkError
        // if the file cannot be loaded.
        System.load(plugFile.getAbsolutePath());
        NativeLibLoader.load();
    }

    private LibreOfficeKit() {
    }

}
