package com.obtenor.draw

import android.view.View

/**
 * One shared instance; setting it makes a view clickable while clicks do nothing.
 */
object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
