/*
 * Runs on a new thread after the connection comes up. The room owner creates the room, reports one
 * unit of room time and starts a 60-second timer that keeps reporting it, and every user then
 * joins the room. Server replies are only logged. An exception stops the remaining steps and is
 * logged as a failure.
 */
package com.obtenor.paint

import com.obtenor.paint.gson.user.BaseResult
import com.obtenor.paint.utils.XLog

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

internal class CreateRoomConsumer(internal val listener: WebRtcListenerImpl, internal val panelManager: PanelManager) : Consumer<Any> {
    override fun accept(obj: Any?) {
        try {
            if (listener.netManager.isRoomOwner) {
                val base = panelManager.panelUserManager.createRoom(listener.netManager.roomName, listener.netManager.roomName)
                if (BaseResult.isSuccess(base.code)) {
                    XLog.info("user create room success: " + PanelUserManager.gsonToString(base))
                } else {
                    XLog.info("user create room failed: " + PanelUserManager.gsonToString(base))
                }
                // One unit is reported right away, because the interval's first tick arrives only
                // after 60 seconds.
                XLog.dbg("update time: " + panelManager.panelUserManager.updateRoomTime(listener.netManager.roomName, 1))
                // Start the periodic room time update unless one is still running
                val disposable = listener.netManager.mRoomTimeDisposable
                if (disposable == null || disposable.isDisposed()) {
                    // RoomTimeObserver stores its Disposable in mRoomTimeDisposable when it
                    // subscribes, which is what the check above and the disconnect path depend on.
                    Observable.interval(60, TimeUnit.SECONDS).observeOn(Schedulers.io()).subscribe(RoomTimeObserver(this))
                }
            }
            // Owners and other users both join here; for an owner this happens after creation, so
            // the room exists first.
            XLog.dbg("user join room: " + PanelUserManager.gsonToString(panelManager.panelUserManager.joinRoom(listener.netManager.roomName)) + ", " + listener.netManager.isRoomOwner)
        } catch (e: Exception) {
            XLog.error("create user room failed", e)
        }

    }
}
