/*
 * Subclasses supply item ids and build their holders; the base counts items, maps positions to ids
 * and stamps each bound holder with its id. setItemList swaps the list and refreshes every row.
 */
package com.obtenor.draw.file.dragView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The base of the draggable lists' adapters: a RecyclerView adapter over mItemList whose ids come
 * from getUniqueItemId, and a ViewHolder that finds its grab handle and hands clicks and long
 * clicks to onItemClicked/onItemLongClicked. Dragging by the handle (or on a long press) is the
 * list view's work; no list in the app drags.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mItemList;

    public abstract long getUniqueItemId(int position);

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come only from getUniqueItemId, so it must return the same id for the same item.
        return getUniqueItemId(position);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A subclass that overrides this must call super, or mItemId goes stale on reused holders.
        holder.mItemId = getUniqueItemId(position);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public final View mGrabView;
        public long mItemId;

        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View grab = itemView.findViewById(handleResId);
            // When the item has no view with handleResId, the whole item serves as the grab view.
            mGrabView = grab != null ? grab : itemView;
            itemView.setOnClickListener(this::onItemClicked);
            itemView.setOnLongClickListener(this::onItemLongClicked);
        }

        public void onItemClicked(View view) {
        }

        /**
         * Returns false by default, so the long click is not consumed.
         */
        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
