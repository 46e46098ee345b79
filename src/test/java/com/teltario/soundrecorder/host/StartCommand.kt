package com.teltario.soundrecorder.host

import android.view.View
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
 * Steps: `click:ID`, `longclick:ID`, `type:ID=TEXT`, `menu:ID`, `back`, `notify:ACTION` (an action's
 * title, or a button id of a custom notification), `wait:MS`, `mic:FILE.wav` (the microphone's
 * input from then on), `allow` / `deny` (answer the last permission request, or the system settings
 * page the app opened for all-files access or drawing over other apps).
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
            "longclick" -> view(device, arg).performLongClick()
            "type" -> (view(device, arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "menu" -> menu(device, arg)
            "back" -> device.dialogs.lastOrNull()?.onBackPressed() ?: device.top?.onBackPressed()
            "notify" -> check(device.tapNotification(arg)) { "no notification has \"$arg\"" }
            "wait" -> device.waitFor(arg.toLong())
            "mic" -> device.microphone(File(arg))
            "allow", "deny" -> answerPermissions(device, verb == "allow")
            else -> error("unknown step \"$step\"")
        }
        device.pump()
    }

    private fun view(device: HostDevice, id: String): View =
        device.find(id) ?: error("no shown view has the id \"$id\"")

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

    private fun answerPermissions(device: HostDevice, allow: Boolean) {
        val activity = device.top ?: error("no activity")
        // A system settings page the app opened: all-files access or drawing over other apps.
        when (device.outsideScreen?.action) {
            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION ->
                return device.allFilesAccess(allow).also { device.backFromOutside() }
            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION ->
                return org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(allow).also { device.backFromOutside() }
        }
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission was requested")
        if (allow) shadowOf(device.app).grantPermissions(*request.requestedPermissions)
        else shadowOf(device.app).denyPermissions(*request.requestedPermissions)
        val result = IntArray(request.requestedPermissions.size) {
            if (allow) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result)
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
