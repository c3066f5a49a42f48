/*
 * Loads the given URL into the activity's web view, or does nothing while that view is null.
 */
package com.obtenor.board

class LoadWebUrlRunnable(private val url: String, private val padActivity: PadActivity) : Runnable {

    override fun run() {
        padActivity.webSearch?.loadUrl(url)
    }

}
