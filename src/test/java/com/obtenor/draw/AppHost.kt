/*
 * Drives the app the way Android would under Robolectric. A list of ActivityControllers acts as
 * the back stack, with top as its last entry. open() builds a controller for each intent. follow()
 * repeatedly settles the looper, answers permission requests and destroys finished activities,
 * then opens the next activity the app started, until none are pending. settle() runs the paused
 * main looper and hands startService intents to service controllers it keeps. windows() reads
 * WindowManagerGlobal to order every window; findView, the clicks and save() all build on it, and
 * save() and write() share one step counter so the files they produce sort in event order.
 */
package com.obtenor.draw

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.obtenor.paint.PanelView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Plays Android's part around the app on Robolectric: starts activities from intents (explicit,
 * or resolved through the package manager from the manifest), follows the activities the app
 * starts, pauses and stops the one a new activity covers and destroys the ones that finish,
 * binds and starts the app's services, answers run-time permission requests as the system dialog
 * would, and clicks views by id name.
 * With an output folder it saves each screen it reaches (every window, drawn as on the device)
 * as NN-name.png with the view trees in NN-name.txt.
 */
class AppHost(private val outDir: File? = null, var grantPermissions: Boolean = true) {

    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The back stack, bottom first; open() is the only place that adds to it, and dropFinished()
     * and finishAll() are the only places that remove from it.
     */
    val controllers = ArrayList<ActivityController<out Activity>>()
    /** Every activity intent the app sent, in order. */
    val started = ArrayList<Intent>()
    /** Intents the app sent whose activity is not in the build (or in no manifest). */
    val notFollowed = ArrayList<Intent>()
    /**
     * Every file written, both PNG and text, in the order they were written.
     */
    val saved = ArrayList<File>()
    /**
     * Shared by save() and write(), and %02d pads it to two digits, so step 7 gives "07-…"; it
     * advances even when there is no outDir.
     */
    private var step = 0
    /**
     * lastRequestedPermission stays set after a request is answered, so without this set every
     * round of follow() would answer the same request again.
     */
    private val answered = HashSet<Any>()
    /** The services the app started, by class: created once, kept, given each start command. */
    val services = HashMap<String, ServiceController<out Service>>()
    /**
     * startId counter shared by all services, counting up from 1.
     */
    private var starts = 0
    /**
     * The connections that were bound at the previous look, used to count the binds that are new
     * since then.
     */
    private var connections = emptyList<ServiceConnection>()

    /** The activity on top, if any. */
    val top: Activity?
        get() = controllers.lastOrNull()?.get()

    init {
        // frames come as the clock moves on, one per frame interval, as on a device: an endless
        // spinner (a thumbnail being drawn) then cannot keep the main looper busy forever
        ShadowChoreographer.setPaused(true)
        // a bindService to a service of the manifest creates it (once, kept while bound) and hands
        // its onBind binder to the connection; after the last unbind it is unbound and destroyed
        System.setProperty("robolectric.bindRealServices", "true")
        // Old output is deleted, so files from an earlier run never mix with this one.
        outDir?.let {
            it.deleteRecursively()
            it.mkdirs()
        }
    }

    /** The manifest's launcher intent, as the home screen gets it from the package manager. */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        ?: throw AssertionError("the manifest names no launcher activity")

    /** Starts the app from its launcher and follows it until it rests. */
    fun launch(): Activity? {
        open(launcherIntent())
        follow()
        return top
    }

    /** Builds the activity the intent names (explicit, or resolved by the package manager). */
    fun open(intent: Intent) {
        // An explicit component is used as is; otherwise the package manager resolves the intent,
        // and MATCH_DEFAULT_ONLY accepts only activities that declare the DEFAULT category.
        val component = intent.component
            ?: app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
                ?.let { ComponentName(it.packageName, it.name) }
        // A class missing from the build becomes null here and is then reported as not followed.
        val cls = try {
            component?.let { Class.forName(it.className) }
        } catch (e: ClassNotFoundException) {
            null
        }
        // A component that exists but is not an Activity is also recorded rather than built.
        if (component == null || cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            notFollowed.add(intent)
            val why = if (component == null) "no activity in the manifest" else "${component.className} not in the build"
            write(String.format("%02d-intent.txt", ++step),
                "intent not followed ($why):\n${intent.toUri(Intent.URI_INTENT_SCHEME)}\n${extrasText(intent)}")
            return
        }
        // the activity it covers is paused and stopped, as Android does
        top?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                controllers.last().pause().stop()
            }
        }
        // The cast is unchecked, but the isAssignableFrom test above has already proven it.
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        // Added before setup(), so top already returns the new activity during its own start-up
        // callbacks.
        controllers.add(controller)
        controller.setup()
        settle()
        save(cls.simpleName)
    }

    /** Follows the activities the app starts until it starts no more. */
    fun follow() {
        // Each round settles the looper, answers permissions, settles again so the results'
        // callbacks run, and destroys finished activities, then takes one started intent; the loop
        // stops only when no started intent is left.
        while (true) {
            settle()
            answerPermissions()
            settle()
            dropFinished()
            // nextStartedActivity removes the intent it returns, so each intent is opened once.
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                continue // the system's permission dialog: answered above, not a screen of the app
            }
            started.add(Intent(next)) // as sent: the activity may change its own intent
            open(next)
        }
    }

    /** Clicks a view by its id name, saves the screen and follows what the click started (unless told not to). */
    fun click(idName: String, follow: Boolean = true) {
        val view = findView(idName) ?: throw AssertionError("no view with id '$idName' on the screen")
        click(view, idName, follow)
    }

    /**
     * Clicks a view as a finger would: it must be shown, enabled, and show a part a fingertip can
     * hit (24dp each way) inside its window; then saves the screen and follows what it started.
     */
    fun click(view: View, name: String = viewName(view), follow: Boolean = true) {
        // Visibility and size are checked before enabled, so a hidden view is reported as not
        // shown rather than as disabled.
        tappable(view, name)
        if (!view.isEnabled) {
            throw AssertionError("view '$name' is disabled")
        }
        // performClick calls the click listener directly, with no touch events, unlike tap().
        view.performClick()
        settle()
        // The screen's name joins the top activity and the view, for example
        // "BookshelfActivity-side_menu".
        save((top?.javaClass?.simpleName ?: "screen") + "-" + name)
        if (follow) follow()
    }

    /** A finger put down and lifted at the middle of a view's shown part (a list's row, say). */
    fun tap(view: View, name: String = viewName(view)) {
        // Unlike click(), this sends real down and up events to the root at the centre of the
        // visible rectangle, and always follows afterwards.
        val shown = tappable(view, name)
        val downTime = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, shown.exactCenterX(), shown.exactCenterY(), 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        settle()
        follow()
    }

    /** The part of the view its window shows, if a fingertip (24dp each way) can hit it. */
    private fun tappable(view: View, name: String): Rect {
        val shown = Rect()
        // 24 dp in pixels; at a density of 2.0 a view must show at least 48 × 48 px.
        val min = 24 * view.resources.displayMetrics.density
        // getGlobalVisibleRect returns false when the view is clipped away entirely.
        if (!view.isShown || !view.getGlobalVisibleRect(shown) || shown.width() < min || shown.height() < min) {
            throw AssertionError("view '$name' can't be tapped: ${if (view.isShown) "${view.width}x${view.height}, shows ${shown.toShortString()} of its window" else "not shown"}")
        }
        return shown
    }

    /**
     * Falls back to the class name when a view has no id, and to the numeric id when the id has no
     * resource name, as with ids made in code.
     */
    private fun viewName(v: View): String =
        if (v.id == View.NO_ID) v.javaClass.simpleName else try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { v.id.toString() }

    /**
     * Draws one stroke with a pen through the points (x0, y0, x1, y1, …, in pixels of the top
     * activity's window): down at the first, moves, up at the last, as the touch screen sends them.
     */
    fun touch(vararg points: Float) {
        val root = top?.window?.decorView ?: throw AssertionError("no activity on the screen")
        // A single point is doubled, so (x, y) becomes (x, y, x, y): down at index 0 and up at
        // index 2.
        val xy = if (points.size == 2) points + points else points
        val downTime = SystemClock.uptimeMillis()
        for (i in xy.indices step 2) {
            // The first pair is the down, the last pair the up, and every pair in between a move.
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                xy.size - 2 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Puts 20 ms of SystemClock time between events, so each event time follows the one
            // before it.
            SystemClock.sleep(20)
            // Pointer 0 is given the stylus tool type, with fixed pressure and size for every
            // point.
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS })
            val coords = arrayOf(MotionEvent.PointerCoords().apply { x = xy[i]; y = xy[i + 1]; pressure = 0.6f; size = 0.05f })
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1, props, coords,
                0, 0, 1f, 1f, 0, 0, 0x4002, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        settle()
    }

    /** The topmost shown view with this id name (app ids first, then android's). */
    fun findView(idName: String): View? {
        val res = app.resources
        // An id name can exist in the app, in android, or in both; names unknown in a package give
        // 0 and are dropped.
        val ids = listOf(res.getIdentifier(idName, "id", app.packageName), res.getIdentifier(idName, "id", "android"))
            .filter { it != 0 }
        for ((root, _) in windows().asReversed()) {
            for (id in ids) {
                val v = root.findViewById<View>(id)
                // findViewById returns only the first match in each window, so a window is passed
                // over when that first match is hidden.
                if (v != null && v.isShown) {
                    return v
                }
            }
        }
        return null
    }

    /** Answers pending run-time permission requests as the system dialog would. */
    fun answerPermissions() {
        // Every activity on the stack is checked, not just the top one, since a covered activity
        // may also have asked.
        for (controller in controllers.toList()) {
            val activity = controller.get()
            val request = shadowOf(activity).lastRequestedPermission ?: continue
            // add() returns false for a request already answered.
            if (!answered.add(request)) {
                continue
            }
            if (grantPermissions) {
                // The grant is recorded on the application before the callback runs, so permission
                // checks made inside the callback already see it.
                shadowOf(app).grantPermissions(*request.requestedPermissions)
            }
            // One result per requested permission, all granted or all denied together.
            val results = IntArray(request.requestedPermissions.size) {
                if (grantPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
    }

    /** Activities that finished are destroyed; the one uncovered is resumed again. */
    private fun dropFinished() {
        // Removing through the iterator allows entries to be dropped while the list is being
        // walked.
        val it = controllers.iterator()
        while (it.hasNext()) {
            val c = it.next()
            if (c.get().isFinishing) {
                if (!c.get().isDestroyed) {
                    c.pause().stop().destroy()
                }
                it.remove()
            }
        }
        // The activity now on top is brought back with onRestart, onStart and onResume, as it is
        // when whatever covered it finishes.
        controllers.lastOrNull()?.let { c ->
            if (!c.get().isDestroyed && !c.get().isResumed) {
                c.restart().resume()
            }
        }
    }

    /** Ends every activity, as when the user leaves the app, so the next launch starts anew. */
    fun finishAll() {
        // Goes top first, as when leaving the app; activities already destroyed are only removed
        // from the list.
        for (c in controllers.asReversed()) {
            if (!c.get().isDestroyed) {
                c.get().finish()
                c.pause().stop().destroy()
            }
        }
        controllers.clear()
        settle()
        // Intents started during teardown are discarded, so the next launch does not follow them.
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Runs the main looper, with its delayed messages (2 s of app time), while the app's worker
     * threads get real time to post back to it.
     */
    fun settle(rounds: Int = 20) {
        // Each round starts pending services, runs what is due now, sleeps 25 ms of real time for
        // worker threads, then advances the clock by 100 ms; the default of 20 rounds gives 2 s of
        // app time for 0.5 s of real time.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(rounds) {
            startServices()
            looper.idle()
            Thread.sleep(25)
            looper.idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Runs the services the app started (startService) as Android does: the first start of a service
     * of the manifest creates it, each start hands it the intent. Robolectric lists each bind's
     * intent with the started ones (one per connection bound since the last look): the bind is
     * Robolectric's own (see init).
     */
    private fun startServices() {
        val shadow = shadowOf(app)
        // Binds counted here are assumed to come first in the started list, so that many intents
        // are skipped; with one new connection and two intents, only the second one is started.
        var binds = shadow.boundServiceConnections.count { it !in connections }
        connections = shadow.boundServiceConnections.toList()
        while (true) {
            val intent = shadow.nextStartedService ?: return
            if (binds-- > 0) continue
            // Intents that resolve to no service in the manifest are dropped.
            val name = app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: continue
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create() }
                .withIntent(intent).startCommand(0, ++starts)
        }
    }

    /**
     * Every window on the screen, bottom first, in Android's order: an activity's own window under
     * its dialogs, each window followed by the pop-ups attached to it.
     */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<Pair<View, WindowManager.LayoutParams?>> {
        // mViews and mParams are parallel lists: the view and the layout parameters at the same
        // index belong to the same window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val params = global.getDeclaredField("mParams").apply { isAccessible = true }.get(instance) as List<WindowManager.LayoutParams>
        // A missing parameters entry gives null; windows that are not shown, or have zero width,
        // are left out.
        val all = views.mapIndexed { i, v -> v to params.getOrNull(i) }.filter { it.first.isShown && it.first.width > 0 }
        fun isSub(lp: WindowManager.LayoutParams?) = lp != null &&
            lp.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && lp.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
        val ordered = ArrayList<Pair<View, WindowManager.LayoutParams?>>()
        // Each window is followed by the sub-windows whose token is its window token, recursively,
        // so nested pop-ups come right after their parent.
        fun add(w: Pair<View, WindowManager.LayoutParams?>) {
            ordered.add(w)
            all.filter { isSub(it.second) && it.second!!.token === w.first.windowToken && it !in ordered }.forEach { add(it) }
        }
        // sortedBy is stable, so the activity's base window comes first and the other top-level
        // windows keep their order.
        all.filter { !isSub(it.second) }
            .sortedBy { if (it.second?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) 0 else 1 }
            .forEach { add(it) }
        // Sub-windows whose parent window was not found are appended last, each with its own
        // sub-windows.
        all.filter { it !in ordered }.forEach { add(it) }
        return ordered
    }

    /** Saves the screen as NN-name.png (all windows) and NN-name.txt (their view trees). */
    fun save(name: String) {
        val dir = outDir ?: return
        val base = String.format("%02d-%s", ++step, name)
        val wins = windows()
        // The activity's base window sets the size of the picture; without one, the first window
        // does.
        val screen = wins.firstOrNull { it.second?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION }?.first
            ?: wins.firstOrNull()?.first
        if (screen == null) {
            write("$base.txt", "no window on the screen\n")
            return
        }
        val w = screen.width
        val h = screen.height
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        val tree = StringBuilder()
        for ((root, lp) in wins) {
            val frame = Rect()
            // With no gravity set, a window is placed at the top-left; Gravity.apply adds the lp.x
            // and lp.y offsets inside the screen rectangle.
            val gravity = if (lp == null || lp.gravity == 0) Gravity.TOP or Gravity.START else lp.gravity
            Gravity.apply(gravity, root.width, root.height, Rect(0, 0, w, h), lp?.x ?: 0, lp?.y ?: 0, frame)
            // The dim covers everything drawn so far and lies under this window; a dimAmount of
            // 0.6 gives an alpha of 153.
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            drawWithSurfaces(root, canvas)
            canvas.restore()
            tree.append("window ${lp?.title ?: ""} at ${frame.toShortString()}\n")
            dump(root, "  ", tree)
        }
        val png = File(dir, "$base.png")
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        saved.add(png)
        write("$base.txt", tree.toString())
        println("start: saved ${png.path}")
    }

    /**
     * Draws a window. A board's surface is not drawn with its window: it lies in a hole the window
     * leaves, so its page is drawn in the board's place in the window's drawing order, under the
     * views that lie above the board.
     */
    private fun drawWithSurfaces(root: View, canvas: Canvas) {
        // Collects the shown PanelViews without searching inside them, and descends only into
        // VISIBLE groups.
        val boards = ArrayList<PanelView>()
        fun find(v: View) {
            if (v is PanelView && v.isShown) boards.add(v)
            else if (v is ViewGroup && v.visibility == View.VISIBLE) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(root)
        // The original backgrounds are kept, so they can be put back after drawing.
        val backgrounds = boards.map { it.background }
        for (board in boards) {
            // A board without a panel manager or a page bitmap keeps its own background.
            val pm = board.mPanelManager ?: continue
            val page = pm.getSuitBitmap(pm.currentPageIndex, false, null, null) ?: continue
            // Drawn as the background, the page lies under the board's own drawing and under every
            // view drawn after the board.
            board.background = object : Drawable() {
                override fun draw(c: Canvas) { c.drawBitmap(page, 0f, 0f, null) }
                override fun setAlpha(alpha: Int) {}
                override fun setColorFilter(colorFilter: ColorFilter?) {}
                @Deprecated("Deprecated in Java")
                override fun getOpacity() = PixelFormat.OPAQUE
            }
        }
        try {
            root.draw(canvas)
        } finally {
            // Runs even if drawing throws, so the app's views never keep the temporary
            // backgrounds.
            boards.forEachIndexed { i, b -> b.background = backgrounds[i] }
        }
    }

    /**
     * One line per view, indented two spaces per level, such as "  android.widget.TextView
     * id=title [0,0 200x40] text=\"Hi\"", with line breaks inside text escaped.
     */
    private fun dump(v: View, indent: String, out: StringBuilder) {
        out.append(indent).append(v.javaClass.name)
        if (v.id != View.NO_ID) {
            val name = try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { null }
            out.append(" id=").append(name ?: v.id.toString())
        }
        if (v.visibility != View.VISIBLE) {
            out.append(if (v.visibility == View.GONE) " GONE" else " INVISIBLE")
        }
        out.append(" [${v.left},${v.top} ${v.width}x${v.height}]")
        if (v is TextView && v.text.isNotEmpty()) {
            out.append(" text=\"").append(v.text.toString().replace("\n", "\\n")).append('"')
        }
        if (!v.isEnabled) {
            out.append(" disabled")
        }
        v.contentDescription?.let { out.append(" desc=\"").append(it).append('"') }
        out.append('\n')
        // Children of GONE groups are left out, while INVISIBLE groups are still listed.
        if (v is ViewGroup && v.visibility != View.GONE) {
            for (i in 0 until v.childCount) {
                dump(v.getChildAt(i), "$indent  ", out)
            }
        }
    }

    private fun extrasText(intent: Intent): String {
        // An intent without extras adds nothing to the report.
        val extras = intent.extras ?: return ""
        return extras.keySet().joinToString("\n") { "extra $it = ${extras.get(it)}" } + "\n"
    }

    private fun write(name: String, text: String) {
        // Without an output folder nothing is written, though callers may already have advanced
        // step.
        val dir = outDir ?: return
        val file = File(dir, name)
        file.writeText(text)
        saved.add(file)
        println("start: $name")
    }
}
