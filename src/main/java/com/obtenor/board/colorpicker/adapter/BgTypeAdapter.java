/*
 * Fills a RecyclerView with NoteBackgroundView previews, one per BgTypeItem, and marks one row as
 * selected. Every row is drawn with the single adapter-wide color from setBgColor, while each item
 * is handed to its view separately. The row whose index equals activePosition gets its layout
 * selected. Clicks are forwarded to the listener from setOnItemClickListener, which decides what
 * follows.
 */
package com.obtenor.board.colorpicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.board.R;
import com.obtenor.board.colorpicker.model.BgTypeItem;
import com.obtenor.board.views.NoteBackgroundView;

import java.util.ArrayList;
import java.util.List;

public class BgTypeAdapter extends RecyclerView.Adapter<BgTypeAdapter.BgTypeViewHolder> {

    /**
     * Null until setOnItemClickListener is called; clicks are ignored while it is null.
     */
    protected OnItemClickListener mOnItemClickListener;

    private Context mContext;
    /**
     * Index of the selected row; changing it does not refresh rows, so the new state shows only
     * once rows are rebound.
     */
    private int activePosition = 0;
    private int bgcolor;
    private List<BgTypeItem> bgTypeItems = new ArrayList<>();

    public int getActivePosition() {
        return activePosition;
    }

    public int getBgColor() {
        return bgcolor;
    }

    @Override
    public int getItemCount() {
        return bgTypeItems.size();
    }

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
    }

    public void setBgColor(int bgColor) {
        this.bgcolor = bgColor;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }


    /**
     * Keeps the caller's list itself, so later edits to that list change what the adapter shows.
     */
    public BgTypeAdapter(Context context, int layoutResID, List<BgTypeItem> data) {
        mContext = context;
        bgTypeItems = data;
    }

    @Override
    public void onBindViewHolder(final BgTypeViewHolder holder, int position) {
        if (position >= getItemCount()) return;

        // The listener is set before the null-item check, so even a null entry's row still reports
        // clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // Reads the position at click time rather than the bound one, so the callback
                    // gets the row's current index after items move; it can be
                    // RecyclerView.NO_POSITION (-1) while the row is being removed.
                    int position = holder.getAdapterPosition();
                    mOnItemClickListener.onItemClick(view, holder, position);
                }
            }
        });

        BgTypeItem typeItem = bgTypeItems.get(position);

        if (typeItem == null) {
            return;
        }

        // Both the preview and the view's own background take the adapter-wide bgcolor, not a
        // color from the item.
        holder.backgroundView.setBgTypeItem(typeItem);
        holder.backgroundView.setColor(bgcolor);

        holder.backgroundView.setBackgroundColor(bgcolor);

        RelativeLayout colorItemLayout = (RelativeLayout) holder.itemView.findViewById(R.id.bg_type_item_layout);

        // Selected is set explicitly both ways because recycled rows keep the state from their
        // previous position.
        if(colorItemLayout != null){
            if (activePosition == position) {
                colorItemLayout.setSelected(true);
            } else {
                colorItemLayout.setSelected(false);

            }
        }
    }

    @Override
    public BgTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BgTypeViewHolder(LayoutInflater.from(mContext).inflate(R.layout.bg_type_item, parent, false));
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, RecyclerView.ViewHolder holder, int position);
    }

    class BgTypeViewHolder extends RecyclerView.ViewHolder {

        NoteBackgroundView backgroundView;

        public BgTypeViewHolder(View view) {
            super(view);
            // Looked up once per holder so binds can reuse it; null if the inflated layout has no
            // bg_type_view.
            backgroundView = (NoteBackgroundView) view.findViewById(R.id.bg_type_view);


        }
    }
}
