/*
 * Shows one recording's summary, and optionally its translation, with toolbar actions to switch
 * summary style, toggle translation, share, copy and open settings. onCreate reads the extras that
 * createIntent writes and passes the recording id and format to SummaryViewModel. It shows any
 * pending cancel or error dialog once, then wires collectors. Five view-model flows are combined,
 * debounced and rendered into banners, the cancel button, the time-left text, the info row and the
 * adapter's segments. Menu items live in nullable fields that stay null until the MenuProvider
 * builds the menu. Translation runs through showTranslateDialog, which picks cloud or on-device
 * work or first downloads the missing ML Kit models.
 */
package com.teltario.soundrecorder.summary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.content.Context
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import com.teltario.commonresx.AsusResxUtils
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.ui.AiServiceSelectionDialog
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.common.utils.paddingSystemBarInset
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.ActivitySummaryBinding
import com.teltario.soundrecorder.player_page.CancelSummaryDialog
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.settings_page.SettingsActivity
import com.teltario.soundrecorder.common.summarizer.OngoingSummary
import com.teltario.soundrecorder.common.translator.MlKitLanguages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.Job
import java.util.Locale

class SummaryActivity : AppCompatActivity() {
    companion object {
        const val TAG: String = "SummaryActivity"

        /**
         * The extra keys must match the ones onCreate reads. A missing "recording_id" is read as
         * -1 and a missing "format" as 1, the detailed style. Null error strings are still put,
         * but getStringExtra then returns null, so no error dialog opens.
         */
        fun createIntent(
            context: Context,
            recordingId: Long,
            cancel: Boolean = false,
            format: Int = 1,
            summarizationError: String? = null,
            translationError: String? = null
        ) =
            Intent(context, SummaryActivity::class.java).apply {
                putExtra("recording_id", recordingId)
                putExtra("cancel_summary", cancel)
                putExtra("format", format)
                putExtra("summarization_error", summarizationError)
                putExtra("translation_error", translationError)
            }
    }

    /**
     * Activity-scoped view model; onCreate also registers it as a lifecycle observer before giving
     * it the recording id.
     */
    val viewModel: SummaryViewModel by viewModels()

    /**
     * Picks what the info row under the summary shows; updateInfoView maps each value to views,
     * and NONE hides the row entirely.
     */
    private enum class InfoType {
        TRANSLATED_BY_GOOGLE,
        CLOUD_COMPUTING,
        ON_DEVICE_COMPUTING,
        GENERATIVE_AI_TERMS,
        NONE
    }

    /**
     * Coroutine that waits for language models to arrive; downloadLanguageAndTranslateLater
     * cancels any earlier one first, so at most one waiter started from there is running.
     */
    var summarizeWhenReadyJob: Job? = null
    /**
     * The error dialog currently on screen, so a new error replaces it instead of stacking a
     * second dialog.
     */
    private var errorDialog: AlertDialog? = null

    lateinit var binding: ActivitySummaryBinding

    /**
     * App-wide flow holding the id of the recording whose summary is in the foreground, or null;
     * onResume writes it and onPause clears it.
     */
    private val _foregroundRecordingId: MutableStateFlow<Long?> =
        StateRepository.getMutableStateFlow(States.ForegroundRecordingId)

    // ─────────────────────────────────────────────── //
    // ──────────── get network capability ──────────── //
    // ─────────────────────────────────────────────── //
    private val context: AppCompatActivity = this

    /**
     * Returns null when the connectivity service or an active network is missing;
     * ensureNetworkOrToast treats null as offline.
     */
    private fun getNetworkCapabilities(): NetworkCapabilities? {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val activeNetwork = connectivityManager.activeNetwork ?: return null
        return connectivityManager.getNetworkCapabilities(activeNetwork)
    }

    /**
     * The agree action runs only after OK and only when ensureNetworkOrToast finds an
     * internet-capable network; Cancel closes the dialog with no effect.
     */
    fun showLanguageDownloadDialog(actionOfAgree: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_title_download_language_model)
            .setMessage(R.string.translate_need_to_download_model_dialog)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ensureNetworkOrToast { actionOfAgree() }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                // do nothing
            }.show()
    }

    /**
     * Only the declared NET_CAPABILITY_INTERNET of the active network is checked; without it the
     * action is skipped and a toast asks the user to check the network.
     */
    private fun ensureNetworkOrToast(action: () -> Unit) {
        val networkCapabilities = getNetworkCapabilities()
        if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            action()
        } else {
            toast(R.string.toast_check_network)
        }
    }

    // ────────────────────────────────────────────── //
    // ────────── ./get network capability. ────────── //
    // ────────────────────────────────────────────── //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before the layout is inflated, so the inflated views pick up its
        // styles.
        ThemeUtils.applyThemes(this, false, R.style.StatusBarColorStyle, R.style.NoActionBar)
        AsusResxUtils.setNavigationBar(this)
        binding = ActivitySummaryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The toolbar is padded for the status bar and the container for the navigation bar, so
        // neither is drawn under system bars.
        paddingSystemBarInset(binding.toolbar)
        paddingNavigationBarInset(binding.container)

        lifecycle.addObserver(viewModel)
        // Falls back to -1 when the extra is missing.
        viewModel.setRecordingId(intent.getLongExtra("recording_id", -1))
        viewModel.setSummaryFormat(intent.getIntExtra("format", 1))

        setSupportActionBar(binding.toolbar)
        // The title is blanked, so the toolbar shows only the up arrow and the menu actions.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setBackgroundDrawable(ColorDrawable(getColor(R.color.actionbar_color)))
            title = ""
        }

        // The extra is removed after reading, so the same intent does not open the dialog again,
        // and the tag lookup skips showing it when a CancelSummaryDialog already exists.
        intent.getBooleanExtra("cancel_summary", false).let { cancel ->
            if (cancel) {
                intent.removeExtra("cancel_summary")
                if (supportFragmentManager.findFragmentByTag("CancelSummaryDialog") == null) {
                    CancelSummaryDialog().show(supportFragmentManager, "CancelSummaryDialog")

                    // currentRecording may still be null here, in which case the labels are given
                    // null values.
                    FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_SUMMARIZE_CANCEL)
                        .putString(Fb.Label.RECORD_TYPE, viewModel.currentRecording?.firebaseRecordType())
                        .putString(Fb.Label.DURATION, viewModel.currentRecording?.firebaseDurationStr())
                        .send()
                }
            }
        }

        // Like the cancel extra, each error extra is consumed once. If both errors are present,
        // showErrorDialog dismisses the summary error dialog and leaves only the translation error
        // visible.
        intent.getStringExtra("summarization_error")?.let {
            intent.removeExtra("summarization_error")
            showErrorDialog(R.string.summary_generation_error, it)
        }

        intent.getStringExtra("translation_error")?.let {
            intent.removeExtra("translation_error")
            showErrorDialog(R.string.translation_generation_error, it)
        }

        // Errors of work that fails while this screen is open.
        lifecycleScope.launch { observeSummarizationErrors(this@SummaryActivity) }
        lifecycleScope.launch { observeTranslationErrors(this@SummaryActivity) }

        // Items are created in code and kept in fields; orders 0 to 2 sit in the toolbar, and 100
        // to 102 go to the overflow menu.
        addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.add(Menu.NONE, R.id.menu_translate, 0, "Translator").apply {
                    icon = AppCompatResources.getDrawable(context, R.drawable.translate_icon)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    menuTranslate = this
                }
                menu.add(Menu.NONE, R.id.menu_share, 1, R.string.share).apply {
                    icon = AppCompatResources.getDrawable(context, R.drawable.menu_share)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    menuShare = this
                }
                menu.add(Menu.NONE, R.id.menu_copy, 2, com.teltario.commonresx.R.string.copy).apply {
                    icon = AppCompatResources.getDrawable(context, R.drawable.copy_text)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    menuCopy = this
                }
                // Both style items share R.id.menu_style, so onMenuItemSelected tells them apart
                // by comparing the MenuItem objects, not ids.
                menu.add(Menu.NONE, R.id.menu_style, 100, R.string.concise_summary_style).apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    menuBriefStyle = this
                }
                menu.add(Menu.NONE, R.id.menu_style, 101, R.string.detailed_summary_style).apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    menuDetailedStyle = this
                }
                menu.add(Menu.NONE, R.id.menu_setting, 102, R.string.action_settings).apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    menuSettings = this
                }
                // Copy starts hidden; translate is shown from the start.
                menuTranslate?.isVisible = true
                menuCopy?.isVisible = false
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Logs the item's resource entry name rather than its numeric id.
                AsusLog.d(TAG, "onMenuItemSelected(): menuItem.id = ${resources.getResourceEntryName(menuItem.itemId)}")
                when {
                    menuItem == menuSettings ->
                        startActivity(Intent(this@SummaryActivity, SettingsActivity::class.java))

                    menuItem == menuDetailedStyle || menuItem == menuBriefStyle -> {
                        // 2: brief style, 1: detailed style
                        val format = if (menuItem == menuBriefStyle) {
                            2
                        } else {
                            1
                        }
                        // Without a known transcript language nothing is summarized; returning
                        // true still marks the click as handled.
                        val originalLanguage = viewModel.transcript.value?.language ?: return true
                        val llm = viewModel.llmState.value
                        AsusLog.d(TAG, "onMenuItemSelected(): originalLanguage = $originalLanguage, format = $format, llm = $llm")
                        // Translation is switched off first, so the re-summarized text is shown in
                        // the original language.
                        viewModel.setTranslateLanguage(null)
                        lifecycleScope.launch {
                            SummarizeAfterDelay(this@SummaryActivity, format, llm, originalLanguage).execute()
                        }
                    }

                    menuItem == menuTranslate -> {
                        // Toggle: with no translation active, the spinner's display name is mapped
                        // to a language code; with one active, null turns it off. A name that
                        // LanguageCode cannot map also yields null, leaving translation off.
                        val lang = if (viewModel.translateLanguage.value == null) {
                            (binding.translateWidget.targetLangSelector.selectedItem as? String)
                                ?.let { LanguageCode.from(it)?.code }
                        } else {
                            null
                        }
                        viewModel.setTranslateLanguage(lang)
                        lifecycleScope.launch { TranslateDialogAfterDelay(this@SummaryActivity).execute() }
                    }

                    // Nothing happens unless a recording is loaded and getCurrentFirst finds a
                    // summary with readable text.
                    menuItem == menuShare ->
                        viewModel.recording.value?.let { recording ->
                            viewModel.summaries.value.getCurrentFirst()?.toReadableText()?.let { text ->
                                shareTextThroughChooser(text)
                                FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_SHARE)
                                    .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                                    .putString(Fb.Label.DURATION, recording.firebaseDurationStr())
                                    .send()
                            }
                        }

                    menuItem == menuCopy ->
                        viewModel.recording.value?.let { recording ->
                            viewModel.summaries.value.getCurrentFirst()?.toReadableText()?.let { text ->
                                val clipboard = getSystemService(ClipboardManager::class.java) ?: return true
                                clipboard.setPrimaryClip(
                                    ClipData.newPlainText(
                                        recording.title,
                                        text
                                    )
                                )

                                FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_COPY)
                                    .putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                                    .putString(Fb.Label.DURATION, recording.firebaseDurationStr())
                                    .send()
                            }
                        }
                }
                // Every item reaching this handler is reported as handled, including items not
                // matched above.
                return true
            }
        })

        lifecycleScope.launch {
            // The lookup of the translate action view runs 500 ms after onCreate, after the
            // toolbar has had time to build the menu.
            delay(500)

            val translateView = findViewById<View>(R.id.menu_translate)
            // The long-click binding is redone each time the DevTranslationDeletable setting
            // emits, while the activity is started.
            collectLatestOnStarted(getSetting(Settings.DevTranslationDeletable).flow) {
                TranslationLongClickBinder(translateView, this@SummaryActivity).bind(it)
            }
        }

        binding.apply {
            rvSummary.layoutManager = LinearLayoutManager(this@SummaryActivity)
            val adapter = SummaryAdapter()
            rvSummary.adapter = adapter

            // Opens the generative-AI terms screen of the system settings package; any failure,
            // such as no matching activity, is logged and shown as a toast. updateInfoView makes
            // the view clickable only for GENERATIVE_AI_TERMS.
            tvInfo.setOnClickListener {
                try {
                    startActivity(Intent("android.settings.GENERATIVE_AI_TERMS").setPackage("com.android.settings"))
                } catch (e: Exception) {
                    AsusLog.w(TAG, "Failed to start activity", e)
                    toast(e.toString())
                }
            }

            tvLanguageModelNotDownloadLink.paint.isUnderlineText = true
            tvLanguageModelNotDownloadLink.setOnClickListener {
                // The download-and-translate action starts only when an internet-capable network
                // is present.
                ensureNetworkOrToast {
                    lifecycleScope.launch { DownloadAndTranslateLaterAction(this@SummaryActivity)() }
                }
            }

            // Both overlays swallow every touch, so the summary list beneath cannot be touched
            // while one is shown.
            languageModelNotDownloadBg.setOnTouchListener { _, _ -> true }
            languageModelDownloadingBg.setOnTouchListener { _, _ -> true }
            // The tag check keeps a second CancelSummaryDialog from opening on a repeated tap.
            btnCancel.setOnClickListener {
                if (supportFragmentManager.findFragmentByTag("CancelSummaryDialog") == null) {
                    CancelSummaryDialog().show(supportFragmentManager, "CancelSummaryDialog")

                    FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_CANCEL)
                        .putString(Fb.Label.RECORD_TYPE, viewModel.currentRecording?.firebaseRecordType())
                        .putString(Fb.Label.DURATION, viewModel.currentRecording?.firebaseDurationStr())
                        .send()
                }
            }

            // A format change alters which style item should be offered, so the menu is refreshed.
            collectLatestOnStarted(viewModel.summaryFormat) {
                updateMenu()
            }
            /**
             * The five flows often change together. debounce(20) folds such a burst into one
             * render, and WhileSubscribed runs the upstream only while the collector below is
             * active.
             */
            // The default StatePack() is the initial value of the combined state until the first
            // debounced emission.
            val statePack =
                SummaryStateFlow(
                    arrayOf(
                        viewModel.ongoingSummaries,
                        viewModel.translateLanguage,
                        viewModel.originalSummary,
                        viewModel.translatedSummary,
                        viewModel.mlKitLanguages
                    )
                )
                    .debounce(20)
                    .stateIn(
                        lifecycleScope,
                        SharingStarted.WhileSubscribed(),
                        StatePack()
                    )

            // Example: translateLanguage "ja", a translated summary with null progress, and "ja"
            // neither downloading nor available. That makes isSummarized and
            // isTranslateDownloadIdle true, so only the not-downloaded banner is shown.
            collectLatestOnStarted(statePack) {
                val (ongoingSummaries, translateLanguage, originalSummary, translatedSummary, mlKitLanguages) = it
                val showTranslation = translateLanguage != null
                val isTranslating = translatedSummary?.progress != null
                // Summarizing means an ongoing job exists for the same recording as the shown
                // original summary; other recordings' jobs do not count.
                val isSummarizing =
                    originalSummary != null && ongoingSummaries.any { ongoing -> ongoing.recordingId == originalSummary.recordingId }
                // Despite the name, this flag is about the translated summary: it is true once
                // that summary exists with no progress left.
                val isSummarized = translatedSummary != null && translatedSummary.progress == null
                val hasSummary = originalSummary != null && originalSummary.progress == null
                val isTranslateDownloading = translateLanguage != null && mlKitLanguages.isLanguageDownloading(translateLanguage)
                val isTranslateDownloadIdle = translateLanguage != null && !mlKitLanguages.isLanguageAvailable(translateLanguage)

                // The selected icon marks that a translation language is active.
                menuTranslate?.setIcon(
                    AppCompatResources.getDrawable(
                        context,
                        if (showTranslation) {
                            R.drawable.translate_icon_selected
                        } else {
                            R.drawable.translate_icon
                        }
                    )
                )
                updateMenu()
                // The downloading banner appears only after the translated text is complete while
                // its model is still downloading.
                languageModelDownloading.visibility =
                    if (!isTranslating && isSummarized && isTranslateDownloading) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                languageModelNotDownload.visibility =
                    if (!isTranslating && isSummarized && !isTranslateDownloading && isTranslateDownloadIdle) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                btnCancel.visibility =
                    if (isSummarizing) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                tvTimeLeft.visibility =
                    if (isSummarizing || isTranslating) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                // Launched in the activity's lifecycleScope rather than the collector's, so
                // collectLatest does not cancel it when the next state arrives.
                context.lifecycleScope.launch { selectTimeLeftAfterDelay(this@SummaryActivity) }

                // The branches are checked in priority order: finished translation, translation in
                // progress, summarizing, finished summary, then nothing. For example, a
                // translation still in progress whose summary is not online gives
                // ON_DEVICE_COMPUTING.
                updateInfoView(
                    when {
                        showTranslation && isSummarized ->
                            if (translatedSummary?.isSummarizedOnline() == true) {
                                InfoType.GENERATIVE_AI_TERMS
                            } else {
                                InfoType.TRANSLATED_BY_GOOGLE
                            }

                        showTranslation && isTranslating ->
                            if (translatedSummary?.isSummarizedOnline() == true) {
                                InfoType.CLOUD_COMPUTING
                            } else {
                                InfoType.ON_DEVICE_COMPUTING
                            }

                        isSummarizing ->
                            if (originalSummary?.isSummarizedOnline() == true) {
                                InfoType.CLOUD_COMPUTING
                            } else {
                                InfoType.ON_DEVICE_COMPUTING
                            }

                        hasSummary -> InfoType.GENERATIVE_AI_TERMS

                        else -> InfoType.NONE
                    }
                )

                // The xor is true only when the widget's visibility must change, so the bounds
                // animation of rvSummary runs only on real toggles.
                if ((binding.translateWidget.root.isVisible).xor(showTranslation)) {
                    TransitionManager.beginDelayedTransition(
                        binding.container as ViewGroup,
                        ChangeBounds().addTarget(binding.rvSummary)
                    )
                    binding.translateWidget.root.isVisible = showTranslation
                }

                // The empty-state text is shown only when there is no original text and no
                // summarizing or translating is running.
                val isSummaryNullOrEmpty = (originalSummary?.text.isNullOrEmpty()) && !isSummarizing && !isTranslating
                binding.rvSummary.isVisible = isSummaryNullOrEmpty.not()
                binding.tvNoSummaryAvailable.isVisible = isSummaryNullOrEmpty

                adapter.isProcessing = isSummarizing || isTranslating
                val originalSegments = originalSummary?.toSummarySegments() ?: listOf()
                val translatedSegments = translatedSummary?.toSummarySegments() ?: listOf()
                adapter.updateSummarySegments(
                    originalSegments = originalSegments,
                    translatedSegments = translatedSegments,
                    showTranslation = showTranslation
                )

                if (isSummarizing || isTranslating) {
                    // The original summary's progress wins over the translated one. A null
                    // remainingMinutes is shown as 0, and negative values are clamped, so -3 also
                    // shows "0".
                    val progress = originalSummary?.progress ?: translatedSummary?.progress
                    tvTimeLeft.text = getString(R.string.expected_processing_time, (progress?.remainingMinutes ?: 0).coerceAtLeast(0).toString())
                }

                // While text is still arriving, the list follows the newest segment of whichever
                // summary is being produced.
                if (isSummarizing) {
                    originalSegments.lastOrNull()?.let { segment ->
                        val index = adapter.findItemIndex(segment.timestamp, translate = false)
                        rvSummary.scrollToPosition(index)
                    }
                } else if (isTranslating) {
                    translatedSegments.lastOrNull()?.let { segment ->
                        val index = adapter.findItemIndex(segment.timestamp, translate = true)
                        rvSummary.scrollToPosition(index)
                    }
                }
            }

            // Collects until the activity is destroyed. The hint is shown when the app locale's
            // language differs from Locale.TAIWAN's "zh" and the transcript's language code is in
            // the documented no-support list, so any Chinese app locale hides it.
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.CREATED) {
                    viewModel.transcript.collectLatest {
                        tvInfoWhenBasicLang.isVisible = run {
                            val currentLocale = AsusResxUtils.getAppCompatLocale(this@SummaryActivity)
                            !currentLocale.language.equals(
                                Locale.TAIWAN.language,
                                ignoreCase = true
                            ) && (MlKitLanguages.getDocumentedNoSupport().contains(it?.language?.let(LanguageCode::from)?.code))
                        }
                    }
                }
            }

            // While any summary job runs, copy, translate and share are dimmed and disabled. Items
            // already disabled are filtered out, so this collector only disables; updateMenu's
            // manageEnabled is what enables them again.
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.CREATED) {
                    viewModel.ongoingSummaries.collectLatest { ongoingSummaries ->
                        val summarizeManagers = ongoingSummaries.asSequence().map { it.recordingId }

                        withContext(Dispatchers.Main) {
                            listOfNotNull(
                                menuCopy?.takeIf { it.isEnabled },
                                menuTranslate?.takeIf { it.isEnabled },
                                menuShare?.takeIf { it.isEnabled }
                            ).forEach { menuItem ->
                                menuItem.isEnabled = summarizeManagers.none()
                                // 0xFF and 0x80 are the same full and half alpha that
                                // manageEnabled uses as 255 and 128.
                                menuItem.icon?.alpha = if (summarizeManagers.none()) {
                                    0xFF
                                } else {
                                    0x80
                                }
                            }
                        }
                    }
                }
            }
        }

        // The record type and duration labels are attached only if the recording has already
        // loaded when onCreate reaches this point.
        FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_SHOWN)
            .run {
                viewModel.recording.value?.let { recording ->
                    putString(Fb.Label.RECORD_TYPE, recording.firebaseRecordType())
                    putString(Fb.Label.DURATION, recording.firebaseDurationStr())
                }
                send()
            }

        // translation part
        run {
            // Reads AppCompatSpinner's private mPopup field by reflection to cap the dropdown
            // height at 412 dp, converted to pixels by density; at density 2.75 that is 1133 px.
            val popupField = AppCompatSpinner::class.java.getDeclaredField("mPopup").apply {
                isAccessible = true
            }
            val popup = popupField.get(binding.translateWidget.targetLangSelector) as ListPopupWindow
            popup.height = (412 * binding.root.resources.displayMetrics.density).toInt()

            // CHINESE_HK is left out. Spinner positions index into this filtered list, so the same
            // list is handed to TranslateLanguageSelectedListener.
            val languages = LanguageCode.entries.filterNot { it == LanguageCode.CHINESE_HK }
            val adapter = ArrayAdapter(
                this,
                R.layout.translate_spinner_item,
                languages.map { it.displayName }
            )
            adapter.setDropDownViewResource(R.layout.translate_spinner_dropdown)
            binding.translateWidget.targetLangSelector.adapter = adapter

            lifecycleScope.launch {
                // The lookup gets at most 1000 ms. A timeout gives null, indexOfFirst then returns
                // -1, and coerceAtLeast(0) selects the first language.
                val originalLanguage = withTimeoutOrNull(1000) {
                    OriginalLanguageLookup(this@SummaryActivity).lookUp()
                }

                binding.translateWidget.targetLangSelector.setSelection(
                    languages.indexOfFirst { it.code == originalLanguage }.coerceAtLeast(0)
                )

                // The listener is attached only after the initial selection and a 100 ms wait, so
                // that initial programmatic selection is applied before any listener is installed.
                delay(100)

                binding.translateWidget.targetLangSelector.onItemSelectedListener = TranslateLanguageSelectedListener(languages, this@SummaryActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Writes the current recording's id, or null when no recording is loaded yet.
        viewModel.currentRecording?.id.let { _foregroundRecordingId.value = it }
    }

    override fun onPause() {
        super.onPause()
        // Clears the flow only if it still holds this screen's id; any other value is left
        // untouched.
        if (_foregroundRecordingId.value == viewModel.currentRecording?.id) {
            _foregroundRecordingId.value = null
        }
    }

    /**
     * Wraps a plain-text SEND intent in a chooser; a failure to start it is only logged, and the
     * method returns true either way.
     */
    private fun shareTextThroughChooser(text: String): Boolean {
        val shareIntent =
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)

        try {
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    getString(R.string.share)
                )
            )
        } catch (e: Exception) {
            AsusLog.e(TAG, "shareTextThroughChooser(): share File fail.", e)
        }
        return true
    }

    /**
     * Only the up button is handled here: it closes the screen, and all other items report false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }

    /**
     * Reads the view model's current values directly rather than a collected state. With no
     * original summary, isNotSummarized keeps share and copy enabled. The detailed-style item
     * appears only in format 2, and the brief one only in format 1 with a finished summary; both
     * need at least one format-1 summary.
     */
    private fun updateMenu() {
        val hasSummary = viewModel.originalSummary.value.let { it != null && it.progress == null }
        val isNotSummarized = viewModel.originalSummary.value == null
        val isProcessing = viewModel.originalSummary.value?.progress != null || viewModel.translatedSummary.value?.progress != null
        val summaryFormat = viewModel.summaryFormat.value
        // format 1: detailed style, format 2: brief style
        val hasDetailedStyle = viewModel.summaries.value.any { it.format == 1 }

        menuShare?.manageEnabled(hasSummary || isNotSummarized)
        menuTranslate?.manageEnabled(!isProcessing)
        menuCopy?.manageEnabled(hasSummary || isNotSummarized)
        menuDetailedStyle?.isVisible = hasDetailedStyle && (hasSummary || isNotSummarized) && summaryFormat == 2
        menuBriefStyle?.isVisible = hasDetailedStyle && hasSummary && summaryFormat == 1
    }

    /**
     * Google attribution shows only the badge; every other type except NONE shows the
     * icon-and-text group, and only the terms type is underlined and clickable.
     */
    private fun updateInfoView(infoType: InfoType) {
        binding.apply {
            ivTranslatedByGoogle.isVisible = (infoType == InfoType.TRANSLATED_BY_GOOGLE)
            groupInfo.isVisible = (infoType != InfoType.NONE) && (infoType != InfoType.TRANSLATED_BY_GOOGLE)
            tvInfo.paint.isUnderlineText = (infoType == InfoType.GENERATIVE_AI_TERMS)
            tvInfo.isClickable = (infoType == InfoType.GENERATIVE_AI_TERMS)

            // NONE and TRANSLATED_BY_GOOGLE leave text and icon unchanged, because groupInfo is
            // hidden for both.
            when (infoType) {
                InfoType.CLOUD_COMPUTING -> tvInfo.setText(R.string.online_ai_service_processing)
                InfoType.ON_DEVICE_COMPUTING -> tvInfo.setText(R.string.offline_ai_service_processing)
                InfoType.GENERATIVE_AI_TERMS -> tvInfo.setText(R.string.generative_ai_terms_of_service)
                else -> {}
            }

            when (infoType) {
                InfoType.CLOUD_COMPUTING -> ivInfo.setImageResource(R.drawable.cloud)
                InfoType.ON_DEVICE_COMPUTING -> ivInfo.setImageResource(R.drawable.on_device)
                InfoType.GENERATIVE_AI_TERMS -> ivInfo.setImageResource(R.drawable.ic_icon_info)
                else -> {}
            }
        }
    }

    /**
     * Set in onCreateMenu and null until the menu exists, so every use goes through a safe call.
     */
    private var menuTranslate: MenuItem? = null
    private var menuBriefStyle: MenuItem? = null
    private var menuDetailedStyle: MenuItem? = null
    private var menuShare: MenuItem? = null
    private var menuCopy: MenuItem? = null
    private var menuSettings: MenuItem? = null

    /**
     * Disabled items are drawn at half alpha (128 of 255) so the state is visible on the icon.
     */
    private fun MenuItem.manageEnabled(enabled: Boolean) {
        isEnabled = enabled
        icon?.alpha = (if (enabled) 255 else 128)
    }

    /**
     * Among summaries of the current format, the choice falls back from the translation language
     * to the transcript language, then "unspecified", then any. Example: format 1 with no
     * translation compares language to null first, then takes the format-1 summary whose language
     * equals the transcript's.
     */
    private fun Collection<Summary>.getCurrentFirst(): Summary? =
        filter { it.format == viewModel.summaryFormat.value }
            .run {
                firstOrNull { it.language == viewModel.translateLanguage.value }
                    ?: firstOrNull { it.language == viewModel.transcript.value?.language }
                    ?: firstOrNull { it.language == "unspecified" }
                    ?: firstOrNull()
            }

    /**
     * Returns silently when the transcript language is unknown. Cloud translation needs no local
     * models, while on-device translation needs both the source and target models; otherwise the
     * download dialog is offered. Analytics fall back to ENGLISH when the code does not map.
     */
    fun showTranslateDialog(lang: String) {
        val originalLanguage = viewModel.transcript.value?.language ?: return
        val requiredLanguages = arrayOf(originalLanguage, lang)
        AiServiceSelectionDialog.showAiServiceDialogIfNeedToTranslate(this) { config ->
            if (config.isOnline()) {
                viewModel.translateToLanguage(lang, true)
                sendTranslateFirebaseEvent(LanguageCode.from(lang) ?: LanguageCode.ENGLISH, true)
            } else if (viewModel.mlKitLanguages.value.isLanguageAvailable(*requiredLanguages)) {
                viewModel.translateToLanguage(lang, false)
                sendTranslateFirebaseEvent(LanguageCode.from(lang) ?: LanguageCode.ENGLISH, false)
            } else {
                showLanguageDownloadDialog { downloadLanguageAndTranslateLater(lang) }
            }
        }
    }

    /**
     * Requests both the source and target models, replaces any earlier waiter, and reacts to every
     * mlKitLanguages emission on the Default dispatcher.
     */
    fun downloadLanguageAndTranslateLater(targetLanguage: String) {
        val originalLanguage = viewModel.transcript.value?.language ?: return
        val requiredLanguages = arrayOf(originalLanguage, targetLanguage)
        viewModel.downloadLanguage(*requiredLanguages)
        summarizeWhenReadyJob?.cancel()
        summarizeWhenReadyJob = lifecycleScope.launch(Dispatchers.Default) {
            // Translate once every required language model is available
            // collectLatest never ends on its own, so the pending task cancels this job once it has
            // run, making the translation run once.
            viewModel.mlKitLanguages.collectLatest { languages ->
                resumePendingTranslation(this@SummaryActivity, languages, requiredLanguages, targetLanguage)
            }
        }
    }

    /**
     * The service is labeled "cloud" or "on-device", and the language by its enum name.
     */
    fun sendTranslateFirebaseEvent(lang: LanguageCode, online: Boolean) {
        FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARY_BOTTOM_SHEET_TRANSLATE)
            .putString(Fb.Label.SERVICE_DESCRIPTION, if (online) "cloud" else "on-device")
            .putString(Fb.Label.LANGUAGE, lang.name)
            .send()
    }

    /**
     * Any error dialog already showing is dismissed before the new one opens, and the dismiss
     * listener forgets the dialog once it closes.
     */
    fun showErrorDialog(title: Int, errorMsg: String) {
        errorDialog?.dismiss()
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(errorMsg)
            .setPositiveButton(R.string.i_got_it) { _, _ -> }
        builder.setOnDismissListener { errorDialog = null }
        errorDialog = builder.show()
    }
}
