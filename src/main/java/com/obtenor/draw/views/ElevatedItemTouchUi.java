/*
 * Raises a dragged RecyclerView item above every other child while the drag is active, and puts
 * its elevation back when the item is released. On Lollipop and later, onDraw records the item's
 * starting elevation in a view tag on the first active frame and lifts the item one unit above the
 * highest sibling. clearView reads that tag, restores the elevation, clears the tag and resets the
 * translation. On every API level, the drag offsets dX and dY are applied as view translation.
 */
package com.obtenor.draw.views;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchUIUtil;

import com.obtenor.draw.R;

/**
 * Default touch UI implementation that changes the elevation of the item whenever the item is
 * being dragged or moved.
 */
class ElevatedItemTouchUi implements ItemTouchUIUtil {

    /*package*/
    static final ItemTouchUIUtil instance = new ElevatedItemTouchUi();

    /**
     * Returns the highest elevation among the children other than the dragged item, or 0 when
     * there are none; for example, siblings at 2 and 4 give 4, so the dragged item is set to 5.
     */
    private static float maxElevation(RecyclerView recyclerView, View itemView) {
        final int childCount = recyclerView.getChildCount();
        float max = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = recyclerView.getChildAt(i);
            if (child == itemView) {
                continue;
            }
            final float elevation = ViewCompat.getElevation(child);
            if (elevation > max) {
                max = elevation;
            }
        }
        return max;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView,
                          View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isCurrentlyActive) {
                Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
                // The tag is null only on the first active frame of a drag; without this check, a
                // later frame would record the already raised elevation as the original.
                if (originalElevation == null) {
                    originalElevation = ViewCompat.getElevation(view);
                    final float newElevation = 1f + maxElevation(recyclerView, view);
                    ViewCompat.setElevation(view, newElevation);
                    view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }
        }

        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {

    }

    @Override
    public void onSelected(View view) {

    }

    @Override
    public void clearView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            // ViewCompat.getElevation returns a float, which was boxed to a Float when it was
            // stored, so only a Float tag is restored.
            if (tag != null && tag instanceof Float) {
                ViewCompat.setElevation(view, (Float) tag);
            }
            // Clearing the tag lets the next drag record a fresh starting elevation.
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
        }

        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
