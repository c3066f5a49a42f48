/*
 * Pastes copied pages right after the menu's page and reacts to the status code that
 * manager.pastePages returns.
 */
package com.obtenor.board

import com.obtenor.paint.utils.Utils

import j.a.p.c

internal class PastePageConsumer(val menu: PageMenuListener) : c<Any> {
    override fun accept(o: Any?) {
        val manager = menu.manager
        val pos = menu.position + 1
        val pastePages = manager.pastePages(pos)
        // A result of 0 means success and posts the list refresh to the UI thread. Codes 1 and 2
        // get specific toasts, 3 stays silent, and any other code shows a generic failure toast.
        if (pastePages == 0) {
            Utils.runInUIThread(RefreshPageConsumer(manager, this))
        } else if (pastePages == 2) {
            menu.activity.showToast(R.string.copy_page_failed_infinite_to_limited)
        } else if (pastePages == 1) {
            menu.activity.showToast(R.string.copy_page_failed_limited_to_infinite)
        } else if (pastePages != 3) {
            menu.activity.showToast(R.string.copy_page_failed)
        }
    }
}
