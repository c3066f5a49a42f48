package com.obtenor.draw.file.activity

import com.obtenor.paint.utils.Utils
import com.richpath.RichPath
import io.reactivex.functions.Consumer

/**
 * Reads success from the parent so the flash follows that sync result.
 */
class CloudSyncColorConsumer(
    private val path: RichPath,
    private val color: Int,
    private val parent: CloudSyncEndConsumer
) : Consumer<Any> {

    override fun accept(any: Any?) {
        // Flash the cloud icon green on success, red on failure, then restore its color
        if (parent.success) {
            path.fillColor = 0xFF00C853.toInt()
        } else {
            path.fillColor = 0xFFFF1744.toInt()
        }
        // After 1000 ms the color captured by the parent is restored, undoing the flash.
        Utils.runInUIThread(1000, object : Consumer<Any> {
                override fun accept(any: Any?) {
                    path.fillColor = color
                }
            })
    }
}
