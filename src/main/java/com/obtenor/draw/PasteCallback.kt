/*
 * Consumer that ignores its argument and pastes through the active panel manager, doing nothing
 * when none is active.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal object PasteCallback : Consumer<Any> {
    override fun accept(o: Any?) {
        val mgr = BaseActivity.getActivatedPanelManager()
        mgr?.doPaste(true, true)
    }
}
