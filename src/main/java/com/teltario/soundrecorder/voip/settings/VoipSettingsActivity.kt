/*
 * Hosts a settings screen that turns VoIP call recording on or off, sets its auto-start and
 * notification options, and chooses which VoIP apps are recorded. The activity sets up the theme,
 * an edge-to-edge layout and a collapsing toolbar, then places the nested fragment in the content
 * frame. The fragment reads and writes four settings objects. Switch listeners write to them, and
 * flows collected in onViewCreated push stored values back into the switches. Turning the main
 * switch on runs a consent dialog, then a warning dialog, then a permission request, and each of
 * these can set the activated flag back to false.
 */
package com.teltario.soundrecorder.voip.settings

import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.SwitchPreference
import com.teltario.commonresx.widget.MainSwitchPreference
import com.teltario.commonresx.widget.OnMainSwitchChangeListener
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.permission.Cta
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
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.google.android.material.appbar.CollapsingToolbarLayout

class VoipSettingsActivity : AppCompatActivity(), PermissionChecker, CtaCheck {
  /**
   * Built with the activity at construction; the fragment reaches it through the PermissionChecker
   * cast in showMainSwitchDialog.
   */
  override val permissionManager = PermissionManager(activity = this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before setContentView, so the theme is in place when the layout is inflated.
    ThemeUtils.applyThemes(this, true)
    enableEdgeToEdge()
    setContentView(R.layout.activity_settings)

    // Setup title bar
    findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title =
      getString(R.string.voip_settings_subtitle)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = getString(R.string.voip_settings_subtitle)
    setSupportActionBar(toolbar)
    supportActionBar?.let {
      it.setDisplayHomeAsUpEnabled(true)
      it.setHomeButtonEnabled(true)
      it.setDisplayShowTitleEnabled(true)
    }

    // replace, not add, so when the activity is recreated the restored fragment is swapped out
    // instead of a second one being stacked on it.
    supportFragmentManager.beginTransaction()
      .replace(R.id.content_frame, VoipSettingsFragment())
      .commit()
  }

  override fun onSupportNavigateUp(): Boolean {
    // Routes the toolbar Up arrow through the back dispatcher, so it behaves like system Back.
    onBackPressedDispatcher.onBackPressed()
    return true
  }

  class VoipSettingsFragment : HighlightablePreFragment() {
    private var mainSwitchPreference: MainSwitchPreference? = null
    private var autoRecordPreference: SwitchPreference? = null
    private var notificationPreference: SwitchPreference? = null

    /**
     * Lazy, so each setting is looked up on first use, in onCreatePreferences or a listener, not
     * at fragment construction.
     */
    private val callRecordActivated by lazy { getSetting(Settings.LegacyCallRecordActivated) }
    private val callRecordAutoStart by lazy { getSetting(Settings.LegacyCallRecordAutoStart) }
    private val callRecordNotification by lazy { getSetting(Settings.LegacyCallRecordNotification) }
    private val voipActivatedApps by lazy { getSetting(Settings.VoipActivatedApps) }

    /**
     * Stores the new value before any dialog. If consent is refused, the flag is written back to
     * false, and the flow collector then unchecks the switch and disables the dependent settings.
     * If consent is given, the warning dialog follows.
     */
    private val mainSwitchListener = OnMainSwitchChangeListener { _, isChecked ->
      AsusLog.d(TAG, "onSwitchChanged(): isChecked = $isChecked")
      callRecordActivated.put(isChecked)
      enableSettings(isChecked)
      if (isChecked) {
        (activity as? CtaCheck)?.showCtaDialog(Cta.VOIP_RECORDING, true) { allow ->
          if (!allow) {
            Cta.VOIP_RECORDING.reset(requireContext())
            callRecordActivated.put(false)
          } else {
            Cta.PLAYER.setAllow(requireContext())
            showMainSwitchDialog()
          }
        }
      }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      addPreferencesFromResource(R.xml.pref_voip_settings)

      // Handle Main Switch Preference

      mainSwitchPreference = findPreference<MainSwitchPreference>(KEY_MAIN_SWITCH)?.also {
        // Shown as on only when the stored flag is true and the essential permissions are held.
        // For example, a stored true with a revoked permission shows off; the stored value is not
        // rewritten here.
        it.isChecked = callRecordActivated.get() == true && PermissionManager.hasEssentialPermissions(
          requireContext(), PermissionGroup.VOIP_RECORDING
        )
        it.addOnSwitchChangeListener(mainSwitchListener)
      }

      // Handle Auto Record Switch

      autoRecordPreference = findPreference<SwitchPreference>(KEY_AUTO_RECORD)?.also {
        it.isChecked = callRecordAutoStart.get()!!
        it.setOnPreferenceChangeListener { preference, newValue ->
          AsusLog.d(TAG, "onPreferenceChange(${preference.key}): newValue = $newValue")
          // A newValue that is not a Boolean is stored as false. Returning true lets the switch
          // take the new state.
          callRecordAutoStart.put(newValue as? Boolean ?: false)
          true
        }
      }

      // Handle Notification Switch

      notificationPreference = findPreference<SwitchPreference>(KEY_NOTIFICATION)?.also {
        it.isChecked = callRecordNotification.get()!!
        it.setOnPreferenceChangeListener { preference, newValue ->
          AsusLog.d(TAG, "onPreferenceChange(${preference.key}): newValue = $newValue")
          callRecordNotification.put(newValue as? Boolean ?: false)
          true
        }
      }

      // Handle App Switches

      val activatedApps = voipActivatedApps.get()!!
      VoipApp.entries.forEach { app ->
        val pref = findPreference<SwitchPreference?>(app.prefKey) ?: return@forEach
        val context = pref.context
        val packageInfo = Utils.tryPackageInfo(requireContext(), app.pkg)
        // If the package is not found, the enum name is the title and the not-downloaded text is
        // the summary.
        pref.title = packageInfo?.applicationInfo?.loadLabel(context.packageManager)
          ?: app.name
        pref.summary = packageInfo?.versionName ?: getString(R.string.voip_app_not_downloaded)
        pref.isChecked = activatedApps.contains(app)
        pref.setOnPreferenceChangeListener { preference, newValue ->
          AsusLog.d(TAG, "onPreferenceChange(${preference.key}): newValue = $newValue")
          val isChecked = newValue as? Boolean ?: false
          // For example, with [A] stored, checking B gives [A, B]. distinct keeps a repeated check
          // of A from storing [A, A], and minus removes only the first match, which is enough
          // while entries stay unique.
          val configuredApps = if (isChecked) voipActivatedApps.get()!! + app
            else voipActivatedApps.get()!! - app
          voipActivatedApps.put(configuredApps.distinct())
          // The warning appears only when enabling an app; its cancel path in showAppSwitchDialog
          // removes the app again.
          if (isChecked) showAppSwitchDialog(app)
          true
        }
      }

      // Runs after all preference fields are assigned, because enableSettings reads them.
      enableSettings(mainSwitchPreference?.isChecked == true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      view.findViewById<View>(androidx.preference.R.id.recycler_view)?.let {
        paddingNavigationBarInset(it)
      }

      // Keeps the main switch and the enabled state in step with the stored flag, including the
      // resets to false written by the dialogs and the permission callback.
      collectLatestOnStarted(callRecordActivated.flow) { isActivated ->
        mainSwitchPreference?.isChecked = isActivated
        enableSettings(isActivated)
      }
      collectLatestOnStarted(voipActivatedApps.flow) { activatedApps ->
        VoipApp.entries.forEach { app ->
          val pref = findPreference<SwitchPreference?>(app.prefKey) ?: return@forEach
          val newState = app in activatedApps
          // Writes only on a mismatch, so switches that already match the stored list are left
          // alone.
          if (pref.isChecked != newState) {
            pref.isChecked = newState
          }
        }
      }
    }

    override fun onDestroy() {
      super.onDestroy()
      // Detaches the listener added in onCreatePreferences.
      mainSwitchPreference?.removeOnSwitchChangeListener(mainSwitchListener)
    }

    private fun enableSettings(activated: Boolean) {
      mainSwitchPreference?.setTitle(
        if (activated) R.string.voip_settings_on else R.string.voip_settings_off
      )
      notificationPreference?.isEnabled = activated
      autoRecordPreference?.isEnabled = activated
      findPreference<CustomPrefCategory>(KEY_CATEGORY_MAIN)?.shaded = !activated
      findPreference<CustomPrefCategory>(KEY_CATEGORY_APPS)?.shaded = !activated
      VoipApp.entries.forEach { app ->
        val pref = findPreference<SwitchPreference?>(app.prefKey) ?: return@forEach
        pref.isEnabled = activated
        // mutate gives this preference its own drawable state, so the alpha change does not reach
        // other users of the same drawable. 255 is opaque and 128 is about half.
        pref.icon?.mutate()?.alpha = if (activated) 255 else 128
      }
    }

    private fun showMainSwitchDialog() {
      AlertDialog.Builder(requireContext()).apply {
        setTitle(R.string.voip_warning_1_title)
        setMessage(R.string.voip_warning_1_message)
        // OK leads to the permission request. The flag stays true unless the request ends without
        // the essential permissions.
        setPositiveButton(R.string.voip_warning_1_ok) { _, _ ->
          AsusLog.d(TAG, "main switch dialog OK clicked.")
          (activity as? PermissionChecker)?.permissionManager?.requestPermissionIfNeeded(
            permissionGroup = PermissionGroup.VOIP_RECORDING
          ) {
            AsusLog.d(TAG, "Grant VoIP permission result = $it")
            val fragmentContext = this@VoipSettingsFragment.context
            // A null context means the fragment is detached when the result arrives. That case
            // counts as not granted, and the flag is cleared.
            if (fragmentContext == null || !PermissionManager.hasEssentialPermissions(
                fragmentContext, PermissionGroup.VOIP_RECORDING
              )
            ) {
              AsusLog.i(TAG, "Not all VoIP essential permissions are granted.")
              callRecordActivated.put(false)
            }
          }
        }
        // Dismissing by Back or an outside tap reverts the main switch through the stored flag.
        setOnCancelListener {
          callRecordActivated.put(false)
        }
        show()
      }
    }

    private fun showAppSwitchDialog(voipApp: VoipApp) {
      AlertDialog.Builder(requireContext()).apply {
        setTitle(R.string.voip_warning_2_title)
        setMessage(R.string.voip_warning_2_message)
        // A null listener only closes the dialog. Only cancelling it removes the app in the
        // listener below.
        setPositiveButton(R.string.button_ok, null)
        setOnCancelListener {
          // Removes the app that was just enabled, so a cancelled warning leaves it off.
          voipActivatedApps.put(voipActivatedApps.get()!! - voipApp)
        }
        show()
      }
    }
  }

  companion object {
    private const val TAG = "VoipSettingsActivity"

    /**
     * findPreference returns null when a key is absent from the screen, and each lookup above then
     * skips that preference.
     */
    private const val KEY_MAIN_SWITCH = "void_pref_main"
    private const val KEY_AUTO_RECORD = "voip_pref_auto"
    private const val KEY_NOTIFICATION = "voip_pref_notification"

    private const val KEY_CATEGORY_MAIN = "voip_pref_category_main"
    private const val KEY_CATEGORY_APPS = "voip_pref_category_apps"
  }
}
