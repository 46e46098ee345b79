package com.teltario.soundrecorder.host

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command (see the README): starts the app in its host, Robolectric, as the device would
 * (the manifest's Application, then its launcher activity), then carries out the steps of
 * `-Dsteps="step;step;…"`. After each step it prints what the screen shows and the posted
 * notifications, and writes a PNG screenshot into `-Dshots=DIR` (default target/start).
 *
 * Steps: `click:ID` (`click:ID@N` the N-th shown view with that id), `clicktext:TEXT` (the shown view
 * with that text), `longclick:ID`, `type:ID=TEXT`, `select:ID=TEXT` (a spinner's item), `menu:ID`,
 * `back`, `notify:ACTION` (an action's title, or a button id of a custom notification), `wait:MS`,
 * `mic:FILE.wav` (the microphone's input from then on), `allow` / `deny` (answer the last permission
 * request, the settings page the app opened, or the Settings app's overlay question).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {
    private var lastToast: android.widget.Toast? = null

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        HostDevice.installOtherApps(app)
        val device = HostDevice(app)
        val shots = File(System.getProperty("shots") ?: "target/start")
        val steps = (System.getProperty("steps") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        device.launch()
        show(device, 0, "launch", shots)
        steps.forEachIndexed { i, step ->
            // A step that can't be done is told, and the next one goes on.
            runCatching { run(device, step) }.onFailure { println("step failed: ${it.message}") }
            show(device, i + 1, step, shots)
        }
    }

    private fun run(device: HostDevice, step: String) {
        // A person's pace: some time passes before each step.
        device.waitFor(PACE_MS)
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "click" -> view(device, arg).performClick()
            "clicktext" -> device.tap(device.findText(arg) ?: error("no shown view has the text \"$arg\""))
            "longclick" -> view(device, arg).performLongClick()
            "type" -> (view(device, arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "select" -> select(view(device, arg.substringBefore('=')) as AdapterView<*>, arg.substringAfter('='))
            "menu" -> menu(device, arg)
            "back" -> device.dialogs.lastOrNull()?.onBackPressed() ?: device.top?.onBackPressed()
            "notify" -> check(device.tapNotification(arg)) { "no notification has \"$arg\"" }
            "wait" -> device.waitFor(arg.toLong())
            "mic" -> device.microphone(File(arg))
            "allow", "deny" -> device.answer(verb == "allow")
            else -> error("unknown step \"$step\"")
        }
        device.pump()
    }

    /** `ID` or `ID@N`: the N-th shown view with that id. */
    private fun view(device: HostDevice, id: String): View =
        device.find(id.substringBefore('@'), id.substringAfter('@', "1").toInt()) ?: error("no shown view has the id \"$id\"")

    /** Picks the spinner's item shown as [text], as tapping it in the open list does. */
    private fun select(spinner: AdapterView<*>, text: String) {
        val position = (0 until spinner.count).firstOrNull { spinner.getItemAtPosition(it).toString() == text }
            ?: error("no item \"$text\"")
        spinner.setSelection(position)
    }

    private fun menu(device: HostDevice, idName: String) {
        val activity = device.top ?: error("no activity")
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        val toolbar = activity.window.decorView.let { root -> findToolbar(root) }
        if (toolbar != null && toolbar.menu.findItem(id) != null) {
            toolbar.menu.performIdentifierAction(id, 0)
        } else {
            check(shadowOf(activity).clickMenuItem(id)) { "no menu item \"$idName\"" }
        }
    }

    private fun findToolbar(v: View): Toolbar? {
        if (v is Toolbar && v.isShown) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findToolbar(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun show(device: HostDevice, n: Int, step: String, shots: File) {
        println("== step $n: $step")
        print(device.describe())
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let {
            lastToast = it
            println("toast \"${ShadowToast.getTextOfLatestToast()}\"")
        }
        val file = File(shots, "step-%02d.png".format(n))
        device.screenshot(file)
        println("screenshot $file")
    }

    private companion object {
        const val PACE_MS = 700L
    }
}
