/*
 * Shared stateless click listener whose onClick does nothing, so clicks are accepted silently.
 */
package com.obtenor.draw

import android.view.View

object NoOpViewClickListener : View.OnClickListener {
	override fun onClick(view: View) {}
}
