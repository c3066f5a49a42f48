/*
 * Reacts to connection events from the net manager by handing the consumers and the runnable in
 * this package to Utils or to the view container's post. Connect sets the speaker route and starts
 * room creation. A join adds the user's view and a leave removes it. Disconnect stops the room
 * timer, resets the route, leaves the room and then the channel.
 */
package com.obtenor.paint

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.webrtc.UserInfo

class WebRtcListenerImpl internal constructor(internal val netManager: PanelNetManager) : PanelNetManager.WebRtcListener {

    override fun onConnected() {
        XLog.dbg("onConnected")
        if (!PaintView.isAccelerate() && netManager.mRtcEngine != null) {
            netManager.mRtcEngine!!.setDefaultAudioRoutetoSpeakerphone(true)
        }
        val panelManager = netManager.panelManager
        if (panelManager != null) {
            // Skipped when the net manager has no panel manager, so no room is created or joined.
            Utils.runInNewThread(CreateRoomConsumer(this, panelManager))
        }
    }

    override fun onConfereeJoined(userInfo: UserInfo) {
        XLog.dbg("new conferee joined: $userInfo")
        if (netManager.mWebRtcView != null) {
            // Skipped when no container exists, so no view is built for this user.
            Utils.runInUIThread(AddUserViewConsumer(this, userInfo))
        }
    }

    override fun onConfereeLeft(userInfo: UserInfo) {
        val userView = userInfo.userView
        if (userView != null) {
            // Users without a view are ignored; posting makes the removal run on the container's
            // UI thread.
            netManager.mWebRtcView!!.post(RemoveUserViewRunnable(this, userInfo, userView))
        }
    }

    override fun onDisconnected() {
        XLog.dbg("onDisconnected")
        // The room timer is disposed first, so no time update follows the leave.
        netManager.dispoableRoomTime()
        if (netManager.mRtcEngine != null && !PaintView.isAccelerate()) {
            netManager.mRtcEngine!!.setDefaultAudioRoutetoSpeakerphone(false)
        }
        val panelManager = netManager.panelManager
        if (panelManager != null) {
            panelManager.stopAcc = false
            Utils.runInNewThread(LeaveRoomConsumer(this, panelManager))
        }
        if (netManager.mRtcEngine != null) {
            // The channel is left last, after the close or leave request is queued on its own
            // thread.
            netManager.mRtcEngine!!.leaveChannel()
        }
    }

}
