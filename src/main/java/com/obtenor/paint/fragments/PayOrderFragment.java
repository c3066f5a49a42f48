/*
 * Shows a payment screen for one package. The caller sets the type, id and name first;
 * onCreateView then asks mPanelUserManager.getPayInfoByWechat for an order, fills in the name and
 * price, turns the returned code URL into a QR bitmap off the main thread, and starts polling the
 * order status once a second. When the poll sees "success" it stops itself and calls
 * sendPayDoneEvent. The pay button passes the partner and prepay ids to
 * PanelUserManager.sendWechatPay, but only once order data has arrived. The callbacks share
 * wechatData, orderData, the QR bitmap and the poll's Disposable, and onDetach recycles the bitmap
 * and stops the poll.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.paint.DimenRes;
import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PayOrderFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    /**
     * These defaults are sent to getPayInfoByWechat unless the setters run before onCreateView,
     * which reads them once for the request.
     */
    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";

    /**
     * Stays null until a successful response with a result, so pay taps before then do nothing.
     */
    private WXPlaceOrderResult.ResultBean.DataBean wechatData = null;
    /**
     * The poll skips every tick while this is null.
     */
    private WXPlaceOrderResult.ResultBean.DataBean.OrderDataBean orderData = null;
    private ImageView mWechatQr = null;
    /**
     * Recycled before each rebuild and again in onDestroy and onDetach, so only one QR bitmap is
     * held at a time.
     */
    private Bitmap mWechatQrBitmap = null;
    /**
     * Set by the poll's onSubscribe; a null value means no poll is running or it has already been
     * stopped.
     */
    private Disposable mCheckStatusDisposable = null;

    /**
     * This only takes effect if called before the view is created, because the request is sent
     * from onCreateView.
     */
    public void setPackageType(String type) {
        this.packageType = type;
    }

    public String getPackageType() {
        return this.packageType;
    }

    public void setPackageId(int id) {
        this.packageId = id;
    }

    public int getPackageId() {
        return this.packageId;
    }

    public void setPackageName(String name) {
        this.packageName = name;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * This is a no-op when the fragment is no longer attached to an activity.
     */
    private void onBackClick(View view) {
        if (getActivity() == null) {
            return;
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onPayLocalClick(View view) {
        if (wechatData == null) {
            return;
        }

        // A false return only shows a toast; the order and its status poll stay in place, so the
        // user can still pay by scanning the QR code.
        if (!PanelUserManager.sendWechatPay(wechatData.getPartnerId(), wechatData.getPrepayId())) {
            this.showTostOnUi(StringRes.wx_app_is_not_installed);
        }
    }

    /**
     * Clearing the field makes repeat calls from onNext, onError and onDetach harmless, because
     * later calls find null and return.
     */
    private void stopCheckStatus() {
        if (mCheckStatusDisposable != null) {
            if (!this.mCheckStatusDisposable.isDisposed()) {
                this.mCheckStatusDisposable.dispose();
            }
            this.mCheckStatusDisposable = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getActivity() is used without a check, so the fragment must be attached here. The
        // application context is kept for looking up resources inside the later callbacks.
        final Context context = getActivity().getApplicationContext();
        this.mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager the fragment has no view, and neither the request nor the buttons
        // get wired.
        if (mPanelUserManager == null) {
            return null;
        }
        mView = (ViewGroup) inflater.inflate(LayoutRes.pay_order, container,
                false);

        mView.findViewById(ViewIds.back)
                .setOnClickListener(this::onBackClick);

        final TextView packageNameView = (TextView) mView.findViewById(ViewIds.package_name);
        final TextView priceView = (TextView) mView.findViewById(ViewIds.price);

        this.mWechatQr = (ImageView) mView.findViewById(ViewIds.wechat_qr);

        XLog.dbg("pay id = " + getPackageId());

        // Results are delivered on the main thread so the callbacks can set the text views
        // directly.
        mPanelUserManager.getPayInfoByWechat(getPackageType(),
                getPackageId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<WXPlaceOrderResult>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(WXPlaceOrderResult chongzhiResult) {
                        // There are three outcomes: a success code with a result fills the screen,
                        // a success code with a null result shows the server message, and any
                        // other code shows a fixed failure string.
                        if (BaseResult.isSuccess(chongzhiResult.getCode())) {
                            if (chongzhiResult.getResult() != null) {
                                final Resources resources = context.getResources();
                                wechatData = chongzhiResult.getResult().getData();
                                orderData = wechatData.getOrderData();
                                packageNameView.setText(getPackageName());
                                // The server price is shown as-is, with the yuan string appended
                                // and no scaling. The pro flow is different: it divides by 100.
                                priceView.setText(chongzhiResult.getResult().getData().getPrice()
                                        + resources.getString(StringRes.yuan));
                                // The QR code is built off the main thread. Any earlier bitmap is
                                // recycled first, so a repeated response does not leave the old
                                // bitmap alive. The size comes from dimension resources.
                                Utils.runInNewThread((thread) -> {
                                    if (mWechatQrBitmap != null &&
                                            !mWechatQrBitmap.isRecycled()) {
                                        mWechatQrBitmap.recycle();
                                    }
                                    mWechatQrBitmap = Utils.createQRCodeBitmap(wechatData.getCodeUrl(),
                                            resources.getDimensionPixelOffset(DimenRes.wechat_login_qr_width),
                                            resources.getDimensionPixelOffset(DimenRes.wechat_login_qr_height),
                                            null, null, "1", Color.BLACK, Color.WHITE);
                                    // setImageBitmap has to run on the UI thread, so it is posted
                                    // back after the bitmap is built.
                                    Utils.runInUIThread(showQr -> {
                                        mWechatQr.setImageBitmap(mWechatQrBitmap);
                                    });
                                });

                                // This poll starts as soon as the order arrives. Its ticks run off
                                // the main thread, and each one makes a direct getOrderStatus call
                                // that can throw IOException.
                                Observable.interval(1L, TimeUnit.SECONDS)
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(new Observer<Long>() {
                                            @Override
                                            public void onSubscribe(Disposable disposable) {
                                                mCheckStatusDisposable = disposable;
                                            }

                                            @Override
                                            public void onNext(Long aLong) {
                                                if (orderData == null) {
                                                    return;
                                                }

                                                try {
                                                    // Only the exact result "success" ends the poll. Any
                                                    // other result, or an IOException, leaves it ticking
                                                    // for the next second.
                                                    if ("success".equals(mPanelUserManager.getOrderStatus(orderData.getOrderNo()).getResult())) {
                                                        // The poll is stopped before the event is sent, so
                                                        // later ticks cannot send the pay-done event twice.
                                                        stopCheckStatus();
                                                        mPanelUserManager.sendPayDoneEvent();
                                                    }
                                                } catch (IOException e) {
                                                    // Catching the failure here keeps one failed status
                                                    // request from ending the poll.
                                                    XLog.error("get order status", e);
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                // An error from the interval itself ends polling for
                                                // good; nothing restarts it.
                                                XLog.error("check order status", throwable);
                                                stopCheckStatus();
                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });

                            } else {
                                XLog.dbg("get pay info by wechat:" + chongzhiResult.getMsg());
                                // With a success code but no result, the server message replaces
                                // the package name and the price is cleared.
                                packageNameView.setText(chongzhiResult.getMsg());
                                priceView.setText("");
                            }
                        } else {
                            XLog.dbg("get pay info by wechat:" + PanelUserManager.gsonToString(chongzhiResult));
                            packageNameView.setText(StringRes.failed_to_get_wechat_pay_info);
                            priceView.setText("");
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        XLog.error("get pay info by wechat", throwable);
                        packageNameView.setText(StringRes.failed_to_get_wechat_pay_info);
                        priceView.setText("");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // The pay button is wired after the request starts, and taps that arrive before the
        // response are ignored by the null check in onPayLocalClick.
        mView.findViewById(ViewIds.pay_wechat_local).setOnClickListener(this::onPayLocalClick);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same recycle check also runs in onDetach, so the bitmap is released by whichever
        // callback comes first, and the second sees null.
        if (mWechatQrBitmap != null &&
                !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mWechatQrBitmap != null &&
                !mWechatQrBitmap.isRecycled()) {
            mWechatQrBitmap.recycle();
        }
        mWechatQrBitmap = null;
        // Stopping the poll here keeps ticks from querying order status and sending events after
        // the fragment is gone.
        stopCheckStatus();
    }
}
