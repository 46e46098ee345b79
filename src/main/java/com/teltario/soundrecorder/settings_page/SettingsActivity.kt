/*
 * Builds and runs the app's settings screen: the activity sets up an edge-to-edge toolbar and
 * places a preference fragment in its content frame. The fragment inflates the preference XML,
 * then connects each entry to the settings store, to other screens or to system state. Once its
 * view exists, it listens for media mount broadcasts to keep the storage-location choices in line
 * with whether a card is present, and it watches the max-recording-time setting to refresh that
 * entry's summary. Resources taken in onViewCreated (the receiver) and the filename dialog are
 * released in onDestroyView, and the phone-recording entry is re-checked on every onResume.
 */
package com.teltario.soundrecorder.settings_page

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.recorder.FolderPathHelper
import com.teltario.soundrecorder.common.recorder.Quality
import com.teltario.soundrecorder.common.recorder.StorageType
import com.teltario.soundrecorder.common.search_provider.HighlightablePreFragment
import com.teltario.soundrecorder.common.ui.EditNameDialog
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.settings_page.about.AboutActivity
import com.teltario.soundrecorder.summary.SummaryViewModel
import com.teltario.soundrecorder.transcription.TranscriptFileViewModel
import com.teltario.soundrecorder.voip.settings.VoipSettingsActivity
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * Hosts the settings fragment under a collapsing toolbar whose up button acts like back.
 */
class SettingsActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SettingsActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be applied before setContentView, because views read their theme
        // attributes when they are inflated.
        ThemeUtils.applyThemes(this, true)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        // The title is set on both the collapsing layout and the toolbar, because the collapsing
        // layout draws its own title and the toolbar title is what shows through the action bar.
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title =
            getString(R.string.action_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.action_settings)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }

        // Replace rather than add, so content_frame holds a single settings fragment even when the
        // activity is recreated and the fragment manager has already restored the earlier one.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, SettingsFragment())
            .commit()
    }

    /**
     * Sends up navigation through the back dispatcher, so any registered back callbacks run just
     * as they would for the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Preference screen that combines XML-declared entries with runtime values from the settings
     * store, the storage helpers and the shared transcription and summary view models.
     */
    class SettingsFragment : HighlightablePreFragment() {

        /**
         * Holds at most one open filename dialog, so it can be dismissed before a new one opens
         * and when the view is destroyed.
         */
        private var dialog: AlertDialog? = null
        /**
         * Non-null means a receiver is currently registered; this is used to avoid registering
         * twice and to decide whether to unregister.
         */
        private var sdCardMountEventReceiver: BroadcastReceiver? = null

        private val maxRecordingTimeSetting by lazy { getSetting(Settings.MaxRecordingTime) }
        /**
         * Scoped to the host activity, so this fragment shares these instances with other
         * fragments of the same activity.
         */
        private val transcriptViewModel: TranscriptFileViewModel by activityViewModels()
        private val summaryViewModel: SummaryViewModel by activityViewModels()

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The XML must be inflated first, because initPreferenceViews finds every entry by key
            // and each lookup would return null otherwise.
            setPreferencesFromResource(R.xml.prefs_settings, rootKey)
            initPreferenceViews()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Registered once per view; this pairs with the unregister call in onDestroyView.
            registerExternalStorageListener()

            ThemeUtils.updateLayoutForPreferenceFragmentCompat(this, view)

            lifecycle.addObserver(summaryViewModel)
            lifecycle.addObserver(transcriptViewModel)

            // Under edge-to-edge the preference list would run beneath the navigation bar, so its
            // RecyclerView gets padding for that inset.
            view.findViewById<View>(androidx.preference.R.id.recycler_view)
                ?.let { paddingNavigationBarInset(it) }
            // The setting is emitted as a string index and is collected only while the fragment is
            // at least started.
            collectLatestOnStarted(maxRecordingTimeSetting.flow) { recordingTimeOptionIndex ->
                val maxRecordingTimeOptionMap = mapOf(
                    1 to R.string.max_recordingTime_1h,
                    2 to R.string.max_recordingTime_2h,
                    3 to R.string.max_recordingTime_3h,
                    4 to R.string.max_recordingTime_4h,
                    5 to R.string.max_recordingTime_5h,
                    6 to R.string.max_recordingTime_6h,
                )

                // A value that is not a number, or a number outside 1 to 6, falls back to the
                // six-hour label; for example "3" gives the three-hour string, while "abc" and "9"
                // both give the six-hour one.
                val summaryRes = maxRecordingTimeOptionMap.getOrDefault(
                    recordingTimeOptionIndex.toIntOrNull() ?: 6,
                    R.string.max_recordingTime_6h
                )

                val summary = getString(summaryRes)
                findPreference<Preference>(Settings.MaxRecordingTime.key)?.summary = summary
            }
        }

        /**
         * Undoes what onViewCreated and the dialog code set up, so no receiver or window outlives
         * the view.
         */
        override fun onDestroyView() {
            super.onDestroyView()
            if (sdCardMountEventReceiver != null) {
                context?.unregisterReceiver(sdCardMountEventReceiver)
            }
            sdCardMountEventReceiver = null
            dialog?.dismiss()
            dialog = null
        }

        override fun onResume() {
            super.onResume()
            // Checked on every resume, because the condition it depends on can change while the
            // user is on another screen.
            updateCallRecordSettingsVisibility()
        }

        /**
         * The two filename keys are caught here to show the app's own name dialog; all other
         * dialog preferences use the library's default. The cast throws if either key is bound to
         * a type other than EditTextPreference.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            AsusLog.d(TAG, "onDisplayPreferenceDialog: ${preference.key}")
            when (preference.key) {
                Settings.FileName.key, Settings.CallFileName.key -> {
                    showEditDefaultFilenameDialog(preference as EditTextPreference)
                }
                else -> super.onDisplayPreferenceDialog(preference)
            }
        }

        /**
         * Picks the call or standard filename setting from the preference key, then shows a name
         * dialog seeded with the stored value. A new name is written only on OK with non-empty
         * text; on cancel or an empty name, the store and the screen stay as they were.
         */
        private fun showEditDefaultFilenameDialog(preference: EditTextPreference) {
            val isCallRecording = preference.key == Settings.CallFileName.key
            val setting = if (isCallRecording) Settings.CallFileName
                          else Settings.FileName
            val settingsProvider = getSetting(setting)
            val title = getString(
                if (isCallRecording) R.string.default_call_recording_name_title
                else R.string.default_standard_recording_name_title
            )
            // Closes any dialog that is still showing, so only one is ever held in the field.
            dialog?.dismiss()
            dialog = EditNameDialog(requireContext(), title, settingsProvider.get()) { isOk, newName ->
                AsusLog.d(TAG, "EditNameDialog.onDone(): isOk = [$isOk], newName = [$newName]")
                if (isOk && !newName.isNullOrEmpty()) {
                    // The store is written first, and the preference's text and summary are then
                    // updated so the screen shows the new name without reloading.
                    settingsProvider.put(newName)
                    preference.setDefaultValue(newName)
                    preference.text = newName
                    preference.summary = newName
                }
            }
            dialog?.show()
        }

        private fun registerExternalStorageListener() {
            // Repeat calls are ignored while a receiver is registered.
            if (sdCardMountEventReceiver != null) {
                return
            }
            sdCardMountEventReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    AsusLog.d(TAG, "ExternalStorageListener onReceive: ${intent.action}")
                    updateLocationPref()
                }
            }
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_MEDIA_EJECT)
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
            // Media broadcasts carry a file URI as their data, and an intent filter with no data
            // scheme does not match intents that have data, so this line is needed for any of the
            // three actions to arrive.
            filter.addDataScheme("file")
            AsusLog.d(TAG, "registerExternalStorageListener")
            requireContext().registerReceiver(sdCardMountEventReceiver, filter)
        }

        private fun initPreferenceViews() {
            // Entries and values come from the qualities supported at runtime, replacing whatever
            // the XML declares. The current quality is then selected and its label is used as the
            // summary.
            findPreference<ListPreference>(Settings.RecordQuality.key)?.apply {
                setOnPreferenceChangeListener { _, newValue ->
                    val index = findIndexOfValue(newValue.toString())
                    summary = entries[index]
                    true
                }
                val supportedQualities = Quality.supportedQualities
                entries = supportedQualities.map { getString(it.stringRes) }.toTypedArray()
                entryValues = supportedQualities.map { it.qualityValue }.toTypedArray()
                value = Quality.preferenceQuality.qualityValue
                summary = getString(Quality.preferenceQuality.stringRes)
            }

            val listPreference = findPreference<ListPreference>(Settings.StorageLocation.key)
            // Without privileges the location setting is removed; the preferences below are still
            // set up.
            if (listPreference != null && !Utils.isPrivileged(listPreference.context, listPreference.context.packageName)) {
                preferenceScreen.removePreference(listPreference)
            } else if (listPreference != null) {
                listPreference.setOnPreferenceChangeListener { _, newValue ->
                    val context = listPreference.context
                    // Any value other than the removable-card value is treated as internal
                    // storage.
                    var culocation = if (newValue == StorageType.REMOVABLE_MICRO_SD.value) {
                        StorageType.REMOVABLE_MICRO_SD
                    } else {
                        StorageType.INTERNAL
                    }

                    // Takes the chosen type, and falls back to INTERNAL with a toast when it names
                    // the card but no card is mounted.
                    if (culocation == StorageType.REMOVABLE_MICRO_SD &&
                        !FolderPathHelper.isExistMicroSD(context)
                    ) {
                        culocation = StorageType.INTERNAL
                        Toast.makeText(
                            context,
                            resources.getString(R.string.error_sdcard_access),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // Stores the final type after any fallback, then logs an analytics event
                    // labelled with that same value.
                    saveLocationPreferenceValue(culocation)
                    FirebaseAnalyticManager.createEvent(Fb.Event.SETTINGS_LOCATION)
                        .putLabel(culocation.value)
                        .send()
                    true
                }

                // Starts from the stored type, then calls updateLocationPref so the choices match
                // whether a card is present now.
                listPreference.value = StorageType.getPreferenceType(listPreference.context).value
                listPreference.setNegativeButtonText(android.R.string.cancel)
                updateLocationPref()
            }

            findPreference<EditTextPreference>(Settings.FileName.key)?.apply {
                // The filename entries are seeded from the settings store, not from the XML
                // default, so the summary and the dialog both start from the stored name.
                val defaultValue = getSetting(Settings.FileName).get()
                setDefaultValue(defaultValue)
                summary = defaultValue
                text = defaultValue
            }

            findPreference<EditTextPreference>(Settings.CallFileName.key)?.apply {
                val defaultValue = getSetting(Settings.CallFileName).get()
                setDefaultValue(defaultValue)
                summary = defaultValue
                text = defaultValue
            }

            findPreference<Preference>(Settings.MaxRecordingTime.key)?.apply {
                // Returning false after starting the activity means the click is not marked
                // handled, so the library's own click handling still runs.
                setOnPreferenceClickListener {
                    val context = this@SettingsFragment.context ?: return@setOnPreferenceClickListener false
                    val intent = Intent(context, MaxRecordTimeActivity::class.java)
                    startActivity(intent)
                    false
                }
            }

            findPreference<Preference>("about")?.apply {
                setOnPreferenceClickListener {
                    val context = this@SettingsFragment.context ?: return@setOnPreferenceClickListener false
                    val intent = Intent(context, AboutActivity::class.java).apply {
                        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target
                        // screen to the front instead of stacking a second copy.
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    }
                    startActivity(intent)
                    true
                }
            }

            findPreference<Preference>("entry_callrecord_settings")?.apply {
                // Hidden from the start; nothing in this fragment makes it visible again.
                isVisible = false
                setOnPreferenceClickListener {
                    val intent = Intent(context, CallrecordSettingsActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    }
                    startActivity(intent)
                    true
                }
            }

            findPreference<PreferenceCategory>("call_recording_category")?.apply {
                isVisible = true
            }

            findPreference<Preference>("entry_phone_recording_settings")?.apply {
                setOnPreferenceClickListener {
                    val context = this@SettingsFragment.context ?: return@setOnPreferenceClickListener false
                    // Targets an explicit activity inside the system phone app package; that
                    // activity may not exist on a given device.
                    val intent = Intent().setPackage("com.android.phone").setComponent(
                        ComponentName(
                            "com.android.phone",
                            "com.android.phone.AutoCallRecording"
                        )
                    )
                    val info = context.packageManager.resolveActivity(
                        intent,
                        PackageManager.ResolveInfoFlags.of(64L)
                    )
                    // The activity is started only if it resolves. When it does not, the click
                    // does nothing visible but is still reported as handled.
                    if (info != null) {
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            toast("Cannot go to call recording settings.")
                            AsusLog.e(TAG, "Cannot start AutoCallRecording activity. $e")
                        }
                    }
                    true
                }
            }

            findPreference<Preference>("entry_voip_recording_settings")?.apply {
                setOnPreferenceClickListener {
                    val context = this@SettingsFragment.context ?: return@setOnPreferenceClickListener false
                    val intent = Intent(context, VoipSettingsActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    }
                    startActivity(intent)
                    true
                }
            }

            findPreference<SwitchPreference>(Settings.RealtimeTranscribing.key)?.apply {
                // Turning the switch on while the speech model is not ready starts its download.
                // The change is accepted either way, so the switch turns on while the download is
                // still running.
                setOnPreferenceChangeListener { _, newValue ->
                    if (newValue as Boolean &&
                        transcriptViewModel.whisperModelState.value.isReady.not()
                    ) {
                        transcriptViewModel.downloadWhisper()
                    }
                    true
                }
            }

            findPreference<Preference>("entry_ai_service_config")?.apply {
                setOnPreferenceClickListener {
                    val context = this@SettingsFragment.context ?: return@setOnPreferenceClickListener false
                    startActivity(Intent(context, AiServiceConfigActivity::class.java))
                    true
                }
            }
        }

        /**
         * Updates the summary and writes the stored storage type; it does not change the
         * ListPreference's selected value.
         */
        private fun saveLocationPreferenceValue(newValue: StorageType) {
            val listPreference = findPreference<ListPreference>(Settings.StorageLocation.key)
            listPreference?.setSummary(newValue.stringRes)
            context?.let { StorageType.setPreferenceType(it, newValue) }
        }

        /**
         * Called at setup and on every mount broadcast. When no card is present, it switches to
         * the reduced list of choices and forces the stored type back to internal storage, then
         * sets the summary from whatever type is stored.
         */
        private fun updateLocationPref() {
            val listPreference = findPreference<ListPreference>(Settings.StorageLocation.key)
            if (listPreference != null) {
                if (FolderPathHelper.isExistMicroSD(listPreference.context)) {
                    listPreference.setEntries(R.array.location_entries_list_preference)
                    listPreference.setEntryValues(R.array.location_entriesvalue_list_preference)
                } else {
                    listPreference.setEntries(R.array.location_entries_list_preference2)
                    listPreference.setEntryValues(R.array.location_entriesvalue_list_preference2)
                    saveLocationPreferenceValue(StorageType.INTERNAL)
                }
                val context = listPreference.context
                listPreference.setSummary(StorageType.getPreferenceType(context).stringRes)
            }
        }

        /**
         * The entry is enabled only when the dialer check passes; when it is disabled, the summary
         * explains why. The method returns without change if the entry is not on the screen.
         */
        private fun updateCallRecordSettingsVisibility() {
            val callRecordSettings = findPreference<Preference>("entry_phone_recording_settings") ?: return
            callRecordSettings.isEnabled = Utils.isAsusDefaultDialer(requireContext())
            callRecordSettings.summary = if (callRecordSettings.isEnabled) null else getString(R.string.call_recording_settings_message)
        }

    }
}
