/*
 * Shows the invoice details collected by the previous screen and submits them when the user
 * confirms. The package-private string fields are filled in directly by the creating fragment
 * before it is shown. onCreateView builds the summary text from those fields, and the confirm
 * button sends them with orderSn through PanelUserManager.applyInvoices. The resulting
 * subscription is kept in mDisposables and cleared in onDestroyView.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class ApplyInvoiceConfirmFragment extends BaseFragment {
  private ViewGroup mView = null;
  private PanelManager mPanelManager = null;
  private PanelUserManager mPanelUserManager = null;
  private GetOrderListResult.ResultBean.ListBean orderInfo = null;
  /**
   * Holds the applyInvoices subscription so onDestroyView can dispose it and a late result is
   * dropped.
   */
  private final CompositeDisposable mDisposables = new CompositeDisposable();
  public ApplyInvoiceConfirmFragment() {
  }

  /**
   * Assigned by ApplyInvoiceFragment before this fragment is shown; they stay empty strings
   * otherwise.
   */
  String invoiceTitle = "";
  String taxNumber = "";
  String consignee = "";
  String shippingAddress ="";
  String shippingMobile = "";

  String orderSn = "";


  /**
   * Returns to the previous screen.
   */
  private void goBack(View v) {
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /**
   * Builds one "label: value" line from a string resource. Example: a tax_number label of "Tax
   * number" and value "123" give "Tax number: 123".
   */
  private String addInfo(int key, String value) {
    String label = getResources().getString(key);
    return label + ": " + value;
  }
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    Context appContext = getActivity().getApplicationContext();

    mPanelManager = getPanelManager();
    mPanelUserManager = mPanelManager.getPanelUserManager();
    // With no user manager there is no view, and neither the summary nor the buttons are set up.
    if (mPanelUserManager == null) {
      return null;
    }

    mView = (ViewGroup)inflater.inflate(LayoutRes.apply_invoice_confirm, container, false);
    TextView tv = mView.findViewById(ViewIds.invoice_info);
    // A heading line, then five label/value lines, each ending in a newline.
    String text = getResources().getString(StringRes.confirm_invoice_info);
    text += "\n";
    text += addInfo(StringRes.invoice_title, invoiceTitle);
    text += "\n";
    text += addInfo(StringRes.tax_number, taxNumber);
    text += "\n";
    text += addInfo(StringRes.consignee, consignee);
    text += "\n";
    text += addInfo(StringRes.shipping_address, shippingAddress);
    text += "\n";
    text += addInfo(StringRes.shipping_mobile, shippingMobile);
    text += "\n";

    tv.setText(text);
    mView.findViewById(ViewIds.back).setOnClickListener(v -> {
      goBack(v);
    });

    mView.findViewById(ViewIds.confirm).setOnClickListener(v -> {
      submitInvoice(v);
    });

    return mView;
  }

  private void submitInvoice(View v) {
    // Sends exactly the values shown on screen together with orderSn.
    mPanelUserManager.applyInvoices(invoiceTitle, taxNumber, consignee,
        shippingAddress, shippingMobile, orderSn)
        .subscribe(new Observer<BooleanResult>() {
      @Override
      public void onSubscribe(Disposable d) {
        mDisposables.add(d);
      }

      @Override
      public void onNext(BooleanResult booleanResult) {
        XLog.dbg("apply invoice: " + PanelUserManager.gsonToString(booleanResult));
        // The code is checked first. Only a success code with a true result counts as applied; a
        // success code with a false result shows the server's message.
        if (BaseResult.isSuccess(booleanResult.getCode())) {
          if (booleanResult.isResult()) {
            showTostOnUi(StringRes.apply_invoice_success);
            // After a successful apply, the user screen is dismissed through the user manager's
            // event.
            mPanelUserManager.sendUserDismissEvent();
          } else {
            showTostOnUi(booleanResult.getMsg());
          }
        } else {
          // A non-success code is reported like a network failure.
          showTostOnUi(getResources().getString(StringRes.network_error));
        }
      }

      @Override
      public void onError(Throwable e) {
        XLog.error("apply invoice", e);
        // Transport errors show the same network-error toast as a failed code.
        showTostOnUi(getResources().getString(StringRes.network_error));
      }

      @Override
      public void onComplete() {

      }
    });

  }

  @Override
  public void onDestroyView() {
    // clear() disposes the pending request before the view goes away and leaves the container
    // usable.
    mDisposables.clear();
    super.onDestroyView();
  }

  /**
   * orderInfo is only stored here; the submit path uses orderSn instead.
   */
  public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
    return orderInfo;
  }

  public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
    this.orderInfo = orderInfo;
  }
}
