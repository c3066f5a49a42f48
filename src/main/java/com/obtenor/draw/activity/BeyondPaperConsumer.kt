/*
 * Applies one beyond-paper setting, fixed at construction, to every panel manager from
 * BaseActivity and redraws each one, ignoring the emitted item.
 */
package com.obtenor.draw.activity

import com.obtenor.draw.BaseActivity
import io.reactivex.functions.Consumer

internal class BeyondPaperConsumer(private val beyondPaper: Boolean) : Consumer<Any> {

    override fun accept(obj: Any) {
        for (panelManager in BaseActivity.getPanelManagers()) {
            panelManager.setBeyondPaper(beyondPaper)
            panelManager.reDraw()
        }
    }
}
