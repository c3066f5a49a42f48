/*
 * Takes the upload response body as the note url, then builds a note link and QR bitmap from it
 * and shows them on the UI thread. Errors dismiss the loading indicator and show a failure toast.
 */
package com.obtenor.board

import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.a.j_2
import j.a.n.b

import java.io.IOException

import n.h0

class UploadObserver(var consumer: ShowQrConsumer) : j_2<h0> {

    override fun onSubscribe(d: b) {

    }

    override fun onNext(body: h0) {

        try {
            // If reading the body throws IOException, url keeps whatever value it already had.
            consumer.activity.url = body.string()
        } catch (e: IOException) {
            XLog.dbg("ur--------")
        }

        XLog.dbg("url==" + consumer.activity.url)
        consumer.activity.dismissLoading()

        if (consumer.activity.url != null) {
            // The previous QR bitmap is recycled before it is replaced, and skipped if it is
            // already recycled.
            if (consumer.activity.mQrBitmap != null && !consumer.activity.mQrBitmap!!.isRecycled) {
                consumer.activity.mQrBitmap!!.recycle()
            }
            // The QR encodes the link that createNoteUrl derives from the url, not the raw body
            // text.
            val originurl = createNoteUrl(
                consumer.activity, consumer.activity.url!!
            )
            val bitmap = createQrBitmap(
                consumer.activity, originurl
            )
            consumer.activity.mQrBitmap = bitmap
            Utils.runInUIThread(ShowQrUrlTask(this, originurl))
        }
    }

    override fun onError(e: Throwable) {
        XLog.error("upload images:" + Utils.getStackTrace(e))
        consumer.activity.dismissLoading()
        consumer.activity.showToast(R.string.upload_image_failed)
    }

    override fun onComplete() {

    }


}
