/*
 * Click listener that does nothing, for views whose clicks are ignored.
 */
package com.obtenor.board.file.activity

import android.view.View

internal object NoOpClickListener
    : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
