/*
 * Loads the user's package information and shows a one-line-per-item summary in a text view.
 * onCreateView takes the user manager from the panel manager, inflates the layout, and subscribes
 * to getUserPackageInfo on the main thread. It then builds the text from the remaining time, free
 * flag, expiry date and member limit, or shows an error message.
 */
package com.obtenor.paint.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserPacakgeInfoFragment extends BaseFragment {

	private ViewGroup mView = null;
	/**
	 * Set from getPanelManager() in onCreateView; this declaration hides the inherited field of
	 * the same name inside this class.
	 */
	private PanelManager mPanelManager = null;
	private PanelUserManager mPanelUserManager = null;
	
	private void goBack(View view) {
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getApplicationContext();
		mPanelManager = getPanelManager();
		mPanelUserManager = mPanelManager.getPanelUserManager();
		// Without a user manager no view is returned, so nothing is shown.
		if (mPanelUserManager == null) {
			return null;
		}

		mView = (ViewGroup) inflater.inflate(LayoutRes.user_package_info, container, false);

		final TextView infoView = (TextView) mView.findViewById(ViewIds.info);
		mPanelUserManager.getUserPackageInfo().observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<UserPackageInfo>() {
					@Override
					public void onSubscribe(Disposable d) {
						;
					}

					@Override
					public void onNext(UserPackageInfo userPackageInfo) {
						XLog.dbg("get user package: " + PanelUserManager.gsonToString(userPackageInfo));
						// The view's resources, since the fragment may be detached when the result
						// arrives.
						Resources resources = infoView.getResources();
						if (BaseResult.isSuccess(userPackageInfo.getCode())) {
							String str = "";

							UserPackageInfo.ResultBean resultBean = userPackageInfo.getResult();

							// Only when neither the remaining time nor the end time is positive is
							// there no package. For example, remaining 0 and end -1 gives the
							// no-package text, while remaining 30 and end -1 gives 30 minutes
							// followed by the unpurchased text.
							if(!(resultBean.getRemainTime() > 0) && !(resultBean.getEndTime() > 0)) {
								str = resources.getString(StringRes.no_user_package);
							}else {
								str = resources.getString(StringRes.time_package_remain) + resultBean.getRemainTime() + resources.getString(StringRes.minute) +
										((resultBean.isFree()) ? ("(" + resources.getString(StringRes.free) + ")") : "") + "\n" +
										resources.getString(StringRes.month_package_expiration_date);
								// An end time of -1 is shown as unpurchased instead of being
								// formatted as a date.
								if(resultBean.getEndTime() == -1){
									str += resources.getString(StringRes.unpurchased);
								}else {
									// The end time is passed to Date, which takes milliseconds
									// since the epoch, and is formatted in the device's default
									// time zone.
									Date date = new Date(resultBean.getEndTime());
									SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");

									str +=  formatter.format(date) + ", " + resources.getString(StringRes.max_meeting_member) + resultBean.getMaximumMember();
								}
							}
							infoView.setText(str);
						} else {
							// setText with a string resource id resolves the text through the view
							// itself.
							infoView.setText(StringRes.error_get_package_info);
						}
					}

					@Override
					public void onError(Throwable e) {
						XLog.error("get user pacakge info", e);
						infoView.setText(StringRes.error_get_package_info);
					}

					@Override
					public void onComplete() {
						;
					}
				});

		View backView = mView.findViewById(ViewIds.back);
		backView.setOnClickListener(v -> goBack(v));

		return mView;
	}
}
