/*
 * Starts the loopback servers the app's network clients use and points those clients at them
 * through system properties read when the clients are built. start runs before the app builds its
 * clients. It brings up the app and signal servers only once, keeps the account server for the
 * whole JVM, and clears cached client singletons by reflection so that the next use rebuilds them
 * on these URLs. payForPro walks one new account through sign-up and payment. stop shuts the app
 * and signal servers, so a later start brings up new ones.
 */
package com.obtenor.draw

import android.content.Context
import com.obtenor.paint.PanelUserManager
import com.obtenor.paint.network.UserServiceImpl
import standin.AccountServer
import standin.AppServer
import standin.SignalServer
import kotlin.random.Random
import org.junit.Assert.assertTrue

/**
 * The stand-in servers the started app talks to (PLAN.md §5), started on loopback before the
 * app. Each one sets the system property the app's client reads for its base URL.
 *
 * - The app server (XServiceImpl reads draw.app.server): the version check and downloads, the
 *   device sign check. The app builds this client once per process, as soon as NoteBaseActivity
 *   is loaded, so it is started once and kept: AppState.freshInstall starts the stand-ins first.
 * - The meeting signalling server (PanelNetManager reads obtenor.signal.url).
 * - The account server (UserService reads draw.user.server) runs once for the whole JVM: the app
 *   builds its client once per process, so start() also forgets a client and user manager built
 *   before (a fresh process), and the app's next start builds them on the stand-in's URL.
 */
object StandIns {
    private var signal: SignalServer? = null

    var appServer: AppServer? = null
        private set

    /**
     * lazy: the first read starts the server and sets its property; later reads return the same
     * server.
     */
    val accounts: AccountServer by lazy {
        AccountServer.start().also { System.setProperty("draw.user.server", it.url()) }
    }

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
        // Read only to make sure the account server runs and its property is set before the
        // clients are rebuilt.
        accounts
        for ((cls, name) in listOf(UserServiceImpl::class.java to "userService",
                UserServiceImpl::class.java to "client", PanelUserManager::class.java to "instance")) {
            // These are static fields, so set(null, null) clears them and the next use builds
            // fresh instances.
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        UserServiceImpl.token = ""
    }

    /** A new user signs up, logs in and pays for Pro on the account stand-in; wait runs the app until its check holds. */
    fun payForPro(context: Context, wait: (() -> Boolean) -> Unit) {
        val users = PanelUserManager.getInstance(context)
        // "15" plus a random number from 100000000 to 999999999 gives an 11-digit phone that is
        // unlikely to repeat across runs.
        val phone = "15" + (100000000 + Random.nextInt(900000000))
        users.sendSmsCaptchaNoCheck(phone).subscribe()
        // The server records the code it sent; register uses it in place of an SMS.
        wait { accounts.lastCode(phone) != null }
        assertTrue(users.register(phone, "secret1", accounts.lastCode(phone)))
        users.login(phone, "secret1") {}
        wait { users.isLogin }
        users.payPro().subscribe()
        // Polled until the server marks this phone's Pro payment as done.
        wait { accounts.markProPaid(phone) }
        assertTrue(users.checkPro())
    }

    fun stop() {
        appServer?.stop()
        appServer = null
        signal?.stop()
        signal = null
        // Only the signal property is cleared; the app server's property stays until the next
        // start sets it again.
        System.clearProperty("obtenor.signal.url")
        // the account server stays up until the JVM ends (daemon threads): see above
    }
}
