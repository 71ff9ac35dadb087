// Stand-in for the TV, the app's Android host: boots IxbeFenTvApp and MainActivity under Robolectric
// (native graphics, the JS and audio stand-ins), starts the outside-servers stand-in and points the
// app's settings at it, keeps the main looper running in real time and reads commands on stdin:
//   DPAD_UP | DPAD_DOWN | DPAD_LEFT | DPAD_RIGHT | DPAD_CENTER | BACK | MEDIA_PLAY_PAUSE | MEDIA_NEXT ...
//   text WORDS                          types WORDS into the focused field
//   voice ACTION [key=value ...]        starts VoiceSearchActivity with that intent
//   broadcast ACTION [key=value ...]    sends a broadcast (VoiceCommandReceiver)
//   link URI                            opens a deep link (atmusic://..., ixbefen://...)
//   shot FILE.png | wait MS | quit
// The screen shows every window of the app (the activity and each dialog on top at its place); keys
// and text go to the topmost one. It prints the app's toasts, the LAN console address and each activity
// started for another app (`started: ...`, where the TV's system takes over), and keeps the app's data
// between starts in app/target/tv-data. Run it with tools/tv-host.sh.
package com.ixbefen.tv.stubs

import android.app.Activity
import android.app.QueuedWork
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProvider
import com.ixbefen.tv.IxbeFenTvApp
import com.ixbefen.tv.MainActivity
import com.ixbefen.tv.ui.MainViewModel
import com.ixbefen.tv.voice.VoiceSearchActivity
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowLoadedApk
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@RunWith(GraalRobolectricRunner::class)
@Config(application = IxbeFenTvApp::class, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [TvHost.KeptDataDir::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class TvHost {
    private val commands = LinkedBlockingQueue<String>()
    private lateinit var main: ActivityController<MainActivity>
    private var lastRealNanos = System.nanoTime()
    private var toastsShown = 0
    private var lastToast: String? = null
    private var lanUrl = ""
    private var screen: Bitmap? = null
    private var lastDrawNanos = 0L
    private var focusedWindow: View? = null
    private val remote by lazy { InputDevice.Builder().setId(1).setName("remote").setSources(InputDevice.SOURCE_DPAD).build() }

    @Test
    fun run() {
        // The app's endless animations would keep the looper from ever going idle, so the activity is
        // made visible as setup() does it but without setup()'s idle(), and runFor() runs the looper's
        // tasks one by one as the clock follows real time.
        main = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume()
        val activity = main.get()
        shadowOf(Looper.getMainLooper()).runPaused {
            Activity::class.java.getDeclaredField("mDecor").apply { isAccessible = true }.set(activity, activity.window.decorView)
            Activity::class.java.getDeclaredMethod("makeVisible").apply { isAccessible = true }.invoke(activity)
        }
        runFor(100)
        val root = Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.viewRootImpl)
        root.callDispatchResized()
        root.callWindowFocusChanged(true)
        // a TV is driven by keys, not touch
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        thread(isDaemon = true, name = "tv-host-stdin") { System.`in`.bufferedReader().forEachLine { commands.put(it) } }
        println("TV host: ready")
        while (true) {
            val line = commands.poll()?.trim()
            if (!line.isNullOrEmpty() && !handle(line)) break
            runFor(16)
        }
        main.pause().stop().destroy()
        // pending SharedPreferences writes reach the disk before the TV is switched off
        QueuedWork.waitToFinish()
    }

    /** Lets the main looper run for [ms] of real time, printing what the app shows meanwhile. */
    private fun runFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.nanoTime() + ms * 1_000_000
        do {
            val now = System.nanoTime()
            // at most 50 ms at a time, so slow frames can't leave the clock ever further behind
            val target = SystemClock.uptimeMillis() + (now - lastRealNanos).coerceAtMost(50_000_000) / 1_000_000
            lastRealNanos = now
            var tasks = 0
            while (tasks++ < 1000) {
                val next = looper.nextScheduledTaskTime.toMillis()
                if (next == 0L || next > target) break
                looper.runOneTask()
            }
            if (SystemClock.uptimeMillis() < target) ShadowSystemClock.advanceBy(Duration.ofMillis(target - SystemClock.uptimeMillis()))
            // the window has no surface here, so the host draws it as the TV's screen does, at 30 frames
            // a second; that is also when Compose lays out what changed
            if (now - lastDrawNanos > 33_000_000) {
                lastDrawNanos = now
                drawScreen()
            }
            report()
            forwardStartedActivities()
            Thread.sleep(5)
        } while (System.nanoTime() < until)
    }

    private fun report() {
        val app = RuntimeEnvironment.getApplication() as IxbeFenTvApp
        app.lanServer.serverUrl.value.takeIf { it.isNotEmpty() && it != lanUrl }?.let {
            lanUrl = it
            println("LAN console: $it")
        }
        val toast = ViewModelProvider(main.get(), MainViewModel.Factory(app))[MainViewModel::class.java].toastMessage.value
        if (toast != null && toast != lastToast) println("toast: $toast")
        lastToast = toast
        val shown = ShadowToast.shownToastCount()
        if (shown > toastsShown) {
            toastsShown = shown
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun handle(line: String): Boolean {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val activity = main.get()
        when (word.lowercase()) {
            "quit" -> return false
            "wait" -> runFor(rest.toLongOrNull() ?: 0)
            "shot" -> shot(File(rest.ifEmpty { "shot.png" }))
            "text" -> {
                val input = topWindow().findFocus()?.onCreateInputConnection(EditorInfo())
                if (input != null) {
                    input.commitText(rest, 1)
                } else {
                    println("no focused text field")
                }
            }
            "voice" -> open(intentOf(rest).setClass(activity, VoiceSearchActivity::class.java))
            "link" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClass(activity, VoiceSearchActivity::class.java))
            "broadcast" -> activity.sendBroadcast(intentOf(rest).setPackage(activity.packageName))
            else -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_${word.uppercase()}")
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    println("unknown command: $line")
                } else {
                    // keys reach the topmost window's content as on a TV, where it holds the view focus
                    val top = topWindow()
                    val content = if (top === activity.window.decorView) activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) else top
                    content?.takeIf { !it.hasFocus() }?.requestFocus()
                    val t = SystemClock.uptimeMillis()
                    val root = top.viewRootImpl
                    root.dispatchInputEvent(remoteKey(t, t, KeyEvent.ACTION_DOWN, code))
                    runFor(16)
                    root.dispatchInputEvent(remoteKey(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code))
                    // keys come at a remote's pace, so a script's next key finds the focus settled
                    runFor(150)
                }
            }
        }
        runFor(16)
        return true
    }

    /** A key from the TV's remote, a D-pad device: text fields hand the arrows on to focus only from one. */
    private fun remoteKey(down: Long, time: Long, action: Int, code: Int) =
        KeyEvent(down, time, action, code, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD).also { Shadow.extract<ShadowInputEvent>(it).setDevice(remote) }

    /** ACTION key=value ... as an intent with string extras ("true"/"false" as booleans). */
    private fun intentOf(spec: String): Intent {
        val parts = spec.split(' ').filter { it.isNotEmpty() }
        val intent = Intent(parts.firstOrNull().orEmpty())
        parts.drop(1).forEach { kv ->
            val key = kv.substringBefore('=')
            val value = kv.substringAfter('=', "").replace('+', ' ')
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        return intent
    }

    /** Runs an entry activity as the system would; runFor hands what it starts on to MainActivity. */
    private fun open(intent: Intent) {
        // not setup(): its idle() never ends while the app animates
        Robolectric.buildActivity(VoiceSearchActivity::class.java, intent).create()
    }

    private fun forwardStartedActivities() {
        val context = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(context).nextStartedActivity ?: break
            if (started.component?.className == MainActivity::class.java.name) {
                main.newIntent(started)
            } else if (started.component?.packageName != context.packageName) {
                println("started: ${started.action} ${started.data} ${started.type}")
            }
        }
    }

    /** The app's windows from the bottom up: the activity's, then each dialog's, as the window manager holds them. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = WindowManagerGlobal.getInstance()
        fun list(name: String) = WindowManagerGlobal::class.java.getDeclaredField(name).apply { isAccessible = true }.get(global) as List<Any>
        return (list("mViews") as List<View>).zip(list("mParams") as List<WindowManager.LayoutParams>)
            .filter { (view, _) -> view.isAttachedToWindow && view.visibility == View.VISIBLE && view.width > 0 }
    }

    /** The topmost window, which holds the window focus as on a TV: keys and text go there. */
    private fun topWindow(windows: List<Pair<View, WindowManager.LayoutParams>> = windows()): View {
        val top = windows.lastOrNull()?.first ?: main.get().window.decorView
        if (top !== focusedWindow) {
            focusedWindow?.takeIf { it.isAttachedToWindow }?.let { Shadow.extract<ShadowViewRootImpl>(it.viewRootImpl).callWindowFocusChanged(false) }
            Shadow.extract<ShadowViewRootImpl>(top.viewRootImpl).callWindowFocusChanged(true)
            focusedWindow = top
        }
        return top
    }

    /** Draws every window at its place, dimming what lies behind a dialog, as the TV's screen shows them. */
    private fun drawScreen(): Bitmap {
        val decor = main.get().window.decorView
        val bitmap = screen(decor.width, decor.height)
        val canvas = Canvas(bitmap)
        val frame = Rect()
        val windows = windows()
        topWindow(windows)
        windows.forEach { (view, params) ->
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            // placed as the window manager places a window of that size and gravity
            Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun screen(width: Int, height: Int): Bitmap =
        screen?.takeIf { it.width == width && it.height == height } ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { screen = it }

    private fun shot(file: File) {
        val bitmap = drawScreen()
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${file.absolutePath}")
    }

    /** The TV keeps the app's data (databases, preferences, files) in one folder from start to start. */
    @Implements(className = "android.app.LoadedApk")
    class KeptDataDir : ShadowLoadedApk() {
        @Implementation
        protected fun getDataDirFile(): File = File(System.getProperty(DATA_DIR)).apply { mkdirs() }
    }

    companion object {
        private const val DATA_DIR = "tvhost.data.dir"
        private const val OUTSIDE_PORT = 18930

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty(DATA_DIR, File("app/target/tv-data").absolutePath)
            // a fixed port, so the addresses that the app keeps in its data (plugins, covers) hold from start to start
            OutsideServers.start(OUTSIDE_PORT)
            println("outside servers: ${OutsideServers.base}")
            val result = JUnitCore.runClasses(TvHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
