/*
 * Displays a sequence of path segments, each a name followed by an icon that is hidden after the
 * last one. An item whose status is 1 is drawn in the pressed color. A tap moves that highlight to
 * the tapped name and then reports the position to the registered listener. The highlighted view
 * is tracked in selectedView, which binding and click handling share.
 */
package app.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ColorIds;
import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import java.util.List;

public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathViewHolder> {
    private List<PathItem> items;
    private OnItemClickListener listener = null;
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first holder is
     * created; binding relies on that order.
     */
    private Context context;

    public PathAdapter(List<PathItem> items) {
        this.items = items;

    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(LayoutIds.path_select_item, parent, false);
        return new PathViewHolder(view);
    }

    /**
     * The name view currently drawn in the pressed color. It is set when an item with status 1 is
     * bound and on each click, and the next click resets it to the normal color.
     */
    private View selectedView;
    @Override
    public void onBindViewHolder(PathViewHolder holder,final int position) {
        holder.nameView.setText(items.get(position).name);
        // Both branches set the color because a recycled holder may still carry the other state.
        if (1 == items.get(position).status) {
            holder.nameView.setTextColor(context.getResources().getColor(ColorIds.pressed_color));
            selectedView = holder.nameView;
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(ColorIds.normal_color));
        }

        // Hides the icon only after the last segment; with 3 items, only position 2 loses it.
        if (position == items.size() - 1) {
            holder.backIcon.setVisibility(View.GONE);
        } else {
            holder.backIcon.setVisibility(View.VISIBLE);
        }

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedView is itself a dir_name text view, and findViewById on a view matches
                // the view itself, so this yields the previously highlighted name.
                TextView selectedTextView = selectedView.findViewById(ViewIds.dir_name);
                selectedTextView.setTextColor(context.getResources().getColor(ColorIds.normal_color));
                // Only colors change here; the items' status fields stay the same, so a later
                // rebind draws the highlight from status again.
                holder.nameView.setTextColor(context.getResources().getColor(ColorIds.pressed_color));
                selectedView = holder.nameView;

                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * One segment: the label shown and a status, where 1 means highlighted.
     */
    public static class PathItem {
        public int status;
        public String name;
    }

    /**
     * Looks up the name text and the icon once for each inflated item view.
     */
    static class PathViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView backIcon;

        public PathViewHolder(View view) {
            super(view);
            backIcon = view.findViewById(ViewIds.image_back_to_parent);
            nameView = view.findViewById(ViewIds.dir_name);
        }
    }
}
