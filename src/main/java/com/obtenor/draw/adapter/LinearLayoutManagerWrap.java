/*
 * A LinearLayoutManager with the same three constructors, each passing straight to the base class.
 * Its one override wraps onLayoutChildren so that a layout pass hitting an out-of-range index
 * stops early, which can leave that pass's children incompletely laid out until the next one.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

public class LinearLayoutManagerWrap extends LinearLayoutManager {

    public LinearLayoutManagerWrap(Context context) {
        super(context);
    }

    public LinearLayoutManagerWrap(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public LinearLayoutManagerWrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Logs and swallows index errors during layout instead of crashing
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
        try{
            super.onLayoutChildren(recycler, state);
        }catch(IndexOutOfBoundsException e){
            // Only IndexOutOfBoundsException is caught; any other exception from the base layout
            // still propagates.
            XLog.error("LinearLayoutManagerWrap", e);
        }
    }
}
