/*
 * Shows the user's orders in a vertical RecyclerView. onCreateView gets the panel and user
 * managers and returns the bare layout if either is missing. Otherwise it binds an
 * OrderListAdapter to the orders list and requests the orders. A successful result appends them
 * and, on the UI thread, shows either the list or the no-order layout; a failed code shows the
 * no-order layout, and an error is only logged. Tapping an item opens an InvoiceInfoFragment for
 * that order in R.id.meeting_content through the child fragment manager.
 */
package app.membership.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.gson.user.GetOrderListResult.ResultBean.ListBean;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.fragment.InvoiceInfoFragment;
import app.fragment.PanelFragment;
import app.ui.list.OrderListAdapter;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends PanelFragment {
	private ViewGroup rootView = null;
	/**
	 * Set from getPanelManager in onCreateView and passed on to the adapter and to each detail
	 * fragment.
	 */
	private PanelManager panelManager = null;
	private PanelUserManager userManager = null;
	private RecyclerView recyclerView = null;
	private OrderListAdapter adapter = null;
	/**
	 * The adapter is given this same list instance, so it is cleared and appended in place;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	private List<ListBean> orders = new ArrayList<>();

	/**
	 * The detail fragment gets this fragment's PanelManager and the clicked order.
	 */
	private void openOrderDetail(String action, int position, ListBean listBean) {
		InvoiceInfoFragment fragment = new InvoiceInfoFragment();
		fragment.setPanelManager(panelManager);
		fragment.setOrderInfo(listBean);
		replaceFragment(getChildFragmentManager(), fragment, FragmentTransaction.TRANSIT_NONE, R.id.meeting_content, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		final Context appContext = activity.getApplicationContext();

		rootView = (ViewGroup) inflater.inflate(R.layout.mobile_user_order_list, container, false);
		panelManager = getPanelManager();
		if (panelManager == null) {
			return rootView;
		}
		userManager = panelManager.getPanelUserManager();
		if (userManager == null) {
			return rootView;
		}

		rootView = (ViewGroup) inflater.inflate(R.layout.mobile_user_order_list, container, false);
		if (orders != null) {
			// The field outlives the view, so a second onCreateView on the same instance would
			// otherwise show every order twice.
			orders.clear();
		}

		recyclerView = (RecyclerView) rootView.findViewById(R.id.order_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new OrderListAdapter(appContext, panelManager, orders);
		adapter.setItemClickListener((action, position, listBean) -> openOrderDetail(action, position, listBean));
		recyclerView.setAdapter(adapter);

		LinearLayout noOrderLayout = (LinearLayout) rootView.findViewById(R.id.no_order_layout);
		LinearLayout orderCenterLayout = (LinearLayout) rootView.findViewById(R.id.order_center);
		// No scheduler is applied, so onNext may run off the main thread: the list is filled on
		// the calling thread, and the view changes are posted with runInUIThread.
		userManager.getOrderInofs(0).subscribe(new Observer<GetOrderListResult>() {
			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onNext(GetOrderListResult value) {
				XLog.dbg("get order list = " + PanelUserManager.gsonToString(value));
				XLog.dbg("result Code = " + value.getCode());
				boolean success = BaseResult.isSuccess(value.getCode());
				if (success) {
					orders.addAll(value.getResult().getList());
					XLog.dbg("order list = " + orders.size());

					Utils.runInUIThread(h -> {
						// A successful reply with zero orders still shows the no-order layout, the
						// same as a failed code.
						if (orders.size() > 0) {
							orderCenterLayout.setVisibility(View.VISIBLE);
							noOrderLayout.setVisibility(View.GONE);
							// Needed because the items were appended directly to the list the
							// adapter holds.
							adapter.notifyDataSetChanged();
						} else {
							orderCenterLayout.setVisibility(View.GONE);
							noOrderLayout.setVisibility(View.VISIBLE);
						}
					});
				} else {
					Utils.runInUIThread(h -> {
						orderCenterLayout.setVisibility(View.GONE);
						noOrderLayout.setVisibility(View.VISIBLE);
					});
				}
			}

			@Override
			public void onError(Throwable e) {
				// On error both layouts keep the visibility they have in the inflated layout.
				XLog.error("get order list", e);
			}

			@Override
			public void onComplete() {

			}
		});

		return rootView;
	}
}
