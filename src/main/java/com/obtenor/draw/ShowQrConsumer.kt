/*
 * Uploads a note's images and, when the response body is read, builds a QR bitmap from a note URL
 * and shows it through QrDialogCallback on the UI thread. Results are kept in activity.url and
 * activity.mQrBitmap, which the activity shares. Both the upload callbacks and the thread running
 * accept dismiss the loading indicator.
 */
package com.obtenor.draw

import android.view.ViewGroup
import android.widget.ImageView
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import okhttp3.ResponseBody
import java.io.IOException

internal class ShowQrTask(
    val activity: PadActivity,
    val noteUrl: String?,
    val images: List<Int>?,
    val imageView: ImageView,
    val container: ViewGroup
) : Consumer<Any> {

    /**
     * Upload errors reach onError, while an exception thrown by uploadImages itself is caught
     * below and clears activity.url.
     */
    override fun accept(o: Any?) {
        try {
            activity.url = activity.uploadImages(noteUrl, images, object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(responseBody: ResponseBody) {
                    try {
                        // If reading the body fails, activity.url keeps its earlier value, and the
                        // null check below still runs on it.
                        activity.url = responseBody.string()
                    } catch (e: IOException) {
                        XLog.dbg("ur--------")
                    }

                    XLog.dbg("url==" + activity.url)
                    activity.dismissLoading()
                    if (activity.url != null) {
                        // Drop the previous QR code before a new one is made
                        if (activity.mQrBitmap != null && !activity.mQrBitmap!!.isRecycled) {
                            activity.mQrBitmap!!.recycle()
                        }

                        // The QR code encodes the note URL built from the uploaded one, and the
                        // dialog gets that same string.
                        val noteUrl0 = activity.createNoteUrl(activity.url!!)
                        activity.mQrBitmap = activity.createQrBitmap(noteUrl0)
                        Utils.runInUIThread(QrDialogCallback(activity, imageView, container, noteUrl0))
                    }
                }

                override fun onError(e: Throwable) {
                    XLog.error("upload images:" + Utils.getStackTrace(e))
                    activity.dismissLoading()
                    activity.showToast(R.string.upload_image_failed)
                }

                override fun onComplete() {}
            })
        } catch (e2: Exception) {
            activity.url = null
            XLog.error("upload note: " + Utils.getStackTrace(e2))
        }
        Utils.runInUIThread(Consumer<Any> { activity.dismissLoading() })
    }
}
