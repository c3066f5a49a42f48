/*
 * Shows a list of path strings, one per row. Each row view and its holder are reused, so inflation
 * and the view lookup happen only once per row view. The list is kept by reference, so later
 * changes to it appear once the owner tells the adapter to refresh.
 */
package app.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private List<String> paths;

    public HistoryAdapter(Context context, int layoutId, List<String> path) {
        this.context = context;
        this.paths = path;
    }


    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A null view means there is no recycled row, so a new one is inflated and its holder is
        // stored as the tag; otherwise the holder is read back from the tag and only the text is
        // replaced.
        HistoryViewHolder mHoder = null;
        // 将列表项的布局文件转换为View类型的布局对象
        if (view == null) {
            // 加载XML布局文件
            view = LayoutInflater.from(context).inflate(LayoutIds.history_listview_item, viewGroup, false);
            mHoder = new HistoryViewHolder();
            mHoder.pathView = view.findViewById(ViewIds.historyDiritem);
            view.setTag(mHoder);
        } else {
            mHoder = (HistoryViewHolder) view.getTag();
        }
        mHoder.pathView.setText(paths.get(i));
        return view;
    }



    /**
     * Caches the path text view of one row so getView skips findViewById on reuse.
     */
    public static class HistoryViewHolder {
        TextView pathView;
    }

}
