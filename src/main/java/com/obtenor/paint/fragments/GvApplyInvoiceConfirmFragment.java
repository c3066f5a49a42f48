/*
 * Shows a read-only summary of invoice details and submits them when the user confirms. The
 * summary is built once in onCreateView from the package-private string fields, so those must be
 * assigned before the view is created. Submission calls gvApplyInvoices with the same fields plus
 * orderSn. A success code with a true result shows a success toast and sends the user dismiss
 * event; a success code with a false result shows the server message; any other code or an error
 * shows a network-error toast.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class GvApplyInvoiceConfirmFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private GetOrderListResult.ResultBean.ListBean orderInfo = null;

    /**
     * Package-private and empty until assigned; orderSn is submitted but not shown in the summary.
     */
    String invoiceTitle = "";
    String taxNumber = "";
    String consignee = "";
    String shippingAddress = "";
    String shippingMobile = "";
    String orderSn = "";

    public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
        this.orderInfo = orderInfo;
    }

    /**
     * Builds one summary line, for example the tax-number label, then ": ", then the value.
     */
    private String addInfo(int infoRes, String info) {
        return getResources().getString(infoRes) + ": " + info;
    }

    private void goBack(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * No observeOn is applied, so callbacks run on the thread the request emits on, which is why
     * every toast uses the UI-thread variant; the subscription is not kept or disposed here.
     */
    private void submitInvoice(View view) {
        mPanelUserManager.gvApplyInvoices(invoiceTitle,
                taxNumber, consignee, shippingAddress, shippingMobile, orderSn)
                .subscribe(new Observer<BooleanResult>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(BooleanResult result) {
                        XLog.dbg("apply invoice: " + PanelUserManager.gsonToString(result));
                        // The code is checked before the boolean: a bad code means the request
                        // failed, while a good code with false carries the server's reason in
                        // getMsg.
                        if (BaseResult.isSuccess(result.getCode())) {
                            if (result.isResult()) {
                                showTostOnUi(StringRes.apply_invoice_success);
                                mPanelUserManager.sendUserDismissEvent();
                            } else {
                                showTostOnUi(result.getMsg());
                            }
                        } else {
                            showTostOnUi(StringRes.network_error);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.error("apply invoice", e);
                        showTostOnUi(StringRes.network_error);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        // getPanelManager's result is dereferenced without a check; a missing user manager makes
        // this return no view.
        mPanelUserManager = mPanelManager.getPanelUserManager();
        if (mPanelUserManager == null) {
            return null;
        }
        mView = (ViewGroup) inflater.inflate(LayoutRes.apply_invoice_confirm, container, false);
        TextView tv = mView.findViewById(ViewIds.invoice_info);
        // Each line ends with a newline, so the text ends with a trailing blank line; later
        // changes to the fields do not update it.
        String info = getResources().getString(StringRes.confirm_invoice_info) + "\n";
        info += addInfo(StringRes.invoice_title, invoiceTitle) + "\n";
        info += addInfo(StringRes.tax_number, taxNumber) + "\n";
        info += addInfo(StringRes.consignee, consignee) + "\n";
        info += addInfo(StringRes.shipping_address, shippingAddress) + "\n";
        info += addInfo(StringRes.shipping_mobile, shippingMobile) + "\n";
        tv.setText(info);
        mView.findViewById(ViewIds.back).setOnClickListener(v -> {
            goBack(v);
        });

        mView.findViewById(ViewIds.confirm).setOnClickListener(v -> {
            submitInvoice(v);
        });
        return mView;
    }
}
