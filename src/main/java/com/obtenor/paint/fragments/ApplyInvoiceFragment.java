/*
 * Collects five invoice fields, checks that none is empty, and opens a confirmation screen
 * carrying the values. checkInfo reads the fields in a fixed order and stops at the first empty
 * one with a "label cannot be empty" toast. goToConfirm then picks the Gv or the plain confirm
 * fragment based on UserSettingsFragment.isGoodView(). It copies the values and the order sn into
 * that fragment and pushes it onto the back stack. setOrderInfo must be called before the user
 * confirms.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.GetOrderListResult;

public class ApplyInvoiceFragment extends BaseFragment {
  private ViewGroup mView = null;
  private PanelManager mPanelManager = null;
  private PanelUserManager mPanelUserManager = null;
  private GetOrderListResult.ResultBean.ListBean orderInfo = null;
  public ApplyInvoiceFragment() {
  }

  /**
   * Copies of the EditText contents, refreshed by each checkInfo call and handed to the confirm
   * screen.
   */
  private String invoiceTitle = "";
  private String taxNumber = "";
  private String consignee = "";
  private String shippingAddress ="";
  private String shippingMobile = "";

  /**
   * Bound in onCreateView; checkInfo needs them, so it may only run once the view exists.
   */
  EditText etInvoiceTitle = null;
  EditText etTaxNumber = null;
  EditText etConsignee = null;
  EditText etShippingAddress = null;
  EditText etShippingMobile = null;


  /**
   * Each field is read and saved before it is checked, so a failed check leaves the earlier fields
   * updated. isEmpty does not trim, so text made only of spaces passes.
   */
  private boolean checkInfo() {
    invoiceTitle = etInvoiceTitle.getText().toString();
    if (invoiceTitle.isEmpty()) {
      showEmptyHint(StringRes.invoice_title);
      return false;
    }

    taxNumber = etTaxNumber.getText().toString();
    if (taxNumber.isEmpty()) {
      showEmptyHint(StringRes.tax_number);
      return false;
    }

    consignee = etConsignee.getText().toString();
    if (consignee.isEmpty()) {
      showEmptyHint(StringRes.consignee);
      return false;
    }

    shippingAddress = etShippingAddress.getText().toString();
    if (shippingAddress.isEmpty()) {
      showEmptyHint(StringRes.shipping_address);
      return false;
    }

    shippingMobile = etShippingMobile.getText().toString();
    if (shippingMobile.isEmpty()) {
      showEmptyHint(StringRes.shipping_mobile);
      return false;
    }
    return true;
  }
  /**
   * Returns to the previous screen.
   */
  private void goBack(View v) {
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /**
   * Nothing is opened unless all five fields are non-empty.
   */
  private void goToConfirm(View v) {
    if (!checkInfo()) {
      return;
    }
    // Both branches copy the same fields; only the confirmation fragment class differs.
    if (UserSettingsFragment.isGoodView()) {
        GvApplyInvoiceConfirmFragment gvApplyInvoiceConfirmFragment = new GvApplyInvoiceConfirmFragment();
        gvApplyInvoiceConfirmFragment.setPanelManager(mPanelManager);
        gvApplyInvoiceConfirmFragment.invoiceTitle = invoiceTitle;
        gvApplyInvoiceConfirmFragment.taxNumber = taxNumber;
        gvApplyInvoiceConfirmFragment.consignee = consignee;
        gvApplyInvoiceConfirmFragment.shippingAddress = shippingAddress;
        gvApplyInvoiceConfirmFragment.shippingMobile = shippingMobile;
        // getOrderInfo() is dereferenced without a null check, so setOrderInfo must have supplied
        // an order before confirm is tapped.
        gvApplyInvoiceConfirmFragment.orderSn = getOrderInfo().getOrderSn();
        // The confirm screen is pushed with animation and added to the back stack, so its back
        // button returns here.
        transformFragment(getActivity().getSupportFragmentManager(), gvApplyInvoiceConfirmFragment, 0, true);
    }else {
        ApplyInvoiceConfirmFragment confirmFragment = new ApplyInvoiceConfirmFragment();
        confirmFragment.setPanelManager(mPanelManager);
        confirmFragment.invoiceTitle = invoiceTitle;
        confirmFragment.taxNumber = taxNumber;
        confirmFragment.consignee = consignee;
        confirmFragment.shippingAddress = shippingAddress;
        confirmFragment.shippingMobile = shippingMobile;

        confirmFragment.orderSn = getOrderInfo().getOrderSn();
        transformFragment(getActivity().getSupportFragmentManager(), confirmFragment, 0, true);
    }
  }

  /**
   * Joins the field label and the cannot_be_empty text with a space, and posts the toast to the UI
   * thread.
   */
  private void showEmptyHint(int itemRes) {
    Resources resources = getResources();
    String s = resources.getString(itemRes);
    s += " ";
    s+= resources.getString(StringRes.cannot_be_empty);

    showTostOnUi(s);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    Context appContext = getActivity().getApplicationContext();

    mPanelManager = getPanelManager();
    mPanelUserManager = mPanelManager.getPanelUserManager();
    // Without a user manager no view is returned, so the field lookups and click handlers are
    // never set up.
    if (mPanelUserManager == null) {
      return null;
    }

    mView = (ViewGroup)inflater.inflate(LayoutRes.apply_invoice, container, false);
    etInvoiceTitle = (EditText) mView.findViewById(ViewIds.invoice_title);
    etTaxNumber = (EditText) mView.findViewById(ViewIds.tax_number);
    etConsignee = (EditText) mView.findViewById(ViewIds.consignee);
    etShippingAddress = (EditText) mView.findViewById(ViewIds.shipping_address);
    etShippingMobile = (EditText) mView.findViewById(ViewIds.mobile);

    mView.findViewById(ViewIds.back).setOnClickListener(v -> {
      goBack(v);
    });

    mView.findViewById(ViewIds.confirm).setOnClickListener(v -> {
      goToConfirm(v);
    });

    return mView;
  }

  public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
    return orderInfo;
  }

  public void setOrderInfo(GetOrderListResult.ResultBean.ListBean orderInfo) {
    this.orderInfo = orderInfo;
  }
}
