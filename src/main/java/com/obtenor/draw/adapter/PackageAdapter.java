/*
 * Binds PackageInfo2 items to rows inflated from package_item, showing name, description and price
 * with the yuan suffix. Each bind gives the row's buy button a new click listener that captures
 * that item. A tap calls the listener with the package's own type and id plus the item. The
 * adapter's type field, "month" unless setType changes it, is only returned by getType and is not
 * used in the click.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.XLog;

import app.ui.PackageInfo2;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {
    private PanelManager mPanelmanager;
    private Context mContext;
    private String type = "month";

    private OnItemClickListener mOnItemClickListener = null;

    private List<PackageInfo2> packages = new ArrayList<>();

    public PackageAdapter(Context context, PanelManager panelManager, List<PackageInfo2> data) {
        this.mPanelmanager =  panelManager;
        this.mContext = context;
        // Keeps the caller's list reference, so changes made to it by the caller appear after
        // notifying the adapter.
        this.packages = data;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get item count = " + packages.size());
        return packages.size();
    }
    public String getType(){
        return this.type;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.mOnItemClickListener = l;
    }

    public interface OnItemClickListener {
        void onItemClick(String type, int packageId, PackageInfo2 packageInfo);
    }

    public void setType(String type){
        this.type = type;
    }

    private void handleItemClick(PackageInfo2 packageInfo, View v){
        if (mOnItemClickListener != null) {
            // Sends the package's own getType(), not this adapter's type field.
            mOnItemClickListener.onItemClick(packageInfo.getType(), packageInfo.getId(), packageInfo);
        }
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, final int index) {

        // Only the upper bound is checked.
        if(index >= getItemCount())
            return;

        final PackageInfo2 item = this.packages.get(index);
        // A null item returns before anything is set, so the recycled row keeps its earlier text
        // and button listener.
        if(item == null)
            return;

        holder.nameView.setText(item.getName());
        holder.descriptionView.setText(item.getDescription());
        // Price text is the package price followed by the yuan string resource.
        holder.priceView.setText(item.getPrice() + mContext.getResources().getString(R.string.yuan));
        holder.packageId = item.getId();
        holder.packageItem = item;

        // Set on every bind, replacing the previous listener, so the recycled button always
        // reports the item bound last.
        holder.buyButton.setOnClickListener(v -> handleItemClick(item,v));
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.package_item, parent, false);
        return new PackageViewHolder(v);
    }

    class PackageViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView descriptionView;
        TextView priceView;
        Button buyButton;

        /**
         * Holds the bound package id; it is 0 until the first bind.
         */
        int packageId = 0;

        PackageInfo2 packageItem;

        public PackageViewHolder(View v) {
            super(v);

            nameView = v.findViewById(R.id.package_name);
            descriptionView = v.findViewById(R.id.package_description);
            priceView = v.findViewById(R.id.package_price);

            buyButton = v.findViewById(R.id.buy);
        }
    }

}
