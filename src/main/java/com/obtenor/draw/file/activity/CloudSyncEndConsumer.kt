/*
 * Runs on the UI thread when a cloud sync ends: stops the spinning cloud animation, queues a color
 * flash of the icon with a 200 delay, and reloads the list after a successful refresh.
 */
package com.obtenor.draw.file.activity

import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

class CloudSyncEndConsumer(
    private val owner: NoteChangedListener,
    val success: Boolean,
    private val refresh: Boolean
) : Consumer<Any> {

    override fun accept(any: Any?) {
        owner.activity.cancelCloudSyncAnmation()
        val path = owner.activity.cloudSyncRichPath
        if (path != null) {
            // Captured before the flash so CloudSyncColorConsumer can put the original color back.
            val color = path.fillColor
            Utils.runInUIThread(
                200,
                CloudSyncColorConsumer(
                    path,
                    color,
                    this
                )
            )
        }
        if (success && refresh) {
            owner.activity.update()
        }
    }
}
