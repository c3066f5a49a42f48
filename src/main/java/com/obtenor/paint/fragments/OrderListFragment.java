/*
 * Lists the user's orders in a horizontal RecyclerView and opens an invoice-application screen for
 * the tapped order. onCreateView passes mOrderList to the adapter, requests orders from the panel
 * user manager, and appends the returned entries to that same list. The result decides what is
 * visible. When there are entries the list is shown; otherwise an info text shows either a
 * no-orders message or the server's message. View changes after the request are posted through
 * Utils.runInUIThread.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class OrderListFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    private PanelUserManager mPanelUserManager = null;

    private RecyclerView mOrderListView = null;
    private OrderAdpater mOrderAdpater = null;
    private List<GetOrderListResult.ResultBean.ListBean> mOrderList = new ArrayList<>();

    /**
     * Only the tapped item is used; the type and position from the adapter are ignored. The
     * invoice fragment receives the same panel manager and the order entry before it is pushed.
     */
    private void onOrderClick(String type, int position, GetOrderListResult.ResultBean.ListBean item) {
        ApplyInvoiceFragment applyInvoiceFragment = new ApplyInvoiceFragment();
        applyInvoiceFragment.setPanelManager(mPanelManager);
        applyInvoiceFragment.setOrderInfo(item);
        transformFragment(getActivity().getSupportFragmentManager(), applyInvoiceFragment, 0, true);
    }

    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        // When the user manager is null, onCreateView returns null and the fragment shows no view
        // at all.
        if (mPanelUserManager == null) {
            return null;
        }

        mView = (ViewGroup) inflater.inflate(LayoutRes.order_list, container, false);

        // The list is a field that lives longer than the view, so it is cleared on each view
        // creation. Without this, coming back to the fragment would append a second copy of the
        // orders.
        if (mOrderList != null) {
            mOrderList.clear();
        }

        mOrderListView = mView.findViewById(ViewIds.order_list);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mOrderListView.setLayoutManager(manager);

        // The adapter is given the same list object that onNext fills, so notifyDataSetChanged is
        // enough to show new orders.
        mOrderAdpater = new OrderAdpater(context, mPanelManager, mOrderList);
        mOrderAdpater.setOnItemClickListener((type, position, item)->onOrderClick(type, position, item));
        mOrderListView.setAdapter(mOrderAdpater);

        TextView infoView = mView.findViewById(ViewIds.info);

        mPanelUserManager.getOrderInofs(0).subscribe(new Observer<GetOrderListResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetOrderListResult getOrderListResult) {
                XLog.dbg("get order list = " + PanelUserManager.gsonToString(getOrderListResult));
                if (BaseResult.isSuccess(getOrderListResult.getCode())) {
                    mOrderList.addAll(getOrderListResult.getResult().getList());
                    XLog.dbg("order list = " + mOrderList.size());
                    // The list is filled before the UI task is posted, and the task then checks
                    // its size. For example, a success reply with zero entries hides the list and
                    // shows the no-orders text.
                    Utils.runInUIThread(o -> updateOrderView(infoView, o));
                } else {
                    // A failure code hides the list and shows the server's message text instead of
                    // the no-orders string.
                    Utils.runInUIThread(o -> {
                        mOrderListView.setVisibility(View.GONE);
                        infoView.setVisibility(View.VISIBLE);
                        infoView.setText(getOrderListResult.getMsg());
                    });
                }
            }

            // The second parameter is whatever runInUIThread passes in, and it is not used here.
            private void updateOrderView(TextView infoView, Object getOrderListResult) throws Exception {
                if (mOrderList.size() > 0) {
                    mOrderListView.setVisibility(View.VISIBLE);
                    infoView.setVisibility(View.GONE);
                    mOrderAdpater.notifyDataSetChanged();
                } else {
                    mOrderListView.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(StringRes.user_no_order);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged, so the views keep the state the inflated layout gave
                // them.
                XLog.error("get order list", e);
            }

            @Override
            public void onComplete() {

            }
        });

        mView.findViewById(ViewIds.back).setOnClickListener(view -> onBackClick(view));
        return mView;
    }

}
