/*
 * Shows a row of path names from PathData entries, each inflated from path_select_item. An entry
 * whose selector equals SELECTOR_W has its name view activated, and every entry except the last
 * shows the back image. Tapping a name calls the listener with the tapped view and the index
 * captured at bind time. The view field records the name view last activated during binding or
 * last tapped.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;

import java.util.List;

public class PathNavigationAdapter extends RecyclerView.Adapter<PathNavigationAdapter.PathViewHolder> {

    /**
     * Set both when a selected entry is bound and when any name is tapped; the later of the two
     * wins.
     */
    private View view;

    private Context context;

    private List<PathData> list;

    private OnItemClickListener listener = null;

    static class PathViewHolder extends RecyclerView.ViewHolder{

        TextView nameView;
        ImageView backImage;

        public PathViewHolder(View itemView) {
            super(itemView);
            backImage = itemView.findViewById(R.id.image_back_to_parent);
            nameView = itemView.findViewById(R.id.dir_name);
        }
    }

    public PathNavigationAdapter(List<PathData> list){
        // Keeps the caller's list reference, which must be non-null since getItemCount reads its
        // size.
        this.list = list;
    }

    private void handleItemClick(PathViewHolder holder, int position, View v){
        view = holder.nameView;
        if(listener!=null){
            listener.onItemClick(v, position);
        }
    }

    @Override
    public int getItemCount(){
        return this.list.size();
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.listener = l;
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int index);
    }

    @Override
    public void onBindViewHolder(PathViewHolder holder, final int index){

        holder.nameView.setText(this.list.get(index).path);

        // Only selector value SELECTOR_W activates the name; any other value clears the activation
        // on the recycled view.
        if(PathData.SELECTOR_W==this.list.get(index).selector){
            holder.nameView.setActivated(true);
            view=holder.nameView;
        }else{
            holder.nameView.setActivated(false);
        }

        // For a list of three, rows 0 and 1 show the back image and row 2 hides it.
        if(index == this.list.size() - 1){
            holder.backImage.setVisibility(View.GONE);
        }else{
            holder.backImage.setVisibility(View.VISIBLE);
        }

        // The index is captured at bind time, so it stays correct only if the row is rebound after
        // the list changes.
        holder.nameView.setOnClickListener(v -> handleItemClick(holder,index, v));

    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Taken from the parent, since the constructor receives no context.
        this.context = parent.getContext();

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);

        View v = layoutInflater.inflate(R.layout.path_select_item, parent, false);

        PathViewHolder holder = new PathViewHolder(v);

        return holder;
    }

    public static class PathData{

        public static final int SELECTOR_W = 1;

        public String path;

        public int selector;
    }
}
