package com.obtenor.draw

import androidx.drawerlayout.widget.DrawerLayout
import io.reactivex.functions.Consumer

internal class CloseDrawerCallback(private val retry: RoomCreateRetry) : Consumer<Any> {
    override fun accept(o: Any?) {
        // The dialog is dismissed first, then the drawer layout closes its drawers.
        retry.createRoomTask.dialog.dismiss()
        retry.createRoomTask.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
    }
}
