/*
 * Hosts a meeting screen with three tabs that swap fragments into R.id.meeting_content, plus
 * overlays for creating or joining a meeting. onCreate gets the active PanelManager and its net
 * and user managers, binds the views, sets the tab indicator offset from the screen orientation
 * and wires the clicks; if any manager is missing it returns early and no listeners are set. Each
 * tab handler activates one tab, moves lineView under it and passes a new fragment to
 * switchFragment, which tracks currentFragment. Confirming either overlay checks connectivity,
 * then returns a RESULT_OK Intent with in_room, room_password, room_id and is_room_owner and
 * finishes. onResume hides both the create and join buttons while the panel manager reports being
 * in a room, and shows both otherwise.
 */
package com.britefen.user.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelNetManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.utils.Utils;

import app.fragment.PanelFragment;
import app.membership.ui.OrderListFragment;
import app.membership.ui.PackagePurchaseFragment;
import app.membership.ui.UserPackageFragment;

public class MeetingDetailsActivity extends BaseActivity {
    private PanelNetManager panelNetManager;
    private PanelUserManager panelUserManager = null;

    private TextView myPackageTab;
    private TextView purchasePackageTab;
    private TextView myOrdersTab;
    private TextView titleView;
    private View lineView;
    private View createOrJoinView;
    private View functionDescriptionView;
    /**
     * Added to a tab's x so that lineView sits centred under that tab; onCreate sets it from the
     * orientation, and it stays 0 if the orientation is neither landscape nor portrait.
     */
    private float indicatorOffset = 0;

    private View createMeetingButton = null;
    private View joinMeetingButton = null;
    private View createMeetingLayout;
    private View joinMeetingLayout;

    /**
     * The fragment last passed to switchFragment, which hides it when the next one is shown.
     */
    private Fragment currentFragment = null;
    private Button createConfirmButton = null;
    private Button joinConfirmButton = null;
    private EditText createPasswordEdit;
    private EditText joinPasswordEdit;
    private EditText joinRoomIdEdit;
    /**
     * Holds the create password and also the join password, because refreshJoinConfirmState writes
     * the join field here and onJoinConfirmClick sends it as room_password.
     */
    private String createPassword = "";
    private String joinRoomId = "";

    /**
     * Activates only the orders tab, moves the indicator under it and shows a newly built
     * OrderListFragment on every click.
     */
    private void showOrdersPanel(final PanelManager panelManager, View orders) {
        myPackageTab.setActivated(false);
        purchasePackageTab.setActivated(false);
        myOrdersTab.setActivated(true);

        // The indicator x is the tab's x plus the centring offset; for example, a tab at 720 px
        // with an offset of 80 puts the line at 800.
        lineView.setX(myOrdersTab.getX() + indicatorOffset);


        PanelFragment ordersFragement = new OrderListFragment();
        ordersFragement.setPanelManager(panelManager);
        switchFragment(ordersFragement);
    }

    private void onCreateMeetingClick(View view) {
        showCreateMeetingLayout();
    }

    private void onJoinMeetingClick(View view) {
        showJoinMeetingLayout();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void hideCreateMeetingLayout(View v) {
        createMeetingLayout.setVisibility(View.GONE);
    }

    private void onCreateConfirmClick(View view) {
        createMeeting(createPassword);
    }

    /**
     * Each time the overlay opens, the password field and createPassword are reset to empty, so an
     * earlier entry is not reused; confirm is wired to send whatever the watcher last stored.
     */
    private void showCreateMeetingLayout() {
        createMeetingLayout.setVisibility(View.VISIBLE);
        createConfirmButton = (Button) createMeetingLayout.findViewById(R.id.confirm);

        createPasswordEdit = (EditText) createMeetingLayout.findViewById(R.id.meeting_password);
        createPasswordEdit.setText("");
        createPassword = "";
        createPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps createPassword in step with the field after every edit, because
                // onCreateConfirmClick reads the field value rather than the view.
                createPassword = createPasswordEdit.getText().toString();
            }
        });

        View createCancel = createMeetingLayout.findViewById(R.id.create_back);
        createCancel.setOnClickListener(view -> hideCreateMeetingLayout(view));
        createConfirmButton.setOnClickListener(view -> onCreateConfirmClick(view));
    }

    /**
     * A fragment that is not yet added is added on top of the hidden current one; an already added
     * fragment is shown again instead. No transaction removes a fragment, so fragments added
     * earlier stay hidden in the container. Because the tab handlers always pass a new fragment,
     * they take the add branch.
     */
    private FragmentTransaction switchFragment(Fragment nextFramgent) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!nextFramgent.isAdded()) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }

            transaction.add(R.id.meeting_content, nextFramgent);
        } else {
            transaction.hide(currentFragment);
            transaction.show(nextFramgent);
        }
        // commitAllowingStateLoss does not throw if the activity state was already saved, but this
        // change may then be lost on restore.
        transaction.commitAllowingStateLoss();
        currentFragment = nextFramgent;
        return transaction;
    }

    /**
     * With no network it shows a toast and stays open. Otherwise the result marks the caller as
     * room owner with an empty room_id, is set as both the result and this activity's intent, and
     * finishes the activity.
     */
    private void createMeeting(String password) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (!Utils.isNetworkAvailed(connectivityManager)) {
            showTostOnUi(R.string.network_unavailable);
            return;
        }

        Intent intent = new Intent();

        intent.putExtra("in_room", true);
        intent.putExtra("room_password", password);
        intent.putExtra("room_id", "");
        intent.putExtra("is_room_owner", true);

        setResult(Activity.RESULT_OK, intent);
        setIntent(intent);

        finish();
    }

    /**
     * A single watcher is attached to both join fields, so an edit in either one recomputes the
     * join state.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            refreshJoinConfirmState();
        }

    };

    /**
     * Confirm is enabled only when the room id is non-empty; the password may be empty. For
     * example, a room id of "" with a password of "abc" leaves confirm disabled.
     */
    private void refreshJoinConfirmState() {
        joinRoomId = joinRoomIdEdit.getText().toString();
        createPassword = joinPasswordEdit.getText().toString();
        joinConfirmButton.setEnabled(false);

        if (joinRoomId.isEmpty()) {
            return;
        }

        joinConfirmButton.setEnabled(true);
    }

    /**
     * joinConfirmButton is looked up before the watchers are attached, because the setText calls
     * below fire refreshJoinConfirmState, which needs the button and both fields. Those calls also
     * reset joinRoomId and createPassword to empty.
     */
    private void showJoinMeetingLayout() {
        joinMeetingLayout.setVisibility(View.VISIBLE);
        joinPasswordEdit = (EditText) joinMeetingLayout.findViewById(R.id.meeting_password);
        joinRoomIdEdit = (EditText) joinMeetingLayout.findViewById(R.id.meeting_id);
        joinConfirmButton = (Button) joinMeetingLayout.findViewById(R.id.confirm);

        joinPasswordEdit.addTextChangedListener(inputWatcher);
        joinRoomIdEdit.addTextChangedListener(inputWatcher);

        joinRoomIdEdit.setText("");
        joinPasswordEdit.setText("");
        // Disabled explicitly as well, so the overlay always opens with confirm off.
        joinConfirmButton.setEnabled(false);

        View createCancel = joinMeetingLayout.findViewById(R.id.cancel);
        createCancel.setOnClickListener(view -> hideJoinMeetingLayout(view));
        joinConfirmButton.setOnClickListener(view -> onJoinConfirmClick(view));
    }

    private void hideJoinMeetingLayout(View v) {
        joinMeetingLayout.setVisibility(View.GONE);
    }

    /**
     * Same connectivity check as createMeeting, but this result carries the typed room id, the
     * password stored in createPassword and is_room_owner false.
     */
    private void onJoinConfirmClick(View view) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (!Utils.isNetworkAvailed(connectivityManager)) {
            showTostOnUi(R.string.network_unavailable);
            return;
        }

        Intent intent = new Intent();

        intent.putExtra("in_room", true);
        intent.putExtra("room_password", createPassword);
        intent.putExtra("room_id", joinRoomId);
        intent.putExtra("is_room_owner", false);

        setResult(Activity.RESULT_OK, intent);
        setIntent(intent);

        finish();
    }

    /**
     * Activates only the own-package tab and shows a new UserPackageFragment under it.
     */
    private void showMyPackagePanel(final PanelManager panelManager, View personalDatasView) {
        myPackageTab.setActivated(true);
        purchasePackageTab.setActivated(false);
        myOrdersTab.setActivated(false);

        lineView.setX(myPackageTab.getX() + indicatorOffset);

        UserPackageFragment userPackageFragment = new UserPackageFragment();
        userPackageFragment.setPanelManager(panelManager);
        switchFragment(userPackageFragment);
    }

    /**
     * Activates only the purchase tab and shows a new PackagePurchaseFragment.
     */
    private void showPurchasePanel(final PanelManager panelManager, View orders) {
        myPackageTab.setActivated(false);
        purchasePackageTab.setActivated(true);
        myOrdersTab.setActivated(false);

        lineView.setX(purchasePackageTab.getX() + indicatorOffset);

        PackagePurchaseFragment packagePurchaseFragment = new PackagePurchaseFragment();
        packagePurchaseFragment.setPanelManager(panelManager);
        switchFragment(packagePurchaseFragment);
    }

    /**
     * Makes the description and create/join areas visible and sets the conferencing title.
     */
    public void showFunctionDescription() {
        functionDescriptionView.setVisibility(View.VISIBLE);

        createOrJoinView.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.open_the_video_conferencing));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_meeting_layout);

        // Each early return leaves the views unbound and no click listeners set; onResume checks
        // for this case.
        final PanelManager panelManager = BaseActivity.getActivatedPanelManager();

        if (panelManager == null)
            return;

        panelNetManager = panelManager.getPanelNetManager();
        if (panelNetManager == null)
            return;

        panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        myPackageTab = (TextView) findViewById(R.id.my_package);
        purchasePackageTab = (TextView) findViewById(R.id.purchase_package);
        myOrdersTab = (TextView) findViewById(R.id.my_orders);
        titleView = (TextView) findViewById(butterknife.R.id.title);
        lineView = findViewById(R.id.line);
        createOrJoinView = findViewById(R.id.createor_join_meeting);
        functionDescriptionView = findViewById(R.id.function_description_layout);

        createMeetingLayout = findViewById(R.id.create_meeting_layout);
        joinMeetingLayout = findViewById(R.id.join_meeting_layout);

        // The first tab starts active, but no fragment is added until a tab is clicked.
        myPackageTab.setActivated(true);

        int ot = this.getResources().getConfiguration().orientation;
        if (ot == Configuration.ORIENTATION_LANDSCAPE) {
            // The tab slot width is a fixed fraction of the screen width in landscape and a third
            // of it in portrait; the offset is half the space left after the item dimension. For
            // example, a portrait width of 1080 gives a slot of 360, and with an item of 200 the
            // offset is 80.
            indicatorOffset = ((getResources().getDisplayMetrics().widthPixels * 0.1904762F) - getResources().getDimension(R.dimen.user_info_item)) / 2;
        } else if (ot == Configuration.ORIENTATION_PORTRAIT) {
            indicatorOffset = ((getResources().getDisplayMetrics().widthPixels / 3f) - getResources().getDimension(R.dimen.user_info_item)) / 2;
        }

        // Places the line as if the first tab began at x 0.
        lineView.setX(indicatorOffset);

        myPackageTab.setOnClickListener(view -> showMyPackagePanel(panelManager, view));
        purchasePackageTab.setOnClickListener(view -> showPurchasePanel(panelManager, view));
        myOrdersTab.setOnClickListener(view -> showOrdersPanel(panelManager, view));

        createMeetingButton = findViewById(R.id.create_meeting);
        createMeetingButton.setOnClickListener(view -> onCreateMeetingClick(view));
        joinMeetingButton = findViewById(R.id.join_meeting);
        joinMeetingButton.setOnClickListener(view -> onJoinMeetingClick(view));

        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(view -> onBackClick(view));

        showFunctionDescription();
    }

    @Override
    public void onResume() {
        super.onResume();

        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null)
            return;
        // These buttons are null when onCreate returned early, so this guard avoids calling
        // setVisibility on null.
        if (createMeetingButton == null || joinMeetingButton == null)
            return;

        createMeetingButton.setVisibility(panelManager.isInRoom() ? View.GONE : View.VISIBLE);
        joinMeetingButton.setVisibility(!panelManager.isInRoom() ? View.VISIBLE : View.GONE);
    }
}
