package com.obtenor.draw

import standin.AppServer

/**
 * The stand-in servers the started app talks to (PLAN.md §5), started on loopback before the
 * app. Each one sets the system property the app's client reads for its base URL.
 *
 * The app builds its app-server client (XServiceImpl) once per process, as soon as NoteBaseActivity
 * is loaded, so the app server is started once and kept: AppState.freshInstall starts it first.
 */
object StandIns {
    /** The app server (XService): the version check and downloads, the device sign check. */
    var appServer: AppServer? = null
        private set

    fun start() {
        if (appServer == null) {
            appServer = AppServer.start().also { System.setProperty("draw.app.server", it.url()) }
        }
    }

    fun stop() {
        appServer?.stop()
        appServer = null
    }
}
