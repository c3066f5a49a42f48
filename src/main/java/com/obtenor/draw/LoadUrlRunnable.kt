/*
 * Runnable that loads url into the activity's webSearch; does nothing while webSearch is null.
 */
package com.obtenor.draw

class LoadUrlRunnable(private val url: String, private val activity: PadActivity) : Runnable {

    override fun run() {
        activity.webSearch?.loadUrl(url)
    }
}
