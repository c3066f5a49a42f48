package com.obtenor.draw

import com.obtenor.paint.PanelUserManager
import com.obtenor.paint.network.UserServiceImpl
import standin.AccountServer

/**
 * The stand-in servers the started app talks to (PLAN.md §5), started on loopback before the
 * app. Each one sets the system property the app's client reads for its base URL.
 *
 * The account server (UserService) runs once for the whole JVM: the app builds its client once
 * per process, so start() also forgets a client and user manager built before (a fresh process),
 * and the app's next start builds them on the stand-in's URL.
 */
object StandIns {
    val accounts: AccountServer by lazy {
        AccountServer.start().also { System.setProperty("draw.user.server", it.url()) }
    }

    fun start() {
        accounts
        for ((cls, name) in listOf(UserServiceImpl::class.java to "userService",
                UserServiceImpl::class.java to "client", PanelUserManager::class.java to "instance")) {
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        UserServiceImpl.token = ""
    }

    fun stop() {
        // the account server stays up until the JVM ends (daemon threads): see above
    }
}
