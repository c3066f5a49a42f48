/*
 * Click listener that ignores every click it receives.
 */
package com.obtenor.board

import android.view.View

object NoOpClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        // Do nothing.
    }
}
