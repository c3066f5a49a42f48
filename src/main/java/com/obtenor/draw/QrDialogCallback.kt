/*
 * Rx consumer that, when it fires, sets the activity's mQrBitmap on the QR image view and writes
 * the url into the dialog's qr_url text view if one is found. It then shows the activity's
 * qrDialog with a transparent window background.
 */
package com.obtenor.draw

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.functions.Consumer

class QrDialogCallback(
    private val activity: PadActivity,
    private val qrImage: ImageView,
    private val dialogView: View,
    private val url: String): Consumer<Any?> {
    override fun accept(t: Any?) {
        qrImage.setImageBitmap(activity.mQrBitmap)
        dialogView.findViewById<TextView>(R.id.qr_url)?.run {
            text = url
        }
        activity.qrDialog?.let {dialog->
            dialog.show()
            dialog.window?.run {
                setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
    }
}
