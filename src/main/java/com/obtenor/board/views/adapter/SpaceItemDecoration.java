/*
 * Gives every item mSpace pixels above and below and none at the sides, so adjacent items end up 2
 * × mSpace apart, e.g. space 8 gives a 16-pixel gap.
 */
package com.obtenor.board.views.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.n_2 {
  int mSpace = 0;

  public SpaceItemDecoration(int space) {
    mSpace = space;
  }

  @Override
  public void getItemOffsets(
      @NonNull Rect outRect,
      @NonNull View view,
      @NonNull RecyclerView parent,
      @NonNull RecyclerView.y state) {
    super.getItemOffsets(outRect, view, parent, state);
    outRect.left = 0;
    outRect.right = 0;
    outRect.top = mSpace;
    outRect.bottom = mSpace;
  }
}
