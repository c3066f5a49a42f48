/*
 * Fills in and shows the QR dialog. It sets the activity's current QR bitmap on the setup's image
 * view and writes url into qr_url when the layout has that view. If qrDialog exists, it is shown
 * with a transparent window background.
 */
package com.obtenor.board

import android.widget.TextView

import j.a.p.c

class QrDialogShowConsumer(private val setup: QrCodeDialogSetup, private val url: String) : c<Any> {

    override fun accept(t: Any?) {
        setup.qrImage.setImageBitmap(setup.activity.mQrBitmap)
        val qrUrl = setup.dialogView.findViewById<TextView>(R.id.qr_url)
        if (qrUrl != null) {
            qrUrl.text = url
        }
        val dialog = setup.activity.qrDialog
        if (dialog != null) {
            dialog.show()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
