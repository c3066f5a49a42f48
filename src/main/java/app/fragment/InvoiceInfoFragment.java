/*
 * Collects invoice title, tax number, consignee, shipping address and shipping mobile for an order
 * and, once none of them is empty, opens InvoiceConfirmFragment with those values. The order comes
 * in through setOrderInfo before confirm is pressed, and only its order number is passed on.
 * checkInfo copies each input into its field in a fixed order and stops at the first empty one
 * with a hint toast.
 */
package app.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.GetOrderListResult;

// invoice information fragment
public class InvoiceInfoFragment extends PanelFragment {
    // root view
    private ViewGroup rootView = null;

    // draw panel manager
    private PanelManager panelManager3 = null;

    // user manager
    private PanelUserManager panelUserManager = null;

    // order information
    private GetOrderListResult.ResultBean.ListBean orderInfo = null;

    // user input
    private String invoiceTitle = "";
    private String taxNumber = "";
    private String consignee = "";
    private String shippingAddress = "";
    private String shippingMobile = "";

    // edit text
    EditText invoiceTitleInput = null;
    EditText taxNumberInput = null;
    EditText consigneeInput = null;
    EditText shippingAddressInput = null;
    EditText mobileInput = null;

    // set order information
    public void setOrderInfo(GetOrderListResult.ResultBean.ListBean order) {
        // Must be set before confirm is pressed, since onConfirmClick reads the order number from
        // it without a null check.
        this.orderInfo = order;
    }

    // get order information
    public GetOrderListResult.ResultBean.ListBean getOrderInfo() {
        return this.orderInfo;
    }

    // fragment on create view
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        this.panelManager3 = getPanelManager();
        this.panelUserManager = this.panelManager3.getPanelUserManager();
        // Without a user manager the fragment returns no view, so none of the inputs or buttons
        // exist.
        if (this.panelUserManager == null) return null;

        // get content view
        rootView = (ViewGroup)inflater.inflate(R.layout.order_apply_invoice, container, false);

        // get view
        this.invoiceTitleInput = (EditText) rootView.findViewById(R.id.invoice_title);
        this.taxNumberInput = (EditText) rootView.findViewById(R.id.tax_number);
        this.consigneeInput = (EditText) rootView.findViewById(R.id.consignee);
        this.shippingAddressInput = (EditText) rootView.findViewById(R.id.shipping_address);
        this.mobileInput = (EditText) rootView.findViewById(R.id.mobile);

        // back
        rootView.findViewById(R.id.back).setOnClickListener(view -> onBackClick(view));

        // confirm
        rootView.findViewById(R.id.confirm).setOnClickListener(view -> onConfirmClick(view));

        return rootView;
    }

    // back button on clicked
    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // confirm button on clicked
    private void onConfirmClick(View view) {
        // check information
        if (checkInfo() == false) {
            return;
        }

        // confirm fragment
        InvoiceConfirmFragment fragment = new InvoiceConfirmFragment();
        // Values reach the confirm screen by assigning its package-private fields; that screen
        // replaces the package_content container and is added to the back stack, so back returns
        // here with the inputs intact.
        fragment.setPanelManager(this.panelManager3);
        fragment.invoiceTitle = this.invoiceTitle;
        fragment.taxNumber = this.taxNumber;
        fragment.consignee = this.consignee;
        fragment.shippingAddress = this.shippingAddress;
        fragment.shippingMobile = this.shippingMobile;
        fragment.orderSn = getOrderInfo().getOrderSn();
        replaceFragment(getActivity().getSupportFragmentManager(), fragment, 0, R.id.package_content, true);
    }

    // show empty string warning
    private void showEmptyHint(int resId) {
        Resources resources = getResources();
        // The field label and the shared cannot-be-empty text are joined by a single space.
        showTostOnUi(resources.getString(resId) + " " + resources.getString(R.string.cannot_be_empty));
    }

    // check user input information
    private boolean checkInfo() {
        // invoice title
        this.invoiceTitle = this.invoiceTitleInput.getText().toString();
        // Only emptiness is checked, so whitespace-only input passes; fields after the first empty
        // one keep the values from any earlier call.
        if (this.invoiceTitle.isEmpty()) {
            showEmptyHint(R.string.invoice_title);
            return false;
        }

        // tax number
        this.taxNumber = this.taxNumberInput.getText().toString();
        if (this.taxNumber.isEmpty()) {
            showEmptyHint(R.string.tax_number);
            return false;
        }

        // consignee
        this.consignee = this.consigneeInput.getText().toString();
        if (this.consignee.isEmpty()) {
            showEmptyHint(R.string.consignee);
            return false;
        }

        // shipping address
        this.shippingAddress = this.shippingAddressInput.getText().toString();
        if (this.shippingAddress.isEmpty()) {
            showEmptyHint(R.string.shipping_address);
            return false;
        }

        // shipping mobile
        this.shippingMobile = this.mobileInput.getText().toString();
        if (this.shippingMobile.isEmpty()) {
            showEmptyHint(R.string.shipping_mobile);
            return false;
        }

        return true;
    }
}
