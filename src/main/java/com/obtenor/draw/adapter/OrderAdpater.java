/*
 * Binds order records to rows inflated from user_order_item, showing order number, a trimmed
 * description, payable amount with the yuan suffix, paid date and an invoice button. The button's
 * text and enabled state come from the record's invoice status. Each holder registers its click
 * handler once, and a tap calls the listener with the adapter's current type string, the record id
 * and the record. Because the handler reads those values from fields that every bind overwrites, a
 * tap always refers to the record bound most recently.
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
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderAdpater extends RecyclerView.Adapter<OrderAdpater.OrderViewHolder> {
    private PanelManager mPanelmanager;
    private Context mContext;
    private String type = "month";

    private OnItemClickListener mOnItemClickListener = null;

    /**
     * Replaced by the caller's list in the constructor, so the adapter shows that list itself.
     */
    private List<GetOrderListResult.ResultBean.ListBean> packages = new ArrayList<>();

    public OrderAdpater(Context context, PanelManager panelManager, List<GetOrderListResult.ResultBean.ListBean> data) {
        this.mPanelmanager =  panelManager;
        this.mContext = context;
        this.packages = data;
    }

    @Override
    public int getItemCount() {
        // Logs on every call, including the bounds check inside onBindViewHolder.
        XLog.dbg("get order item count = " + packages.size());
        return packages.size();
    }
    public String getType(){
        return this.type;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.mOnItemClickListener = l;
    }

    public interface OnItemClickListener {
        void onItemClick(String type, int packageId, GetOrderListResult.ResultBean.ListBean listBean);
    }

    public void setType(String type){
        this.type = type;
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, final int index) {

        // Only the upper bound is checked.
        if(index >= getItemCount())
            return;

        final GetOrderListResult.ResultBean.ListBean item = this.packages.get(index);
        // A null record returns before any view is set, so the recycled row keeps what an earlier
        // bind put there.
        if(item == null)
            return;

        String itemDesc = null;
        // Drops the first two characters of the description; a null description leaves itemDesc
        // null, a shorter one gives "".
        if(item.getOrderDesc()!=null)
            itemDesc = item.getOrderDesc().length() >= 2 ? item.getOrderDesc().substring(2) : "";

        // Concatenating with "" turns a null itemDesc into the text "null".
        holder.packageNameView.setText("" + itemDesc);

        // For example, a payable amount of 30 shows as "30" followed by the yuan string resource.
        holder.priceView.setText(item.getPayableAmount() + mContext.getResources().getString(R.string.yuan));
        // Stores the record id, not the adapter position, and the invoice click sends it as
        // packageId.
        holder.position = item.getId();

        // payTime must be a decimal epoch-millisecond string; anything else leaves the date blank.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String paidDate = "";
        try {
            // A null payTime also makes Long.parseLong throw NumberFormatException, so it too
            // gives a blank date.
            paidDate = formatter.format(new Date(Long.parseLong(item.getPayTime())));
        } catch (NumberFormatException e) {
            XLog.dbg("invalid pay time = " + item.getPayTime());
        }

        holder.paidDateView.setText(paidDate);
        holder.orderSnView.setText(item.getOrderSn());

        holder.listBean = item;

        String invoiceStatus = item.getInvoiceStatus();
        // Only "unapplied" enables the button. "applying" disables it with the applying text, and
        // any other value, null included, disables it with the applied text.
        if("unapplied".equals(invoiceStatus)){
            holder.invoiceButton.setEnabled(true);
            holder.invoiceButton.setText(R.string.apply_invoice);
        }else if("applying".equals(invoiceStatus)){
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applying_invoice);
        }else{
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applied_invoice);
        }
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's.
        View v = LayoutInflater.from(mContext).inflate(R.layout.user_order_item, parent, false);
        return new OrderViewHolder(v);
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView orderSnView;
        TextView packageNameView;
        TextView priceView;
        TextView paidDateView;
        Button invoiceButton;

        /**
         * Holds the bound record id; it is 0 until the first bind.
         */
        int position = 0;

        GetOrderListResult.ResultBean.ListBean listBean;

        public OrderViewHolder(View v) {
            super(v);

            orderSnView = v.findViewById(R.id.order_sn);
            packageNameView = v.findViewById(R.id.package_name);
            priceView = v.findViewById(R.id.price);
            paidDateView = v.findViewById(R.id.paid_date);

            invoiceButton = v.findViewById(R.id.invoice_status);

            // Registered once per holder. It reads position and listBean when tapped, so it
            // follows whichever record is bound now.
            invoiceButton.setOnClickListener(v1 -> handleInvoiceClick(v1));
        }

        private void handleInvoiceClick(View v){
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getType(), position, listBean);
            }
        }
    }
}
