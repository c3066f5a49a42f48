/*
 * Builds the on-screen view for a user who has joined, reading all shared state through the
 * listener's net manager. The listener hands it to Utils.runInUIThread, so the view work happens
 * on the UI thread.
 */
package com.obtenor.paint

import com.obtenor.paint.webrtc.UserInfo
import com.obtenor.paint.webrtc.UserView

import io.reactivex.functions.Consumer

/**
 * Replaces any existing view of the joined user with a new one.
 */
internal class AddUserViewConsumer(private val listener: WebRtcListenerImpl, private val userInfo: UserInfo) : Consumer<Any> {

    override fun accept(obj: Any?) {
        var userView: UserView? = listener.netManager.findUserViewByUid(userInfo.userId)
        if (userView != null) {
            // The stale view is dropped from both the list and the container, so the user is never
            // shown twice.
            listener.netManager.mUserViews!!.remove(userView)
            listener.netManager.mWebRtcView!!.removeView(userView)
        }
        userView = UserView(listener.netManager, listener.netManager.mContext!!)
        userView.setLayoutParams(listener.netManager.createWebViewParams())
        // The user info and the view are linked both ways before registering, so lookup by uid and
        // the later removal through userInfo.userView both find this view.
        userInfo.setUserView(userView)
        userView.setUserInfo(listener.netManager.mRtcEngine, userInfo)
        listener.netManager.addUserView(userView)
        userView.setColor(userInfo.getColor())
    }
}
