/*
 * Builds the developer preference screen in code rather than from XML. onCreate applies the theme
 * and edge-to-edge before inflating the shared settings layout, sets the title on both the
 * collapsing layout and the toolbar, and puts DevFragment into content_frame. DevFragment adds one
 * switch for each entry of DEV_SWITCHES and then a row that opens SummaryConfigActivity. No row is
 * persistent, so the fragment never writes its own SharedPreferences; each value is read and
 * written only through the provider that getSetting returns.
 */
package com.teltario.soundrecorder.settings_page

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * The developer screen, opened by six quick taps on the version row of About. It shows each
 * developer setting of [Settings] as a switch, and an entry to the summary-model picker.
 */
class DevActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be in place before setContentView, or the inflated views would not take
        // its attributes.
        ThemeUtils.applyThemes(this, true)
        // Edge-to-edge is also set before the layout is inflated.
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        // The collapsing layout draws its own title, so it gets the same text as the toolbar.
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title =
            getString(R.string.settings_dev_title)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.settings_dev_title)
        setSupportActionBar(toolbar)
        // With setDisplayHomeAsUpEnabled the toolbar shows an up arrow, and tapping it calls
        // onSupportNavigateUp.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // This runs on every onCreate, including a recreation, so a restored DevFragment is
        // replaced by a new one that reads the settings again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, DevFragment())
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back: it goes through the dispatcher, which finishes this activity
        // unless a registered callback handles it first.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    class DevFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val context = requireContext()
            // The screen is assembled in code so the switch list can follow DEV_SWITCHES.
            val screen = preferenceManager.createPreferenceScreen(context)

            // Each switch reads and writes its setting through the settings store, so the keys
            // and the store stay the ones Settings declares.
            for ((setting, title) in DEV_SWITCHES) {
                val provider = getSetting(setting)
                screen.addPreference(SwitchPreference(context).apply {
                    key = setting.key
                    this.title = getString(title)
                    // Not persistent: the preference library does not store this key itself, so
                    // the change listener below is the only writer.
                    isPersistent = false
                    // The state is read once, when the screen is built; a change made elsewhere
                    // while the screen is open is not shown.
                    isChecked = provider.get()
                    setOnPreferenceChangeListener { _, newValue ->
                        provider.put(newValue as Boolean)
                        // Returning true lets the switch flip after the provider has stored the
                        // new value.
                        true
                    }
                })
            }

            screen.addPreference(Preference(context).apply {
                key = KEY_SUMMARY_MODEL
                title = getString(R.string.settings_dev_summary_model)
                // A plain entry row with no stored value; the click opens the model picker.
                isPersistent = false
                setOnPreferenceClickListener {
                    startActivity(Intent(context, SummaryConfigActivity::class.java))
                    true
                }
            })

            // The screen only takes effect once it is assigned here, after all rows are added.
            preferenceScreen = screen
        }
    }

    companion object {
        /**
         * Only names the entry row; since the row is not persistent, nothing is stored under this
         * key.
         */
        private const val KEY_SUMMARY_MODEL = "dev_entry_summary_model"

        /**
         * The developer switches. DevSkipBillingPointCheck is left out: it would turn off the
         * billing service's point check.
         */
        private val DEV_SWITCHES: List<Pair<Settings<Boolean>, Int>> = listOf(
            Settings.DevVerboseBillingLog to R.string.settings_dev_verbose_billing_log,
            Settings.DevUsePreloadCloudKeys to R.string.settings_dev_preload_cloud_keys,
            Settings.DevSummaryDeletable to R.string.settings_dev_summary_deletable,
            Settings.DevTranscriptDeletable to R.string.settings_dev_transcript_deletable,
            Settings.DevTranslationDeletable to R.string.settings_dev_translation_deletable,
            Settings.DevSpeakerIdDeletable to R.string.settings_dev_speaker_id_deletable,
            Settings.DevUseSpeakerIdInDownload to R.string.settings_dev_use_speaker_id_in_download,
            Settings.DevSpeakerIdAndTranslateFeature to R.string.settings_dev_speaker_id_and_translate,
        )
    }
}
