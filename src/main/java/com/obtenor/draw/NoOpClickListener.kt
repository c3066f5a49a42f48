package com.obtenor.draw

import android.view.View

/**
 * Click listener that ignores clicks; it is a single shared instance because it holds no state.
 * One shared instance; setting it makes a view clickable while clicks do nothing.
 */
object NoOpClickListener : View.OnClickListener {
	override fun onClick(view: View) {}
}
