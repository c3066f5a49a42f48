/*
 * Builds the user settings screen and routes its buttons to other screens. onCreateView must run
 * first: it fetches mPanelManager and its PanelUserManager. It returns no view when that user
 * manager is null, and otherwise lets updateViews inflate either the logged-out or the logged-in
 * layout into mView, which later callbacks read. Each navigation handler gives the new fragment
 * the same PanelManager and calls transformFragment with the same arguments, picking a variant by
 * isGoodView for packages, purchase and orders. Name editing, logout and the bind-status query go
 * through Utils thread helpers, and the meeting buttons switch on PanelManager.isInRoom().
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

public class UserSettingsFragment extends BaseFragment {
    /**
     * Root of the layout that updateViews last inflated and onCreateView returned; the bind-option
     * callback looks up its views through this field when the result arrives.
     */
    private ViewGroup mView = null;
    private PanelManager mPanelManager = null;
    /**
     * Set from mPanelManager in onCreateView before any listener exists, so the handlers read it
     * without a null check.
     */
    private PanelUserManager mPanelUserManager = null;

    private void onJoinClick(View v) {
        enterJoinMeeting();
    }

    private void onProfileClick(View v) {
        BaseFragment fragment = new ProDetailFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment,
                0, true);
    }

    /**
     * Re-enables the focus that onUserNameEditorAction removes, then requests focus and opens the
     * keyboard, turning the field back into an editor on each tap.
     */
    private void onUserNameClick(EditText editText, View v) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        showKeyboard(editText);
    }

    /**
     * On Done, removing focusability takes focus off the field, which fires onUserNameFocusChange
     * and starts the save; returning true consumes every editor action, Done or not.
     */
    private boolean onUserNameEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            closeKeyboard();
        }
        return true;
    }

    private void onUserNameFocusChange(EditText editText, View v, boolean focus) {
        XLog.dbg("has focus: " + focus);
        if (!focus) {
            // The text is captured here, so the handed-off task gets the value from the moment
            // focus was lost; an empty field sends an empty string.
            final String userName = editText.getText().toString();
            Utils.runInNewThread((o) -> updateUserName(userName, editText, o));
        }
    }

    /**
     * performLogout is handed to Utils.runInNewThread rather than run inside the click callback;
     * its logout call can throw IOException, which it logs.
     */
    private void onLogoutClick(View v) {
        Utils.runInNewThread((o) -> performLogout(o));
    }

    /**
     * Both branches pass the same PanelManager and transform arguments; only the fragment class
     * depends on isGoodView.
     */
    private void onMyPackageClick(View v) {
        if (isGoodView()) {
            BaseFragment fragment = new GvUserPacakgeInfoFragment();
            fragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), fragment,
                    0, true);
        }
        else {
            BaseFragment fragment = new UserPacakgeInfoFragment();
            fragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), fragment,
                    0, true);
        }
    }

    /**
     * Hides the keyboard through the decor view's window token, so it works whichever view has
     * focus; it returns quietly when there is no activity or the decor view does not exist yet.
     */
    private void closeKeyboard() {
        if (getActivity() == null) return;
        View decorView = getActivity().getWindow().peekDecorView();
        if (decorView != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }

    private void enterCreateMeeting() {
        BaseFragment fragment = new CreateMeetingFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment,
                0, true);
    }

    private void enterJoinMeeting() {
        BaseFragment fragment = new JoinMeetingFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment,
                0, true);
    }

    /**
     * Puts the name held by mPanelUserManager back into the field, replacing whatever the user
     * typed.
     */
    private void fillUserName(EditText editText, Object o) throws Exception {
        editText.setText(mPanelUserManager.getUserName());
    }

    /**
     * Passes the typed string as both arguments to updateInfo; when that returns false, the field
     * is refilled from mPanelUserManager through Utils.runInUIThread, so a rejected name reverts
     * to the stored one.
     */
    private void updateUserName(String userName, EditText editText, Object o) throws Exception {
        if (!mPanelUserManager.updateInfo(userName, userName)) {
            Utils.runInUIThread((o1)->{
                fillUserName(editText, o1);
            });
        }
    }

    /**
     * Compares with the constant first, so a null customer gives false instead of throwing; being
     * static, it needs no fragment instance.
     */
    public static boolean isGoodView() {
        String customer = PanelManager.getCustomer();
        return "goodview".equals(customer);
    }

    /**
     * clearAutoLogin runs whenever logout returns normally, whether it succeeded or not, while
     * sendLogoutEvent needs isSuccess to be true; an IOException from logout skips both and is
     * only logged.
     */
    private void performLogout(Object o) throws Exception {
        try {
            if (mPanelUserManager.logout().isSuccess()) {
                mPanelUserManager.sendLogoutEvent();
            }
            mPanelUserManager.clearAutoLogin();
            XLog.dbg("logout: " + mPanelUserManager.isLogin());
        } catch (IOException e) {
            XLog.error("logout", e);
        }
    }

    /**
     * isPro is read before the hand-off and captured, so the UI-thread task only sets visibility:
     * GONE for pro users, VISIBLE otherwise.
     */
    private void updateProVisibility(View upgradePro, Object o) throws Exception {
        boolean isPro = mPanelUserManager.isPro();
        Utils.runInUIThread((o1)->{
            if (isPro) upgradePro.setVisibility(View.GONE);
            else upgradePro.setVisibility(View.VISIBLE);
        });
    }

    private void onLoginClick(View v) {
        BaseFragment fragment = new LoginSelectionFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment,
                0, true);
    }

    private void onRegisterClick(View v) {
        BaseFragment fragment = new RegisterSelectionFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment,
                0, true);
    }

    /**
     * Opens GvPayOrderFragment when isGoodView is true and PackageListFragment otherwise, with
     * identical transform arguments.
     */
    private void onPurchaseClick(View v) {
        if (isGoodView()) {
            BaseFragment packageFragment = new GvPayOrderFragment();
            packageFragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), packageFragment,
                    0, true);
        }
        else {
            BaseFragment packageFragment = new PackageListFragment();
            packageFragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), packageFragment,
                    0, true);
        }
    }

    private void onMyOrdersClick(View v) {
        if (isGoodView()) {
            BaseFragment packageFragment = new GvOrderListFragment();
            packageFragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), packageFragment,
                    0, true);
        }
        else {
            BaseFragment packageFragment = new OrderListFragment();
            packageFragment.setPanelManager(mPanelManager);
            transformFragment(getActivity().getSupportFragmentManager(), packageFragment,
                    0, true);
        }
    }

    /**
     * Expects the field to already hold focus, as onUserNameClick requests it just before calling
     * this.
     */
    private void showKeyboard(EditText editText) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }

    private void onCreateMeetingClick(View v) {
        enterCreateMeeting();
    }

    /**
     * Inflates with attachToRoot false because onCreateView returns the root and the fragment
     * framework attaches it to the container.
     */
    private void updateViews(LayoutInflater inflater, ViewGroup container) {
        View upgradePro;

        if (!mPanelUserManager.isLogin()) {
            mPanelUserManager.preloadWechatLoginQr(null);

            mView = (ViewGroup) inflater.inflate(LayoutRes.user_not_logged_in,
                    container, false);

            // The upgrade view starts hidden in both layouts; within this class only
            // updateProVisibility changes that, and the end of this method wires it to
            // onProfileClick for both.
            upgradePro = mView.findViewById(ViewIds.upgrade_pro);
            upgradePro.setVisibility(View.GONE);

            mView.findViewById(ViewIds.login_in).setOnClickListener(this::onLoginClick);
            mView.findViewById(ViewIds.register).setOnClickListener(this::onRegisterClick);
        }
        else {
            mView = (ViewGroup) inflater.inflate(LayoutRes.user_logged_in,
                    container, false);

            upgradePro = mView.findViewById(ViewIds.upgrade_pro);
            upgradePro.setVisibility(View.GONE);

            EditText userName = mView.findViewById(ViewIds.user_name);
            String s = mPanelUserManager.getUserName();
            boolean hasName = s != null && !s.isEmpty();
            if (s == null || s.isEmpty()) {
                s = mPanelUserManager.getMobile();
            }
            if (s == null || s.isEmpty()) {
                s = mPanelUserManager.getEmail();
            }
            // A fallback mobile or email goes in as a hint, not as text, so leaving the field
            // untouched and losing focus sends an empty string to updateUserName.
            if (hasName) userName.setText(s);
            else userName.setHint(s);
            userName.setOnClickListener((v) -> onUserNameClick(userName, v));
            userName.setOnEditorActionListener(
                    (v, actionId, event) -> onUserNameEditorAction(userName, v, actionId, event));
            userName.setOnFocusChangeListener(
                    (v, focus) -> onUserNameFocusChange(userName, v, focus));
            mView.findViewById(ViewIds.logout).setOnClickListener(this::onLogoutClick);
            mView.findViewById(ViewIds.my_package).setOnClickListener(this::onMyPackageClick);
            mView.findViewById(ViewIds.purchase_package).setOnClickListener(this::onPurchaseClick);
            mView.findViewById(ViewIds.my_orders).setOnClickListener(this::onMyOrdersClick);

            // The bind status query runs only when isGoodView is false; otherwise bind_wechat
            // keeps the visibility the layout gives it.
            if (!isGoodView()) {
                mPanelUserManager.isBindWechat().subscribe(new Observer<BooleanResult>() {
                    private void openBindWechat(View v) {
                        BindWechatFragment fragment = new BindWechatFragment();
                        fragment.setPanelManager(mPanelManager);
                        transformFragment(getActivity().getSupportFragmentManager(), fragment,
                                0, true);
                    }

                    // Reached through Utils.runInUIThread from onNext; it makes bind_wechat
                    // visible and attaches openBindWechat, looking the view up through mView at
                    // call time.
                    private void showBindWechatOption(Object o) throws Exception {
                        mView.findViewById(ViewIds.bind_wechat).setVisibility(View.VISIBLE);
                        mView.findViewById(ViewIds.bind_wechat).setOnClickListener(this::openBindWechat);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BooleanResult booleanResult) {
                        // A false result shows the bind option, while a true one leaves the layout
                        // unchanged; errors are only logged.
                        if (!booleanResult.isResult()) {
                            Utils.runInUIThread(this::showBindWechatOption);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        XLog.error("isBindWechat", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
            // Create gets its click listener only in the logged-in branch.
            mView.findViewById(ViewIds.create).setOnClickListener(this::onCreateMeetingClick);
        }

        mView.findViewById(ViewIds.about_me).setOnClickListener(this::onAboutClick);

        // In a room, quit_meeting is shown and wired while create and join are hidden; otherwise
        // join and create are shown and quit is hidden. The null checks let a layout lacking one
        // of those views pass.
        if (mPanelManager.isInRoom()) {
            View v = mView.findViewById(ViewIds.quit_meeting);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this::onQuitMeetingClick);

            v = mView.findViewById(ViewIds.create);
            if (v != null) v.setVisibility(View.GONE);

            v = mView.findViewById(ViewIds.join);
            if (v != null) v.setVisibility(View.GONE);
        }
        else {
            View v = mView.findViewById(ViewIds.join);
            if (v != null) v.setVisibility(View.VISIBLE);

            v = mView.findViewById(ViewIds.create);
            if (v != null) v.setVisibility(View.VISIBLE);

            v = mView.findViewById(ViewIds.quit_meeting);
            if (v != null) v.setVisibility(View.GONE);

            // Join's listener is set only outside a room, so while in a room the hidden join view
            // has none.
            v = mView.findViewById(ViewIds.join);
            v.setOnClickListener(this::onJoinClick);
        }

        // Attached in both branches and leads to ProDetailFragment through onProfileClick.
        upgradePro.setOnClickListener(this::onProfileClick);
    }

    private void onAboutClick(View view) {
        BaseFragment fragment = new AboutMeFragment();
        fragment.setPanelManager(mPanelManager);
        transformFragment(getActivity().getSupportFragmentManager(), fragment,
                0, true);
    }

    /**
     * leaveRoom gets an empty callback. An exception from it skips sendUserDismissEvent, and any
     * exception here is caught and dropped without logging.
     */
    private void onQuitMeetingClick(View view) {
        try {
            mPanelManager.getPanelNetManager().leaveRoom((r)->{});
            mPanelUserManager.sendUserDismissEvent();
        } catch (Exception e) {

        }
    }

    /**
     * Uses the activity's support manager when attached, and getFragmentManager when getActivity()
     * is null.
     */
    public FragmentManager getSupportFragmentManager() {
        if (getActivity() == null) return getFragmentManager();
        else return getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        // The managers are looked up on each view creation; a null PanelUserManager returns no
        // view and leaves mView as it was.
        mPanelManager = getPanelManager();
        mPanelUserManager = mPanelManager.getPanelUserManager();
        if (mPanelUserManager == null)
            return null;

        updateViews(inflater, container);
        return mView;
    }
}
