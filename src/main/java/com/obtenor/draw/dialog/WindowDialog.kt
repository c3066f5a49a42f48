/*
 * Extends the library's BubbleDialog and keeps the content view it was given. A companion field
 * tracks the most recently shown instance, so any code can close it with dismissCurrent. The
 * position getter reads the library's private mPosition field by reflection and returns null if
 * that fails.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import com.xujiaji.happybubble.BubbleDialog

class WindowDialog(context: Context) : BubbleDialog(context) {
    /**
     * Set only through setBubbleContentView; null until then.
     */
    var layoutView: View? = null
        private set

    val position: BubbleDialog.Position?
        get() {
            try {
                // Depends on the library's field name; any failure, including a missing field or a
                // null value failing the cast, gives null.
                val field = BubbleDialog::class.java.getDeclaredField("mPosition")
                field.isAccessible = true
                return field.get(this) as BubbleDialog.Position
            } catch (ignored: Exception) {
            }

            return null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val position = position

        if (position != null) {
            when (position) {
                BubbleDialog.Position.TOP -> {
                }
                BubbleDialog.Position.LEFT -> {
                }
                BubbleDialog.Position.BOTTOM -> {
                }
                BubbleDialog.Position.RIGHT -> {
                }
            }
        }

    }

    override fun setBubbleContentView(bubbleContentView: View): BubbleDialog {
        layoutView = bubbleContentView
        return super.setBubbleContentView(bubbleContentView)
    }

    override fun show() {
        super.show()
        // Recorded only after super.show() returns.
        currentDialog = this
    }

    override fun dismiss() {
        super.dismiss()
        // Clears the shared slot even if a different dialog was shown after this one.
        currentDialog = null
    }


    companion object {
        private var currentDialog: WindowDialog? = null

        /**
         * Goes through dismiss, which also clears currentDialog; does nothing when nothing is
         * recorded.
         */
        fun dismissCurrent() {
            if (null != currentDialog) {
                currentDialog!!.dismiss()
            }
        }
    }
}
