/*
 * Linear layout manager for RecyclerView whose three constructors pass straight through to
 * LinearLayoutManager. Only the layout pass is changed.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

/**
 * 捕获布局时抛出的 IndexOutOfBoundsException 并记录日志
 * */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The layout pass ends quietly when the exception is caught, so the list can show a
        // partial layout until the next pass. The "Linear" tag separates these log entries from
        // the grid manager's.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            XLog.error("Linear IndexOutOfBoundsException",e);
        }
    }
}
