/*
 * Builds the rows of a tab list from TabItem objects, each showing the tab's icon and title. The
 * row at selectedIndex gets the pressed background, the selected icon state and the pressed text
 * color; every other row gets the normal ones. The selection is read only in getView, so after
 * setSelectedIndex the owner has to refresh the list before the change shows.
 */
package app.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.filepicker.tab.TabItem;
import app.resources2.ColorIds;
import app.resources2.Drawables;
import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import java.util.List;

public class TabAdapter extends BaseAdapter {

    private Context context;
    private List<TabItem> tabs;

    /**
     * -1 matches no position, so no tab is highlighted until an index is set.
     */
    private int selectedIndex = -1;

    public TabAdapter(Context context, int layoutId, List<TabItem> datas, int inner) {
        this.context = context;
        this.tabs = datas;
    }

    /**
     * Only stores the index and does not redraw; the caller must refresh the list for the
     * highlight to move.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return this.tabs.size();
    }

    @Override
    public Object getItem(int position) {
        return this.tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TabViewHolder viewHolder = null;
        // Inflates the row and caches its two child views only when no recycled row is given;
        // otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(LayoutIds.layout_selector_tab, parent, false);
            viewHolder = new TabViewHolder();
            viewHolder.iconView = convertView.findViewById(ViewIds.image_file_tab);
            viewHolder.titleView = convertView.findViewById(ViewIds.text_file_tab);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TabViewHolder) convertView.getTag();
        }

        viewHolder.iconView.setImageResource(tabs.get(position).getIconResId());
        viewHolder.titleView.setText(tabs.get(position).getTitle());

        // Each branch sets all three attributes, since a recycled row may still show the other
        // state.
        if (selectedIndex == position) {
            convertView.setBackgroundResource(Drawables.navigation__bg_pressed);
            viewHolder.iconView.setSelected(true);
            viewHolder.titleView.setTextColor(context.getResources().getColor(ColorIds.pressed_color));
        } else {
            convertView.setBackgroundResource(Drawables.navigation__bg_normal);
            viewHolder.iconView.setSelected(false);
            viewHolder.titleView.setTextColor(context.getResources().getColor(ColorIds.normal_color));
        }


        return convertView;
    }

    /**
     * Caches the icon and title views of one tab row.
     */
    public static class TabViewHolder {
        ImageView iconView;
        TextView titleView;
    }
}
