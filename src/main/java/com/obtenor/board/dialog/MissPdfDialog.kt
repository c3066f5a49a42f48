/*
 * Tells the user a PDF is missing and offers either to close the dialog or to re-import the PDF
 * through the PadActivity it was built with. refresh hands the button-label change to
 * Utils.runInUIThread instead of touching the view directly.
 */
package com.obtenor.board.dialog

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.obtenor.board.BaseActivity
import com.obtenor.board.PadActivity
import com.obtenor.board.R
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import j.a.p.c

class MissPdfDialog(activity: PadActivity) : AlertDialog(activity, R.style.XDialog) {

    private var activity: PadActivity? = activity

    private var panelManager: PanelManager? = BaseActivity.getActivatedPanelManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 解决输入法不能正常弹出的bug

        getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        setContentView(R.layout.miss_pdf_dialog)
        // Outside taps close it as well.
        setCanceledOnTouchOutside(true)

        findViewById<View>(R.id.confirm)?.setOnClickListener { dismiss() }


        findViewById<View>(R.id.reimport)?.setOnClickListener {
            // The dialog stays open; the activity's selector handles the re-import.
            activity?.showRefindPdfSelector()
        }

    }


    fun refresh() {
        // Resets the confirm button to the standard confirm text; before onCreate the button is
        // not found and nothing changes.
        Utils.runInUIThread(c<Any> { findViewById<Button>(R.id.confirm)?.setText(R.string.confirm) })
    }
}
