/*
 * Runs a note search when the search field's editor action fires. It hides the keyboard, trims the
 * field's text and hands the keyword, together with the search animation view, to the page
 * adapter.
 */
package com.obtenor.board

import android.view.KeyEvent
import android.widget.TextView
import com.obtenor.board.views.SvgView

internal class SearchEditorActionListener(private val controller: PagePreviewController) :
    TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Fires on IME action 6 (IME_ACTION_DONE) or on an Enter key event (keyCode 66). All other
        // actions are still consumed, because the method returns true.
        if (actionId == 6 || event != null && event.keyCode == 66) {
            hideSearchInputMethod(controller.activity, controller.activity.searchView)
            val editableText = controller.activity.searchView!!.text
            // Only an empty field skips the search. A field holding "  " is not empty, so the
            // adapter is asked to search for the trimmed keyword "".
            if (editableText.isNotEmpty()) {
                val keyword = editableText.trim().toString()
                val adapter = controller.activity.notePageAdapater
                if (adapter != null) {
                    adapter.searchAnimationView = controller.activity.findViewById(R.id.ic_search_ani) as SvgView?
                }
                if (adapter != null) {
                    adapter.searchInNote(keyword)
                }
            }
        }
        return true
    }
}
