/*
 * Shows the app's version name followed by "Pro" or "Base", depending on whether the panel manager
 * reports a VIP user. The back button pops the fragment back stack.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.ViewIds;

public class AboutMeFragment extends BaseFragment {
  private ViewGroup mView = null;
  public AboutMeFragment() {
  }

  /**
   * Returns to the previous screen.
   */
  private void goBack(View v) {
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /**
   * Reads versionName for this package; if the lookup throws NameNotFoundException, the result is
   * null.
   */
  public String getVersionName() {
    Context ctx = getContext();
    PackageManager packageManager = ctx.getPackageManager();
    PackageInfo packageInfo;
    String versionName = null;
    try {
      packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }

    return versionName;
  }
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    Context appContext = getActivity().getApplicationContext();

    mView = (ViewGroup)inflater.inflate(LayoutRes.about_me, container, false);
    mView.findViewById(ViewIds.back).setOnClickListener(v -> {
      goBack(v);
    });
    TextView tv = mView.findViewById(ViewIds.tv_version);
    boolean isVip = getPanelManager().isVipUser();
    // A null version name is concatenated as the text "null". getPanelManager must have been set
    // before the view is created.
    tv.setText(getVersionName() + " " + (isVip? "Pro" : "Base"));
    return mView;
  }

}
