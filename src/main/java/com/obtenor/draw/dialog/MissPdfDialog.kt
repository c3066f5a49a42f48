/*
 * Shows a notice about a missing PDF with a button that closes it and another that asks the owning
 * PadActivity to open its PDF selector again.
 */
package com.obtenor.draw.dialog

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

open class MissPdfDialog(activity: PadActivity) : AlertDialog(activity, R.style.XDialog) {

    private var activity: PadActivity? = activity

    private var panelManager: PanelManager? = BaseActivity.getActivatedPanelManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        setContentView(R.layout.miss_pdf_dialog)
        setCanceledOnTouchOutside(true)

        findViewById<View>(R.id.confirm)?.setOnClickListener { dismiss() }
        findViewById<View>(R.id.reimport)?.setOnClickListener { activity?.showRefindPdfSelector() }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread.
     */
    fun refresh() {
        Utils.runInUIThread {
            findViewById<Button>(R.id.confirm)?.setText(R.string.confirm)
        }
    }
}
