/*
 * Binds a list of PackageInfo2 entries to RecyclerView rows inflated from mobile_package_item,
 * showing name, description and price as label-plus-value text. Each bind attaches a new
 * buy-button handler. That handler passes the entry's type, its id and the entry itself through
 * dispatchItemClick to the listener, if one is set.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.PackageInfo2;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.XLog;

import java.util.ArrayList;
import java.util.List;

public class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.PackageViewHolder> {
    private Context mContext;
    private List<PackageInfo2> mDatas = new ArrayList<>();

    private PackageItemClickListener itemClickListener = null;

    /**
     * Stores the caller's list object, not a copy, so later changes to it show up in the counts
     * and bindings.
     */
    public PackageListAdapter(Context c, PanelManager pm, List<PackageInfo2> data) {
        mContext = c;
        mDatas = data;
    }


    /**
     * The id is passed where the listener expects a position, and with no listener set the click
     * is dropped.
     */
    private void dispatchItemClick(PackageInfo2 item, View v) {
        if (itemClickListener != null)
            itemClickListener.onItemClick(item.getType(), item.getId(), item);
    }

    public void setType(String type) {}

    @Override
    public int getItemCount() {
        XLog.dbg("get item count = " + mDatas.size());
        return mDatas.size();
    }

    public interface PackageItemClickListener {
        void onItemClick(String type, int position, PackageInfo2 item);
    }

    public void setItemClickListener(PackageItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        if (position >= getItemCount()) return;

        PackageInfo2 item = mDatas.get(position);
        // A null entry leaves the holder's previous text and button handler in place.
        if (item == null) return;

        holder.nameView.setText(mContext.getResources().getString(R.string.package_name) + "：" + item.getName());
        holder.descriptionView.setText(mContext.getResources().getString(R.string.package_description) + "：" + item.getDescription());
        holder.priceView.setText(mContext.getResources().getString(R.string.price) + "：" + item.getPrice() + mContext.getResources().getString(R.string.yuan));
        holder.position = item.getId();
        holder.packageInfo = item;

        // Replacing the handler on each bind makes a recycled row's button dispatch the entry it
        // currently shows, since the lambda captures this bind's item rather than reading holder
        // fields.
        holder.buyButton.setOnClickListener(v->{
            dispatchItemClick(item, v);
        });
    }


    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.mobile_package_item, parent, false);
        return new PackageViewHolder(view);
    }


    class PackageViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView descriptionView;
        TextView priceView;
        Button buyButton;

        int position;
        PackageInfo2 packageInfo;

        public PackageViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.package_name);
            descriptionView = itemView.findViewById(R.id.package_description);
            priceView = itemView.findViewById(R.id.package_price);
            buyButton = itemView.findViewById(R.id.buy);
        }
    }
}
