/*
 * Shows the registration choices and opens the mobile, email or WeChat fragment when its button is
 * pressed. Each target fragment is created once per onCreateView, given this fragment's panel
 * manager, and the same instance is reused on every click.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.ViewIds;

public class RegisterSelectionFragment extends BaseFragment 
{
	private ViewGroup mView = null;
	
	private void openMobileRegister(RegisterByMobileFragment fragment, View view) {
		transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
	}
	
	private void openEmailRegister(RegisterByEmailFragment fragment, View view) {
		transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
	}
	
	private void openWechatRegister(RegisterByWechatFragment fragment, View view) {
		transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		getActivity().getApplicationContext();

		mView = (ViewGroup) inflater.inflate(LayoutRes.register_selection, container, false);
		ViewGroup viewGroup = mView;
		
		Button mobileBtn = (Button) viewGroup.findViewById(ViewIds.register_by_moblle);
		
		// The panel manager is set before any click, because the target fragments read it when
		// they build their views.
		final RegisterByMobileFragment fragment = new RegisterByMobileFragment();
		fragment.setPanelManager(getPanelManager());
		mobileBtn.setOnClickListener(v-> openMobileRegister(fragment, v));
		
		final RegisterByEmailFragment fragment2 = new RegisterByEmailFragment();
		fragment2.setPanelManager(getPanelManager());
		View emailBtn = viewGroup.findViewById(ViewIds.register_by_email);
		emailBtn.setOnClickListener(v-> openEmailRegister(fragment2, v));
		
		final RegisterByWechatFragment fragment3 = new RegisterByWechatFragment();
		fragment3.setPanelManager(getPanelManager());
		View wechatBtn = viewGroup.findViewById(ViewIds.register_by_wechat);
		wechatBtn.setOnClickListener(v-> openWechatRegister(fragment3, v));
		return mView;
	}
	
}
