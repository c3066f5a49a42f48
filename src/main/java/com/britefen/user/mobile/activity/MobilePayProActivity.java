/*
 * Shows a price and a payment QR code for upgrading to pro, then polls until the upgrade is
 * confirmed. onCreate starts requestPayPro on a worker thread. Its response fills dataBean, then
 * sets the price text and QR bitmap on the UI thread, and starts a one-second interval that calls
 * checkPro. When checkPro returns true, polling is disposed, the panel is upgraded and the
 * activity finishes. dataBean also feeds the local pay button, and onDestroy recycles the bitmap
 * and stops the polling.
 */
package com.britefen.user.mobile.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.concurrent.TimeUnit;

public class MobilePayProActivity extends BaseActivity {
    private PanelManager panelManager = null;
    private PanelUserManager userManager = null;
    private int payId = 0;
    private String packageName = "";
    /**
     * Payment data from the last successful payPro response. It stays null until then, which makes
     * the local pay button do nothing.
     */
    private PayProResult.ResultBean.DataBean dataBean = null;

    private TextView priceView;
    private ImageView qrImageView = null;
    private Bitmap qrBitmap = null;
    /**
     * Handle for the status polling. It is set in the interval observer's onSubscribe and cleared
     * by disposeStatusCheck.
     */
    private io.reactivex.disposables.Disposable statusDisposable = null;

    // Not getPackageName, which would hide the app's own package from the framework.
    public String getPayPackageName() {
        return packageName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_pay_upgrade);

        panelManager = getPanelManager();
        userManager = panelManager.getPanelUserManager();
        if (userManager == null) {
            return;
        }

        priceView = (TextView)findViewById(R.id.price);
        qrImageView = (ImageView) findViewById(R.id.wechat_qr);
        int payId = getPayId();
        XLog.dbg("pay id = " + payId);

        findViewById(R.id.back).setOnClickListener((View v) -> onBackClicked(v));

        // requestPayPro subscribes on this worker thread, so every view update inside its observer
        // is posted back with runInUIThread.
        Utils.runInNewThread((final Object object) -> startPayInfoLoad(object));

        View upgradeButton = findViewById(R.id.pay_wechat_local);
        upgradeButton.setOnClickListener((View v) -> onWechatPayClicked(v));
    }

    private void startPayInfoLoad(Object object) throws Exception {
        requestPayPro();
    }

    private void onWechatPayClicked(View view) {
        if (dataBean != null) {
            // Hands the partner and prepay ids of the current order to sendWechatPay; a false
            // return is reported as the app not being installed.
            boolean sendWechatPayReqIsOk = PanelUserManager.sendWechatPay(dataBean.getPartnerId(), dataBean.getPrepayId());
            if (!sendWechatPayReqIsOk) {
                showTostOnUi(R.string.wx_app_is_not_installed);
            }
        }
    }

    /**
     * Disposes at most once and then nulls the field, so later calls do nothing.
     */
    private void disposeStatusCheck() {
        if (statusDisposable != null) {
            if (!statusDisposable.isDisposed()) {
                statusDisposable.dispose();
            }
            statusDisposable = null;
        }
    }

    private void requestPayPro() {
        XLog.dbg("toPay");
        userManager.payPro().subscribe(new Observer<PayProResult>() {

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(PayProResult re) {
                // Success is checked at two levels: the outer code through BaseResult and the
                // inner result flag. An outer failure is shown by showInfoErrorMessage and an
                // inner one by showPayErrorMessage, both in the price view.
                if (BaseResult.isSuccess(re.getCode())) {
                    PayProResult.ResultBean resultBean = re.getResult();
                    if (resultBean != null && resultBean.isSuccess()) {
                        PayProResult.ResultBean.DataBean data = resultBean.getData();
                        if (data == null) {
                            // A successful response without data leaves the screen unchanged, and
                            // no polling starts.
                            return;
                        }
                        dataBean = data;

                        // Resources are read here and handed to the UI task along with the data.
                        Resources resources = getResources();
                        Utils.runInUIThread((final Object object) -> {
                            updatePriceText(data, resources, object);
                        });
                        Utils.runInUIThread((final Object object) -> {
                            updateQrCode(data, object);
                        });

                        // poll the pro status every second until the payment is done
                        Observable.interval(1L, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                                // Stored so that disposeStatusCheck and onDestroy can stop the
                                // ticks; the first tick comes one second after subscribing.
                                statusDisposable = disposable;
                            }

                            @Override
                            public void onNext(Long aLong) {
                                if (data == null) {
                                    if (statusDisposable != null) {
                                        statusDisposable.dispose();
                                    }
                                    return;
                                }

                                try {
                                    // checkPro is called on every tick. An exception is only
                                    // logged, and the next tick tries again; a true result stops
                                    // polling, upgrades the panel to pro and closes the screen.
                                    if (userManager.checkPro()) {
                                        disposeStatusCheck();
                                        panelManager.upgradeToPro();
                                        showTostOnUi(R.string.pay_done);
                                        finish();
                                    }
                                } catch (Exception e) {
                                    XLog.error("get pro status", e);
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // An error ends the interval, so the stored handle is cleared as
                                // well.
                                XLog.error("check pay status", throwable);
                                disposeStatusCheck();
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    } else {
                        XLog.dbg("pay pro by wechat:" + re.getMsg());
                        Utils.runInUIThread((final Object object) -> {
                            showPayErrorMessage(re, object);
                        });
                    }
                } else {
                    XLog.dbg("get pro info by wechat:" + PanelUserManager.gsonToString(re));
                    Utils.runInUIThread((final Object object) -> {
                        showInfoErrorMessage(re, object);
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("pay pro by wechat", e);
                Utils.runInUIThread((final Object object) -> {
                    showServerError(object);
                });
            }

            @Override
            public void onComplete() {

            }

            private void showServerError(Object o) throws Exception {
                priceView.setText(getResources().getString(R.string.server_error));
            }

            private void updatePriceText(PayProResult.ResultBean.DataBean data, Resources resources, Object o) throws Exception {
                // Both prices are shown divided by 100. For example, a discount of 1990 is shown
                // as 19.9 followed by the yuan string.
                float discountPrice = (float)data.getDiscount();
                float originalPrice = (float)data.getPrice();

                // A zero or negative discount price is rejected with a toast and finish().
                if (discountPrice <= 0) {
                    showToast(R.string.wrong_price);
                    finish();
                }

                String price = discountPrice / 100.0f
                        + resources.getString(R.string.yuan);

                // The original price is appended only when it differs. For example, discount 1990
                // and price 2990 give 19.9 and the yuan string, a comma and spaces, then the
                // original-price label with 29.9 and the yuan string.
                if (!Utils.isFloatEqual(discountPrice, originalPrice)) {
                    String originalPriceText = resources.getString(R.string.original_price)
                            + originalPrice / 100.0f
                            + resources.getString(R.string.yuan);
                    price += ",   " + originalPriceText;
                }
                priceView.setText(price);
            }

            private void updateQrCode(PayProResult.ResultBean.DataBean data, Object o) throws Exception {
                // The old bitmap is detached from the view before it is recycled, so the view
                // never draws a recycled bitmap.
                if (qrBitmap != null && !qrBitmap.isRecycled()) {
                    qrImageView.setImageBitmap(null);
                    qrBitmap.recycle();
                    qrBitmap = null;
                }

                // The QR code is a 100 by 100 image of the order's code URL, black on white.
                qrBitmap = Utils.createQRCodeBitmap(data.getCodeUrl(),
                        100, 100, null, null, "1", Color.BLACK, Color.WHITE);
                qrImageView.setImageBitmap(qrBitmap);
            }

            private void showPayErrorMessage(PayProResult re, Object o) throws Exception {
                priceView.setText(re.getMsg());
            }

            private void showInfoErrorMessage(PayProResult re, Object o) throws Exception {
                priceView.setText(re.getMsg());
            }
        });
    }

    private void onBackClicked(View v) {
        finish();
    }

    public int getPayId() {
        return payId;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling the QR and stopping the polling here means no later tick calls upgradeToPro or
        // finish on a destroyed screen.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        qrBitmap = null;
        disposeStatusCheck();
    }
}
