/*
 * Shows a list of ColorItem values as round color swatches in a RecyclerView. onCreateViewHolder
 * inflates the layout id given to the constructor, and the holder casts that layout's root to
 * SvgView. onBindViewHolder styles each swatch with NoteBaseActivity.Companion.activedPenView
 * using the item's color, then wires click and long click to the listener set through
 * setOnItemClickListener. Each callback gets the SvgView, the holder and the position. With no
 * listener set, a tap does nothing and a long press reports that it was not handled.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.activity.NoteBaseActivity;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.draw.views.SvgView;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

public class CircleColorAdapter extends RecyclerView.Adapter<CircleColorAdapter.ViewHolder>{
    /**
     * Holds the caller's list reference, so later changes to that list appear here once the
     * adapter is notified.
     */
    private List<ColorItem> colorItemList;
    private Context context;

    private int layoutId;

    /**
     * Uses the library's MultiItemTypeAdapter.OnItemClickListener type. It stays null until
     * setOnItemClickListener is called, and both handlers check for that.
     */
    protected MultiItemTypeAdapter.OnItemClickListener mOnItemClickListener;

    public CircleColorAdapter(Context context,int layoutId, List<ColorItem> data) {
        this.context = context;
        this.colorItemList = data;
        this.layoutId = layoutId;

    }

    @Override
    public int getItemCount() {
        return colorItemList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Out-of-range positions bind nothing and leave the recycled swatch as it was.
        if(position<0 || position>= colorItemList.size())
            return;

        final SvgView content = holder.content;

        final ColorItem item = colorItemList.get(position);
        NoteBaseActivity.Companion.activedPenView(context.getResources(), content, item.getColor());

        // Both lambdas capture the position at bind time, so it only matches the item if the row
        // is rebound after items move.
        content.setOnClickListener(v -> handleItemClick(content,holder,position,v));

        content.setOnLongClickListener(v -> handleItemLongClick(content,holder,position,v));
    }

    private void handleItemClick(SvgView svg, final ViewHolder holder, int position, View itemView){
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(svg, holder, position);
        }
    }

    private boolean handleItemLongClick(SvgView svg, final ViewHolder holder, int position, View itemView){
        if (mOnItemClickListener != null) {
            return mOnItemClickListener.onItemLongClick(svg, holder, position);
        }

        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Replaces the constructor's context with the RecyclerView's own, and binding reads
        // resources from it.
        context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(layoutId, parent, false);

        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        SvgView content;

        public ViewHolder(View itemView) {
            super(itemView);

            // The inflated layout's root must itself be an SvgView, or this cast throws
            // ClassCastException.
            content = (SvgView) itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int pos);
        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int pos);
    }

    public void setOnItemClickListener(MultiItemTypeAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
