/*
 * Runs the pro-upgrade payment screen. onCreateView requests a payment through
 * mPanelUserManager.payPro and shows the price converted from hundredths to yuan. It also renders
 * the code URL into a 100 by 100 QR bitmap off the main thread and polls checkPro once a second.
 * When checkPro returns true, the poll stops, mPanelManager.upgradeToPro runs and a pay-done event
 * is sent. The pay button passes the partner and prepay ids to sendWechatPay once data has
 * arrived. The callbacks share the bitmap and the poll's Disposable, and onDetach releases both.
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

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class PayProFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private String packageType = "month";
    private int packageId = 0;
    private String packageName = "";

    /**
     * Stays null until both the response code and the result report success; until then
     * onPayLocalClick returns without doing anything.
     */
    private PayProResult.ResultBean.DataBean wechatData = null;
    private ImageView mWechatQr = null;
    /**
     * Recycled before each rebuild and in onDestroy and onDetach.
     */
    private Bitmap mWechatQrBitmap = null;
    /**
     * Assigned in the poll's onSubscribe and cleared by stopCheckStatus.
     */
    private Disposable mCheckStatusDisposable = null;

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
     * Returns without popping when the fragment is detached.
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

        // A false return shows a toast; polling keeps running, so the user can still pay by
        // scanning the QR code.
        if (!PanelUserManager.sendWechatPay(wechatData.getPartnerId(),
                wechatData.getPrepayId())) {
            this.showTostOnUi(StringRes.wx_app_is_not_installed);
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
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
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // getActivity() is dereferenced directly, so this needs an attached fragment; the
        // application context is used later for string lookup.
        final Context context = getActivity().getApplicationContext();
        this.mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // With no user manager the view is null and no request is made.
        if (mPanelUserManager == null) {
            return null;
        }
        mView = (ViewGroup) inflater.inflate(LayoutRes.pay_pro, container,
                false);

        mView.findViewById(ViewIds.back)
                .setOnClickListener(this::onBackClick);

        final TextView priceView = mView.findViewById(ViewIds.price);

        this.mWechatQr = mView.findViewById(ViewIds.wechat_qr);

        XLog.dbg("pay id = " + getPackageId());

        mPanelUserManager.payPro().subscribe(new Observer<PayProResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(PayProResult chongzhiResult) {
                if (BaseResult.isSuccess(chongzhiResult.getCode())) {
                    PayProResult.ResultBean resultBean = chongzhiResult.getResult();

                    // Both the outer code and resultBean.isSuccess() must pass; otherwise the
                    // server message goes into the price view.
                    if (resultBean != null && resultBean.isSuccess()) {
                        final PayProResult.ResultBean.DataBean data = resultBean.getData();
                        wechatData = data;
                        final Resources resources = context.getResources();

                        // The price is divided by 100 as a float, so 1990 is shown as 19.9
                        // followed by the yuan string.
                        priceView.setText((float)data.getPrice() / 100 +
                                resources.getString(StringRes.yuan));
                        Utils.runInNewThread((thread) -> {
                            if (mWechatQrBitmap != null &&
                                    !mWechatQrBitmap.isRecycled()) {
                                mWechatQrBitmap.recycle();
                            }
                            // The bitmap is a fixed 100 by 100 pixels rather than a size taken
                            // from dimension resources.
                            mWechatQrBitmap = Utils.createQRCodeBitmap(data.getCodeUrl(),
                                    100,
                                    100,
                                    null, null, "1", Color.BLACK, Color.WHITE);
                            // The image view may only be touched on the UI thread, so the finished
                            // bitmap is posted there.
                            Utils.runInUIThread(showQr -> {
                                mWechatQr.setImageBitmap(mWechatQrBitmap);
                            });
                        });

                        Observable.interval(1L, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Observer<Long>() {
                                    @Override
                                    public void onSubscribe(Disposable disposable) {
                                        mCheckStatusDisposable = disposable;
                                    }

                                    @Override
                                    public void onNext(Long aLong) {
                                        // data is a final local captured from the success branch,
                                        // so it is null only if getData returned null. The poll
                                        // then disposes itself but leaves the field set; a later
                                        // stopCheckStatus sees it is already disposed and just
                                        // clears it.
                                        if (data == null) {
                                            if (mCheckStatusDisposable != null) {
                                                mCheckStatusDisposable.dispose();
                                            }
                                            return;
                                        }

                                        try {
                                            // Any exception from checkPro is logged and the next
                                            // tick tries again.
                                            if (mPanelUserManager.checkPro()) {
                                                stopCheckStatus();
                                                // The order matters: polling stops first so no
                                                // second tick repeats the upgrade, then the pro
                                                // upgrade runs, then the event is sent.
                                                mPanelManager.upgradeToPro();
                                                mPanelUserManager.sendPayDoneEvent();
                                            }
                                        } catch (Exception e) {
                                            XLog.error("get pro status", e);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // An interval error ends polling; nothing restarts it.
                                        XLog.error("check pay status", throwable);
                                        stopCheckStatus();
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    } else {
                        XLog.dbg("pay pro by wechat:" + chongzhiResult.getMsg());
                        priceView.setText(chongzhiResult.getMsg());
                    }
                } else {
                    XLog.dbg("get pro info by wechat:" + PanelUserManager.gsonToString(chongzhiResult));
                    // A failed response code puts the server message in the price view.
                    priceView.setText(chongzhiResult.getMsg());
                }
            }

            @Override
            public void onError(Throwable throwable) {
                XLog.error("pay pro by wechat", throwable);
                // A transport error shows a fixed message instead of a price.
                priceView.setText("服务器出错");
            }

            @Override
            public void onComplete() {

            }
        });

        // Taps that arrive before a successful response are dropped by the null check in
        // onPayLocalClick.
        mView.findViewById(ViewIds.pay_wechat_local).setOnClickListener(this::onPayLocalClick);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDetach repeats this guarded recycle, so the bitmap is released once, whichever runs
        // first.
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
        // Stopping the poll on detach keeps checkPro calls and upgrades from running after the
        // fragment has gone.
        stopCheckStatus();
    }
}
