/*
 * Shows purchasable month and time packages in two horizontal lists and starts an order when one
 * is tapped. onCreateView wires each list to its own adapter and MaterialInfo list. It then fires
 * three independent requests whose results are observed on the main thread: the user's current
 * package, the month packages and the time packages. Each package reply refills its list through a
 * parseResult overload and notifies the matching adapter. A tap places an order through the panel
 * user manager. On a success code, while still attached to an activity, it pushes a payment
 * fragment carrying the package title, type and position.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.adpater.PackageAdapter;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.material.MaterialInfo;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PackageListFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    private RecyclerView mMonthListView = null;
    private RecyclerView mTimeListView = null;
    private PackageAdapter mMonthAdapter = null;
    private PackageAdapter mTimeAdapter = null;
    private boolean purchased = false;

    /**
     * These are filled from the user-package reply in onNext. endTime is formatted as epoch
     * milliseconds, and -1 marks a time package that was never bought.
     */
    private long endTime;
    private long maxMember;
    private boolean free;
    private long remainTime;

    private List<MaterialInfo> mMonthList = new ArrayList<>();
    private List<MaterialInfo> mTimeList = new ArrayList<>();

    /**
     * Both adapters use this one listener, so the packageType and position passed in are what tell
     * a month package from a time package.
     */
    private PackageAdapter.OnItemClickListener mOnItemClickListener = new PackageAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(String packageType, int position, MaterialInfo item) {
            mPanelUserManager.placeOrder(packageType, position).subscribe(new Observer<GetOrderResult>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(GetOrderResult getOrderResult) {
                    // The getActivity check stops the push if the fragment is no longer attached
                    // when the order reply arrives. A failure code does nothing visible.
                    if (BaseResult.isSuccess(getOrderResult.getCode()) && getActivity() != null) {
                        PayOrderFragment fragment = new PayOrderFragment();
                        fragment.setPanelManager(mPanelManager);
                        fragment.setPackageName(item.getTitle());
                        // The adapter position is passed as the package id, matching the position
                        // given to placeOrder.
                        fragment.setPackageId(position);
                        fragment.setPackageType(packageType);
                        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("palce order(" + packageType + "," + position + ")", e);
                }

                @Override
                public void onComplete() {

                }
            });
        }
    };

    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        if (mPanelUserManager == null) {
            return null;
        }

        mView = (ViewGroup) inflater.inflate(LayoutRes.base_package_list, container, false);

        mMonthListView = mView.findViewById(ViewIds.month_package);
        mTimeListView = mView.findViewById(ViewIds.time_package);

        // Each RecyclerView needs its own layout manager instance, so a second one is created
        // further down for the time list.
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mMonthListView.setLayoutManager(manager);

        mMonthListView.setLayoutManager(manager);

        manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mTimeListView.setLayoutManager(manager);

        // The adapters hold the same list objects that parseResult clears and refills, so
        // notifyDataSetChanged is all that is needed to redraw.
        mMonthAdapter = new PackageAdapter(context, mPanelManager, mMonthList);
        mMonthAdapter.setType("month");
        mMonthAdapter.setOnItemClickListener(mOnItemClickListener);

        mTimeAdapter = new PackageAdapter(context, mPanelManager, mTimeList);
        mTimeAdapter.setType("time");
        mTimeAdapter.setOnItemClickListener(mOnItemClickListener);

        mMonthListView.setAdapter(mMonthAdapter);
        mTimeListView.setAdapter(mTimeAdapter);

        // observeOn moves these callbacks to the main thread, so the field updates below happen
        // there.
        mPanelUserManager.getUserPackageInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserPackageInfo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get user pacakge info", e);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(UserPackageInfo getUserPackageResult) {
                XLog.dbg("get user package: " + PanelUserManager.gsonToString(getUserPackageResult));
                if (BaseResult.isSuccess(getUserPackageResult.getCode())) {
                    UserPackageInfo.ResultBean resultBean = getUserPackageResult.getResult();
                    free = resultBean.isFree();
                    remainTime = resultBean.getRemainTime();
                    endTime = resultBean.getEndTime();
                    maxMember = resultBean.getMaximumMember();

                    String userPackageInfo;
                    // The summary text is built only for the debug log. With remainTime 120 and
                    // endTime -1, the check passes: the log shows 120 minutes and the
                    // not-purchased text for the end date. With remainTime 0 and endTime -1, the
                    // check fails and the no-package text is logged.
                    if (resultBean.getRemainTime() > 0
                            || resultBean.getEndTime() > 0) {
                        userPackageInfo = "计时套餐剩余时间:"
                                + resultBean.getRemainTime() + "分钟"
                                + (resultBean.isFree() ? "(免费)" : "")
                                + "\n包时套餐到期时间: ";
                        if (resultBean.getEndTime() == -1) {
                            userPackageInfo += "未购买";
                        } else {
                            // endTime is read as milliseconds since the epoch and formatted as
                            // year-month-day in the default time zone, followed by the maximum
                            // member count.
                            Date date = new Date(resultBean.getEndTime());
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            userPackageInfo += format.format(date)
                                    + ", 最大方数:" + resultBean.getMaximumMember();
                        }
                    } else {
                        userPackageInfo = "未购买套餐";
                        purchased = false;
                    }
                    XLog.dbg(userPackageInfo);
                } else {
                    XLog.error("error_get_package_info");
                }
            }
        });

        mPanelUserManager.getMonthPackages().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MonthPackageListResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get month packages", e);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(MonthPackageListResult getMonthPackageListResult) {
                XLog.dbg("get month packages: " + PanelUserManager.gsonToString(getMonthPackageListResult));

                // A failure code leaves the month list and its adapter unchanged.
                if (BaseResult.isSuccess(getMonthPackageListResult.getCode())) {
                    parseResult(getMonthPackageListResult, mMonthList);
                    mMonthAdapter.notifyDataSetChanged();
                }
            }
        });

        mPanelUserManager.getTimePackages().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<TimePackageListResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get time packages", e);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(TimePackageListResult timePackageListResult) {
                XLog.dbg("get time packages: " + PanelUserManager.gsonToString(timePackageListResult));

                // Same flow as the month request, but it fills the time list and notifies the time
                // adapter.
                if (BaseResult.isSuccess(timePackageListResult.getCode())) {
                    parseResult(timePackageListResult, mTimeList);
                    mTimeAdapter.notifyDataSetChanged();
                }
            }
        });

        mView.findViewById(ViewIds.back).setOnClickListener(view -> onBackClick(view));

        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        XLog.dbg("package list detach");
    }

    /**
     * Maps each time package to a MaterialInfo: name becomes the title, describe the path, price
     * the code as a string, and id the size. For example, price 30 becomes code "30". The list is
     * cleared before filling, so a repeat call replaces entries instead of appending. A failure
     * code leaves the list untouched and returns false.
     */
    private boolean parseResult(TimePackageListResult result, List<MaterialInfo> packageList) {
        if (!BaseResult.isSuccess(result.getCode())) {
            return false;
        }
        List<TimePackageListResult.ResultBean> results = result.getResult();

        packageList.clear();
        for (TimePackageListResult.ResultBean timePackage : results) {
            MaterialInfo packageInfo = new MaterialInfo();
            packageInfo.setTitle(timePackage.getName());
            packageInfo.setPath(timePackage.getDescribe());
            packageInfo.setCode("" + timePackage.getPrice());
            packageInfo.setSize(timePackage.getId());
            packageList.add(packageInfo);
        }
        return true;
    }

    /**
     * Same mapping as the time-package overload, applied to month package entries. The overloads
     * differ only in the result type, and that type picks which one is called.
     */
    private boolean parseResult(MonthPackageListResult result, List<MaterialInfo> packageList) {
        if (!BaseResult.isSuccess(result.getCode())) {
            return false;
        }

        List<MonthPackageListResult.ResultBean> results = result.getResult();

        packageList.clear();
        for (MonthPackageListResult.ResultBean timePackage : results) {
            MaterialInfo packageInfo = new MaterialInfo();
            packageInfo.setTitle(timePackage.getName());
            packageInfo.setPath(timePackage.getDescribe());
            packageInfo.setCode("" + timePackage.getPrice());
            packageInfo.setSize(timePackage.getId());
            packageList.add(packageInfo);
        }
        return true;
    }
}
