/*
 * Shows MaterialInfo entries as RecyclerView rows with the title, the path as the description, and
 * the code followed by a currency suffix. Each view holder keeps the item from its most recent
 * bind and that item's size value. A tap anywhere on the row sends the adapter's type string, the
 * stored size value and the item to the registered listener, if there is one. The list given to
 * the constructor is used as is.
 */
package com.obtenor.paint.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.material.MaterialInfo;
import com.obtenor.paint.utils.XLog;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter  extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {

    /**
     * Defaults to "month" and is sent with every tap, so setType affects taps made after it.
     */
    private String type = "month";
    private PackageAdapter.OnItemClickListener mOnItemClickListener = null;
    private PanelManager mPanelmanager;
    private Context mContext;
    private List<MaterialInfo> packages = new ArrayList<>();


    public PackageAdapter(Context context, PanelManager manager, List<MaterialInfo> data){
        mPanelmanager = manager;
        mContext = context;
        packages = data;
    }

    @Override
    public PackageAdapter.PackageViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        LayoutInflater layoutinflater = LayoutInflater.from(mContext);
        View view = layoutinflater.inflate(LayoutRes.package_info_item, viewGroup, false);
        return new PackageAdapter.PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageAdapter.PackageViewHolder holder, int pos) {
        // A position past the end of the list leaves the holder unchanged.
        if(pos >= getItemCount()){
            return;
        }
        MaterialInfo item = packages.get(pos);
        // A null entry skips binding, so a recycled holder keeps its old text.
        if(item == null){
            return;
        }
        holder.nameView.setText(item.getTitle());
        holder.descriptionView.setText(item.getPath());
        // The price text is getCode() followed by the yuan resource text, so a code of 12 shows as
        // "12" plus that text.
        holder.priceView.setText(item.getCode() + mContext.getResources().getString(StringRes.yuan));
        // The item's size, not the adapter position, is what the listener later receives as its
        // position argument.
        holder.position = item.getSize();
        holder.item = item;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get item count = " + packages.size());
        return packages.size();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    class PackageViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView descriptionView;
        TextView priceView;
        MaterialInfo item;
        /**
         * Stays 0 until the first bind.
         */
        int position = 0;

        public PackageViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(ViewIds.name);
            descriptionView = (TextView) itemView.findViewById(ViewIds.description);
            priceView = (TextView) itemView.findViewById(ViewIds.price);
            // The whole row is clickable, not a single child view.
            itemView.setOnClickListener(v -> handleClick(v));
        }

        private void handleClick(View v){
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getType(), position, item);
            }
        }
    }



    public void setOnItemClickListener(PackageAdapter.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(String type, int position, MaterialInfo item);
    }
}
