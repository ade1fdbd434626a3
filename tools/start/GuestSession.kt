package com.talvetix.v2

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAncestors
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

/**
 * The start (see README): runs BuddiesApp and MainActivity under Robolectric in real time, against
 * the backend stand-in on a free local port or the server given in buddies.server, and takes one
 * command a line on standard input. Not a test: JUnit only hosts Robolectric here.
 *
 * The activity composes with Android's own recomposer, not the compose rule's, driven by the main
 * looper as the clock runs: as on a device, the app's Dispatchers.IO work runs on worker threads
 * and what follows it goes on on the main thread. The rule only finds and works the nodes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class GuestSession {
    /**
     * The getter carries the annotation so JUnit applies the rule. The empty rule launches nothing
     * itself; it works on whatever the scenario launched in session shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * One service controller is kept across ticks. It is null while no service runs, or after the
     * service stopped itself.
     */
    private var service: ServiceController<SSEForegroundService>? = null
    /**
     * Set by the photo command and cleared by tick once an activity started for a result has been
     * given it.
     */
    private var pendingPhoto: Uri? = null
    /**
     * Set at construction, so the first tick advances the looper by the time since then.
     */
    private var lastTick = System.currentTimeMillis()

    /**
     * The recomposer factory holds only inside this block, so all of session runs within it.
     */
    @Test
    fun run() = WindowRecomposerPolicy.withFactory(WindowRecomposerFactory.LifecycleAware) { session() }

    private fun session() {
        var stub: BackendStub? = null
        if (System.getProperty("buddies.server").isNullOrEmpty()) {
            stub = BackendStub().start()
            System.setProperty("buddies.server", stub.url)
        }
        // The build passes an empty backup when none is given: no setting, so the server serves.
        if (System.getProperty("buddies.backup").isNullOrEmpty()) System.clearProperty("buddies.backup")
        println("Server: ${System.getProperty("buddies.server")}")
        giveDeviceInternet()
        // Android creates the manifest's providers as the process starts; Robolectric does not.
        // androidx.startup's is the one that lets ProcessLifecycleOwner follow the app.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.talvetix.v2.androidx-startup")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val input = LinkedBlockingQueue<String>()
        // A daemon thread does not keep the JVM alive. At end of input it queues quit, so the loop
        // ends as if quit had been typed.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("quit")
        }
        println("Ready. Commands: screen, tap TEXT, type LABEL TEXT, back, wait SECONDS, background, foreground, grant PERMISSION, location LAT LNG, photo FILE, shot FILE.png, swipe TEXT left|right|up|down, quit")
        while (true) {
            // Polling with a 20 ms timeout instead of blocking lets tick run while no input comes.
            // A null or blank line only ticks.
            val line = input.poll(20, TimeUnit.MILLISECONDS)
            tick()
            if (line.isNullOrBlank()) continue
            // Any Throwable, including failures from the compose rule, counts as handled: its
            // class name and the first line of its message are printed, and the session goes on.
            val ok = try {
                command(line.trim())
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
                true
            }
            if (!ok) break
        }
        // stub is null when an outside server was given, so only a server started here is stopped.
        scenario.close()
        stub?.stop()
    }

    /** Lets the clocks follow real time, starts the services the app asked for, answers the picker. */
    private fun tick() {
        val now = System.currentTimeMillis()
        // Advances at least 1 ms even when two ticks fall in the same millisecond. Ticks at 1000
        // and 1020 ms move the looper clock by 20 ms.
        val elapsed = (now - lastTick).coerceAtLeast(1)
        lastTick = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed))
        while (true) {
            // Drains every service start recorded since the last tick. An intent naming any other
            // class is consumed without starting anything.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != SSEForegroundService::class.java.name) continue
            // The controller is built and created once and then reused, so later start intents
            // reach the same instance through onStartCommand.
            val controller = service ?: Robolectric.buildService(SSEForegroundService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 0)
            // If the service stopped itself during that command, it is destroyed and forgotten, so
            // the next intent builds a fresh one.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        val photo = pendingPhoto ?: return
        // The first activity started for a result, whatever it is, receives the file as RESULT_OK
        // data. The request is peeked first and then removed. The photo stays pending across ticks
        // until such a request appears.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).peekNextStartedActivityForResult() ?: return@onActivity
            shadowOf(activity).getNextStartedActivityForResult()
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
            pendingPhoto = null
        }
    }

    /**
     * Matches every node. With atLeastOneRootRequired false, an empty list comes back instead of
     * an exception when no compose root exists.
     */
    private fun nodes(): List<SemanticsNode> =
        compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes(atLeastOneRootRequired = false)

    /**
     * A node's text and its content description form one list, so a command matches a node by
     * either.
     */
    private fun texts(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The words after the command: a quoted first argument may hold spaces. */
    private fun split(rest: String): Pair<String, String> =
        if (rest.startsWith("\"")) rest.drop(1).substringBefore("\"") to rest.drop(1).substringAfter("\"").trim()
        else rest.substringBefore(" ") to rest.substringAfter(" ", "").trim()

    private fun command(line: String): Boolean {
        // With no space in the line, rest is empty, because substringAfter is given an empty
        // default.
        val name = line.substringBefore(" ")
        val rest = line.substringAfter(" ", "").trim()
        when (name) {
            "quit" -> return false
            "screen" -> screen()
            "tap" -> {
                // The text must equal rest exactly, case included. Only the first match is checked
                // for Disabled and then clicked.
                val matcher = SemanticsMatcher("clickable $rest") {
                    SemanticsActions.OnClick in it.config && texts(it).any { t -> t == rest }
                }
                val candidates = compose.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false)
                if (candidates.isEmpty()) println("No \"$rest\" on the screen.")
                else if (SemanticsProperties.Disabled in candidates[0].config) println("\"$rest\" is disabled.")
                else {
                    // The click action itself, so a node scrolled out of view is reached too.
                    compose.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
                    println("Tapped \"$rest\".")
                }
            }
            "type" -> {
                // For example, type Name Ann Lee gives label Name and text Ann Lee, while type
                // "Phone number" 555 gives label Phone number and text 555.
                val (label, text) = split(rest)
                val matcher = SemanticsMatcher("field $label") {
                    SemanticsActions.SetText in it.config && texts(it).any { t -> t == label }
                }
                if (compose.onAllNodes(matcher).fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty()) println("No field \"$label\".")
                else {
                    // Replaces the field's whole content; it does not append.
                    compose.onAllNodes(matcher)[0].performTextReplacement(text)
                    println("Typed into \"$label\".")
                }
            }
            "back" -> {
                // Back goes to the window in front: a showing dialog first.
                val dialog = ShadowDialog.getLatestDialog()
                // getLatestDialog gives the last dialog created. Once it is dismissed, back goes
                // to the activity's dispatcher.
                if (dialog?.isShowing == true) dialog.onBackPressed()
                else scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                println("Back.")
            }
            "wait" -> {
                // Fractional seconds work: wait 2.5 gives 2500 ms. A missing or unreadable number
                // waits 1 second. The loop ticks every 20 ms and prints nothing.
                val end = System.currentTimeMillis() + ((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong()
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20)
                    tick()
                }
            }
            "background" -> {
                // CREATED stops the activity without destroying it, and RESUMED below brings it
                // back.
                scenario.moveToState(Lifecycle.State.CREATED)
                println("The app is in the background.")
            }
            "foreground" -> {
                scenario.moveToState(Lifecycle.State.RESUMED)
                println("The app is in the foreground.")
            }
            "grant" -> {
                // A bare name gets the prefix, so CAMERA becomes android.permission.CAMERA.
                // Anything with a dot is used as given.
                val permission = if ("." in rest) rest else "android.permission.$rest"
                shadowOf(app).grantPermissions(permission)
                println("Granted $permission.")
            }
            "location" -> {
                // Fewer than two numbers, or a word that is not a number, throws, and the loop
                // prints the error. Extra numbers are ignored.
                val (lat, lng) = rest.split(" ").map { it.toDouble() }
                setDeviceLocation(lat, lng)
                println("Location set to $lat, $lng.")
            }
            "photo" -> {
                val file = File(rest)
                if (!file.isFile) println("No file $rest.")
                else {
                    // The absolute path keeps the Uri valid whatever the working directory is.
                    pendingPhoto = Uri.fromFile(file.absoluteFile)
                    println("The next photo picker gets $rest.")
                }
            }
            "swipe" -> swipe(rest.substringBeforeLast(" ").removeSurrounding("\""), rest.substringAfterLast(" "))
            "shot" -> scenario.onActivity { activity ->
                val view = activity.window.decorView
                // A decor view that has not been laid out has zero size, and createBitmap then
                // throws.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality of 100 has no effect.
                File(rest).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved $rest.")
            }
            else -> println("Unknown command: $name")
        }
        return true
    }

    /**
     * Left and right drag across the window at the height of the node with [text]; up and down
     * swipe the list it sits in.
     */
    private fun swipe(text: String, direction: String) {
        // Matches by text alone, not by clickability. The first match is the one swiped.
        val matches = compose.onAllNodes(SemanticsMatcher("text $text") { texts(it).any { t -> t == text } })
        if (matches.fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty()) return println("No \"$text\" on the screen.")
        val node = matches.onFirst()
        when (direction) {
            "left", "right" -> {
                // From a tenth of the window in from one side to a tenth in from the other.
                val left = node.fetchSemanticsNode().boundsInRoot.left
                var width = 0f
                scenario.onActivity { width = it.window.decorView.width.toFloat() }
                node.performTouchInput {
                    // Touch coordinates are relative to the node, so the node's left edge is
                    // subtracted. With a window 1080 wide and left at 40, swipeLeft runs from 932
                    // to 68 in node terms, which is 972 to 108 in the window, at the node's
                    // vertical centre.
                    if (direction == "left") swipeLeft(width * 0.9f - left, width * 0.1f - left)
                    else swipeRight(width * 0.1f - left, width * 0.9f - left)
                }
            }
            "up", "down" -> {
                // Ancestors run from the parent outward, so onFirst below takes the nearest
                // scrollable one.
                val list = node.onAncestors().filter(hasScrollAction())
                if (list.fetchSemanticsNodes(atLeastOneRootRequired = false).isEmpty()) return println("\"$text\" is not in a list.")
                list.onFirst().performTouchInput { if (direction == "up") swipeUp() else swipeDown() }
            }
            else -> return println("Swipe left, right, up or down.")
        }
        // Printed only after a swipe was made; every failure returns earlier.
        println("Swiped $direction on \"$text\".")
    }

    /** Prints the texts, fields (with their labels) and buttons now shown. */
    private fun screen() {
        println("--- screen ---")
        // Nodes print in the order fetchSemanticsNodes returns them.
        for (node in nodes()) {
            val config = node.config
            val label = texts(node).joinToString(" ")
            // Any clickable node counts as a button, whether or not it has the Button role.
            val isButton = config.getOrNull(SemanticsProperties.Role) == Role.Button || SemanticsActions.OnClick in config
            val state = if (SemanticsProperties.Disabled in config) "disabled" else "enabled"
            // Fields are tested first, so a clickable field prints as a field. A node with no
            // label that is not a field prints nothing.
            when {
                SemanticsActions.SetText in config ->
                    println("field \"$label\": \"${config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()}\"")
                isButton && label.isNotEmpty() -> println("button \"$label\" ($state)")
                label.isNotEmpty() -> println("text \"$label\"")
            }
        }
        println("--------------")
    }
}
