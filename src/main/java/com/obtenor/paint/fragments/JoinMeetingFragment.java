/*
 * Lets the user join a meeting room by room number and password through PanelNetManager.joinRoom.
 * One TextWatcher shared by both fields caches the two strings that the click handler sends. It
 * keeps the confirm button enabled only while the room number is non-empty. A click checks
 * connectivity, shows a loading dialog, and runs joinRoom on a new thread. Its callback parses the
 * JSON reply and, on the UI thread, closes the dialog and then either dismisses the user UI or
 * shows a toast that depends on the result.
 */
package com.obtenor.paint.fragments;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelNetManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinMeetingFragment extends BaseFragment {

    private ViewGroup mView = null;
    private PanelNetManager mPanelNetManager;

    private EditText etRoomId;
    private EditText etPassword;
    private String sRoomId = "";
    private String sPassword = "";
    private Button btnConfirm = null;

    private void goBack(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.join_meeting, container,
                false);

        PanelManager panelManager = getPanelManager();
        // With no panel manager or no net manager, the bare layout is returned with no listeners,
        // so confirm can never be pressed.
        if (null == panelManager) {
            return mView;
        }
        mPanelNetManager = panelManager.getPanelNetManager();
        if (null == mPanelNetManager) {
            return mView;
        }

        mView.findViewById(ViewIds.back).setOnClickListener(this::goBack);
        etRoomId = (EditText) mView.findViewById(ViewIds.et_meeting_number);
        etPassword = (EditText) mView.findViewById(ViewIds.et_password);
        etRoomId.addTextChangedListener(mTextWatcher);
        etPassword.addTextChangedListener(mTextWatcher);
        btnConfirm = (Button) mView.findViewById(ViewIds.confirm);
        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener(this::onConfirmClick);

        return mView;
    }

    /**
     * The same watcher is attached to both fields, so an edit in either one re-reads both values.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
        public void afterTextChanged(Editable s) {
            checkEditText();
        }
    };

    private void checkEditText() {
        sRoomId = etRoomId.getText().toString();
        sPassword = etPassword.getText().toString();
        sPassword = etPassword.getText().toString();
        // The button is disabled first and re-enabled only for a non-empty room number. The
        // password is not checked, so an empty one is sent as is.
        btnConfirm.setEnabled(false);
        if (sRoomId.isEmpty()) {
            return;
        }
        btnConfirm.setEnabled(true);
    }

    private void onConfirmClick(View view) {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!Utils.isNetworkAvailed(connMgr)) {
            showTostOnUi(StringRes.network_unavailable_for_join);
            return;
        }
        // The dialog is closed by whichever comes first: the 5000 ms timer, the reply callback, or
        // a failure. Later dismiss calls then reach a dialog that is already closed.
        Dialog dialog = new LoadingDialog(getContext());
        dialog.show();
        Utils.runInUIThread(5000, (Object o) -> {
            dialog.dismiss();
        });
        Utils.runInNewThread((Object o) -> {
            try {
                // joinRoom runs off the UI thread. A false return shows the generic failure toast.
                // A reply, if one arrives, is handled in the callback.
                boolean ret = mPanelNetManager.joinRoom(sRoomId, sPassword,
                        (Object[] objects) -> {
                            // The first argument must be a JSONObject with an int "result" and a
                            // string "room". A missing key throws JSONException, which only closes
                            // the dialog and logs, with no toast.
                            JSONObject jsonObject = (JSONObject) objects[0];
                            try {
                                int result = jsonObject.getInt("result");
                                String room = jsonObject.getString("room");
                                Utils.runInUIThread((Object obj) -> {
                                    int infoID = -1;
                                    dialog.dismiss();
                                    // Result 0 dismisses the user UI without a toast. 4, 2 and 3
                                    // map to wrong-password, no-room and too-many messages, and
                                    // anything else gets the generic failure. For example, result
                                    // 2 shows the no-room text.
                                    if (result == 0) {
                                        mPanelManager.getPanelUserManager().sendUserDismissEvent();
                                        return;
                                    } else if (result == 4) {
                                        infoID = StringRes.join_room_wrong_password;
                                    } else if (result == 2) {
                                        infoID = StringRes.join_room_no_room;
                                    } else if (result == 3) {
                                        infoID = StringRes.join_room_too_much;
                                    } else {
                                        infoID = StringRes.failed_to_join_room;
                                    }
                                    showTostOnUi(infoID);
                                });
                                XLog.dbg("join room response: " + result + "["
                                        + room + "]");
                            } catch (JSONException e) {
                                Utils.runInUIThread((Object obj) -> {
                                    dialog.dismiss();
                                });
                                XLog.error("join room: " + Utils.getStackTrace(e));
                            }
                        });
                if (!ret) {
                    showTostOnUi(StringRes.failed_to_join_room);
                }
            } catch (Exception e) {
                // Any exception from joinRoom shows the generic failure and closes the dialog.
                showTostOnUi(StringRes.failed_to_join_room);
                Utils.runInUIThread((Object obj) -> {
                    dialog.dismiss();
                });
            }
        });
    }
}
