/*
 * Stops the sync animation and, if the activity has a sync icon path, schedules
 * CloudSyncColorReset 200 ms later, which reads this consumer's success flag.
 */
package com.obtenor.draw

import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

/**
 * listener and success are public because CloudSyncColorReset reads them.
 */
internal class CloudSyncStartConsumer(val listener: NoteChangedListener, val success: Boolean): Consumer<Any> {
    override fun accept(t: Any?) {
        listener.activity.cancelCloudSyncAnmation();
        val cloudSyncPath = listener.activity.cloudSyncRichPath

        if (cloudSyncPath != null) {

            Utils.runInUIThread(200, CloudSyncColorReset(cloudSyncPath, this));
        }
    }
}
