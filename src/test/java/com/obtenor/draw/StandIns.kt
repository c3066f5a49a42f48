package com.obtenor.draw

/**
 * The stand-in servers the started app talks to (PLAN.md §5), started on loopback before the
 * app and stopped after it. Each one sets the system property the app's client reads for its
 * base URL.
 *
 * None yet: the start reaches no server so far (the version check and the device sign run from
 * the drawing screen). Add each stand-in here as its screen comes into the start.
 */
object StandIns {
    fun start() {
    }

    fun stop() {
    }
}
