/*
 * Starts a search when the search box reports the Done action or an Enter key. It hides the
 * keyboard, reads and trims the text, and asks the adapter to search the note while the search
 * animation view is shown.
 */
package com.obtenor.draw

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal class SearchEditorActionListener(private val outer: PagePreviewListFactory) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            outer.activity.hideSearchInputMethod(outer.activity.searchView)
            var pattern = outer.activity.searchView!!.text.toString()
            // Emptiness is checked before trimming, so input of only spaces passes and is searched
            // as an empty pattern.
            if (pattern.isNotEmpty()) {
                pattern = pattern.trim()
                outer.activity.notePageAdapater?.searchAnimationView = outer.activity.findViewById(R.id.ic_search_ani)
                outer.activity.notePageAdapater?.searchInNote(pattern)
            }
        }
        // Returns true for every editor action, including ones that start no search, so none fall
        // through to default handling.
        return true
    }


}
