package com.obtenor.draw

import standin.AppServer
import standin.SignalServer

/**
 * The stand-in servers the started app talks to (PLAN.md §5), started on loopback before the
 * app. Each one sets the system property the app's client reads for its base URL.
 *
 * - The app server (XServiceImpl reads draw.app.server): the version check and downloads, the
 *   device sign check. The app builds this client once per process, as soon as NoteBaseActivity
 *   is loaded, so it is started once and kept: AppState.freshInstall starts the stand-ins first.
 * - The meeting signalling server (PanelNetManager reads obtenor.signal.url).
 *
 * Add each other stand-in here as its screen comes into the start.
 */
object StandIns {
    private var signal: SignalServer? = null

    var appServer: AppServer? = null
        private set

    fun start() {
        if (appServer == null) {
            appServer = AppServer.start().also { System.setProperty("draw.app.server", it.url()) }
        }
        if (signal == null) {
            signal = SignalServer().also {
                it.start()
                System.setProperty("obtenor.signal.url", it.url)
            }
        }
    }

    fun stop() {
        appServer?.stop()
        appServer = null
        signal?.stop()
        signal = null
        System.clearProperty("obtenor.signal.url")
    }
}
