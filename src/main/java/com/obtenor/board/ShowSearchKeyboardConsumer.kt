/*
 * Delayed callback from SearchButtonClickListener that shows the soft keyboard for the search
 * field, using flag 2 (InputMethodManager.SHOW_FORCED).
 */
package com.obtenor.board

import android.content.Context
import android.view.inputmethod.InputMethodManager
import j.a.p.c

internal class ShowSearchKeyboardConsumer(private val listener: SearchButtonClickListener) :
    c<Any> {

    override fun accept(value: Any?) {
        (listener.controller.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(listener.controller.activity.searchView!!, 2)
    }
}
