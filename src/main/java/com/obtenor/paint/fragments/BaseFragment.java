/*
 * Base class for the user-panel fragments. It holds the PanelManager they share, offers toast
 * helpers for calls from any thread, and swaps fragments into the content container. Subclasses
 * get the manager through setPanelManager before they are shown. They navigate with
 * transformFragment, which puts each new screen on the back stack so popBackStack returns to the
 * previous one.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.paint.AnimRes;
import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.utils.Utils;

public class BaseFragment extends Fragment{
    /**
     * Injected through setPanelManager rather than fragment arguments, so it is null until the
     * creator sets it.
     */
    PanelManager mPanelManager = null;

    public BaseFragment() {
    }

    /**
     * Shows a toast directly; the caller must already be on the UI thread and the fragment must
     * have a context.
     */
    public void showTost(String msg) {
        Context ctx = getContext();
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * When the fragment is no longer attached to an activity the toast is skipped; the tag is not
     * used.
     */
    private void showToastInternal(String msg, Object tag) throws Exception {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToastResInternal(int msg, Object tag) throws Exception {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the toast to the UI thread through Utils.runInUIThread, so network callbacks can call
     * it from any thread.
     */
    public void showTostOnUi(String msg) {
        Utils.runInUIThread(tag -> showToastInternal(msg, tag));
    }

    public void showTost(int msg) {
        Context ctx = getContext();
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(int msg) {
        Utils.runInUIThread(tag -> showToastResInternal(msg, tag));
    }

    public int getLayoutId() {
        return LayoutRes.user_content_layout;
    }

    /**
     * The container id that transformFragment replaces.
     */
    public int getContentId() {
        return ViewIds.subject_content;
    }
    public PanelManager getPanelManager() {
        return mPanelManager;
    }

    public void setPanelManager(PanelManager panelManager) {
        this.mPanelManager = panelManager;
    }


    public void transformFragment(FragmentManager fmgr,
                                  Fragment fragment, int arg, boolean anim) {
        FragmentTransaction ft = fmgr.beginTransaction();
        // Both branches set the same slide-in and out animations, so the anim flag does not change
        // the transaction.
        if (anim) {
            ft.setCustomAnimations(AnimRes.fragment_slide_in_from_bottom,
                    AnimRes.fragment_out,
                    AnimRes.fragment_slide_in_from_bottom,
                    AnimRes.fragment_out);
        } else {
            ft.setCustomAnimations(AnimRes.fragment_slide_in_from_bottom,
                    AnimRes.fragment_out,
                    AnimRes.fragment_slide_in_from_bottom,
                    AnimRes.fragment_out);
        }
        ft.replace(getContentId(), fragment);
        // The back-stack entry is named after the fragment's simple class name; popBackStack in
        // the subclasses undoes this replace.
        ft.addToBackStack(fragment.getClass().getSimpleName());
        ft.commit();
    }

}
