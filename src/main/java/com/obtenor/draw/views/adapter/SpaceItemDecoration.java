/*
 * Gives each RecyclerView item mSpace pixels above and below and none at the sides.
 */
package com.obtenor.draw.views.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    int mSpace;
    public SpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        // The super call is made, but all four offsets are then set here. With mSpace 8, two
        // neighbouring items end up 16 px apart, and the first and last items keep 8 px at the
        // list edges.
        super.getItemOffsets(rect, view, parent, state);
        rect.left = 0;
        rect.right = 0;
        rect.top = mSpace;
        rect.bottom = mSpace;
    }
}
