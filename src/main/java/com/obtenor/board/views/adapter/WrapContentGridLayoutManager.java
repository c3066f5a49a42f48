/*
 * Grid layout manager that passes each constructor straight to GridLayoutManager and changes only
 * onLayoutChildren. There, an IndexOutOfBoundsException thrown during layout is logged through
 * XLog instead of propagating.
 */
package com.obtenor.board.views.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

public class WrapContentGridLayoutManager extends GridLayoutManager {
  public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void onLayoutChildren(RecyclerView.t recycler, RecyclerView.y state) {
    // Only IndexOutOfBoundsException is caught; any other exception from the layout pass still
    // propagates to the caller.
    try {
      super.onLayoutChildren(recycler, state);
    } catch (IndexOutOfBoundsException e) {
      XLog.error("Grid IndexOutOfBoundsException", e);
    }
  }

  public WrapContentGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
    super(context, spanCount, orientation, reverseLayout);
  }
}
