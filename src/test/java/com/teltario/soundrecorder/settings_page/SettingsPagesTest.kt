/*
 * Opens settings activities under Robolectric and checks that a choice made on screen lands in the
 * stored settings. It covers the max recording time list and the developer switches reached
 * through About.
 */
package com.teltario.soundrecorder.settings_page

import android.os.Looper
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.settings_page.about.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screens store what is chosen in them, and About opens the developer screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun maxRecordingTimeChosenInItsScreenIsStoredAndChecked() {
        val activity = Robolectric.buildActivity(MaxRecordTimeActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.time_list)!!

        // Adapter position 2, the third row, stands for the value "3" checked below; the holder is
        // found only because setup laid the list out.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Runs any work the click left pending on the main looper before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle()

        // The row writes the setting; the check mark follows the stored value.
        assertEquals("3", app.getSetting(Settings.MaxRecordingTime).get())
        assertEquals("3", (list.adapter as MaxRecordTimeActivity.MaxRecordTimeAdapter).selectedValue)
    }

    @Test
    fun sixQuickTapsOnTheVersionOpenTheDeveloperScreen() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The About preferences live in a PreferenceFragmentCompat placed in content_frame;
        // app_version is the key of the version row.
        val fragment = about.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
        val version = fragment.findPreference<Preference>("app_version")!!

        // Five taps must start nothing; the sixth opens DevActivity, and its intent is reused to
        // build that screen.
        repeat(5) { version.performClick() }
        assertNull(shadowOf(about).nextStartedActivity)

        version.performClick()
        val intent = shadowOf(about).nextStartedActivity
        assertEquals(DevActivity::class.java.name, intent.component?.className)

        // The developer screen shows the developer settings as switches that store their value.
        val dev = Robolectric.buildActivity(DevActivity::class.java, intent).setup().get()
        val devFragment = dev.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
        // One click must store true, so the switch starts off in a new application.
        devFragment.findPreference<SwitchPreference>(Settings.DevTranscriptDeletable.key)!!.performClick()
        assertTrue(app.getSetting(Settings.DevTranscriptDeletable).get())
    }
}
