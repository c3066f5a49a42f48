/*
 * Restores the note at the manager's current note path.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager

import j.a.p.c as Consumer

class RestoreNote(val manager: PanelManager) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        manager.restoreNote(manager.notePath)
    }

}
