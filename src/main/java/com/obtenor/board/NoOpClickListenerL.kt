/*
 * Click listener whose onClick ignores the view and does nothing.
 */
package com.obtenor.board

import android.view.View

internal object NoOpClickListenerL : View.OnClickListener {
    override fun onClick(v: View?) {
        // Do nothing
    }
}
