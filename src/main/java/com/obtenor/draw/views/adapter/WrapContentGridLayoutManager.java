/*
 * Grid layout manager for RecyclerView whose constructors pass straight through to
 * GridLayoutManager. It differs only in onLayoutChildren, where an IndexOutOfBoundsException
 * thrown during layout is logged instead of crashing.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

public class WrapContentGridLayoutManager extends GridLayoutManager {
    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    //捕获布局时抛出的 IndexOutOfBoundsException 并记录日志
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // After a caught exception, the layout pass simply ends, and the children stay as far as
        // the super call got. Other exception types still propagate.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            XLog.error("Grid IndexOutOfBoundsException",e);
        }
    }
}
