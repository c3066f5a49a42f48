/*
 * Shows a form where the user types a room name and confirms it to create a meeting room. A
 * confirm click shows a loading dialog, starts room creation on a new thread, and schedules the
 * dialog to close after 5000 ms in any case. Room creation may first read a MAC address, then
 * calls createRoom; on success it queries room ability and sends the user dismiss event, and on
 * failure it shows a toast and closes the dialog. The buttons are wired only when a PanelManager
 * and its PanelNetManager exist.
 */
package com.obtenor.paint.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelNetManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.views.LoadingDialog;

import java.net.SocketException;

public class CreateMeetingFragment extends BaseFragment {
    private ViewGroup mView = null;
    private PanelNetManager mPanelNetManager;

    public CreateMeetingFragment() {
    }

    /**
     * Runs on the worker thread started by onConfirmClick, so every dialog dismissal here is
     * posted back with runInUIThread.
     */
    private void createMeetingRoom(Context context, String roomName, Dialog dialog, Object o) throws Exception {
        String mac = null;
        // The MAC is looked up only when isGoodView() is true: eth0 when isAccelerate() is true,
        // wlan0 otherwise. A SocketException leaves mac null, and null is what createRoom then
        // receives.
        if (UserSettingsFragment.isGoodView()) {
            try {
                mac = PaintView.isAccelerate() ? Utils.getMacAdress(context, "eth0") : Utils.getMacAdress(context, "wlan0");
            } catch (SocketException e) {
            }
        }

        try {
            // The callback passed in closes the dialog once creation finishes; a false return is
            // treated as a failed creation.
            if (!mPanelNetManager.createRoom(roomName, o1 -> Utils.runInUIThread(o2 -> dialog.dismiss()), mac)) {
                showTostOnUi(StringRes.failed_to_create_room);
                Utils.runInUIThread(o3 -> dialog.dismiss());
            } else {
                mPanelNetManager.getRoomAbility();
                mPanelManager.getPanelUserManager().sendUserDismissEvent();
            }
        } catch (Exception e) {
            showTostOnUi(StringRes.failed_to_create_room);
            Utils.runInUIThread(o3 -> dialog.dismiss());
        }
    }

    private void goBack(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The field with id et_password supplies the room name; its text is read on the UI thread
     * before the worker thread starts.
     */
    private void onConfirmClick(EditText etPassword, Context context, View v) {
        String roomName = etPassword.getText().toString();
        Dialog dialog = new LoadingDialog(getContext());
        dialog.show();
        Utils.runInNewThread(o -> createMeetingRoom(context, roomName, dialog, o));
        // Caps how long the loading dialog stays up if neither callback closes it first.
        Utils.runInUIThread(5000, o1 -> dialog.dismiss());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();

        mView = (ViewGroup) inflater.inflate(LayoutRes.create_meeting, container, false);

        PanelManager ssm = getPanelManager();
        // Without a manager the inflated layout is still returned, but no click listeners are
        // attached.
        if (ssm == null) return mView;

        mPanelNetManager = ssm.getPanelNetManager();
        if (mPanelNetManager == null) {
            return mView;
        }

        mView.findViewById(ViewIds.back).setOnClickListener(v -> {
            goBack(v);
        });

        EditText etPassword = mView.findViewById(ViewIds.et_password);

        mView.findViewById(ViewIds.confirm).setOnClickListener(v -> {
            onConfirmClick(etPassword, context, v);
        });

        return mView;
    }
}
