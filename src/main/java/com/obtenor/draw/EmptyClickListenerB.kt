/*
 * Singleton click listener whose onClick ignores both the view and the click.
 */
package com.obtenor.draw

import android.view.View

internal object EmptyClickListenerB : View.OnClickListener {
    override fun onClick(view: View?) {}
}
