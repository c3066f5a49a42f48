/*
 * Activates a paid package with a serial key tied to this device's MAC address. On view creation
 * it reads the MAC from the wired or wireless interface, depending on PaintView.isAccelerate. If
 * that read fails or Utils.isValidMac rejects the address, it stops with an error label. Otherwise
 * a key field enables the activate button, and a click sends the key, the MAC and the device model
 * to PanelUserManager.buyBySn, which maps the numeric reply to a toast. Package type, id and name
 * are plain get/set properties that the view code never reads.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.SocketException;

public class GvPayOrderFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";
    private String orderNo = "";
    private ImageView mWechatQr = null;
    private Bitmap mWechatQrBitmap = null;
    private Disposable mCheckStatusDisposable = null;
    private String sn = "";

    /**
     * A detached fragment has no activity and so no back stack to pop, which makes the click a
     * no-op.
     */
    private void goBack(View view) {
        if (getActivity() == null) {
            return;
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void showErro(TextView packageName, TextView price) {
        packageName.setText(StringRes.failed_to_get_wechat_pay_info);
        price.setText("");
    }

    /**
     * The field is cleared after disposal, so a second call, such as one from a later onDetach,
     * does nothing.
     */
    private void stopCheckStatus() {
        if (mCheckStatusDisposable != null) {
            if (!mCheckStatusDisposable.isDisposed()) {
                mCheckStatusDisposable.dispose();
            }
            mCheckStatusDisposable = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Returning null yields no view at all, so none of the listeners below are attached.
        if (mPanelUserManager == null) {
            return null;
        }
        mView = (ViewGroup)inflater.inflate(LayoutRes.gv_pay_order, container, false);
        mView.findViewById(ViewIds.back).setOnClickListener(this::goBack);
        TextView tvPackageName = (TextView)mView.findViewById(ViewIds.package_name);
        TextView tvPrice = (TextView)mView.findViewById(ViewIds.price);
        mWechatQr = (ImageView)mView.findViewById(ViewIds.wechat_qr);
        String mac = null;
        try {
            // The interface chosen here decides which MAC identifies the device to the server,
            // either eth0 in accelerate mode or wlan0 otherwise.
            if (PaintView.isAccelerate()) {
                mac = Utils.getMacAdress(context, "eth0");
            } else {
                mac = Utils.getMacAdress(context, "wlan0");
            }
        } catch (SocketException e) {
            // The package-name label doubles as the error line and the price is blanked. Returning
            // here leaves the key field and activate button unwired, so no activation request can
            // be sent.
            tvPackageName.setText(StringRes.failed_to_get_mac);
            tvPrice.setText("");
            return mView;
        }
        XLog.dbg("mac: " + mac);
        // A MAC that was read but fails validation gets the same error screen and early return as
        // a read failure.
        if (!Utils.isValidMac(mac)) {
            tvPackageName.setText(StringRes.failed_to_get_mac);
            tvPrice.setText("");
            return mView;
        }
        Button button = (Button)mView.findViewById(ViewIds.active);
        EditText etKey = (EditText)mView.findViewById(ViewIds.et_key);
        // The anonymous listener needs an effectively final copy, because mac is reassigned inside
        // the try block.
        String finalMac = mac;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is read from the field at click time. The chain has no observeOn, so the
                // handlers below only log and report through showTostOnUi.
                mPanelUserManager.buyBySn(etKey.getText().toString(), finalMac, android.os.Build.MODEL).subscribe(new Observer<LongResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(LongResult gvPayResult) {
                        XLog.dbg("buy by sn: " + PanelUserManager.gsonToString(gvPayResult));
                        // The server code must be a success before the result is read. The long
                        // result is cast to int: 0 activates and dismisses the user UI, and 1, 2
                        // and 3 each map to their own message. For example, a result of 3 shows
                        // the already-used text. Any other value shows nothing.
                        if (BaseResult.isSuccess(gvPayResult.getCode())) {
                            int r = (int)gvPayResult.getResult();
                            switch (r) {
                                case 0:
                                    showTostOnUi(StringRes.gv_active_success);
                                    mPanelUserManager.sendUserDismissEvent();
                                    break;
                                case 1:
                                    showTostOnUi(StringRes.gv_active_sn_or_mac_error);
                                    break;
                                case 2:
                                    showTostOnUi(StringRes.gv_active_invalid_sn);
                                    break;
                                case 3:
                                    showTostOnUi(StringRes.gv_active_alread_used);
                                    break;
                            }
                        } else {
                            // A non-success code shows a generic error whatever the result value
                            // is.
                            showTostOnUi(StringRes.gv_active_error);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Request errors are only logged, so the user sees no message.
                        XLog.error("buy by sn", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        });
        // The button starts disabled and is only enabled by the watcher below once the key field
        // holds text.
        button.setEnabled(false);
        etKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text, including spaces only, enables the button. Clearing the
                // field disables it again.
                sn = editable.toString();
                if (sn.isEmpty()) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        });
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both onDestroy and onDetach run this cleanup. The isRecycled check and the nulling make
        // whichever runs second skip the recycle.
        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mWechatQrBitmap != null && !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
        stopCheckStatus();
    }

    public String getPackageType() {
        return packageType;
    }

    public int getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
