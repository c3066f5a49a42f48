/*
 * Linear layout manager that forwards every constructor to LinearLayoutManager and overrides only
 * onLayoutChildren. There, an IndexOutOfBoundsException raised during layout is logged through
 * XLog and swallowed.
 */
package com.obtenor.board.views.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.utils.XLog;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
  public WrapContentLinearLayoutManager(Context context) {
    super(context);
  }

  @Override
  public void onLayoutChildren(RecyclerView.t recycler, RecyclerView.y state) {
    // Only IndexOutOfBoundsException is caught; any other exception from the layout pass still
    // propagates.
    try {
      super.onLayoutChildren(recycler, state);
    } catch (IndexOutOfBoundsException e) {
      XLog.error("Linear IndexOutOfBoundsException", e);
    }
  }

  public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
}
