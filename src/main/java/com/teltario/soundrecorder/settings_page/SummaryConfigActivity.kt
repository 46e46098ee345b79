/*
 * Shows a screen for picking the summary model. The activity applies the theme, sets the layout
 * and titles the collapsing toolbar, then places DevFragment in the content frame. The fragment
 * loads prefs_model_config and, while it is started, copies the stored DevSummaryModelName value
 * into that preference's summary. A click opens a dialog of three model names, and the chosen name
 * is written back through the same setting.
 */
package com.teltario.soundrecorder.settings_page

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.google.android.material.appbar.CollapsingToolbarLayout

class SummaryConfigActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply theme with status bar and navigation bar
        ThemeUtils.applyThemeWithStatusbarAndNavbar(this, true)

        // Set layout
        setContentView(R.layout.activity_settings)

        // Setup the toolbar
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbar.title = "Summary Model Config"

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Summary Model Config"
        // The toolbar is installed as the action bar before supportActionBar is read below, so the
        // up arrow is set on this toolbar.
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // Inflate the fragment with settings
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, DevFragment())
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like the back key by sending the same back event; returning true
        // marks up navigation as handled.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    class DevFragment : PreferenceFragmentCompat() {
        /**
         * Lazy, so the setting is first looked up when onViewCreated uses it, after the fragment
         * is attached.
         */
        private val summaryModelNameSetting by lazy { getSetting(Settings.DevSummaryModelName) }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs_model_config, rootKey)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            ThemeUtils.updateLayoutForPreferenceFragmentCompat(this, view)

            // If the XML has no preference under this key, the summary is not bound and no click
            // listener is set.
            findPreference<Preference>(Settings.DevSummaryModelName.key)?.let { pref ->
                collectLatestOnStarted(summaryModelNameSetting.flow) { modelName ->
                    pref.summary = modelName
                }
                pref.setOnPreferenceClickListener {
                    // The dialog's which index maps back into this array, so which 1 stores
                    // "local-LLAMA".
                    val availableModels = arrayOf("default", "local-LLAMA", "online-LLAMA")
                    AlertDialog.Builder(requireContext())
                        .setTitle("Change model")
                        .setItems(availableModels as Array<out CharSequence>) { dialog, which ->
                            val chosenModelName = availableModels[which]
                            // The summary is not set here; it changes only when
                            // summaryModelNameSetting.flow emits a value.
                            summaryModelNameSetting.put(chosenModelName)
                            dialog.dismiss()
                        }
                        .show()
                    // Returning true reports the click as handled.
                    true
                }
            }
        }
    }
}
