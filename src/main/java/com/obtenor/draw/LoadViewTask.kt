/*
 * Runnable that calls loadViewFile for the activity, reached through the once-listener and
 * init-task chain.
 */
package com.obtenor.draw

internal class LoadViewTask(private val once: BoardLayoutOnceListener) : Runnable {

    override fun run() {
        loadViewFile(once.task.listener.activity);
    }
}
