/*
 * Shows the user's package status and the available time and month packages in one list, and runs
 * the purchase of a tapped package. onCreateView starts three independent requests: package info,
 * time list and month list. The time and month results are each appended to the list the adapter
 * displays. A tap places an order; on success, requestWechatPay opens the pay dialog, fills in the
 * name, price and a QR bitmap, then polls the order status once per second. When the status is
 * "success" the dialog closes and the host activity is told. The QR bitmap and the poll
 * subscription are fields shared across these callbacks and are released by the lifecycle methods.
 */
package app.membership.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britefen.user.mobile.activity.MeetingDetailsActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.StringResult;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.ui.PackageInfo2;
import app.fragment.PanelFragment;
import app.ui.list.PackageListAdapter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PackagePurchaseFragment extends PanelFragment {
    private ViewGroup       rootView                  = null;
    private PanelManager    panelManager             = null;
    private PanelUserManager panelUserManager        = null;
    private Context         appContext               = null;
    private RecyclerView    timePackageView          = null;
    private PackageListAdapter timePackageAdapter    = null;

    /**
     * The list object handed to the adapter in onCreateView, so changes here followed by
     * notifyDataSetChanged are what the list shows. It holds time and month entries in whatever
     * order their responses arrive.
     */
    private List<PackageInfo2> allPackages          = new ArrayList<>();
    /**
     * Staging list for parsed time packages; parseResult clears it before refilling, and its
     * contents are then appended to allPackages.
     */
    private List<PackageInfo2> timePackages         = new ArrayList<>();
    private List<PackageInfo2> monthPackages        = new ArrayList<>();

    /**
     * Payment data from the latest successful pay-info response; its code URL feeds the QR bitmap.
     */
    private WXPlaceOrderResult.ResultBean.DataBean payData = null;
    /**
     * Order reference used by the status poll; each tick returns early while this is null, so
     * polling does nothing until a pay-info response has arrived.
     */
    private WXPlaceOrderResult.ResultBean.DataBean.OrderDataBean orderData = null;
    private ImageView       qrImageView               = null;
    private Bitmap          qrBitmap                  = null;
    /**
     * Subscription of the running status poll, set in its onSubscribe and cleared by
     * stopCheckStatus.
     */
    private Disposable      checkDisposable           = null;

    /**
     * Copied from the latest successful package-info response; purchased is set to false when
     * neither the remaining time nor the end time is positive.
     */
    private boolean free;
    private long remainTime;
    private long endTime;
    private long maximumMember;
    private boolean purchased;

    /**
     * Dialog whose content is inflated in onCreate, which Dialog runs during the first show(), so
     * its child views can only be looked up after show() returns.
     */
    class PayDialog extends Dialog {
        public PayDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View layout = View.inflate(getContext(), R.layout.mobile_pay_order_layout, null);
            setContentView(layout);
        }
    }

    private Dialog payDialog = null;
    private TextView packageNameView = null;
    private TextView priceView = null;
    /**
     * Creates and shows a new pay dialog, then caches its name, price and QR views. The lookups
     * must come after show() because the layout does not exist before it. Each call replaces the
     * previous dialog reference and cached views.
     */
    public void showPayDialog() {
        payDialog = new PayDialog(getActivity());
        payDialog.show();
        payDialog.findViewById(R.id.back).setOnClickListener(view->{dismissPayDialog(view);});
        packageNameView = (TextView)payDialog.findViewById(R.id.package_name);
        priceView = (TextView)payDialog.findViewById(R.id.price);
        qrImageView = payDialog.findViewById(R.id.wechat_qr);
        // A listener that does nothing makes the content area consume its own taps, so they are
        // not handled by views beneath it.
        payDialog.findViewById(R.id.pay_content_layout).setOnClickListener((view)->{});
    }

    /**
     * Closes the most recently created pay dialog; the view argument only matches the
     * click-listener signature.
     */
    private void dismissPayDialog(View v) {
        payDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity parentActivity = this.getActivity();
        appContext = parentActivity.getApplicationContext();
        rootView = (ViewGroup)inflater.inflate(R.layout.mobile_package_list, container, false);
        this.panelManager = getPanelManager();
        if(panelManager == null) {
            return rootView;
        }
        panelUserManager = panelManager.getPanelUserManager();
        if(panelUserManager == null) {
            return rootView;
        }

        RecyclerView monthPackageView = (RecyclerView)rootView.findViewById(R.id.month_package);
        timePackageView = (RecyclerView)rootView.findViewById(R.id.time_package);
        // A vertical LinearLayoutManager stacks the package rows top to bottom.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(appContext);
        layoutManager = new LinearLayoutManager( appContext );
        ( (LinearLayoutManager) layoutManager ).setOrientation( LinearLayoutManager.VERTICAL );
        timePackageView.setLayoutManager(layoutManager);
        // The adapter keeps a reference to allPackages, so the addAll calls in the list callbacks
        // are what populate it.
        timePackageAdapter = new PackageListAdapter(appContext, panelManager, allPackages);
        timePackageAdapter.setType("time");
        timePackageView.setAdapter(timePackageAdapter);

        // Empties the shared list before any response can append to it, so entries from an earlier
        // view creation are not kept.
        allPackages.clear();
        // get user package information (remain time, end time, maximum member)
        panelUserManager.getUserPackageInfo()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<UserPackageInfo>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(UserPackageInfo info) {
                                XLog.dbg("get user package: " + PanelUserManager.gsonToString(info));
                                if (BaseResult.isSuccess(info.getCode())) {
                                    UserPackageInfo.ResultBean result = info.getResult();
                                    free = result.isFree();
                                    remainTime = result.getRemainTime();
                                    endTime = result.getEndTime();
                                    maximumMember = result.getMaximumMember();
                                    String txt = null;
                                    // No package counts as bought only when both values are
                                    // non-positive. For example, remainTime 0 with endTime -1
                                    // takes this branch, while remainTime 120 with endTime -1
                                    // takes the else branch and reports 120 minutes with no month
                                    // package.
                                    if((result.getRemainTime() <= 0)
                                            && (result.getEndTime() <= 0)) {
                                        txt = "未购买套餐";
                                        purchased = false;
                                    } else {
                                        txt = "计时套餐剩余时间:" + result.getRemainTime() + "分钟" + (free ? "(免费)" : "")
                                                + "\n包时套餐到期时间: ";
                                        // An end time of -1 marks the month package as not bought;
                                        // any other value is formatted as a date.
                                        if (result.getEndTime() == -1) {
                                            txt += "未购买";
                                        } else {
                                            // The end time is read as epoch milliseconds and
                                            // formatted as year-month-day in the default time
                                            // zone.
                                            Date date = new Date(result.getEndTime());
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                            String dateString = formatter.format(date);
                                            txt += dateString  + ", " +
                                                    "最大方数:" + result.getMaximumMember();
                                        }
                                    }
                                    XLog.dbg(txt);
                                } else {
                                    XLog.error("error_get_package_info");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("get user pacakge info", e);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
        // get time package list
        panelUserManager.getTimePackages()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<TimePackageListResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(TimePackageListResult result) {
                                XLog.dbg("get time packages: " + PanelUserManager.gsonToString(result));
                                if(BaseResult.isSuccess(result.getCode())) {
                                    // The staging list is rebuilt first, then appended, so a time
                                    // list of 3 plus a month list of 2 yields 5 rows, in arrival
                                    // order.
                                    parseResult(result, timePackages);
                                    allPackages.addAll(timePackages);
                                    timePackageAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("get time packages", e);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

        // get month package list
        panelUserManager.getMonthPackages()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<MonthPackageListResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(MonthPackageListResult result) {
                                XLog.dbg("get month packages: " + PanelUserManager.gsonToString(result));
                                if(BaseResult.isSuccess(result.getCode())) {
                                    parseResult(result, monthPackages);
                                    allPackages.addAll(monthPackages);
                                    timePackageAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("get month packages", e);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

        // The adapter reports the tapped package's id, amount and info, which drive the order and
        // then the payment request.
        timePackageAdapter.setItemClickListener(new PackageListAdapter.PackageItemClickListener() {
            @Override
            public void onItemClick(String packageId, int amount, PackageInfo2 info) {
                // This subscription does not switch schedulers, so onNext may run on a background
                // thread; the dialog work is therefore posted to the UI thread.
                panelUserManager.placeOrder(packageId, amount)
                        .subscribe(new Observer<GetOrderResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(GetOrderResult result) {
                                if(BaseResult.isSuccess(result.getCode())) {
                                    // show the wechat pay dialog
                                    Utils.runInUIThread(objs -> {
                                        requestWechatPay(packageId, amount, info);
                                    });
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("palce order(" + packageId + "," + amount + ")", e);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if((qrBitmap != null) && (!qrBitmap.isRecycled())) {
            qrBitmap.recycle();
        }
        qrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if((qrBitmap != null) && (!qrBitmap.isRecycled())) {
            qrBitmap.recycle();
        }
        qrBitmap = null;
        stopCheckStatus();
    }

    /**
     * Opens the pay dialog at once, then fills it from the payment-info response on the main
     * thread. A success with data renders name, price and QR, and starts polling. A success
     * without data shows the server message. A failed code or an error shows a fixed failure text
     * and clears the price.
     */
    private void requestWechatPay(String packageId, int amount, PackageInfo2 info) {
        // Must precede the request, because the response handlers write into the views that
        // showPayDialog caches.
        showPayDialog();
        panelUserManager.getPayInfoByWechat(packageId, amount)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<WXPlaceOrderResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(WXPlaceOrderResult result) {
                                if(BaseResult.isSuccess(result.getCode())) {
                                    if (result.getResult() != null) {
                                        WXPlaceOrderResult.ResultBean.DataBean data = result.getResult().getData();
                                        // Both fields are set before the poll starts, so its null
                                        // check on orderData passes from the first tick.
                                        payData = data;
                                        orderData = payData.getOrderData();
                                        packageNameView.setText("：" + info.getName());
                                        String price = result.getResult().getData().getPrice() + appContext.getResources().getString(R.string.yuan);
                                        priceView.setText(price);
                                        // The QR bitmap is built off the main thread, then posted
                                        // back to set it on the image view.
                                        Utils.runInNewThread(objs -> {
                                            // Frees any bitmap left by an earlier payment request
                                            // before its reference is overwritten.
                                            if((qrBitmap != null) && (!qrBitmap.isRecycled())) {
                                                qrBitmap.recycle();
                                            }
                                            // The same dimension is used for width and height,
                                            // giving a square image drawn in black on white.
                                            qrBitmap = Utils.createQRCodeBitmap(payData.getCodeUrl(), (int) appContext.getResources().getDimension(R.dimen.wechat_login_qr_width),
                                                    (int) appContext.getResources().getDimension(R.dimen.wechat_login_qr_width), null, null, "1", Color.BLACK, Color.WHITE);
                                            Utils.runInUIThread(objs1 -> {
                                                qrImageView.setImageBitmap(qrBitmap);
                                            });
                                        });
                                        // check the order status
                                        Observable.interval(1L, TimeUnit.SECONDS)
                                                .subscribeOn(Schedulers.io())
                                                .subscribe(new Observer<Long>() {
                                                    @Override
                                                    public void onSubscribe(Disposable d) {
                                                        // Storing the disposable here is what lets
                                                        // stopCheckStatus, onError and onDetach end the
                                                        // polling.
                                                        checkDisposable = d;
                                                    }

                                                    @Override
                                                    public void onNext(Long aLong) {
                                                        if(orderData == null) {
                                                            return;
                                                        }
                                                        try {
                                                            // A blocking call that may throw IOException; only
                                                            // the result string "success" ends the poll, and any
                                                            // other status waits for the next tick.
                                                            StringResult result = panelUserManager.getOrderStatus(orderData.getOrderNo());
                                                            if("success".equals(result.getResult())) {
                                                                Log.e("result.getCode()", result.getCode() + "");
                                                                // Polling is stopped before the UI work is posted,
                                                                // so no further tick can repeat the dismiss and
                                                                // toast.
                                                                stopCheckStatus();
                                                                // On the UI thread the dialog closes, a completion
                                                                // toast is shown, and the host activity, cast to
                                                                // MeetingDetailsActivity, is told to show its
                                                                // function description.
                                                                Utils.runInUIThread((objs)->{
                                                                    payDialog.dismiss();
                                                                    Toast.makeText(appContext, getResources().getString(R.string.pay_done), Toast.LENGTH_LONG).show();
                                                                    ((MeetingDetailsActivity)getActivity()).showFunctionDescription();
                                                                });
                                                            }
                                                        } catch (IOException e) {
                                                            // A network failure on one tick is only logged; the
                                                            // interval keeps running and retries on the next
                                                            // tick.
                                                            XLog.error("get order status", e);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        XLog.error("check order status", e);
                                                        // An error terminates the interval stream, so the
                                                        // stored disposable is released here as well.
                                                        stopCheckStatus();
                                                    }

                                                    @Override
                                                    public void onComplete() {

                                                    }
                                                });
                                    } else {
                                        // Success code with no result body: the server message
                                        // replaces the package name and the price is blanked.
                                        XLog.dbg("get pay info by wechat:" + result.getMsg());
                                        packageNameView.setText(result.getMsg());
                                        priceView.setText("");
                                    }
                                } else {
                                    // A failed code shows a fixed failure message instead of a
                                    // package name.
                                    XLog.dbg("get pay info by wechat:" + PanelUserManager.gsonToString(result));
                                    packageNameView.setText(R.string.failed_to_get_wechat_pay_info);
                                    priceView.setText("");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                XLog.error("get pay info by wechat", e);
                                packageNameView.setText(R.string.failed_to_get_wechat_pay_info);
                                priceView.setText("");
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
    }

    /**
     * Rebuilds the given list from a time-package response and returns whether its code was
     * success. A failed code returns false and leaves the list as it was; a successful empty
     * result leaves it empty and returns true.
     */
    private boolean parseResult(TimePackageListResult result, List<PackageInfo2> packages) {
        if(!BaseResult.isSuccess(result.getCode())) {
            return false;
        }
        List<TimePackageListResult.ResultBean> tps = result.getResult();
        // Clearing before filling makes a repeated response replace, rather than duplicate, the
        // staged entries.
        packages.clear();
        for(TimePackageListResult.ResultBean tp : tps) {
            PackageInfo2 packageInfo = new PackageInfo2();
            packageInfo.setName(tp.getName());
            packageInfo.setDescription(tp.getDescribe());
            // The numeric price is kept as text, so a price of 30 becomes "30".
            packageInfo.setPrice(tp.getPrice() + "");
            packageInfo.setId(tp.getId());
            packageInfo.setType("time");

            packages.add(packageInfo);
        }
        return true;
    }

    /**
     * Same mapping as the time overload, but for month packages, and each entry is tagged "month".
     */
    private boolean parseResult(MonthPackageListResult result, List<PackageInfo2> packages) {
        if(!BaseResult.isSuccess(result.getCode())) {
            return false;
        }
        List<MonthPackageListResult.ResultBean> tps = result.getResult();
        packages.clear();
        for(MonthPackageListResult.ResultBean tp : tps) {
            PackageInfo2 packageInfo = new PackageInfo2();
            packageInfo.setName(tp.getName());
            packageInfo.setDescription(tp.getDescribe());
            packageInfo.setPrice(tp.getPrice() + "");
            packageInfo.setId(tp.getId());
            packageInfo.setType("month");
            packages.add(packageInfo);
        }
        return true;
    }

    /**
     * Ends the status poll if one is running. It is called on payment success, on a stream error
     * and on detach; nulling the field makes repeat calls do nothing.
     */
    private void stopCheckStatus() {
        if(checkDisposable != null) {
            if(!checkDisposable.isDisposed()) {
                checkDisposable.dispose();
            }
            checkDisposable = null;
        }
    }
}
