/*
 * Represents one page rendering cached on disk under PDF_CACHE_DIR. The file name is the MD5 of
 * the document key, page, transform state and size, plus a dark suffix when NoteHelper is enabled.
 * loadBitmap and saveBitmap read and write the file at that path.
 */
package com.obtenor.paint.bitmapcache;

import android.graphics.Bitmap;

import com.obtenor.paint.NoteHelper;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;

public class PageCacheEntry {
    public String baseKey;
    public int page;
    public TransformMatrix state;
    public String cachePath;

    public PageCacheEntry(String baseKey, int page, TransformMatrix state, int width, int height) {
        this.baseKey = baseKey;
        this.page = page;
        this.state = state;

        // A hashing failure leaves cachePath null, so loadBitmap returns null and saveBitmap does
        // nothing.
        String key = buildCachePath(width,height);
        if(key == null)
            cachePath = null;
        else
            cachePath = PanelManager.PDF_CACHE_DIR+"/"+key;
    }

    /**
     * For example, key "doc", page 2 and size 800x600 hash "doc-2-<state>-800-600"; the dark
     * suffix keeps dark and normal renderings apart.
     */
    public String buildCachePath(int width, int height) {
        try {
            if(NoteHelper.Companion.isEnabled()){
                String pageFilePath = baseKey+"-"+page+"-"+state+"-"+width+"-"+height+"-dark";
                return Utils.getMD5(pageFilePath);
            }else {
                String pageFilePath = baseKey+"-"+page+"-"+state+"-"+width+"-"+height;
                return Utils.getMD5(pageFilePath);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any failure, including running out of memory, is reported as a cache miss by returning null.
     */
    public Bitmap loadBitmap() {
        if (cachePath == null)
            return null;

        try {
            long now = System.currentTimeMillis();
            return BitmapUtils.restoreBitmapFromCache(cachePath);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    public void saveBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap == null)
            return;
        // Locks on the bitmap, so the recycled check and the write run together with respect to
        // other code locking it; save errors are logged, not thrown.
        synchronized (bitmap) {
            if (cachePath != null && bitmap != null && !bitmap.isRecycled()) {
                File file = new File(cachePath);
                File parent = file.getParentFile();
                parent.mkdirs();
                try {
                    BitmapUtils.saveBitmapToCache(bitmap, cachePath);
                } catch (Exception e) {
                    XLog.error("pdf cache", e);
                }
            }
        }
    }
}
