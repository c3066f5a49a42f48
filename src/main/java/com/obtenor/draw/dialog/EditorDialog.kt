/*
 * Shows a styled single-field text dialog whose message, hint and button labels come from fields
 * the caller must set before show, because onCreate reads them once. Both buttons report the
 * editor text through OnEditorDoneListener, with the canceled flag telling them apart.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.R
import com.obtenor.paint.utils.show

open class EditorDialog : AlertDialog {

    constructor(context: Context) : super(context, R.style.XDialog)

    var onEditorDoneListener: OnEditorDoneListener? = null

    var cancelResource: Int? = null
    var confirmResource: Int? = null

    var messageResource: Int? = null
    var messageString: String? = null

    var editorHint: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // Clearing these flags lets the soft keyboard appear for the EditText inside an
        // AlertDialog.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        setContentView(R.layout.editor_dialog)
        setCanceledOnTouchOutside(true)

        // A tap on the root layout dismisses without calling the listener.
        findViewById<View>(R.id.root)?.setOnClickListener { dismiss() }

        val tvMessage = findViewById<TextView>(R.id.message)
        if (tvMessage != null) {

            if (messageResource != null) {
                tvMessage.setText(messageResource!!)
            }

            // Applied after messageResource, so a non-null messageString wins when both are set.
            messageString?.run {
                tvMessage.text = this
            }
        }

        val etEditor = findViewById<EditText>(R.id.editor)
        editorHint?.let { hintResource ->
            etEditor?.let {
                it.setHint(hintResource)
            }
        }

        val btnCancel = findViewById<Button>(R.id.cancel)
        if (btnCancel != null) {
            if (cancelResource != null) {
                btnCancel.setText(cancelResource!!)
            }

            // Cancel reports canceled=true with the current text before dismissing; confirm
            // dismisses first, then reports canceled=false.
            btnCancel.setOnClickListener {
                onEditorDoneListener?.onDone(true, etEditor!!.text.toString())
                dismiss()
            }
        }

        val btnConfirm = findViewById<Button>(R.id.confirm)
        if (btnConfirm != null) {
            if (confirmResource != null) {
                btnConfirm.setText(confirmResource!!)
            }

            btnConfirm.setOnClickListener {
                dismiss()
                onEditorDoneListener?.let { it.onDone(false, etEditor!!.text.toString()) }
            }
        }
    }

    /**
     * Only works after onCreate has set the content view; before that findViewById returns null
     * and nothing happens.
     */
    fun showMidButton(string: Int, clickListener: View.OnClickListener) {
        val btnMiddle = findViewById<Button>(R.id.middle)
        btnMiddle?.let {
            it.show()
            it.setText(string)
            it.setOnClickListener(clickListener)
        }
    }

    interface OnEditorDoneListener {
        fun onDone(canceled: Boolean, message: String)
    }
}
