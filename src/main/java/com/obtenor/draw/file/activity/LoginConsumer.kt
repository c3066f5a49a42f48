/*
 * Logs the WebDAV storage in with the decrypted cloud user name and password from the user data,
 * then registers that storage with the activity as PanelManager's net sync manager.
 */
package com.obtenor.draw.file.activity

import app.cloud.WebDavStorage
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.paint.PanelManager
import io.reactivex.functions.Consumer

class LoginConsumer(
    private val storage: WebDavStorage,
    private val data: NoteUserData,
    private val activity: BookshelfActivity
) : Consumer<Any> {

    override fun accept(any: Any?) {
        val username = data.cloudUserDecrypt
        val password = data.cloudPasswordDecrypt
        storage.login(username, password)

        PanelManager.setNetSyncManager(storage, activity)
    }
}
