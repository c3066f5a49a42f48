/*
 * Keeps page bitmaps in an access-ordered map, so the least recently used ones are dropped first
 * when the limit goes down.
 */
package com.obtenor.paint.cache;

import android.graphics.Bitmap;

import com.obtenor.paint.NotePage;
import com.obtenor.paint.PanelManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rendered bitmaps of the pages last drawn by a panel, least recently used first. The panel sets
 * the size from how many pages fit on its screen (a few more than are visible); shrinking it
 * recycles the bitmaps of the pages used longest ago.
 */
public class PageBitmapCache {

    private static final int DEFAULT_SIZE = 5;

    private final WeakReference<PanelManager> manager;
    /**
     * The true flag orders entries by access, so iteration starts at the page used longest ago.
     * Because even get reorders the entries, every use of the map holds its lock.
     */
    private final LinkedHashMap<NotePage, Bitmap> bitmaps = new LinkedHashMap<>(16, 0.75f, true);
    private int cacheSize = DEFAULT_SIZE;

    public PageBitmapCache(PanelManager manager) {
        this.manager = new WeakReference<>(manager);
    }

    /**
     * At least one page is kept.
     */
    public void setCacheSize(int size) {
        List<Bitmap> dropped = new ArrayList<>();
        synchronized (bitmaps) {
            // A size of 0 or below becomes 1. For example, with 7 bitmaps and a new size of 3, the
            // loop drops the 4 used longest ago.
            cacheSize = Math.max(1, size);
            Iterator<Map.Entry<NotePage, Bitmap>> it = bitmaps.entrySet().iterator();
            while (bitmaps.size() > cacheSize && it.hasNext()) {
                dropped.add(it.next().getValue());
                it.remove();
            }
        }
        // Bitmaps are recycled after the lock is released, so other users of the map do not wait
        // on recycling. Null entries and bitmaps that are already recycled are skipped.
        for (Bitmap bitmap : dropped) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
