/*
 * Builds the About settings screen from prefs_about and gives each entry an action. The version
 * row shows the installed version name and counts quick taps to open DevActivity. Other rows open
 * in-app activities or external web pages, and two rows appear only on CN devices. The tap counter
 * lives in two fields that persist between clicks on this fragment instance. The data collection
 * switch writes the CTA consent state. Turning it off asks the user to either restart the app or
 * keep consent on. onViewCreated then adjusts the list's theme layout and navigation bar padding.
 */
package com.teltario.soundrecorder.settings_page.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.permission.CtaCheck
import com.teltario.soundrecorder.common.permission.CtaCheck.Companion.launchCtaPrivacyPage
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.settings_page.DevActivity
import kotlin.system.exitProcess

/**
 * A [PreferenceFragmentCompat] showing the about settings.
 */
class AboutSettings: PreferenceFragmentCompat()  {

    /**
     * Preference keys. Each must match a key in prefs_about; otherwise findPreference returns null
     * and that entry silently gets no behaviour.
     */
    companion object {
        private const val TAG = "AboutSettings"
        private const val APP_VERSION = "app_version"
        private const val APP_LICENSE = "use_license"
        private const val PRIVACY_POLICY = "privacy_policy"
        private const val TERMS_OF_USE_NOTICE = "terms_of_use_notice"
        private const val PERSONAL_DATA_STATEMENT_CN = "personal_data_statement_cn"
        private const val CLOUD_PRIVACY_POLICY = "cloud_privacy_policy_ww"
        private const val DATA_COLLECTION = "data_collection"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The hierarchy must be inflated first, since every findPreference below looks up keys in
        // it.
        setPreferencesFromResource(R.xml.prefs_about, rootKey)

        // Set the Version preference
        var versionPref = findPreference<Preference>(APP_VERSION)
        versionPref?.let {
            try {
                // getPackageInfo can throw. The catch below then only logs, so the row is left
                // with no summary and no click listener.
                val info = requireContext().packageManager.getPackageInfo(
                    requireContext().packageName, 0)
                it.summary = info.versionName
                it.setOnPreferenceClickListener {
                    AsusLog.v(TAG, "versionPref.setOnPreferenceClickListener()")
                    // The also block runs before the assignment, so mLastVersionClickTime still
                    // holds the previous tap's time here. A tap within 1000 ms of the previous one
                    // adds one to the count. A slower tap resets it to 0, and so does the first
                    // tap, since the stored time starts at 0. Six quick taps therefore give counts
                    // 0, 1, 2, 3, 4, 5.
                    this.mLastVersionClickTime = System.currentTimeMillis().also { now ->
                        this.mLastVersionClickCount = if (now - mLastVersionClickTime < 1000) {
                            mLastVersionClickCount + 1
                        } else {
                            0
                        }
                    }
                    when {
                        // Reached on the sixth quick tap. A failed launch is swallowed, so the
                        // click still returns true.
                        mLastVersionClickCount == 5L -> {
                            try {
                                startActivity(Intent(context, DevActivity::class.java))
                            } catch (_: Exception) {
                               //Nothing happen
                            }
                        }
                        mLastVersionClickCount >= 2L -> {
                            // At counts 2, 3 and 4 this shows 3, 2 and 1 remaining clicks.
                            requireContext().toast("${5 - mLastVersionClickCount} more clicks to enter dev mode", false)
                        }
                    }
                    true
                }
            } catch (ex: Exception) {
                AsusLog.e(TAG, "getPackageInfo fail", ex)
            }
        }

        // EULA
        findPreference<Preference>(APP_LICENSE)?.let {
            it.setOnPreferenceClickListener {
                startActivity(Intent(context, EULAActivity::class.java))
                true
            }
        }

        // Privacy policy
        findPreference<Preference>(PRIVACY_POLICY)?.let {
            it.setOnPreferenceClickListener {
                // REORDER_TO_FRONT brings an already running instance of the handling activity
                // forward instead of stacking another. When no app handles the URL, the catch
                // shows a toast instead of letting the exception escape.
                val intent = Intent(Intent.ACTION_VIEW, getString(R.string.asus_commonui_privacy_policy_url).toUri())
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.asus_commonui_no_url_handler, Toast.LENGTH_SHORT).show()
                }
                true
            }
        }

        // Terms of Use and Notice
        findPreference<Preference>(TERMS_OF_USE_NOTICE)?.let {
            it.setOnPreferenceClickListener {
                // Same launch and fallback as the privacy policy row, but with the terms URL.
                val intent = Intent(Intent.ACTION_VIEW, getString(R.string.asus_commonui_terms_of_use_notice_url).toUri())
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.asus_commonui_no_url_handler, Toast.LENGTH_SHORT).show()
                }
                true
            }
        }

        // Personal data statement for cn sku
        findPreference<Preference>(PERSONAL_DATA_STATEMENT_CN)?.let { preference ->
            preference.isVisible = SkuUtils.isCNDevice
            preference.setOnPreferenceClickListener {
                // The click does nothing if the fragment currently has no context.
                this.context?.let { context ->
                    context.launchCtaPrivacyPage()
                }
                true
            }
        }

        // Cloud service statement
        findPreference<Preference>(CLOUD_PRIVACY_POLICY)?.let {
            it.setOnPreferenceClickListener {
                startActivity(Intent(context, CloudPersonalPrivacyActivity::class.java))
                true
            }
        }

        // Data collection for cn sku
        findPreference<SwitchPreference>(DATA_COLLECTION)?.let { preference ->
            preference.isVisible = SkuUtils.isCNDevice
            // The switch is checked only when isAllow returns exactly true; any other result shows
            // it off.
            preference.isChecked = Cta.DATA_COLLECTION_AND_GENERAL_RECORDING.isAllow(requireContext()) == true
            // Returning true accepts every change, so the switch first takes the new value. The
            // off branch may later force it back on.
            preference.setOnPreferenceChangeListener { _, newValue ->
                val checked = newValue as Boolean
                AsusLog.d(TAG, "dataCollectionPref.setOnPreferenceChangeListener(): checked = $checked")
                when (checked) {
                    true -> {
                        // Consent is stored before analytics are initialised.
                        Cta.DATA_COLLECTION_AND_GENERAL_RECORDING.setAllow(requireContext())
                        FirebaseAnalyticManager.initAnalytics(requireContext()) // initialize analytics
                    }

                    false -> {
                        // Deny is stored at once, before the user answers the dialog; the buttons
                        // then decide whether it stays.
                        Cta.DATA_COLLECTION_AND_GENERAL_RECORDING.setDeny(requireContext())
                        AlertDialog.Builder(requireContext())
                            .setMessage(R.string.cta_data_collection_dialog_message)
                            .setPositiveButton(R.string.cta_data_collection_dialog_positive_button) { dialog, which ->
                                AsusLog.d(TAG, "CTA data collection dialog positive button clicked.")
                                val context = requireContext()
                                // If the package has no launch intent, the handler returns early.
                                // The app then keeps running with consent denied.
                                val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                                    ?: return@setPositiveButton
                                // CLEAR_TASK with NEW_TASK starts the launcher activity in a fresh
                                // task. The current process is then ended, so the relaunched task
                                // runs in a new process.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                                Process.killProcess(Process.myPid())
                                exitProcess(0)
                            }.setNegativeButton(R.string.cta_data_collection_dialog_negative_button) {dialog, which ->
                                AsusLog.d(TAG, "CTA data collection dialog negative button clicked.")
                                // Keeping the feature restores consent and turns the switch back
                                // on, undoing the deny stored above.
                                Cta.DATA_COLLECTION_AND_GENERAL_RECORDING.setAllow(requireContext())
                                preference.isChecked = true
                            }.setOnCancelListener {
                                AsusLog.d(TAG, "CTA data collection dialog canceled.")
                                // Dismissing the dialog is handled the same way as the negative
                                // button.
                                Cta.DATA_COLLECTION_AND_GENERAL_RECORDING.setAllow(requireContext())
                                preference.isChecked = true
                            }.show()

                    }
                }
                true
            }
        }

    }

    /**
     * Tap count and last tap time for the version row. They live only as long as this fragment
     * instance and are not written to the Bundle.
     */
    private var mLastVersionClickCount = 0L
    private var mLastVersionClickTime = 0L

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // By this point the view exists, so the preference RecyclerView can be looked up. If that
        // id is absent, no inset padding is added.
        ThemeUtils.updateLayoutForPreferenceFragmentCompat(this, view)

        view.findViewById<View>(androidx.preference.R.id.recycler_view)?.let {
            paddingNavigationBarInset(it)
        }
    }
}
