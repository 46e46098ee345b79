/*
 * Builds the screen where the user picks whether speech to text, summary and translation run
 * online, offline or are asked about each time. It also links out to the model, translate kit and
 * AI points screens of other apps. The activity only sets up the toolbar and places the fragment.
 * The fragment loads the preference XML, hides cloud entries when the device lacks the cloud AI
 * feature, and keeps each service summary in step with its stored setting. A tap on a service
 * entry opens a radio dialog that writes the chosen AiServiceConfig back to that same setting.
 */
package com.teltario.soundrecorder.settings_page

import android.content.Intent
import android.os.Bundle
import android.os.UserHandle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.translator.ITranslator
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SkuUtils
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.ItemCloudLocalDialogBinding
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.verifylib.HubUtil
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * Host activity with a collapsing toolbar; all preference logic lives in the nested fragment,
 * which is put into R.id.content_frame.
 */
class AiServiceConfigActivity : AppCompatActivity() {

    companion object {
        const val TAG = "AiServiceConfigActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated views pick up its status
        // bar and navigation bar styling.
        ThemeUtils.applyThemeWithStatusbarAndNavbar(this, true)
        setContentView(R.layout.activity_settings)
        paddingNavigationBarInset(findViewById<View>(R.id.content_frame))
        val ctl = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // The title is set on both the collapsing layout and the toolbar, so it shows whether the
        // bar is expanded or collapsed.
        ctl.title = getString(R.string.ai_service_preference_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.ai_service_preference_settings)
        setSupportActionBar(toolbar)

        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, AiServiceConfigFragment())
            .commit()
    }

    /**
     * Sends the toolbar up arrow through the back dispatcher, so up and back end this screen the
     * same way.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Preference screen for the per-service online or offline choice and the links to external
     * settings screens.
     */
    class AiServiceConfigFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs_ai_service_config, rootKey)
            // The points entry is kept only when some activity answers the quota intent, so the
            // user never sees a link that leads nowhere.
            findPreference<Preference>("ai_service_config_points")?.let {
                val intent = Intent("com.teltario.intent.action.AI_POINTS_QUOTA_NOTE")
                    .setPackage("com.teltario.instanttranslationservice")
                // The two flags are distinct single bits, so adding them gives the same value as
                // or-ing them.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                val resolveInfo = intent.resolveActivity(requireContext().packageManager)
                if (resolveInfo == null) {
                    // Removed from its parent rather than hidden; later findPreference calls for
                    // this key then return null, and their safe calls skip it.
                    it.parent?.removePreference(it)
                }
            }
            // Without the cloud AI feature the whole cloud group is hidden, including the points
            // entry if it survived the resolve check above.
            if (!SkuUtils.hasCloudAiFeature) {
                findPreference<Preference>("ai_service_config_category")?.isVisible = false
                findPreference<Preference>("ai_service_config_asr")?.isVisible = false
                findPreference<Preference>("ai_service_config_summary")?.isVisible = false
                findPreference<Preference>("ai_service_config_translation")?.isVisible = false
                findPreference<Preference>("ai_service_config_points")?.isVisible = false
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            ThemeUtils.updateLayoutForPreferenceFragmentCompat(this, view)

            // Each service entry follows the same pattern: its summary tracks its setting's flow,
            // and a click opens the dialog bound to that setting.
            findPreference<Preference>("ai_service_config_asr")?.let { pref ->
                collectLatestOnStarted(getSetting(Settings.UsingCloudTranscriber).flow) {
                    pref.summary = getString(it.description)
                }
                // Returning true marks the click as handled.
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showServiceConfigDialog(
                        R.string.speech_to_text,
                        Settings.UsingCloudTranscriber
                    )
                    true
                }
            }

            findPreference<Preference>("ai_service_config_summary")?.let { pref ->
                collectLatestOnStarted(getSetting(Settings.UsingCloudSummarizerSelector).flow) {
                    pref.summary = getString(it.description)
                }
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showServiceConfigDialog(
                        R.string.summary,
                        Settings.UsingCloudSummarizerSelector
                    )
                    true
                }
            }

            findPreference<Preference>("ai_service_config_translation")?.let { pref ->
                collectLatestOnStarted(getSetting(Settings.UsingCloudTranslatorSelector).flow) {
                    pref.summary = getString(it.description)
                }
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showServiceConfigDialog(
                        R.string.summary_translation,
                        Settings.UsingCloudTranslatorSelector
                    )
                    true
                }
            }

            // entry setting by ASUS AI Hub (asus.verifylib module)
            findPreference<Preference>("entry_ai_model")?.let {
                // The ai_llm and ai_whisper entries open screens through
                // HubUtil.startEntryActivity. Any exception from it becomes a toast and a warning
                // log instead of a crash.
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    try {
                        HubUtil.startEntryActivity(requireContext(), "ai_llm")
                    } catch (e: Exception) {
                        toast("Cannot go to AI model settings.")
                        AsusLog.w(TAG, "Cannot start AI model settings activity. $e")
                    }
                    true
                }
            }
            findPreference<Preference>("entry_language_model")?.let {
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    try {
                        HubUtil.startEntryActivity(requireContext(), "ai_whisper")
                    } catch (e: Exception) {
                        toast("Cannot go to transcript model settings.")
                        AsusLog.w(TAG, "Cannot start transcript model settings activity. $e")
                    }
                    true
                }
            }
            findPreference<Preference>("entry_translate_kit")?.let {
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Yields false if the fragment has no context at the time of the click, and
                    // true once the launch has been tried, whether or not it worked.
                    context?.let { context ->
                        val intent = ITranslator.createSettingsPageIntent(context)
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        try {
                            // Context.startActivityAsUser is not public API, so it is looked up
                            // and called by reflection with the handle for user id 0. A failed
                            // lookup or a failed call both land in the catch below.
                            Class.forName("android.content.Context")
                                .getDeclaredMethod(
                                    "startActivityAsUser",
                                    Intent::class.java,
                                    UserHandle::class.java
                                )
                                .invoke(
                                    this.context, intent,
                                    Utils.getUserHandleById(requireContext(), 0)
                                )
                        } catch (e: Exception) {
                            toast("Cannot go to translate kit settings.")
                            AsusLog.w(TAG, "Cannot start translate kit settings activity. $e")
                        }
                        true
                    } == true
                }
            }
            findPreference<Preference>("ai_service_config_points")?.let {
                it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Builds the same package-bound intent that onCreatePreferences resolved to
                    // decide whether to keep this entry.
                    val intent = Intent("com.teltario.intent.action.AI_POINTS_QUOTA_NOTE")
                        .setPackage("com.teltario.instanttranslationservice")
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        toast("Cannot go to AI points settings.")
                        AsusLog.w(TAG, "Cannot start AI points settings activity. $e")
                    }
                    true
                }
            }
        }

        override fun onResume() {
            super.onResume()
        }

        /**
         * Shows three radio rows: online, offline and ask. The first row the user checks is saved
         * to the given setting, passed to onDismiss if one was given, and the dialog then closes.
         * Cancel closes it without saving.
         */
        private fun showServiceConfigDialog(
            title: Int,
            settings: Settings<AiServiceConfig>,
            onDismiss: ((AiServiceConfig) -> Unit)? = null
        ) {
            // A handle to the stored setting; get reads the current value and put writes a new
            // one.
            val aiServiceConfigString = getSetting(requireContext(),settings)
            val binding = ItemCloudLocalDialogBinding.inflate(LayoutInflater.from(this.context))
            // show returns the dialog itself, which the listener below keeps so it can dismiss the
            // dialog after a choice.
            val dialog = AlertDialog.Builder(requireContext()).setTitle(title)
                .setView(binding.root)
                .setNegativeButton(android.R.string.cancel) { dialog, which -> dialog?.dismiss() }
                .show()
            // Makes the three buttons act as one exclusive group. All three are cleared, then only
            // the button that fired gets its new state back.
            val onCheckedChangeListener =
                CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                    binding.rbOnline.isChecked = false
                    binding.rbOffline.isChecked = false
                    binding.rbAsk.isChecked = false
                    val type = when (buttonView) {
                        binding.rbOnline -> {
                            binding.rbOnline.isChecked = isChecked
                            AiServiceConfig.ONLINE
                        }

                        binding.rbOffline -> {
                            binding.rbOffline.isChecked = isChecked
                            AiServiceConfig.OFFLINE
                        }

                        binding.rbAsk -> {
                            binding.rbAsk.isChecked = isChecked
                            // The ask row always saves OFFLINE_ONCE, even though it is also shown
                            // for a stored ONLINE_ONCE.
                            AiServiceConfig.OFFLINE_ONCE
                        }

                        else -> {
                            // Fallback for a button outside the three rows; the listener is only
                            // attached to those three.
                            AiServiceConfig.OFFLINE_ONCE
                        }
                    }
                    // Events that uncheck a button are ignored, so only a real selection saves,
                    // notifies and dismisses.
                    if (isChecked) {
                        aiServiceConfigString.put(type)
                        onDismiss?.invoke(type)
                        dialog.dismiss()
                        AsusLog.w(TAG, "aiServiceConfig = ${aiServiceConfigString.get()}")
                    }
                }

            // The initial state is set before the listeners are attached. Otherwise this
            // pre-selection would fire them, saving the value again and closing the dialog at
            // once.
            binding.rbOnline.isChecked = aiServiceConfigString.get() == AiServiceConfig.ONLINE
            binding.rbOffline.isChecked = aiServiceConfigString.get() == AiServiceConfig.OFFLINE
            // Both "once" values map to the ask row. For example, a stored ONLINE_ONCE shows ask
            // as checked, and tapping ask then saves OFFLINE_ONCE.
            binding.rbAsk.isChecked = aiServiceConfigString.get() == AiServiceConfig.OFFLINE_ONCE
                    || aiServiceConfigString.get() == AiServiceConfig.ONLINE_ONCE
            binding.rbOnline.setOnCheckedChangeListener(onCheckedChangeListener)
            binding.rbOffline.setOnCheckedChangeListener(onCheckedChangeListener)
            binding.rbAsk.setOnCheckedChangeListener(onCheckedChangeListener)
            // Tapping anywhere on a row checks its radio button, which runs the shared listener as
            // if the button itself had been tapped.
            binding.llOnline.setOnClickListener {
                binding.rbOnline.isChecked = true
            }
            binding.llOffline.setOnClickListener {
                binding.rbOffline.isChecked = true
            }
            binding.llAsk.setOnClickListener {
                binding.rbAsk.isChecked = true
            }
        }

        /**
         * Disables the realtime transcribing and model entries when running in private space.
         */
        private fun updatePrivateSpaceSettingsVisibility() {
            if (Utils.isRunInPrivateSpace(requireContext())) {
                // The realtime transcribing entry is found by the key of its setting, so the
                // preference key and the setting key must stay the same.
                findPreference<Preference>(Settings.RealtimeTranscribing.key)?.isEnabled = false
                findPreference<Preference>("entry_ai_model")?.isEnabled = false
                findPreference<Preference>("entry_language_model")?.isEnabled = false
                findPreference<Preference>("entry_translate_kit")?.isEnabled = false
            }
        }

        /**
         * Disables the model, language model and translate kit entries without any condition being
         * checked.
         */
        private fun updateOnlyCloudSettingsVisibility() {
            findPreference<Preference>("entry_ai_model")?.isEnabled = false
            findPreference<Preference>("entry_language_model")?.isEnabled = false
            findPreference<Preference>("entry_translate_kit")?.isEnabled = false
        }
    }
}
