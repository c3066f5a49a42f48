/*
 * Uploads a note's images under a folder and stores the result in the activity's url, with
 * UploadObserver receiving the upload response.
 */
package com.obtenor.board

import android.view.ViewGroup
import android.widget.ImageView

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.a.p.c

class ShowQrConsumer internal constructor(
    val activity: PadActivity,
    private val folder: String,
    private val images: List<Any>,
    private val qrView: ImageView,
    private val container: ViewGroup
) :
    c<Any> {

    override fun accept(o: Any) {
        try {
            activity.url =
                uploadImages(activity, folder, images, UploadObserver(this))

        } catch (e: Exception) {
            // Any failure clears url so later checks see no link, and the stack trace is logged.
            activity.url = null
            XLog.error("upload note: " + Utils.getStackTrace(e))
        }

        // Loading is dismissed on the UI thread whether the upload call returned or threw.
        Utils.runInUIThread(c<Any> { activity.dismissLoading() })

    }
}
