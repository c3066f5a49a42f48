/*
 * A ListView-style BaseAdapter that shows PackageInfo2 items in the package_item layout, with no
 * click handling. getView inflates a row only when no recycled view is passed in. It caches the
 * row's views in a MyViewHolder stored as the view's tag, and a recycled row gets its holder back
 * from that tag instead of finding views again.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obtenor.draw.R;

import app.ui.PackageInfo2;

import java.util.List;

public class PackageListAdapter extends BaseAdapter {
    private List<PackageInfo2> list;
    private Context context;

    public PackageListAdapter(Context context, List<PackageInfo2> list){
        this.context = context;
        this.list = list;
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.package_item, parent, false);

            holder = new MyViewHolder();
            holder.name = convertView.findViewById(R.id.package_name);
            holder.description = convertView.findViewById(R.id.package_description);
            holder.price = convertView.findViewById(R.id.package_price);
            // The buy button is found and cached but given no listener here.
            holder.buy = convertView.findViewById(R.id.buy);
            convertView.setTag(holder);
        }else{
            holder = (MyViewHolder) convertView.getTag();
        }

        holder.name.setText(list.get(position).getName());
        holder.description.setText(list.get(position).getDescription());
        // Shows the price without the yuan suffix that the RecyclerView package adapter appends.
        holder.price.setText(list.get(position).getPrice());

        return convertView;
    }

    public static class MyViewHolder{
        TextView name ;
        TextView description;
        TextView price;
        Button buy;
    }
}
