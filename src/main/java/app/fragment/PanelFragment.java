/*
 * Base class for the user-panel fragments. It holds the PanelManager that each screen passes to
 * the next, swaps fragments with animated back-stack transactions, and shows toasts either
 * directly or posted to the UI thread. It also fixes the layout and content container ids reported
 * to BaseFragment.
 */
package app.fragment;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.fragments.BaseFragment;
import com.obtenor.paint.utils.Utils;

// fragment base
public class PanelFragment extends BaseFragment {
    // panel manager
    public PanelManager panelManager = null;

    /**
     * replace current fragment
     */
    public void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int flags, int containerViewId, boolean animUp) {
        // The back-stack entry is named after the fragment's simple class name, for example
        // "InvoiceConfirmFragment".
        String backStackName = fragment.getClass().getSimpleName();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Either value of animUp selects slide-in-from-bottom for the enter and pop-enter
        // animations and fragment_out for the exit and pop-exit animations.
        if (animUp) {
            transaction.setCustomAnimations(
                    R.anim.fragment_slide_in_from_bottom,
                    R.anim.fragment_out,
                    R.anim.fragment_slide_in_from_bottom,
                    R.anim.fragment_out);
        } else {
            transaction.setCustomAnimations(R.anim.fragment_slide_in_from_bottom,
                    R.anim.fragment_out,
                    R.anim.fragment_slide_in_from_bottom,
                    R.anim.fragment_out);
        }
        transaction.replace(containerViewId, fragment);
        transaction.addToBackStack(backStackName);
        transaction.commit();
    }

    @Override
    public PanelManager getPanelManager() {
        return this.panelManager;
    }

    @Override
    public void setPanelManager(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    @Override
    public void showTost(String message) {
        // Calls Toast directly, so it suits callers already on the main thread; the OnUi variants
        // serve callbacks that may run on other threads.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTostOnUi(String message) {
        Utils.runInUIThread(o -> {
            // The null check drops the toast when the fragment is no longer attached by the time
            // the posted task runs.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showTost(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTostOnUi(int resId) {
        Utils.runInUIThread(o -> {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.content_layout;
    }

    @Override
    public int getContentId() {
        return R.id.user_subject_content;
    }
}
