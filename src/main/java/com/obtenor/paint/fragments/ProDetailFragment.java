/*
 * Shows a pro-details page with back and upgrade buttons. Upgrade opens PayProFragment for a
 * logged-in user and RegisterSelectionFragment otherwise, handing the panel manager to the new
 * fragment before calling transformFragment.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.ViewIds;

public class ProDetailFragment extends BaseFragment {
    private ViewGroup mView = null;

    private void onBackClick(View view) {
        // There is no null check here, so the fragment must be attached to an activity when back
        // is tapped.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void onUpgradeClick(View view) {
        // Without a panel manager the tap does nothing, because login state cannot be read.
        if (getPanelManager() == null) {
            return;
        }
        // Login state decides the next screen; both branches pass the same transformFragment
        // arguments.
        if (getPanelManager().getPanelUserManager().isLogin()) {
            BaseFragment fragment = new PayProFragment();
            fragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), fragment,
                    0, true);
        } else {
            BaseFragment fragment = new RegisterSelectionFragment();
            fragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), fragment,
                    0, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.pro_detail, container,
                false);

        mView.findViewById(ViewIds.back)
                .setOnClickListener(this::onBackClick);
        mView.findViewById(ViewIds.upgrade)
                .setOnClickListener(this::onUpgradeClick);
        return mView;
    }
}
