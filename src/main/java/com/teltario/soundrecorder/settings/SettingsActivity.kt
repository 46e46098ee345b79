/*
 * Hosts the app's settings screen: the activity themes itself, sets up a collapsing toolbar with
 * an Up button, and places a preference fragment in its content frame. The fragment loads the
 * preference XML and wires each entry. The quality and storage location lists write through to
 * shared preferences and send analytics events, the two name entries open a custom edit dialog,
 * and the remaining entries launch other screens. While its view exists, the fragment listens for
 * media mount broadcasts so it can rebuild the location choices. onResume refreshes the max-time
 * summary and the call-recording entry, and onDestroyView unregisters the receiver, closes any
 * open dialog and reports a keep-screen-on change.
 */
package com.teltario.soundrecorder.settings

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.telecom.TelecomManager
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.analytic.Fb
import com.teltario.soundrecorder.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.dialog.EditNameDialog
import com.teltario.soundrecorder.file.FolderPathHelper
import com.teltario.soundrecorder.file.StorageType
import com.teltario.soundrecorder.record.Quality
import com.teltario.soundrecorder.settings.about.AboutActivity
import com.teltario.soundrecorder.utils.ThemeUtils
import com.teltario.soundrecorder.utils.Utils
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.utils.common.MySharePreferences
import com.teltario.soundrecorder.voip.settings.VoipSettingsActivity
import com.google.android.material.appbar.CollapsingToolbarLayout

class SettingsActivity : AppCompatActivity() {
    companion object {
        /**
         * Reads the "maxRecordingTime" setting as an hour count, falling back to the last entry of
         * the values array when nothing is stored. A stored "3" yields 3, while a value that does
         * not parse as an integer yields -1, which refreshMaxRecordTimePreferenceSummary treats as
         * "leave the summary alone".
         */
        fun getMaxRecordingTimeHour(context: Context): Int {
            val mPreferenceValues = context.resources.getStringArray(
                R.array.maxRecordingTimeValue_list_preference
            )
            return MySharePreferences.getSettingsPref(
                context, "maxRecordingTime", mPreferenceValues.last()
            ).toIntOrNull() ?: -1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyThemeWithStatusbarAndNavbar(this, true)
        setContentView(R.layout.activity_settings)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title =
            getString(R.string.action_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.action_settings)
        setSupportActionBar(toolbar)

        // Show the Up button in the action bar.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // replace removes any fragment already in content_frame, so only one settings fragment is
        // shown in it after this commit.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, SettingsFragment())
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up is routed through the back dispatcher so that the toolbar arrow and the system back
        // action take the same path, including any registered back callbacks.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Whether "keep screen on" configuration was checked when the preferences were created.
         */
        private var mKeepScreenOn = false

        /**
         * Non-null only between registerExternalStorageListener and onDestroyView; the null check
         * in the register method relies on this to avoid registering twice.
         */
        private var mSDCardMountEventReceiver: BroadcastReceiver? = null
        /**
         * Holds the single open edit-name dialog so it can be replaced by a new one or dismissed
         * when the view is destroyed.
         */
        private var dialog: AlertDialog? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs_settings, rootKey)
            initPreferenceViews()
            // The snapshot is taken after the preferences are built and is compared with the live
            // value in onDestroyView.
            mKeepScreenOn = MySharePreferences.isKeepScreenOn(context)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Registration is tied to the view lifecycle and paired with the unregister call in
            // onDestroyView, so a recreated view registers a fresh receiver.
            registerExternalStorageListener()
            ThemeUtils.updateLayoutForPreferenceFragmentCompat(this, view)
        }

        override fun onDestroyView() {
            super.onDestroyView()
            mSDCardMountEventReceiver?.let {
                requireContext().unregisterReceiver(it)
            }
            // Clearing the field lets the next onViewCreated pass the guard and register again.
            mSDCardMountEventReceiver = null

            // Log when settings are closed to track changes made since the preferences were created
            val currentKeepScreenOn = MySharePreferences.isKeepScreenOn(context)
            // Only a net change is reported: turning the option on and then off again within one
            // visit sends no event.
            if (mKeepScreenOn != currentKeepScreenOn) {
                FirebaseAnalyticManager.createEvent(Fb.Event.SETTINGS_KEEPSCREENON)
                    .putLabel(if (currentKeepScreenOn) "yes" else "no")
                    .send()
            }
            // Dismissing here keeps the dialog from outliving the fragment's view.
            dialog?.dismiss()
            dialog = null
        }

        override fun onResume() {
            super.onResume()
            // Both values can change while another screen is on top, for example after the
            // max-time entry opens its own activity or the default dialer changes, so they are
            // re-read every time the fragment returns to the foreground.
            this.refreshMaxRecordTimePreferenceSummary()
            updateCallRecordSettingsVisibility()
        }

        override fun onDisplayPreferenceDialog(preference: Preference) {
            AsusLog.d("SettingsActivity", "onDisplayPreferenceDialog: " + preference.key)
            // The two name keys are intercepted so the stock EditTextPreference dialog never opens
            // for them; every other preference gets the library's default dialog.
            when (preference.key) {
                "default_name_edittext",
                "default_voicecall_name_edittext" -> showEditDefaultFilenameDialog(preference as EditTextPreference)
                else -> super.onDisplayPreferenceDialog(preference)
            }
        }

        private fun initPreferenceViews() {
            // Initialize the preference quality view
            val preferenceQuality =
                findPreference<ListPreference>("record_quality_listpreference")
            preferenceQuality?.let { quality ->
                quality.setOnPreferenceChangeListener { _, newValue ->
                    val value = newValue.toString()
                    // The summary is updated from the display entry at the index of the chosen
                    // value, before the listener returns and the value is persisted.
                    val keyValueIndex = quality.findIndexOfValue(value)
                    quality.summary = quality.entries[keyValueIndex]

                    FirebaseAnalyticManager.createEvent(Fb.Event.SETTINGS_QUALITY)
                        .putLabel(value)
                        .send()
                    // Returning true lets the ListPreference store the new value itself.
                    true
                }
                // Entries and entry values are mapped from the same list in the same order, so
                // display text i always pairs with stored value i.
                val qualities = Quality.getSupportedQualities()
                quality.entries = qualities
                    .map { getString(it.stringRes) }
                    .toTypedArray()
                quality.entryValues = qualities
                    .map { it.qualityValue }
                    .toTypedArray()
                // Setting value in code does not call the change listener, so this only syncs the
                // UI with the stored quality and sends no analytics event.
                quality.value = Quality.getPreferenceQuality(quality.context).qualityValue
                quality.summary = getString(Quality.getPreferenceQuality(quality.context).stringRes)
            }

            val locationPreferenceList =
                findPreference<ListPreference>("location_listpreference")
            locationPreferenceList?.let { locationList ->
                if (!Utils.isPrivileged(locationList.context, locationList.context.packageName)) {
                    // Remove the location option from settings
                    preferenceScreen.removePreference(locationList)
                    // On a non-privileged install the preference is removed and the rest of this
                    // block is skipped, so no listener is attached.
                    return@let
                }
                locationList.setOnPreferenceChangeListener { _, newValue ->
                    val context = locationList.context ?: return@setOnPreferenceChangeListener false
                    var selectedStorageType = StorageType.parseString(newValue as? String)
                    // Check SDCard
                    if (selectedStorageType == StorageType.REMOVABLE_MICRO_SD &&
                        !FolderPathHelper.isExistMicroSD(context)
                    ) {
                        // Choosing the card while none is present falls back to internal storage
                        // and shows an error toast instead of storing an unusable location.
                        selectedStorageType = StorageType.INTERNAL
                        Toast.makeText(
                            context,
                            resources.getString(R.string.error_sdcard_access),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Updates both the summary and the stored storage type, using the possibly
                    // corrected selection.
                    saveLocationPreferenceValue(selectedStorageType)

                    FirebaseAnalyticManager.createEvent(Fb.Event.SETTINGS_LOCATION)
                        .putLabel(selectedStorageType.value)
                        .send()

                    true
                }
                // The value comes from the stored storage type; updateLocationPref then picks
                // which entry arrays to offer and sets the summary.
                locationList.value = StorageType.getPreferenceType(locationList.context).value
                locationList.setNegativeButtonText(android.R.string.cancel)
                updateLocationPref()
            }

            // Initialize the default name view
            val editDefaultNamePref =
                findPreference<EditTextPreference>("default_name_edittext")
            editDefaultNamePref?.let { editTextPref ->
                val defaultNameText = MySharePreferences.getDefaultFileName(editTextPref.context, false)
                // false selects the name for standard recordings; the voice-call block below
                // passes true. The default value, summary and text are all set from the same
                // stored name.
                editTextPref.setDefaultValue(defaultNameText)
                editTextPref.summary = defaultNameText
                editTextPref.text = defaultNameText
            }

            val voipCallEditDefaultNamePref =
                findPreference<EditTextPreference>("default_voicecall_name_edittext")
            voipCallEditDefaultNamePref?.let { editTextPref ->
                val defaultNameText = MySharePreferences.getDefaultFileName(editTextPref.context, true)
                editTextPref.setDefaultValue(defaultNameText)
                editTextPref.summary = defaultNameText
                editTextPref.text = defaultNameText
            }

            // Initialize the max record time view
            val maxRecordTime = findPreference<Preference>("maxRecordingTime")
            maxRecordTime?.setOnPreferenceClickListener { _ ->
                val context = context ?: return@setOnPreferenceClickListener false
                val intent = Intent(context, MaxRecordTimeActivity::class.java)
                startActivity(intent)
                // Returning false after starting the activity leaves the click unconsumed, so the
                // preference's own click handling still runs.
                false
            }

            // Initialize the about view
            val about = findPreference<Preference>("about")
            about?.setOnPreferenceClickListener { _ ->
                val context = context ?: return@setOnPreferenceClickListener false
                val intent = Intent(context, AboutActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance already in the task
                    // instead of stacking a duplicate on top of it.
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }
                startActivity(intent)
                true
            }

            // Initialize the phone recording settings entry view
            val entryPhoneRecordingSettings =
                findPreference<Preference>("entry_phone_recording_settings")
            entryPhoneRecordingSettings?.setOnPreferenceClickListener {
                val context = context ?: return@setOnPreferenceClickListener false
                val autoRecordingSettings = Intent().apply {
                    setPackage("com.android.phone")
                    // The explicit component targets a call recording screen in the phone package;
                    // the resolveActivity check below means startActivity is only tried when that
                    // activity resolves.
                    component = ComponentName("com.android.phone", "com.android.phone.AutoCallRecording")
                }
                val resolveInfo = context.packageManager.resolveActivity(
                    autoRecordingSettings,
                    PackageManager.ResolveInfoFlags.of(PackageManager.GET_RESOLVED_FILTER.toLong())
                )
                // When the activity does not resolve, the click is still consumed and nothing
                // opens; a launch failure is logged instead of crashing.
                if (resolveInfo != null) {
                    try {
                        startActivity(autoRecordingSettings)
                    } catch (e: Exception) {
                        AsusLog.e("SettingsActivity", "Cannot start AutoCallRecording activity.", e)
                    }
                }
                true
            }

            // Initialize the voip recording settings entry view
            val entryVoipRecordingSettings =
                findPreference<Preference>("entry_voip_recording_settings")
            entryVoipRecordingSettings?.setOnPreferenceClickListener {
                val context = context ?: return@setOnPreferenceClickListener false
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

        /**
         * Shows the dialog for editing the default file name.
         * @param preference the preference corresponding to the default file name
         */
        private fun showEditDefaultFilenameDialog(preference: EditTextPreference) {
            // The preference key decides whether the standard or the voice-call name is edited,
            // and it picks the matching dialog title.
            val isVoiceCall = preference.key == "default_voicecall_name_edittext"
            val title = getString(
                if (isVoiceCall) R.string.default_call_recording_name_title
                else R.string.default_standard_recording_name_title
            )
            val name = MySharePreferences.getDefaultFileName(requireContext(), isVoiceCall)

            // Any earlier dialog is closed first, so at most one edit dialog is ever open.
            dialog?.dismiss()
            dialog = EditNameDialog(requireContext(), title, name) { isOk, newName ->
                AsusLog.d(
                    "SettingsActivity",
                    "EditNameDialog.onDone(): isOk = [$isOk], newName = [$newName]"
                )
                // A cancel or an empty name leaves everything unchanged. On OK the name is saved
                // first, and then the preference's default, text and summary are set to mirror it.
                if (isOk && !TextUtils.isEmpty(newName)) {
                    MySharePreferences.setDefaultFilename(requireContext(), isVoiceCall, newName)
                    preference.setDefaultValue(newName)
                    preference.text = newName
                    preference.summary = newName
                }
            }.also { it.show() }
        }

        private fun registerExternalStorageListener() {
            if (mSDCardMountEventReceiver != null) {
                return
            }
            // Every mount, unmount or eject broadcast rebuilds the location list to match current
            // card availability.
            mSDCardMountEventReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    AsusLog.d("SettingsActivity", "ExternalStorageListener onReceive: " + intent.action)
                    updateLocationPref()
                }
            }
            val iFilter = IntentFilter()
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT)
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
            // Media broadcasts carry a file URI as their data, and a filter without a data scheme
            // would not match intents that carry data.
            iFilter.addDataScheme("file")
            AsusLog.d("SettingsActivity", "registerExternalStorageListener")
            requireContext().registerReceiver(mSDCardMountEventReceiver, iFilter)
        }

        /**
         * Sets the summary and the stored storage type only; the ListPreference's own value is not
         * touched here.
         */
        private fun saveLocationPreferenceValue(selectedStorageType: StorageType) {
            val locationPreference =
                findPreference<ListPreference>("location_listpreference")
            locationPreference?.setSummary(selectedStorageType.stringRes)
            StorageType.setPreferenceType(context, selectedStorageType)
        }

        /**
         * With a card present, the full entry arrays are offered. Without one, the reduced arrays
         * are used and INTERNAL is saved, so the stored type never points at a missing card. For
         * example, ejecting the card while it is selected triggers the receiver, switches to the
         * reduced arrays, saves INTERNAL, and the summary then shows internal storage.
         */
        private fun updateLocationPref() {
            val locationPreference =
                findPreference<ListPreference>("location_listpreference")
            locationPreference?.let { preference ->
                val isSDCardMounted = FolderPathHelper.isExistMicroSD(preference.context)
                if (isSDCardMounted) {
                    preference.setEntries(R.array.location_entries_list_preference)
                    preference.setEntryValues(R.array.location_entriesvalue_list_preference)
                } else {
                    preference.setEntries(R.array.location_entries_list_preference2)
                    preference.setEntryValues(R.array.location_entriesvalue_list_preference2)
                    saveLocationPreferenceValue(StorageType.INTERNAL)
                }
                val preferenceType = StorageType.getPreferenceType(preference.context)
                preference.setSummary(preferenceType.stringRes)
            }
        }

        /**
         * Hours 1 to 5 map to their own strings; any other value, such as 0 or 7, shows the 6-hour
         * text. -1 never reaches here because the caller returns early.
         */
        private fun getMaxRecordingTimeSummary(hour: Int): CharSequence {
            return getString(
                when (hour) {
                    1 -> R.string.max_recordingTime_1h
                    2 -> R.string.max_recordingTime_2h
                    3 -> R.string.max_recordingTime_3h
                    4 -> R.string.max_recordingTime_4h
                    5 -> R.string.max_recordingTime_5h
                    else -> R.string.max_recordingTime_6h
                }
            )
        }

        private fun refreshMaxRecordTimePreferenceSummary() {
            val hour = Companion.getMaxRecordingTimeHour(requireContext())
            // -1 means the stored value was not numeric, and the current summary is kept.
            if (hour == -1) {
                return
            }
            val hourSummary = getMaxRecordingTimeSummary(hour)
            findPreference<Preference>("maxRecordingTime")?.summary =
                hourSummary
        }

        private fun updateCallRecordSettingsVisibility() {
            findPreference<Preference>("entry_phone_recording_settings")?.apply {
                val telecomManager =
                    requireContext().getSystemService(TelecomManager::class.java) as TelecomManager
                // The entry is enabled only when the default dialer is the package named here; a
                // null default dialer compares unequal, so the entry is disabled and its summary
                // explains why.
                val isDialerDefaultApp = "com.teltario.dialer" == telecomManager.defaultDialerPackage
                isEnabled = isDialerDefaultApp
                summary = if (isDialerDefaultApp) {
                    null
                } else {
                    getString(R.string.call_recording_settings_message)
                }
            }
        }
    }
}
