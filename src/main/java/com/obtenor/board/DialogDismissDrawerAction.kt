/*
 * On any accepted value, dismisses the item's owner dialog first, then finds the activity's drawer
 * layout by id and calls f on it.
 */
package com.obtenor.board

import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

import j.a.p.c

internal class DialogDismissDrawerAction<T> constructor(private val item: DialogActionItem) : c<Any> {

    override fun accept(t: Any?) {
        item.owner.dialog.dismiss()

        val drawer = item.owner.activity.findViewById<View>(R.id.drawerLayout) as DrawerLayout

        drawer.f()
    }
}
