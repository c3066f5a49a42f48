/*
 * Tries to create a network room, with a short pause before each try, and updates the room name on
 * the UI after the first success. When the last try fails or throws, it shows a toast, dismisses
 * the dialog, clears createRoomDialog and calls f() on the drawer layout.
 */
package com.obtenor.board

import androidx.drawerlayout.widget.DrawerLayout

import com.obtenor.paint.utils.Utils

import j.a.p.c as Consumer

class CreateRoomRetry(val outer: CreateRoomTask, val retry: Int) : Consumer<Any> {
    override fun accept(`object`: Any) {
        // The range is inclusive, so retry 2 gives three tries, i = 0, 1 and 2.
        for (i in 0..retry) {
            Thread.sleep(100)
            try {
                if (outer.manager.createRoom(outer.roomName, { })) {
                    Utils.runInUIThread(Consumer<Any> {
                        outer.activity.updateRoomNameOnUI()
                    })
                    break
                } else if (i == retry) {
                    outer.activity.showTostOnUi(R.string.failed_to_create_room)
                    Utils.runInUIThread(Consumer<Any> {
                        outer.dialog.dismiss()
                        outer.activity.createRoomDialog = null
                    })

                    outer.activity.runOnUiThread { outer.activity.findViewById<DrawerLayout>(R.id.drawerLayout).f() }
                }
            } catch (e: Exception) {
                if (i == retry) {
                    outer.activity.showTostOnUi(R.string.failed_to_create_room)
                    Utils.runInUIThread(Consumer<Any> {
                        outer.dialog.dismiss()
                        outer.activity.createRoomDialog = null
                    })
                    outer.activity.runOnUiThread { outer.activity.findViewById<DrawerLayout>(R.id.drawerLayout).f() }
                }
            }
        }

        // Runs after success or failure, clearing the dialog reference 5 s later.
        Utils.runInUIThread(5000, Consumer<Any> {
            outer.activity.createRoomDialog = null
        })
    }
}
