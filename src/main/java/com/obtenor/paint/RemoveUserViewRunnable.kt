/*
 * Removes a departed user's view; the listener posts it to the container, so it runs on the UI
 * thread. If that user is shown full-size, the full view is removed and the full and target
 * references are cleared first. Then the view leaves the container and the list and is freed.
 */
package com.obtenor.paint

import com.obtenor.paint.webrtc.UserInfo
import com.obtenor.paint.webrtc.UserView

internal class RemoveUserViewRunnable(private val listener: WebRtcListenerImpl, private val userInfo: UserInfo, private val userView: UserView) : Runnable {
    override fun run() {
        if (listener.netManager.mFullUseView != null) {
            val mFullUseView = listener.netManager.mFullUseView
            // Kotlin == uses equals, so only the full-size view belonging to this user is dropped.
            if (mFullUseView!!.userInfo == userInfo) {
                listener.netManager.mWebRtcView!!.removeView(listener.netManager.mFullUseView)
                listener.netManager.mTargetUseView = null
                listener.netManager.mFullUseView = null
            }
        }
        listener.netManager.mWebRtcView!!.removeView(userView)
        listener.netManager.mUserViews!!.remove(userView)
        // Freed last, once it is detached from both the container and the list.
        userView.free()
    }
}
