/*
 * Shows a read-only summary of invoice details and submits them as an invoice application on
 * confirm. InvoiceInfoFragment fills in the fields directly before this fragment is shown, and
 * onCreateView only formats them into the info text. Confirm calls PanelUserManager.applyInvoices
 * with those values and the order number, and the subscription is held in a CompositeDisposable
 * that onDestroyView clears.
 */
package app.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

// Invoice confirm fragment
public class InvoiceConfirmFragment extends PanelFragment {
    // root view
    private ViewGroup rootView = null;

    // draw panel manager
    private PanelManager panelManager2 = null;

    // user manager
    private PanelUserManager panelUserManager = null;
    /**
     * Holds the apply subscription, so clearing it in onDestroyView cancels a request still
     * pending when the view goes away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    // user input
    String invoiceTitle = "";
    /**
     * Package-private so the creating fragment can assign them before the transaction; they are
     * used as given, with no validation here.
     */
    String taxNumber = "";
    String consignee = "";
    String shippingAddress = "";
    String shippingMobile = "";
    String orderSn = "";

    // build one "label: value" information line
    private String addInfo(int resId, String name) {
        Resources resources = getResources();
        // For example, a label resource reading "Tax number" and the value "123" yield "Tax
        // number: 123".
        return resources.getString(resId) + ": " + name;
    }

    // fragment on create view
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        this.panelManager2 = getPanelManager();
        // setPanelManager must have been called first, since getPanelUserManager is called on the
        // result without a null check; a missing user manager means no view is returned at all.
        this.panelUserManager = this.panelManager2.getPanelUserManager();
        if (this.panelUserManager == null) return null;

        // get root view
        rootView = (ViewGroup)inflater.inflate(R.layout.order_apply_invoice_confirm, container, false);

        // add information
        TextView invoiceInfoView = (TextView) rootView.findViewById(R.id.invoice_info);
        // A heading line, then one label: value line per field, each ending in a newline, so the
        // text ends with a trailing line break.
        String info = getResources().getString(R.string.confirm_invoice_info) + "\n";
        info = info + addInfo(R.string.invoice_title, this.invoiceTitle) + "\n";
        info = info + addInfo(R.string.tax_number, this.taxNumber) + "\n";
        info = info + addInfo(R.string.consignee, this.consignee) + "\n";
        info = info + addInfo(R.string.shipping_address, this.shippingAddress) + "\n";
        info = info + addInfo(R.string.shipping_mobile, this.shippingMobile) + "\n";
        invoiceInfoView.setText(info);

        // back
        rootView.findViewById(R.id.back).setOnClickListener(view -> onBackClick(view));

        // confirm
        rootView.findViewById(R.id.confirm).setOnClickListener(view -> onConfirmClick(view));

        return rootView;
    }

    // back button on pressed
    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // confirm button on pressed
    private void onConfirmClick(View view) {
        // apply for invoice
        panelUserManager.applyInvoices(invoiceTitle, taxNumber, consignee, shippingAddress, shippingMobile, orderSn)
                .subscribe(new Observer<BooleanResult>() {
                    // No observeOn is applied, so these callbacks may run off the main thread,
                    // which is why they use showTostOnUi.
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BooleanResult result) {
                        XLog.dbg("apply invoice: " + PanelUserManager.gsonToString(result));
                        // The result is checked at two levels: a non-success code is shown as a
                        // network error, a success code with a false result shows the server
                        // message, and only both passing shows success and sends the dismiss
                        // event.
                        if (BaseResult.isSuccess(result.getCode())) {
                            if (result.isResult()) {
                                showTostOnUi(R.string.apply_invoice_success);
                                panelUserManager.sendUserDismissEvent();
                            } else {
                                showTostOnUi(result.getMsg());
                            }
                        } else {
                            showTostOnUi(getResources().getString(R.string.network_error));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.error("apply invoice", e);
                        showTostOnUi(getResources().getString(R.string.network_error));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }
}
