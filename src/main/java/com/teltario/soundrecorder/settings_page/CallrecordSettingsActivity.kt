/*
 * Builds the call-recording settings screen: an activity themes itself, sets up a collapsing
 * toolbar with up navigation and hosts a preference fragment. The fragment binds the auto-start
 * and notification switches to stored settings, links out to a system screen for call recording,
 * and shows one switch for each VoipApp entry. Switch changes are written to SettingsProvider, and
 * flows collected in onViewCreated push stored values back into the switches, so the settings
 * store is the state both directions share. Turning a VoIP app on runs a chain of a main warning
 * dialog, an app warning dialog and a permission request, and a refusal at any step removes the
 * app again.
 */
package com.teltario.soundrecorder.settings_page

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.permission.CtaCheck
import com.teltario.soundrecorder.common.permission.PermissionChecker
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.search_provider.HighlightablePreFragment
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.SettingsProvider
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.voip.settings.VoipApp
import com.google.android.material.appbar.CollapsingToolbarLayout

class CallrecordSettingsActivity : AppCompatActivity(), PermissionChecker, CtaCheck {
    companion object {
        private const val KEY_AUTO_RECORD = "callrecord_auto_start"
        private const val KEY_CALLRECORD_PHONE = "callrecord_apps_phone"
        private const val KEY_NOTIFICATION = "callrecord_notification"
        private const val TAG = "CallrecordSettingsActivity"
    }

    /**
     * Created with the activity itself; the fragment reaches it by casting its host activity to
     * PermissionChecker during the VoIP permission step.
     */
    override val permissionManager = PermissionManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied before setContentView so the layout is inflated with the chosen theme.
        ThemeUtils.applyThemes(this, true)

        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        // The title is set on the collapsing layout as well as the toolbar, because the collapsing
        // layout draws its own title while expanded.
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title =
            getString(R.string.callrecordingtitle)
        findViewById<Toolbar>(R.id.toolbar).apply {
            title = getString(R.string.callrecordingtitle)
            setSupportActionBar(this)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                setDisplayShowTitleEnabled(true)
            }
        }

        // Uses replace, so a fragment restored after recreation is swapped for a fresh instance
        // instead of being stacked under it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, CallrecordSettingsFragment()).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Do same thing as onBackPressed()
        onBackPressedDispatcher.onBackPressed()
        // Returning true marks the up navigation as handled.
        return true
    }

    class CallrecordSettingsFragment : HighlightablePreFragment() {
        /**
         * Lazy, so each provider is looked up on first use in onCreatePreferences, a listener or a
         * collector, not when the fragment is constructed.
         */
        private val callRecordAutoStart: SettingsProvider<Boolean> by lazy {
            getSetting(Settings.IntegratedCallRecordAutoStart)
        }
        private val callRecordNotification: SettingsProvider<Boolean> by lazy {
            getSetting(Settings.IntegratedCallRecordNotification)
        }
        /**
         * Holds the whole list of activated apps; every change is a read of this list, then a
         * write of a modified copy.
         */
        internal val voipActivatedApps: SettingsProvider<List<VoipApp>> by lazy {
            getSetting(Settings.VoipActivatedApps)
        }
        /**
         * Kept so the collectors in onViewCreated can update the switches; they stay null if the
         * keys are missing from the XML.
         */
        private var autoRecordPreference: SwitchPreference? = null
        private var notificationPreference: SwitchPreference? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.pref_callrecord_settings)

            // The summary embeds the recording folder name into the auto-recording description
            // string.
            autoRecordPreference = findPreference<SwitchPreference>("callrecord_auto_start")?.apply {
                this.summary = getString(R.string.auto_recording_description,
                    getString(R.string.callrecordingfolder))

                setOnPreferenceChangeListener { preference, newValue ->
                    AsusLog.d(TAG, """onPreferenceChange(${preference.key}): newValue = $newValue""")
                    // A newValue that is not a Boolean is stored as false; returning true lets the
                    // switch take the new state.
                    callRecordAutoStart.put(newValue as? Boolean ?: false)
                    true
                }
            }
            notificationPreference = findPreference<SwitchPreference>("callrecord_notification")?.apply {
                setOnPreferenceChangeListener { preference, newValue ->
                    AsusLog.d(TAG, """onPreferenceChange(${preference.key}): newValue = $newValue""")
                    callRecordNotification.put(newValue as? Boolean ?: false)
                    true
                }
            }

            findPreference<Preference>("callrecord_apps_phone")?.apply {
                // Hidden when the app runs inside a private space.
                isVisible = !Utils.isRunInPrivateSpace(requireContext())
                setOnPreferenceClickListener {
                    // If the default-dialer check passes, the phone app's AutoCallRecording screen
                    // is opened; otherwise the permission controller's default app list is opened.
                    val intent = if (Utils.isAsusDefaultDialer(requireContext())) {
                        Intent()
                            .setPackage("com.android.phone")
                            .setComponent(ComponentName(
                                "com.android.phone",
                                "com.android.phone.AutoCallRecording"))
                    } else {
                        Intent()
                            .setPackage("com.google.android.permissioncontroller")
                            .setComponent(ComponentName(
                                "com.google.android.permissioncontroller",
                                "com.android.permissioncontroller.role.ui.DefaultAppListActivity"))
                    }
                    // The explicit component may not exist on the device, so a failure shows a
                    // toast and is logged instead of crashing; the click is consumed either way.
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        toast("Cannot go to call recording settings.")
                        AsusLog.e(TAG, "Cannot start AutoCallRecording activity. $e")
                    }
                    true
                }
            }

            // Read once to set the initial checked states; later changes arrive through the flow
            // collector in onViewCreated.
            val activatedVoipApps = voipActivatedApps.get()
            for (app in VoipApp.entries) {
                findPreference<SwitchPreference>(app.prefKey)?.apply {
                    val pkgInfo = Utils.tryPackageInfo(requireContext(), app.pkg)
                    // Without an installed package the title falls back to the enum name, and the
                    // summary says the app is not downloaded instead of showing its version.
                    title = pkgInfo?.applicationInfo?.loadLabel(context.packageManager) ?: app.name
                    summary = pkgInfo?.versionName ?: getString(R.string.voip_app_not_downloaded)
                    isChecked = activatedVoipApps.contains(app)

                    setOnPreferenceChangeListener { preference, newValue ->
                        AsusLog.d(TAG, """onPreferenceChange(${preference.key}): newValue = $newValue""")
                        val toChangeTo = newValue as? Boolean ?: false
                        // Written before any dialog, so the app already counts as activated while
                        // the dialogs are open. distinct removes a duplicate if the app was
                        // already listed, for example [A] + A gives [A, A] and then [A].
                        voipActivatedApps.put(
                            (if (toChangeTo) {
                                voipActivatedApps.get() + app
                            } else {
                                voipActivatedApps.get() - app
                            }).distinct()
                        )

                        // Turning a switch off needs no confirmation, so only the removal above
                        // happens.
                        if (!toChangeTo) return@setOnPreferenceChangeListener true

                        // The dialog has no negative button, so only OK (true) or a cancel by back
                        // or outside touch (false) reaches this callback; on false the app is
                        // removed and the switch unchecked.
                        showMainSwitchDialog { willingToAgree ->
                            if (!willingToAgree) {
                                voipActivatedApps.put(voipActivatedApps.get() - app)
                                isChecked = false
                                return@showMainSwitchDialog
                            }

                            // Second confirmation with the same revert-on-cancel handling as the
                            // first.
                            showAppSwitchDialog { agreedForApp ->
                                if (!agreedForApp) {
                                    voipActivatedApps.put(voipActivatedApps.get() - app)
                                    isChecked = false
                                    return@showAppSwitchDialog
                                }
                                ((activity as? PermissionChecker)?.permissionManager)?.also { pm ->
                                    pm.requestPermissionIfNeeded(PermissionGroup.VOIP_RECORDING) {
                                        // The grant result is only logged; the decision below
                                        // checks the essential permissions again instead.
                                        AsusLog.d(TAG, """Grant VoIP permission result = $it""")
                                        // On missing permissions only the stored list is changed;
                                        // the voipActivatedApps collector then unchecks the
                                        // switch. If the host is not a PermissionChecker, no
                                        // request is made and the app stays activated.
                                        if (!PermissionManager.hasEssentialPermissions(context, PermissionGroup.VOIP_RECORDING)) {
                                            AsusLog.i(TAG, "Not all VoIP essential permissions are granted.")
                                            voipActivatedApps.put(voipActivatedApps.get() - app)
                                        }
                                    }
                                }
                            }
                        }
                        // Returning true shows the switch as on at once; any revert happens later
                        // in the dialog or permission callbacks.
                        return@setOnPreferenceChangeListener true
                    }
                }
            }
        }

        override fun onResume() {
            super.onResume()

            // Refreshed in every onResume so that coming back from the external dialer or
            // default-app screen shows the current state.
            findPreference<Preference>("callrecord_apps_phone")?.apply {
                summary = if (Utils.isAsusDefaultDialer(requireContext()))
                    getString(R.string.installed)
                else
                    getString(R.string.call_recording_settings_message)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Pads the preference list by the navigation bar inset, which edge-to-edge drawing
            // otherwise draws content under.
            view.findViewById<View>(androidx.preference.R.id.recycler_view)
                ?.let { paddingNavigationBarInset(it) }

            // Collect settings updates
            collectLatestOnStarted(callRecordAutoStart.flow) {
                // Runs while the fragment is started; a newer value cancels handling of an older
                // one.
                autoRecordPreference?.isChecked = it
            }
            collectLatestOnStarted(callRecordNotification.flow) {
                notificationPreference?.isChecked = it
            }
            collectLatestOnStarted(voipActivatedApps.flow) { apps ->
                VoipApp.entries.forEach {
                    findPreference<SwitchPreference>(it.prefKey)?.apply {
                        val shouldCheck = apps.contains(it)
                        // Assigned only on a difference, and setting isChecked from code does not
                        // fire the change listener, so this sync does not loop back into the
                        // settings write or the dialogs.
                        if (isChecked != shouldCheck) {
                            isChecked = shouldCheck
                        }
                    }
                }
            }
        }

        /**
         * OK reports true and cancelling reports false.
         */
        private fun showMainSwitchDialog(actionOfAgree: (willingToAgree: Boolean) -> Unit) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.voip_warning_1_title)
                .setMessage(R.string.voip_warning_1_message)
                .setPositiveButton(R.string.voip_warning_1_ok) { _, _ ->
                    AsusLog.d(TAG, """main switch dialog OK clicked.""")
                    actionOfAgree(true)
                }
                .setOnCancelListener {
                    actionOfAgree(false)
                }
                .show()
        }

        internal fun showAppSwitchDialog(actionOfAgree: (willingToAgree: Boolean) -> Unit) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.voip_warning_2_title)
                .setMessage(R.string.voip_warning_2_message)
                .setPositiveButton(R.string.button_ok) { _, _ -> actionOfAgree(true) }
                .setOnCancelListener { actionOfAgree(false) }
                .show()
        }
    }
}
