/*
 * Shows a text-entry dialog whose message, hint and button labels come from fields that onCreate
 * reads once. These fields must therefore be set before the dialog is first shown. Both buttons
 * pass the typed text to onEditorDoneListener, with the cancel flag telling them apart, and both
 * close the dialog.
 */
package com.obtenor.board.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.board.R
import com.obtenor.paint.utils.show

open class EditorDialog : AlertDialog {

    constructor(context: Context) : super(context, R.style.XDialog)

    /**
     * String resource for the message; when messageString is also set, it is applied afterwards
     * and replaces it.
     */
    var messageResource: Int? = null
    var messageString: String? = null
    var editorHint: Int? = null
    var cancelResource: Int? = null
    var confirmResource: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing these window flags lets the EditText take focus and raise the soft keyboard
        // inside the AlertDialog.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        setContentView(R.layout.editor_dialog)

        setCanceledOnTouchOutside(true)

        // A tap on the root view closes the dialog without notifying the listener.
        findViewById<View>(R.id.root)?.setOnClickListener { dismiss() }

        findViewById<TextView>(R.id.message)?.let {
            this.messageResource?.let { messageResource ->
                it.setText(messageResource)
            }
            this.messageString?.let { messageString ->
                it.setText(messageString)
            }
        }

        val editor = findViewById<EditText>(R.id.editor)
        this.editorHint?.let { editor?.setHint(it) }

        findViewById<Button>(R.id.cancel)?.let {
            this.cancelResource?.let { cancelResource -> it.setText(cancelResource) }
            it.setOnClickListener {
                // Cancel reports true with the current text and then closes; confirm below closes
                // first and then reports false.
                onEditorDoneListener?.onDone(true, editor!!.text.toString())
                dismiss()
            }
        }

        findViewById<Button>(R.id.confirm)?.let {
            this.confirmResource?.let { confirmResource -> it.setText(confirmResource) }
            it.setOnClickListener {
                dismiss()
                onEditorDoneListener?.onDone(false, editor!!.text.toString())
            }
        }
    }

    /**
     * The button is looked up in the content view set in onCreate, so call this after the dialog
     * is shown; if the button is not found, nothing happens.
     */
    fun showMidButton(textResource: Int, listener: View.OnClickListener) {
        findViewById<Button>(R.id.middle)?.let {
            it.show()
            it.setText(textResource)
            it.setOnClickListener(listener)
        }
    }

    var onEditorDoneListener: OnEditorDoneListener? = null

    interface OnEditorDoneListener {
        fun onDone(cancel: Boolean, text: String)
    }
}
