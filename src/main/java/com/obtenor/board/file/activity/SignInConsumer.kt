/*
 * Passes the decrypted cloud user and password from NoteUserData to the sync manager's r, then
 * registers that manager with PanelManager for the activity.
 */
package com.obtenor.board.file.activity

import com.obtenor.board.gson.NoteUserData
import com.obtenor.paint.PanelManager
import i.b.b.f_2
import j.a.p.c

internal class SignInConsumer(
        private val syncManager: f_2,
        private val data: NoteUserData,
        private val activity: BookshelfActivity)
    : c<Any?> {
    override fun accept(t: Any?) {
        syncManager.r(data.cloudUserDecrypt, data.cloudPasswordDecrypt)
        PanelManager.setNetSyncManager(syncManager, activity)
    }

}
