package com.obtenor.draw

import standin.SignalServer

/**
 * The stand-in servers the started app talks to (PLAN.md §5), started on loopback before the
 * app and stopped after it. Each one sets the system property the app's client reads for its
 * base URL.
 *
 * The meeting signalling server (PanelNetManager reads obtenor.signal.url). Add each other
 * stand-in here as its screen comes into the start.
 */
object StandIns {
    private var signal: SignalServer? = null

    fun start() {
        signal = SignalServer().also {
            it.start()
            System.setProperty("obtenor.signal.url", it.url)
        }
    }

    fun stop() {
        signal?.stop()
        signal = null
        System.clearProperty("obtenor.signal.url")
    }
}
