/*
 * Adapter that shows one text row per DeviceEntry, using its toString(). It keeps its own copy of
 * the list passed to setDevices and reports zero rows until the first call.
 */
package com.galvazo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenor.draw.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdpter extends BaseAdapter {
    private static class DeviceViewHolder {
        TextView ipText;
    }

    private Context context;
    private List<DeviceEntry> devices;

    public DeviceListAdpter(Context context) {
        this.context = context;
    }

    public void setDevices(ArrayList<DeviceEntry> devices) {
        if (null != devices) {
            // Because of the clone, later edits to the caller's list do not appear until
            // setDevices is called again. A null argument keeps the current rows and skips the
            // refresh.
            this.devices = (ArrayList<DeviceEntry>) devices.clone();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (null == devices)? 0 : devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a row and creates a holder only for new views; recycled views reuse the
        // TextView stored in their tag.
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.device_item, viewGroup, false);
            DeviceViewHolder holder = new DeviceViewHolder();
            holder.ipText = view.findViewById(R.id.device_ip);
            view.setTag(holder);
        }
        DeviceViewHolder holder = (DeviceViewHolder) view.getTag();
        holder.ipText.setText(devices.get(i).toString());
        return view;
    }
}
