/*
 * Shows a list of order records in a RecyclerView, one row each, with the package name, the price
 * with a currency suffix, the paid date, the order serial and an invoice button. The button's
 * label and enabled state follow the record's invoice status. The adapter reads the list given to
 * its constructor directly. Each view holder keeps the order id and record from its most recent
 * bind. A tap on the invoice button passes the adapter's current type string, that id and that
 * record to the registered listener, if there is one.
 */
package com.obtenor.paint.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderAdpater extends RecyclerView.Adapter<OrderAdpater.OrderViewHolder> {

    /**
     * Defaults to "month" and is read at tap time, so a setType call changes what later taps
     * report.
     */
    private String type = "month";
    private OrderAdpater.OnItemClickListener mOnItemClickListener = null;
    private PanelManager mPanelmanager;
    private Context mContext;
    /**
     * The constructor argument replaces this initial list, and getItemCount calls size() on it, so
     * a null list throws there.
     */
    private List<GetOrderListResult.ResultBean.ListBean> packages = new ArrayList<>();


    public OrderAdpater(Context context, PanelManager manager, List<GetOrderListResult.ResultBean.ListBean> orders){
        mPanelmanager = manager;
        mContext = context;
        packages = orders;
    }

    @Override
    public OrderAdpater.OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        LayoutInflater layoutinflater = LayoutInflater.from(mContext);
        View view = layoutinflater.inflate(LayoutRes.order_info_item, viewGroup, false);
        return new OrderAdpater.OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderAdpater.OrderViewHolder holder, int pos) {
        // Guards against a position past the end of the list; the holder is left as it was.
        if(pos >= getItemCount()){
            return;
        }
        GetOrderListResult.ResultBean.ListBean item = packages.get(pos);
        // A null entry skips binding, so a recycled holder keeps the text from its previous row.
        if(item == null){
            return;
        }
        holder.packageNameView.setText(item.getPackageName());
        // The amount is joined with the text of the yuan resource, so an amount of 30 shows as
        // "30" followed by that text.
        holder.priceView.setText(item.getPayableAmount() + mContext.getResources().getString(StringRes.yuan));
        // Stored so the click handler can report which order was tapped.
        holder.orderId = item.getId();
        // payTime is read as epoch milliseconds. A null or non-numeric value leaves the date
        // blank. The date is formatted in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String paidDate = "";
        try {
            paidDate = simpleDateFormat.format(new Date(Long.parseLong(item.getPayTime())));
        } catch (NumberFormatException e) {
            XLog.dbg("invalid pay time = " + item.getPayTime());
        }
        holder.paidDateView.setText(paidDate);
        holder.orderSnView.setText(item.getOrderSn());
        holder.orderItem = item;
        String invoiceStatus = item.getInvoiceStatus();
        // Comparing on the literal side keeps a null status from throwing. Only "unapplied"
        // enables the button; "applying", and every other value including null, disables it with
        // its own label.
        if("unapplied".equals(invoiceStatus)){
            holder.invoiceButton.setEnabled(true);
            holder.invoiceButton.setText(StringRes.apply_invoice);
        }else if("applying".equals(invoiceStatus)){
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(StringRes.applying_invoice);
        }else{
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(StringRes.applied_invoice);
        }
    }

    @Override
    public int getItemCount() {
        // Logs on every call, and RecyclerView calls this often.
        XLog.dbg("get order item count = " + packages.size());
        return packages.size();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView packageNameView;
        TextView priceView;
        TextView paidDateView;
        TextView orderSnView;
        Button invoiceButton;
        GetOrderListResult.ResultBean.ListBean orderItem;
        /**
         * Stays 0 until the holder is first bound.
         */
        int orderId = 0;

        public OrderViewHolder(View itemView) {
            super(itemView);
            orderSnView = itemView.findViewById(ViewIds.order_sn);
            packageNameView = (TextView) itemView.findViewById(ViewIds.package_name);
            priceView = (TextView) itemView.findViewById(ViewIds.price);
            paidDateView = itemView.findViewById(ViewIds.paid_date);
            invoiceButton = itemView.findViewById(ViewIds.invoice_status);
            // The listener is attached once per holder, but handleClick reads orderId and
            // orderItem at tap time, so it always reports the latest bind.
            invoiceButton.setOnClickListener(v -> handleClick(v));
        }

        private void handleClick(View v){
            if (mOnItemClickListener != null) {
                // The order id is passed in the listener's position parameter.
                mOnItemClickListener.onItemClick(getType(), orderId, orderItem);
            }
        }
    }



    public void setOnItemClickListener(OrderAdpater.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(String type, int position, GetOrderListResult.ResultBean.ListBean item);
    }
}
