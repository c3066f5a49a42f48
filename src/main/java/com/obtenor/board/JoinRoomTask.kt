/*
 * Runs on a background thread and makes up to three join attempts through the runnable's network
 * manager. It stops early once the activated panel manager reports being in the room, or when no
 * panel manager is active. It then schedules the dialog dismissal ten seconds later and calls the
 * drawer layout's f() on the UI thread.
 */
package com.obtenor.board

import androidx.drawerlayout.widget.DrawerLayout

import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

import j.a.p.c

class JoinRoomTask(val runnable: JoinRoomRunnable) : c<Any> {

    override fun accept(o: Any) {
        for (i in 0..2) {
            val manager: PanelManager? = BaseActivity.getActivatedPanelManager()
            // With no activated panel manager it stops trying and goes on to schedule the timeout dismissal.
            if (manager == null) break
            // Pauses 100 ms before each check, so the loop adds at most about 300 ms.
            Thread.sleep(100)

            // Checked after each pause, so once a previous attempt has taken effect no further
            // join is sent.
            if (manager.isInRoom) {
                break
            }
            try {
                // A false return only shows a toast; the loop still goes on to the next attempt.
                if (!runnable.manager.joinRoom(runnable.roomId, runnable.password, JoinRoomCallback(this))) {
                    runnable.padActivity.showTostOnUi(R.string.failed_to_join_room)
                }
            } catch (e: Exception) {
                runnable.padActivity.showTostOnUi(R.string.failed_to_join_room)

                // An exception also dismisses the dialog at once, yet the loop keeps trying.
                Utils.runInUIThread(JoinRoomFailDismiss(this))
            }

        }
        // Scheduled on every path out of the loop, so the dialog is dismissed within ten seconds
        // even when no reply arrives.
        Utils.runInUIThread(10000, JoinRoomTimeoutDismiss(this))
        runnable.padActivity.runOnUiThread { runnable.padActivity.findViewById<DrawerLayout>(R.id.drawerLayout).f() }
    }

}
