/*
 * Opens the soft keyboard for the activity's search box. SearchButtonClickListener posts it after
 * a delay, once the box is visible and focused.
 */
package com.obtenor.draw

import android.content.Context
import android.view.inputmethod.InputMethodManager

import io.reactivex.functions.Consumer

internal class ShowSearchKeyboardConsumer(private val listener: SearchButtonClickListener) : Consumer<Any> {
    override fun accept(o: Any?) {
        val manager = listener.outer.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(listener.outer.activity.searchView!!, 2)
    }
}
