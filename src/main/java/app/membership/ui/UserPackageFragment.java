/*
 * Shows the signed-in user's current packages by fetching the package info once when the view is
 * created. The response picks either the "no package" layout or the package center, and within the
 * center decides whether the time row and the month row are visible. Row text is built from string
 * resources and handed to messageHandler as messages. Message code 1 fills the time row and code 2
 * fills the month row. The request's subscription is kept so onDestroyView can dispose it, so no
 * callback touches the views once they are torn down.
 */
package app.membership.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.XLog;

import app.fragment.PanelFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserPackageFragment extends PanelFragment {
    private ViewGroup       rootView                 = null;
    private PanelManager    panelManager            = null;
    private PanelUserManager panelUserManager       = null;
    /**
     * Subscription of the package-info request, kept only so onDestroyView can dispose it.
     */
    private Disposable packageInfoDisposable = null;

    private TextView infoView = null;
    private TextView monthPackageNameView = null;
    private TextView monthPackageDescView = null;
    private TextView timePackageNameView = null;
    private TextView timePackageDescView = null;

    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that builds the fragment. Code 1 sets the time row and code 2 the month row; any other code
     * is ignored.
     */
    @SuppressLint("HandlerLeak")
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理消息
            switch(msg.what) {
                case 1:
                    timePackageNameView.setText("计时套餐");
                    // Concatenating with an empty string turns the message object into text,
                    // producing "null" if no object was attached.
                    timePackageDescView.setText("" + msg.obj);
                    break;
                case 2:
                    monthPackageNameView.setText("包月套餐");
                    monthPackageDescView.setText("" + msg.obj);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity parentActivity = this.getActivity();
        Context appContext = parentActivity.getApplicationContext();
        rootView = (ViewGroup)inflater.inflate(R.layout.mobile_user_package_layout, container, false);
        this.panelManager = getPanelManager();
        if(panelManager == null) {
            return rootView;
        }
        panelUserManager = panelManager.getPanelUserManager();
        if(panelUserManager == null) {
            return rootView;
        }
        infoView = (TextView)rootView.findViewById(butterknife.R.id.info);
        monthPackageNameView = (TextView)rootView.findViewById(R.id.month_package_name);
        monthPackageDescView = (TextView)rootView.findViewById(R.id.month_package_description);
        timePackageNameView = (TextView)rootView.findViewById(R.id.time_package_name);
        timePackageDescView = (TextView)rootView.findViewById(R.id.time_package_description);
        // These layouts are effectively final locals so the anonymous observer below can toggle
        // their visibility.
        LinearLayout noPackegLayout = rootView.findViewById(R.id.no_packege_layout);
        LinearLayout packageCenter = rootView.findViewById(R.id.package_center);
        LinearLayout timePackageLayout = rootView.findViewById(R.id.time_package_layout);
        LinearLayout monthPackageLayout = rootView.findViewById(R.id.month_package_layout);
        // get user package information (remain time, end time, maximum member)
        panelUserManager.getUserPackageInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserPackageInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        packageInfoDisposable = d;
                    }

                    @Override
                    public void onNext(UserPackageInfo info) {
                        XLog.dbg("get user package: " + PanelUserManager.gsonToString(info));
                        Resources res = getResources();
                        // A response with a failed code changes nothing on screen; only onError
                        // writes an error text.
                        if (BaseResult.isSuccess(info.getCode())) {
                            UserPackageInfo.ResultBean result = info.getResult();
                            boolean free = result.isFree();
                            // Both values non-positive means no package at all. For example,
                            // remainTime 0 with endTime -1 shows the no-package layout, while
                            // remainTime 0 with a positive endTime shows the center with only the
                            // month row.
                            if((result.getRemainTime() <= 0)
                                    && (result.getEndTime() <= 0)) {
                                String txt = res.getString(R.string.no_user_package);
                                noPackegLayout.setVisibility(View.VISIBLE);
                                packageCenter.setVisibility(View.GONE);

                            } else {
                                noPackegLayout.setVisibility(View.GONE);
                                packageCenter.setVisibility(View.VISIBLE);
                                // The time row is shown only for a positive remaining time; its
                                // text is the remaining-time label, the minute count, the minute
                                // unit, and a free marker when the package is free.
                                if(result.getRemainTime() > 0) {
                                    timePackageLayout.setVisibility(View.VISIBLE);
                                    String timePackageDesc = res.getString(R.string.time_package_remain);
                                    timePackageDesc += result.getRemainTime();
                                    timePackageDesc += res.getString(R.string.minute);
                                    if(free) {
                                        timePackageDesc += "(" + res.getString(R.string.free) + ")";
                                    }
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = timePackageDesc;
                                    messageHandler.sendMessage(msg);
                                } else {
                                    timePackageLayout.setVisibility(View.GONE);
                                }

                                // An end time of -1 hides the month row; any other value is
                                // formatted as a date in epoch milliseconds, followed by the
                                // maximum member count.
                                if (result.getEndTime() == -1) {
                                    String monthPackageDesc = res.getString(R.string.unpurchased);
                                    monthPackageLayout.setVisibility(View.GONE);
                                } else {
                                    monthPackageLayout.setVisibility(View.VISIBLE);
                                    Date date = new Date(result.getEndTime());
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                    String dateString = formatter.format(date);
                                    String monthPackageDesc = res.getString(R.string.month_package_expiration_date) + dateString;
                                    monthPackageDesc += ", " + res.getString(R.string.max_meeting_member) + result.getMaximumMember();
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = monthPackageDesc;
                                    messageHandler.sendMessage(msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is logged and reported in the info view; the layouts
                        // keep their inflated visibility.
                        XLog.error("get user pacakge info", e);
                        infoView.setText(R.string.error_get_package_info);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (packageInfoDisposable != null) {
            packageInfoDisposable.dispose();
            packageInfoDisposable = null;
        }
        super.onDestroyView();
    }
}
