package io.github.zenvevio.cloudstream

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import io.github.zenvevio.standin.StandIns
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioSystem
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command (not a test): the host's part only. Robolectric builds the
 * Application named in the manifest and MainActivity through its lifecycle, as a device does; the
 * intro runs out, then the texts on screen are printed and a screenshot is written to target/.
 * Each argument is a user's step, done in order and followed by the screen's texts:
 * `click:LABEL` taps what shows that text or description, `type:TEXT` types into the focused (else the
 * first) text field, `enter` presses the keyboard's action key there, `back` presses Back, `key:NAME` presses a key
 * (KEYCODE_NAME), `wait:SECONDS` lets time pass, `action:LABEL` taps a notification's action; `{cs.x}` in a step is
 * setting cs.x's value.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
open class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    init {
        // A screen's effects resume on the main thread, as a device's AndroidUiDispatcher resumes them. The rule's own
        // dispatcher resumes them on whichever thread ended their wait, where a state they set races a dialog's first
        // composition and is never shown (Match's first search, Browse lists).
        fun field(of: Any, name: String) = generateSequence<Class<*>>(of.javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }
        val env = field(app, "environment").get(app)
        val interceptor = field(env, "recomposerContinuationInterceptor").get(env)
        val delegate = field(interceptor, "delegate")
        val inner = delegate.get(interceptor) as ContinuationInterceptor
        delegate.set(interceptor, object : ContinuationInterceptor by inner {
            override fun <T> interceptContinuation(continuation: Continuation<T>) = inner.interceptContinuation(object : Continuation<T> {
                override val context get() = continuation.context
                override fun resumeWith(result: Result<T>) {
                    if (Looper.myLooper() == Looper.getMainLooper()) continuation.resumeWith(result)
                    else Handler(Looper.getMainLooper()).post { continuation.resumeWith(result) }
                }
            })
        })
    }

    @Test fun start() {
        // The host's network is online, as a device's is.
        val cm = app.activity.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Installing updates from this app is allowed, as a user allows it once on the system page the app opens.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        // This host's one network (192.0.2.0/24, a documentation range) is no home network: Add from phone serves its
        // page on loopback, where a phone here is played by curl from a second shell.
        PhoneLink.testAddress = java.net.InetAddress.getLoopbackAddress()
        // The pre-installed Stremio add-ons' public addresses can't be reached here: they are the stand-ins' (the
        // streaming catalogs the add-on stand-in's, Cinemeta the Cinemeta stand-in's), offered as on a fresh install.
        StremioAddons.preinstalled = listOf("${System.getProperty("cs.stremio.addon")}/manifest.json", "${System.getProperty("cs.subtitles.meta")}/manifest.json")
        kotlinx.coroutines.runBlocking { StremioAddons.preinstall() }
        pass(7)
        // The app's own start-up check for updates asks the releases stand-in, which offers a newer version: its
        // dialog is let show before the steps (at most 30 s more), so a run knows what is on screen.
        repeat(30) { if (io.github.zenvevio.cloudstream.ui.UpdateState.available == null) pass(1) }
        show("On screen")
        for (step in System.getProperty("start.steps").orEmpty().lines().filter { it.isNotEmpty() }) {
            val arg = step.substringAfter(':')
            if (step.startsWith("click:") || step.startsWith("hold:")) reveal(arg)
            try { when (step.substringBefore(':')) {
                // An open dialog takes the tap, as on a device.
                "click", "hold" -> (hasText(arg) or hasContentDescription(arg)).let { m ->
                    preferring(m and hasAnyAncestor(isDialog()), m, unmerged = true)
                }.let { all -> // of stacked dialogs the topmost (last) takes the tap
                    val nodes = all.fetchSemanticsNodes(); val top = nodes.lastOrNull()?.let(::rootOf)
                    all[nodes.indexOfFirst { rootOf(it) == top }.coerceAtLeast(0)]
                }.let { found ->
                    runCatching { found.performScrollTo() } // scrolled into view first, as a user would
                    // A poster's caption isn't tappable itself: the tap (or long press) goes to the poster just above it, as a user's would.
                    val node = found.fetchSemanticsNode()
                    // The poster just above may carry badges (Up next's ▶, a score); one further up must show no text.
                    val before = node.parent?.children?.takeWhile { it.id != node.id }
                    val poster = before?.lastOrNull { SemanticsActions.OnClick in it.config }?.takeIf { texts(it).isEmpty() || it.id == before.last().id }
                    val target = if (poster == null || generateSequence(node) { it.parent }.any { SemanticsActions.OnClick in it.config }) found
                        else app.onNode(SemanticsMatcher("poster") { it.id == poster.id }, true)
                    if (step.startsWith("hold:")) target.performTouchInput { longClick() } else target.performClick()
                }
                // A dialog's focused field (the topmost window's, last) takes the keys, as a device's keyboard gives them.
                "type" -> (app.onAllNodes(hasSetTextAction() and isFocused()).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.onLast()
                    ?: app.onAllNodes(hasSetTextAction()).onFirst()).performTextInput(arg)
                "enter" -> app.onAllNodes(hasSetTextAction() and isFocused()).onFirst().performImeAction()
                "back" -> Espresso.pressBackUnconditionally()
                "key" -> app.onRoot().performKeyInput { pressKey(Key(android.view.KeyEvent.keyCodeFromString("KEYCODE_$arg"))) }
                "wait" -> pass(arg.toLong())
                // The user leaves the app (Home): the activity hears it before it is paused.
                "home" -> InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(app.activity)
                // The system's file picker the app opened answers with the file the user chose.
                "pick" -> shadowOf(app.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
                // A link the system hands the running app, as a browser's sign-in redirect: MainActivity is singleTop.
                "open" -> InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                // A video file on the device: the MediaStore lists it and serves it.
                "video" -> { if (videos.isEmpty()) Robolectric.setupContentProvider(Videos::class.java, MediaStore.AUTHORITY); videos += File(arg).absoluteFile }
                // The user taps an action of the last notification that shows it.
                "action" -> notifications().map { it.notification }.lastOrNull { n -> n.actions.orEmpty().any { it.title == arg } }
                    ?.actions?.first { it.title == arg }?.actionIntent?.send() ?: throw AssertionError("no notification action $arg")
            } } catch (e: AssertionError) { println("Can't do $step: ${e.message?.lineSequence()?.first()}"); break }
            // A permission the app asks for is given, as the user allows it on the system's dialog.
            shadowOf(app.activity).lastRequestedPermission?.takeIf { it !== asked }?.let { r ->
                asked = r
                shadowOf(app.activity.application).grantPermissions(*r.requestedPermissions)
                app.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
            }
            pass(2)
            show("After $step")
        }
        val shot = File("target/start.png")
        runCatching {
            val view = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")
        }.onFailure { println("No screenshot: ${it.javaClass.simpleName} (Robolectric's native graphics draw on x86 only)") }
    }

    /** A label not drawn yet (past the end of a lazy row) is scrolled into view, as a user scrolls the row to it. */
    private fun reveal(label: String) {
        if (app.onAllNodes(hasText(label) or hasContentDescription(label), true).fetchSemanticsNodes().isNotEmpty()) return
        val rows = app.onAllNodes(hasScrollToNodeAction())
        for (i in rows.fetchSemanticsNodes().indices) if (runCatching { rows[i].performScrollToNode(hasText(label)) }.isSuccess) return
    }

    /** The nodes [preferred] matches, else those [fallback] matches. */
    private fun preferring(preferred: SemanticsMatcher, fallback: SemanticsMatcher, unmerged: Boolean) =
        app.onAllNodes(preferred, unmerged).takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: app.onAllNodes(fallback, unmerged)

    /** Lets [seconds] pass on the app's clock and the wall clock alike, so network answers arrive. */
    private fun pass(seconds: Long) = repeat(seconds.toInt() * 5) {
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        app.mainClock.advanceTimeBy(200) // the compose clock, which the screens' delays count on
        app.waitForIdle()
        runServices()
    }

    /** The services the app started, running: as the system does, each is created, given its start commands, and
     *  destroyed once it stops itself. */
    private val services = HashMap<String, ServiceController<out Service>>()
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app.activity.application).nextStartedService ?: break
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        services.values.removeAll { s -> shadowOf(s.get()).isStoppedBySelf.also { if (it) s.destroy() } }
    }
    private var startId = 0

    private fun notifications() = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).activeNotifications.toList()
    /** Each notification's line as last printed, by id. */
    private val posted = HashMap<Int, String>()

    /** The activity the app started last, which a `pick` step answers. */
    private var started: Intent? = null
    /** The permission request last answered, and the toast last printed. */
    private var asked: Any? = null
    private var toasted: Any? = null

    /** The device's MediaStore of the files `video` steps added: id, file name, path, duration, size, date added. */
    class Videos : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                videos.forEachIndexed { i, f ->
                    val ms = runCatching { AudioSystem.getAudioFileFormat(f).run { (frameLength * 1000L / format.frameRate).toLong() } }.getOrDefault(0L)
                    addRow(arrayOf(i + 1L, f.name, f.path, ms, f.length(), f.lastModified() / 1000))
                }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(videos[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private fun show(title: String) {
        println("$title:")
        // A dialog or sheet is a root of its own, drawn over the window.
        app.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).distinct().forEach { println("  $it") }
        if (app.activity.isInPictureInPictureMode) println("  (picture-in-picture)")
        // A toast the app shows is printed as `(toast …)`.
        ShadowToast.getLatestToast()?.takeIf { it !== toasted }?.let { toasted = it; println("  (toast ${ShadowToast.getTextOfLatestToast()})") }
        // A notification the app posts or changes is printed as `(notification title · text progress% [action]…)`.
        val shown = notifications().onEach { s ->
            val e = s.notification.extras
            val line = listOfNotNull(e.getCharSequence(Notification.EXTRA_TITLE), e.getCharSequence(Notification.EXTRA_TEXT)?.takeIf { it.isNotEmpty() })
                .joinToString(" · ") + e.getInt(Notification.EXTRA_PROGRESS_MAX).takeIf { it > 0 && !e.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) }
                    ?.let { " ${e.getInt(Notification.EXTRA_PROGRESS) * 100 / it}%" }.orEmpty() + s.notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
            if (posted.put(s.id, line) != line) println("  (notification $line)")
        }
        posted.keys.retainAll(shown.map { it.id }.toSet())
        // An activity the app started is built as the system would and named, with the page a web view of it loads.
        shadowOf(app.activity).nextStartedActivity?.let { intent ->
            started = intent
            val built = runCatching { Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get() }
            val web = built.getOrNull()?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? WebView
            println("  (started ${intent.component?.shortClassName ?: intent.action}${web?.let { " loading ${it.url}" }.orEmpty()})")
        }
    }

    private fun rootOf(node: SemanticsNode) = generateSequence(node) { it.parent }.last().id

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[typed: $it]" }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap(::texts)

    companion object {
        /** The files `video` steps put on the device. */
        val videos = ArrayList<File>()

        @JvmStatic fun main(args: Array<String>) {
            StandIns.startAll()
            // {setting} in a step stands for a setting's value, e.g. {cs.stremio.addon} for the add-on stand-in's URL.
            val wide = args.firstOrNull() == "wide" // a first argument `wide` starts it on a landscape phone (StartWide)
            val steps = args.drop(if (wide) 1 else 0).map { Regex("\\{([\\w.]+)}").replace(it) { m -> System.getProperty(m.groupValues[1]).orEmpty() } }
            System.setProperty("start.steps", steps.joinToString("\n")) // read inside Robolectric's sandbox
            // A window the app sizes to its content (a dialog) gets the size it measured, as a device's window manager
            // gives it; Robolectric's default hands it the whole display, so a dialog with a text field is measured at
            // two widths in turn and is laid out again on every frame, never settling.
            System.setProperty("robolectric.windowManager.useRequestedSize", "true")
            val result = JUnitCore.runClasses(if (wide) StartWide::class.java else StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** The start command at a landscape phone's size, where AppRoot draws its wide shell (the top bar). */
@Config(qualifiers = "w891dp-h411dp-land")
class StartWide : StartApp()
