/*
 * Lists the user's orders in a horizontal RecyclerView and opens ApplyInvoiceFragment when an
 * order is tapped. onCreateView clears the list, binds an OrderAdpater to that same list, and
 * requests gvGetOrderInofs(0). On a success code, the orders are appended and then, on the UI
 * thread, either the list or a no-order message is shown. A failing code shows the server message,
 * and a stream error is only logged.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.adpater.OrderAdpater;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class GvOrderListFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;
    private RecyclerView mOrderListView = null;
    private OrderAdpater mOrderAdpater = null;
    /**
     * The same list object is handed to the adapter, then cleared and filled in place, followed by
     * notifyDataSetChanged.
     */
    private List<GetOrderListResult.ResultBean.ListBean> mOrderList = new ArrayList<>();

    /**
     * Only orderInfo is passed on; sn and id are not used.
     */
    private void openApplyInvoice(String sn, int id, GetOrderListResult.ResultBean.ListBean orderInfo) {
        ApplyInvoiceFragment applyInvoiceFragment = new ApplyInvoiceFragment();
        applyInvoiceFragment.setPanelManager(mPanelManager);
        applyInvoiceFragment.setOrderInfo(orderInfo);
        transformFragment(getActivity().getSupportFragmentManager(),
                applyInvoiceFragment, 0, true);
    }

    private void goBack(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // getPanelManager's result is dereferenced unchecked; a missing user manager yields no
        // view.
        if (mPanelUserManager == null) {
            return null;
        }

        mView = (ViewGroup) inflater.inflate(LayoutRes.order_list, container, false);
        // The list is an instance field that outlives the view, so clearing it stops a recreated
        // view from showing each order twice.
        if (mOrderList != null) {
            mOrderList.clear();
        }
        mOrderListView = mView.findViewById(ViewIds.order_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mOrderListView.setLayoutManager(layoutManager);
        mOrderAdpater = new OrderAdpater(context, mPanelManager, mOrderList);
        mOrderAdpater.setOnItemClickListener((sn, id, info)
                -> openApplyInvoice(sn, id, info));
        mOrderListView.setAdapter(mOrderAdpater);

        TextView tvInfo = mView.findViewById(ViewIds.info);
        mPanelUserManager.gvGetOrderInofs(0).subscribe(new Observer<GetOrderListResult>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(GetOrderListResult result) {
                XLog.dbg("get order list = " + PanelUserManager.gsonToString(result));
                if (BaseResult.isSuccess(result.getCode())) {
                    // The list changes on the callback's thread, before the UI post;
                    // notifyDataSetChanged runs only afterward, inside the posted block.
                    mOrderList.addAll(result.getResult().getList());
                    XLog.dbg("order list = " + mOrderList.size());
                    Utils.runInUIThread(v -> {
                        // An empty successful result hides the list and shows the no-order text in
                        // the info view.
                        if (mOrderList.size() > 0) {
                            mOrderListView.setVisibility(View.VISIBLE);
                            tvInfo.setVisibility(View.GONE);
                            mOrderAdpater.notifyDataSetChanged();
                        } else {
                            mOrderListView.setVisibility(View.GONE);
                            tvInfo.setVisibility(View.VISIBLE);
                            tvInfo.setText(StringRes.user_no_order);
                        }
                    });
                } else {
                    // A non-success code shows the server message in place of the list.
                    Utils.runInUIThread(v -> {
                        mOrderListView.setVisibility(View.GONE);
                        tvInfo.setVisibility(View.VISIBLE);
                        tvInfo.setText(result.getMsg());
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only logged, so the info view keeps whatever the layout gave it.
                XLog.error("get order list", e);
            }

            @Override
            public void onComplete() {

            }
        });

        mView.findViewById(ViewIds.back).setOnClickListener(v -> {
            goBack(v);
        });
        return mView;
    }
}
