/*
 * Loads the file named by the launch intent for the activity reached through the listener chain.
 */
package com.obtenor.board

class LoadViewFileRunnable (val outer: ReadyLayoutListener) : Runnable {
    override fun run() {
        loadViewFile(outer.outer.outer.activity)
    }

}
