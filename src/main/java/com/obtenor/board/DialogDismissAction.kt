/*
 * Dismisses the item's owner dialog whenever any value is accepted.
 */
package com.obtenor.board

import j.a.p.c

internal class DialogDismissAction<T> constructor(private val item: DialogActionItem) : c<Any> {

    override fun accept(t: Any?) {
        item.owner.dialog.dismiss()
    }
}
