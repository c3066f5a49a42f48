/*
 * Shows the user's package status for this device on one screen. On creation it reads a MAC
 * address from the eth0 or wlan0 interface and passes it to the panel user manager's package
 * lookup. It then fills a single text view from the result on the main thread. If reading the MAC
 * or fetching the package fails, an error string is shown instead. A back view pops the fragment
 * back stack.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GvUserPacakgeInfoFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;


    /**
     * Pops the activity's back stack, returning to whatever screen added this fragment; it is
     * wired to the back view at the end of onCreateView.
     */
    private void goBack(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // Without a user manager there is nothing to query, so no view is created and the fragment
        // shows nothing.
        if (mPanelUserManager == null) {
            return null;
        }
        mView = (ViewGroup)inflater.inflate(LayoutRes.user_package_info, container, false);
        TextView tvInfo = (TextView)mView.findViewById(ViewIds.info);
        String mac = null;
        try {
            // The interface whose MAC is reported depends on the PaintView accelerate mode: eth0
            // when it is on, wlan0 otherwise.
            if (PaintView.isAccelerate()) {
                mac = Utils.getMacAdress(context, "eth0");
            } else {
                mac = Utils.getMacAdress(context, "wlan0");
            }
        } catch (SocketException e) {
            tvInfo.setText(StringRes.failed_to_get_mac);
            return mView;
        }
        // observeOn moves result delivery to the main thread so the callbacks below can update
        // tvInfo.
        mPanelUserManager.gvGetUserPackageInfo(mac).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserPackageInfo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(UserPackageInfo userPackageInfo) {
                XLog.dbg("get mac package: " + PanelUserManager.gsonToString(userPackageInfo));
                Resources resources = tvInfo.getResources();
                if (BaseResult.isSuccess(userPackageInfo.getCode())) {
                    UserPackageInfo.ResultBean resultBean = userPackageInfo.getResult();
                    int remainTime = resultBean.getRemainTime();
                    StringBuilder sb = new StringBuilder();
                    // A positive remaining time or end time counts as having a package; when both
                    // are zero or negative, the no-package text is shown instead.
                    if (remainTime > 0 || resultBean.getEndTime() > 0) {
                        sb.append(resources.getString(StringRes.gv_free_3_month));
                        sb.append("\n");
                        // This is reached with endTime 0 only when remainTime is positive, e.g.
                        // remainTime 30 and endTime 0 shows the free-months line followed by the
                        // unpurchased text.
                        if (resultBean.getEndTime() == 0) {
                            sb.append(resources.getString(StringRes.unpurchased));
                        } else {
                            // Start and end times are read as epoch milliseconds and formatted as
                            // year-month-day in the device's default time zone.
                            Date endDate = new Date(resultBean.getEndTime());
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            String endTime = format.format(endDate);
                            String startTime = format.format(new Date(resultBean.getStartTime()));
                            sb.append(resources.getString(StringRes.gv_start_date));
                            sb.append(" ");
                            sb.append(startTime);
                            sb.append("\n");
                            sb.append(resources.getString(StringRes.gv_expiration_date));
                            sb.append(" ");
                            sb.append(endTime);
                        }
                    } else {
                        sb.append(resources.getString(StringRes.no_user_package));
                    }
                    tvInfo.setText(sb.toString());
                } else {
                    // A non-success code gets the same error text as a request failure in onError.
                    tvInfo.setText(StringRes.error_get_package_info);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get user pacakge info", e);
                tvInfo.setText(StringRes.error_get_package_info);
            }

            @Override
            public void onComplete() {

            }
        });
        mView.findViewById(ViewIds.back).setOnClickListener(this::goBack);
        return mView;
    }
}
