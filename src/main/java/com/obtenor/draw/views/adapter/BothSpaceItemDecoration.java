/*
 * Gives every RecyclerView item the same inset on all four sides.
 */
package com.obtenor.draw.views.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BothSpaceItemDecoration extends RecyclerView.ItemDecoration {

    int mSpace;

    public BothSpaceItemDecoration(int space) {
        super();
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbouring items each add their own inset, so a space of 8 leaves 16 between items and
        // 8 at the list edges.
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace;
        outRect.top = mSpace;
    }
}
