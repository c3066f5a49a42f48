/*
 * A StaggeredGridLayoutManager subclass that only forwards two of its superclass constructors and
 * adds no behaviour, so it lays out items exactly as its superclass does.
 */
package com.obtenor.draw.file.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class AutoLineFeedLayoutManager extends StaggeredGridLayoutManager {
    public AutoLineFeedLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AutoLineFeedLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
