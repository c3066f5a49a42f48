/*
 * Shows a list of ShapeData as SvgView vector drawables, with the item at activePosition drawn
 * activated. Clicks on a shape are passed to the OnItemClickListener with the position captured at
 * bind time. setActivePosition only stores the index. The highlight changes when rows are next
 * bound, so the caller must trigger a refresh.
 */
package com.obtenor.draw.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.views.SvgView;

import java.util.List;

public class ShapeAdapter extends RecyclerView.Adapter<ShapeAdapter.ShapeHolder>{
    private Context context;
    private int activePosition = 0;
    static class ShapeHolder extends RecyclerView.ViewHolder {
        SvgView shapeView;
        public ShapeHolder(View itemView)
        {
            super(itemView);
            shapeView = itemView.findViewById(R.id.shape_view);
        }
    }

    public static class ShapeData{
        /**
         * Drawable resource passed to setVectorDrawable. shapeType is not read by this adapter.
         */
        public int shapeId;
        public int shapeType;
    }

    private List<ShapeData> list;
    private OnItemClickListener listener = null;
    private View view;

    public ShapeAdapter(Context context,List<ShapeData> list)
    {
        this.list = list;
        this.context = context;
    }

    private void dispatchItemClick(int i,View view)
    {
        listener.onItemClick(view,i);
    }
    public int getActivePosition() {
        return activePosition;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ShapeHolder shapeHolder, int i) {
        // Activation is cleared first because holders are reused. Without it, a holder that showed
        // the active shape would stay highlighted at another position.
        shapeHolder.shapeView.setActivated(false);
        shapeHolder.shapeView.setVectorDrawable(list.get(i).shapeId);
        if(i == activePosition)
            shapeHolder.shapeView.setActivated(true);
        // The lambda captures i. The reported position is the one from the last bind, so it can go
        // stale if items move without a rebind.
        shapeHolder.shapeView.setOnClickListener(view -> dispatchItemClick(i,view));
    }

    @Override
    public ShapeHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.shape_item,viewGroup,false);
        return new ShapeHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
