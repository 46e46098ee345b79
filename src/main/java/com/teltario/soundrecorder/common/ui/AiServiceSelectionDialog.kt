/*
 * Decides whether an AI feature (transcription, summary or translation) runs on the online or the
 * offline service, and then calls the caller's action with the chosen AiServiceConfig. The public
 * Fragment and FragmentActivity functions supply a title, a message, a settings key and a billing
 * manager type, and all of them go through showIfNeed. showIfNeed reads the stored config and
 * returns OFFLINE at once if that is what is saved. Otherwise it checks the remaining points
 * behind a progress dialog with a 5-second timeout and maps the result to an Error. It then runs
 * online directly, shows an error dialog that offers offline for this one use, or shows the main
 * selection dialog. Every online choice passes through CloudPrivacyPolicyDialog before the action
 * runs.
 */
package com.teltario.soundrecorder.common.ui

import android.app.ProgressDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.teltario.commonresx.R as commonresR
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.billing.BillingManager
import com.teltario.soundrecorder.common.billing.LlmBillingManager
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.databinding.DialogOnlineOfflineSwitchBinding
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.SettingsProvider
import com.teltario.soundrecorder.repository.settings.getSetting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object AiServiceSelectionDialog {
    /**
     * Used as the log tag and also as the owner id passed to billingManager.initialize and
     * release, so the two calls stay paired.
     */
    private const val TAG = "AiServiceSelectionDialog"

    /**
     * Outcome of the billing check; it picks which follow-up dialog or which set of main-dialog
     * buttons is shown. NONE means points remain and online can be offered.
     */
    private enum class Error {
        NO_NETWORK,
        SERVICE_SUSPENDED,
        NO_POINTS,
        POINT_DEDUCTION_PENDING,
        CLOUD_KEY_ERROR,
        BILLING_NOT_AVAILABLE,
        AUDIO_OVER_2_HOURS,
        NONE
    }

    /**
     * The action is called synchronously only when OFFLINE is saved. In every other case it is
     * called later on the main thread from a dialog callback, or not at all if the user cancels. A
     * billingManagerType of "llm" selects LlmBillingManager; any other value selects
     * BillingManager.
     */
    private fun showIfNeed(
        context: Context,
        billingManagerType: String = "default",
        title: String,
        message: String,
        settings: Settings<AiServiceConfig>,
        isAudioOver2Hours: Boolean = false,
        action: (AiServiceConfig) -> Unit
    ) {
        val settingsProvider = getSetting<AiServiceConfig>(context, settings)
        AsusLog.d(TAG, "showIfNeed: ${settings.key} has value ${settingsProvider.get()}")
        // Only a saved OFFLINE skips the check; OFFLINE_ONCE is a one-time choice, so it falls
        // through and the user is asked again.
        if (settingsProvider.get() == AiServiceConfig.OFFLINE) {
            return action(AiServiceConfig.OFFLINE)
        }

        // A new main-thread scope is created for each call, and the invokeOnCompletion at the end
        // cancels it once the launched block finishes.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            // The progress dialog stays up while the billing manager initializes and queries
            // points, and it is dismissed after release whether the query returned or timed out.
            val progressDialog = ProgressDialog(context, R.style.ProgressDialog).apply {
                setMessage(context.getString(R.string.dialog_title_loading_ai))
                show()
            }

            val billingManager =
                if (billingManagerType =="llm") {
                    LlmBillingManager.getInstance(context)
                } else {
                    BillingManager.getInstance(context)
                }

            // A timeout is treated the same as an unavailable billing service
            val error = withTimeoutOrNull(5000) {
                 billingManager.initialize(TAG)
                 // Each billing error is collapsed into the few cases the dialogs distinguish;
                 // NoBills, BillingServiceNotBound and Unknown all become BILLING_NOT_AVAILABLE.
                 when (val remainingPoints = billingManager.getRemainingPoints()) {
                    is Billing.RemainingPointsResult.Error.NoNetwork -> Error.NO_NETWORK
                    is Billing.RemainingPointsResult.Error.BillingServiceNotBound -> Error.BILLING_NOT_AVAILABLE
                    is Billing.RemainingPointsResult.Error.NoBills -> Error.BILLING_NOT_AVAILABLE
                    is Billing.RemainingPointsResult.Error.ServiceSuspended -> Error.SERVICE_SUSPENDED
                    is Billing.RemainingPointsResult.Error.PendingDeductList -> Error.POINT_DEDUCTION_PENDING
                    is Billing.RemainingPointsResult.Error.Unknown -> Error.BILLING_NOT_AVAILABLE
                    is Billing.RemainingPointsResult.Success -> {
                        // A balance of 0 or below gives NO_POINTS, and 3 gives NONE. The following
                        // let turns NONE into AUDIO_OVER_2_HOURS for long recordings, so the
                        // length limit is reported only when points are otherwise available. A
                        // timeout's null passes through the let unchanged, and the elvis turns it
                        // into BILLING_NOT_AVAILABLE.
                        if (remainingPoints.remainingPoints > 0) Error.NONE else Error.NO_POINTS
                    }
                }
            }.let { if (it == Error.NONE && isAudioOver2Hours) Error.AUDIO_OVER_2_HOURS else it }
                ?: Error.BILLING_NOT_AVAILABLE

            // withTimeoutOrNull returns null instead of throwing on timeout, so release is reached
            // after a timeout as well.
            billingManager.release(TAG)
            progressDialog.dismiss()

            // This callback is used by the error dialogs: it runs the action as OFFLINE_ONCE
            // without writing the setting, so a saved ONLINE stays in place for the next call.
            val getOfflineOnlyListOfAgree = { action(AiServiceConfig.OFFLINE_ONCE) }
            // The setting is read again after the suspending check. A saved ONLINE goes straight
            // to the outcome without the main dialog, and any other value lets the user choose
            // there.
            when (settingsProvider.get()) {
                AiServiceConfig.ONLINE -> {
                    when (error) {
                        Error.BILLING_NOT_AVAILABLE -> showNetworkErrorDialog(context, getOfflineOnlyListOfAgree)
                        Error.AUDIO_OVER_2_HOURS -> showOver2HoursDialog(context, getOfflineOnlyListOfAgree)
                        Error.NO_NETWORK -> showNoNetworkDialog(context, getOfflineOnlyListOfAgree)
                        Error.NO_POINTS -> showNoPointsDialog(context, getOfflineOnlyListOfAgree)
                        // A suspended service offers no offline fallback here: the notice has only
                        // an acknowledge button and the action is never called.
                        Error.SERVICE_SUSPENDED -> showServiceSuspendedDialog(context)
                        Error.CLOUD_KEY_ERROR -> showNetworkErrorDialog(context, getOfflineOnlyListOfAgree)
                        Error.POINT_DEDUCTION_PENDING -> showNetworkErrorDialog(context, getOfflineOnlyListOfAgree)
                        Error.NONE -> {
                            // The online action runs only through the agree callback handed to
                            // CloudPrivacyPolicyDialog.showIfNeed.
                            showCloudPpIfNeed(context) {
                                action(AiServiceConfig.ONLINE)
                            }
                        }
                    }
                }

                else /* OFFLINE, OFFLINE_ONCE, ONLINE_ONCE */ -> {
                    // The error is passed along so the main dialog can disable the online option
                    // and swap its buttons.
                    showMainDialog(
                        settingsProvider,
                        context,
                        title,
                        message,
                        error,
                        action
                    )
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    /**
     * Builds the online/offline radio dialog. The default positive handler is set first, and the
     * error branches call setPositiveButton again. AlertDialog.Builder keeps only the last handler
     * set for a button, so in those branches the default Always use behaviour is replaced.
     */
    private fun showMainDialog(
        settingsProvider: SettingsProvider<AiServiceConfig>,
        context: Context,
        title: String,
        message: String,
        error: Error,
        action: (AiServiceConfig) -> Unit
    ) {
        val binding = DialogOnlineOfflineSwitchBinding.inflate(LayoutInflater.from(context)).apply {
            // Keeps the two radio buttons mutually exclusive by hand. The listener is detached
            // while it sets the other button, so that change does not call back into it and bounce
            // between the two. For example, checking rbOnline sets rbOffline to unchecked.
            val buttonsListener = object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    val theOtherButton = if (buttonView == rbOnline) rbOffline else rbOnline
                    theOtherButton.setOnCheckedChangeListener(null)
                    theOtherButton.isChecked = !isChecked
                    theOtherButton.setOnCheckedChangeListener(this)
                }
            }

            // Initial states come from the saved setting, and the listeners are attached
            // afterwards so these assignments don't trigger the toggling.
            rbOnline.isChecked = listOf(AiServiceConfig.ONLINE, AiServiceConfig.ONLINE_ONCE).contains(settingsProvider.get())
            rbOffline.isChecked = listOf(AiServiceConfig.OFFLINE, AiServiceConfig.OFFLINE_ONCE).contains(settingsProvider.get())
            rbOnline.setOnCheckedChangeListener(buttonsListener)
            rbOffline.setOnCheckedChangeListener(buttonsListener)

            // Tapping a row checks its button, and the listener then clears the other one.
            llOnline.setOnClickListener { rbOnline.isChecked = true }
            llOffline.setOnClickListener { rbOffline.isChecked = true }

            tvMessage.text = message
            tvInfo.text = context.getString(
                R.string.change_service_preferences,
                context.getString(R.string.app_name)
            )
        }

        val mainDialog = AlertDialog.Builder(context).apply {
            setTitle(title)
            setView(binding.root)

            // Always use saves ONLINE or OFFLINE permanently. The online choice is saved before
            // the privacy-policy step, and its action runs only from that step's callback.
            setPositiveButton(R.string.always_use) { dialog, which ->
                val chosenConfig = if (binding.rbOnline.isChecked)
                    AiServiceConfig.ONLINE
                else
                    AiServiceConfig.OFFLINE

                settingsProvider.put(chosenConfig)
                if (chosenConfig.isOnline()) {
                    showCloudPpIfNeed(context) { action(chosenConfig) }
                } else {
                    action(chosenConfig)
                }
            }
        }

        when (error) {
            Error.NONE -> {
                mainDialog.apply {
                    // One time only stores ONLINE_ONCE or OFFLINE_ONCE. Because showIfNeed skips
                    // the dialog only for OFFLINE, the next call asks again.
                    setNegativeButton(R.string.one_time_only) { dialog, which ->
                        val chosenConfig =
                            if (binding.rbOnline.isChecked) AiServiceConfig.ONLINE_ONCE
                            else AiServiceConfig.OFFLINE_ONCE
                        settingsProvider.put(chosenConfig)
                        if (chosenConfig.isOnline()) {
                            showCloudPpIfNeed(context) { action(chosenConfig) }
                        } else {
                            action(chosenConfig)
                        }
                    }
                }
            }

            // When online can't be used, the radio state is ignored and every button forces
            // offline. Always use saves OFFLINE, so later calls skip the check. One time only
            // saves OFFLINE_ONCE. Cancel closes the dialog without calling the action.
            Error.NO_NETWORK,
            Error.NO_POINTS,
            Error.AUDIO_OVER_2_HOURS,
            Error.CLOUD_KEY_ERROR,
            Error.POINT_DEDUCTION_PENDING,
            Error.BILLING_NOT_AVAILABLE -> {
                mainDialog.apply {
                    setPositiveButton(R.string.always_use) { dialog, which ->
                        settingsProvider.put(AiServiceConfig.OFFLINE)
                        action(AiServiceConfig.OFFLINE)
                    }

                    setNeutralButton(R.string.one_time_only) { dialog, which ->
                        settingsProvider.put(AiServiceConfig.OFFLINE_ONCE)
                        action(AiServiceConfig.OFFLINE_ONCE)
                    }

                    setNegativeButton(android.R.string.cancel, null)
                }

                // The online row and its button are disabled and dimmed, and checking rbOffline
                // fires the listener, which unchecks rbOnline. tvOnline then shows the reason in
                // the error color with its alpha set to 1.
                binding.apply {
                    llOnline.isEnabled = false
                    rbOnline.alpha = 0.5f
                    rbOnline.isEnabled = false
                    rbOffline.isChecked = true
                    // For example, NO_POINTS formats the quota-exceeded message with the quota
                    // name, while CLOUD_KEY_ERROR, POINT_DEDUCTION_PENDING and
                    // BILLING_NOT_AVAILABLE all share network_error.
                    tvOnline.text = when (error) {
                        Error.NO_NETWORK -> context.getString(R.string.no_internet_connection_try_again)
                        Error.NO_POINTS -> context.getString(
                            R.string.ai_cloud_service_quota_exceeded_message,
                            context.getString(R.string.ai_cloud_service_quota)
                        )
                        Error.AUDIO_OVER_2_HOURS -> context.getString(
                            R.string.exceed_message,
                            getString(context, R.string.cloud_service_limit, R.string.speech_to_text, R.string.max_recordingTime_2h)
                        )
                        else -> context.getString(R.string.network_error)
                    }
                    tvOnline.setTextColor(context.getColor(commonresR.color.commonres_palette_error50))
                    tvOnline.alpha = 1f
                }
            }

            // Online stays selectable here, but picking it only shows the suspended notice; it
            // saves nothing and runs no action. Offline choices are saved and run.
            Error.SERVICE_SUSPENDED -> {
                mainDialog.apply {
                    setPositiveButton(R.string.always_use) { dialog, which ->
                        val chosenConfig = if (binding.rbOnline.isChecked)
                            AiServiceConfig.ONLINE
                        else
                            AiServiceConfig.OFFLINE

                        if (chosenConfig.isOnline()) {
                            showServiceSuspendedDialog(context)
                        } else {
                            settingsProvider.put(chosenConfig)
                            action(chosenConfig)
                        }
                    }

                    setNegativeButton(R.string.one_time_only) { dialog, which ->
                        val chosenConfig =
                            if (binding.rbOnline.isChecked) AiServiceConfig.ONLINE_ONCE
                            else AiServiceConfig.OFFLINE_ONCE
                        if (chosenConfig.isOnline()) {
                            showServiceSuspendedDialog(context)
                        } else {
                            settingsProvider.put(chosenConfig)
                            action(chosenConfig)
                        }
                    }
                }
            }
        }

        // The dialog is shown only after the error branch has set its buttons.
        mainDialog.show()
    }

    /**
     * All the error dialogs below that take actionOfAgree share one shape: OK runs it, which in
     * showIfNeed means offline for this use, and cancel dismisses without any action.
     */
    private fun showNoNetworkDialog(context: Context, actionOfAgree: () -> Unit) {
        AlertDialog.Builder(context).apply {
            setTitle(R.string.no_internet_connection)
            setMessage(
                context.getString(R.string.use_offline_for_this_function, context.getString(R.string.privacy_protection_service))
            )
            setPositiveButton(android.R.string.ok) { _, _ -> actionOfAgree() }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    /**
     * Shown when the balance is zero or below; the title is formatted with the quota name through
     * the local getString.
     */
    private fun showNoPointsDialog(context: Context, actionOfAgree: () -> Unit) {
        AlertDialog.Builder(context).apply {
            setTitle(getString(context, R.string.ai_cloud_service_quota_exceeded, R.string.ai_cloud_service_quota))
            setMessage(
                context.getString(
                    R.string.ai_cloud_service_quota_exceeded_content,
                    context.getString(R.string.ai_cloud_service_quota),
                    context.getString(R.string.privacy_protection_service)
                )
            )
            setPositiveButton(android.R.string.ok) { _, _ -> actionOfAgree() }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    /**
     * Only acknowledges the suspension; no callback is taken, so nothing runs afterwards.
     */
    private fun showServiceSuspendedDialog(context: Context) {
        AlertDialog.Builder(context).apply {
            setTitle(R.string.service_suspended_title)
            setMessage(R.string.service_suspended_message)
            setPositiveButton(R.string.i_got_it, null)
        }.show()
    }

    /**
     * Also used for BILLING_NOT_AVAILABLE (including a timeout), CLOUD_KEY_ERROR and
     * POINT_DEDUCTION_PENDING when ONLINE is saved.
     */
    private fun showNetworkErrorDialog(context: Context, actionOfAgree: () -> Unit) {
        AlertDialog.Builder(context).apply {
            setTitle(R.string.network_error)
            setMessage(
                getString(
                    context,
                    R.string.use_offline_for_this_function,
                    R.string.privacy_protection_service
                )
            )
            setPositiveButton(android.R.string.ok) { _, _ -> actionOfAgree() }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    /**
     * The message nests the formatted two-hour limit together with the OK label and the offline
     * service name.
     */
    private fun showOver2HoursDialog(context: Context, actionOfAgree: () -> Unit) {
        AlertDialog.Builder(context).apply {
            setTitle(getString(context, R.string.ai_cloud_service_quota_exceeded, R.string.ai_cloud_service_quota))
            setMessage(
                context.getString(
                    R.string.exceed_x_hours_and_use_offline,
                    getString(context, R.string.cloud_service_limit, R.string.speech_to_text, R.string.max_recordingTime_2h),
                    context.getString(android.R.string.ok),
                    context.getString(R.string.privacy_protection_service)
                )
            )
            setPositiveButton(android.R.string.ok) { _, _ -> actionOfAgree() }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    /**
     * Every path that runs an online config goes through here first.
     */
    private fun showCloudPpIfNeed(context: Context, actionOfAgree: () -> Unit) {
        CloudPrivacyPolicyDialog.showIfNeed(context, actionOfAgree)
    }

    /**
     * Transcription uses the default billing manager and is the only caller that can flag long
     * audio; summarize and translate use "llm". requireContext throws if the fragment is not
     * attached.
     */
    fun Fragment.showAiServiceDialogIfNeedToTranscribe(isAudioOver2Hours: Boolean, action: (AiServiceConfig) -> Unit) {
        showIfNeed(
            context = requireContext(),
            title = getString(R.string.ai_selection_dialog_title, getString(R.string.speech_to_text)),
            message = requireContext().getString(R.string.record_audio_and_transcribe_it_to_text),
            settings = Settings.UsingCloudTranscriber,
            isAudioOver2Hours = isAudioOver2Hours,
            action = action,
        )
    }

    fun Fragment.showAiServiceDialogIfNeedToSummarize(action: (AiServiceConfig) -> Unit) {
        showIfNeed(
            context = requireContext(),
            billingManagerType = "llm",
            title = getString(R.string.ai_selection_dialog_title, getString(R.string.summarize)),
            message = requireContext().getString(R.string.quickly_summarize_the_transcribed_text_from_the_audio),
            settings = Settings.UsingCloudSummarizerSelector,
            action = action,
        )
    }

    fun Fragment.showAiServiceDialogIfNeedToTranslate(action: (AiServiceConfig) -> Unit) {
        showIfNeed(
            context = requireContext(),
            billingManagerType = "llm",
            title = getString(R.string.ai_selection_dialog_title, getString(R.string.summary_translation)),
            message = requireContext().getString(R.string.translate_the_summary_into_your_chosen_language),
            settings = Settings.UsingCloudTranslatorSelector,
            action = action,
        )
    }

    /**
     * Same as the fragment variants, with the activity itself as the context.
     */
    fun FragmentActivity.showAiServiceDialogIfNeedToTranscribe(isAudioOver2Hours: Boolean, action: (AiServiceConfig) -> Unit) {
        showIfNeed(
            context = this,
            title = getString(R.string.ai_selection_dialog_title, getString(R.string.speech_to_text)),
            message = getString(R.string.record_audio_and_transcribe_it_to_text),
            settings = Settings.UsingCloudTranscriber,
            isAudioOver2Hours = isAudioOver2Hours,
            action = action,
        )
    }

    fun FragmentActivity.showAiServiceDialogIfNeedToSummarize(action: (AiServiceConfig) -> Unit) {
        showIfNeed(
            context = this,
            billingManagerType = "llm",
            title = getString(R.string.ai_selection_dialog_title, getString(R.string.summarize)),
            message = getString(R.string.quickly_summarize_the_transcribed_text_from_the_audio),
            settings = Settings.UsingCloudSummarizerSelector,
            action = action,
        )
    }

    fun FragmentActivity.showAiServiceDialogIfNeedToTranslate(action: (AiServiceConfig) -> Unit) {
        showIfNeed(
            context = this,
            billingManagerType = "llm",
            title = getString(R.string.ai_selection_dialog_title, getString(R.string.summary_translation)),
            message = getString(R.string.translate_the_summary_into_your_chosen_language),
            settings = Settings.UsingCloudTranslatorSelector,
            action = action,
        )
    }

    // Callers name the fragment or activity first, as AiServiceSelectionDialog.showX(owner) { }; the JVM
    // names keep them apart from the extensions, which compile to the same signatures.
    @JvmName("showAiServiceDialogIfNeedToTranscribeOfFragment")
    fun showAiServiceDialogIfNeedToTranscribe(fragment: Fragment, isOverMaxDuration: Boolean, action: (AiServiceConfig) -> Unit) =
        fragment.showAiServiceDialogIfNeedToTranscribe(isOverMaxDuration, action)

    @JvmName("showAiServiceDialogIfNeedToSummarizeOfFragment")
    fun showAiServiceDialogIfNeedToSummarize(fragment: Fragment, action: (AiServiceConfig) -> Unit) =
        fragment.showAiServiceDialogIfNeedToSummarize(action)

    @JvmName("showAiServiceDialogIfNeedToSummarizeOfActivity")
    fun showAiServiceDialogIfNeedToSummarize(activity: FragmentActivity, action: (AiServiceConfig) -> Unit) =
        activity.showAiServiceDialogIfNeedToSummarize(action)

    @JvmName("showAiServiceDialogIfNeedToTranslateOfActivity")
    fun showAiServiceDialogIfNeedToTranslate(activity: FragmentActivity, action: (AiServiceConfig) -> Unit) =
        activity.showAiServiceDialogIfNeedToTranslate(action)

    // Formats resId with the resolved strings of argResIds as its arguments
    private fun getString(context: Context, resId: Int, vararg argResIds: Int): String {
        // For example, getString(context, R.string.cloud_service_limit, R.string.speech_to_text,
        // R.string.max_recordingTime_2h) first resolves both argument ids to text and then formats
        // cloud_service_limit with those two strings in order.
        return context.getString(resId, *argResIds.map { context.getString(it) }.toTypedArray())
    }
}
