package com.teltario.soundrecorder.voip.settings

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.host.HostDevice
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.voip.NotificationObserver
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Internet-call recording is turned on by its main switch: the app asks the vendor's Settings app
 * (played by the host) to let it draw over other apps and to turn on its notification listener,
 * then asks the platform for the rest.
 */
@RunWith(RobolectricTestRunner::class)
class VoipSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theMainSwitchStaysOnOnceTheSettingsAppAndThePlatformGiveEveryPermission() {
        HostDevice.installOtherApps(app)
        val device = HostDevice(app)
        device.allFilesAccess(true)
        device.startActivity(Intent(app, VoipSettingsActivity::class.java))
        device.pump()

        device.tap(device.findText("Off")!!)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.pump()
        // The Settings app's question about drawing over other apps.
        device.answer(true)
        // The Settings app turns the listener on; then the platform's dialog asks for the rest.
        repeat(100) { if (device.outsideScreen == null) device.waitFor(50) }
        device.answer(true)

        assertTrue(NotificationObserver.isNotificationListenerEnabled())
        assertTrue(PermissionManager.hasEssentialPermissions(app, PermissionGroup.VOIP_RECORDING))
        assertTrue(app.getSetting(Settings.LegacyCallRecordActivated).get() == true)
        assertTrue((device.find("switchWidget") as android.widget.Checkable).isChecked)
    }
}
