/*
 * Binds a list of order entries to RecyclerView rows inflated from mobile_user_order_item, writing
 * the package name, price, paid date and order number as label-plus-value text. Each row's invoice
 * button is enabled only for the "unapplied" invoice status. onBindViewHolder stores the entry and
 * its id on the holder. The holder's button handler later passes those, together with the fixed
 * type string, to whatever OrderItemClickListener was set.
 */
package app.ui.list;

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

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderViewHolder> {
    private Context context;

    /**
     * Starts as "month" and nothing in this class changes it; getType hands it to the click
     * listener.
     */
    private  String type = "month";
    private OrderItemClickListener itemClickListener = null;
    private List<GetOrderListResult.ResultBean.ListBean> orders = new ArrayList<>();

    /**
     * Keeps the caller's list object itself rather than a copy, so later edits by the caller are
     * what getItemCount and onBindViewHolder see.
     */
    public OrderListAdapter(Context context, PanelManager pm,
                            List<GetOrderListResult.ResultBean.ListBean> dataList) {
        this.context = context;
        orders = dataList;
    }

    /**
     * While no listener is set, or after passing null, button clicks are ignored.
     */
    public void setItemClickListener(OrderItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OrderItemClickListener {
        void onItemClick(String type, int position, GetOrderListResult.ResultBean.ListBean order);
    }

    @Override
    public int getItemCount() {
        // Logs on every call.
        XLog.dbg("get order item count = " + orders.size());
        return orders.size();
    }

    public String getType() { return type; }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        if (position >= getItemCount()) return;

        GetOrderListResult.ResultBean.ListBean item = orders.get(position);
        // A null entry returns before any setText, so a recycled holder keeps the text and order
        // from its previous binding.
        if (item == null) return;


        // the package name is the order description without its first two characters
        String packageName = null;
        if (item.getOrderDesc() != null) {
            // A description shorter than two characters shows as empty; "ABPro" shows as
            // "Pro". A null description prints as "null" through string concatenation.
            packageName = item.getOrderDesc().length() >= 2 ? item.getOrderDesc().substring(2) : "";
        }
        holder.packageNameView.setText(context.getResources().getString(R.string.package_name) +
                "：" + packageName);
        holder.priceView.setText(context.getResources().getString(R.string.price) + "：" +
                item.getPayableAmount() + context.getResources().getString(R.string.yuan));
        // The holder's position field receives the order id, not the adapter position, and this is
        // the value the listener receives as its position argument.
        holder.position = item.getId();
        // payTime must be a decimal millisecond count; null or non-numeric text leaves the
        // date blank.
        String paidDate = "";
        // The pattern is applied in the device's default time zone, so the same millisecond count
        // can print as different dates. For example, "0" is 1970-01-01 in UTC but 1969-12-31 west
        // of it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            paidDate = format.format(new Date(Long.parseLong(item.getPayTime())));
        } catch (NumberFormatException e) {
            XLog.dbg("invalid pay time = " + item.getPayTime());
        }
        holder.paidDateView.setText(context.getResources().getString(R.string.paid_date) +
                "：" + paidDate);
        holder.orderSnView.setText(context.getResources().getString(R.string.order_sn) + "：" + item.getOrderSn());
        holder.order = item;
        String status = item.getInvoiceStatus();

        // Comparing from the literal side means a null status does not throw. It falls into the
        // last branch like any unrecognised text, which shows the applied label on a disabled
        // button.
        if ("unapplied".equals(status)) {
            holder.invoiceButton.setEnabled(true);
            holder.invoiceButton.setText(R.string.apply_invoice);
        } else if ("applying".equals(status)) {
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applying_invoice);
        } else {
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applied_invoice);
        }
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.mobile_user_order_item, parent, false);
        return new OrderViewHolder(view);
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView orderSnView;
        TextView packageNameView;
        TextView priceView;
        TextView paidDateView;
        Button invoiceButton;

        GetOrderListResult.ResultBean.ListBean order;
        /**
         * Stays 0 until the first bind stores the order id here.
         */
        int position = 0;

        public OrderViewHolder(View itemView) {
            super(itemView);

            orderSnView = itemView.findViewById(R.id.order_sn);
            packageNameView = itemView.findViewById(R.id.package_name);
            priceView = itemView.findViewById(R.id.price);
            paidDateView = itemView.findViewById(R.id.paid_date);
            invoiceButton = itemView.findViewById(R.id.invoice_status);

            // The handler is set once per holder and reads position and order at click time, so it
            // reports whatever the latest bind stored.
            invoiceButton.setOnClickListener(v-> onItemClicked(v));
        }

        private void onItemClicked(View view) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(getType(), position, order);
        }
    }
}
