/*
 * Drives the recording screen. Clicks on the main, done, cancel, tag and list buttons lead to
 * RecorderViewModel calls or dialogs. The state, progress, tag, waveform and result flows it
 * exposes are collected back into updateUiByState, the timer and the wave view. A recording starts
 * only after the general recording CTA and the essential permissions pass through
 * requestEssentialPermissions, and, with realtime transcribing on, after an AI service and a
 * language are chosen. A launch intent carrying "req_permissions" instead runs a CTA and
 * permission round for another group, then closes the screen.
 */
package com.teltario.soundrecorder.recorder_page

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.teltario.commonresx.AsusResxUtils
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.SoundRecorderService
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.permission.CtaCheck
import com.teltario.soundrecorder.common.permission.PermissionChecker
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.recorder.FolderPathHelper
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.recorder.RecordParams
import com.teltario.soundrecorder.common.recorder.RecorderErrorCode
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.recorder.RecordingResult
import com.teltario.soundrecorder.common.recorder.StorageType
import com.teltario.soundrecorder.common.ui.AiServiceSelectionDialog
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.RemainingStorageUtils
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.collectOnStarted
import com.teltario.soundrecorder.common.utils.getAudioUri
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.ActivityRecorderBinding
import com.teltario.soundrecorder.list_page.ListActivity
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.settings_page.SettingsActivity
import com.teltario.soundrecorder.transcription.LanguageSelectDialog
import com.teltario.soundrecorder.transcription.TranscriptStreamViewModel
import com.teltario.soundrecorder.voip.VoipInfo
import com.teltario.soundrecorder.voip.settings.VoipApp
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Main recording screen, the launcher. RecorderViewModel binds it to SoundRecorderService; it
 * mirrors the recorder state from StateRepository in its buttons, timer and waveform, shows the
 * tags and the live transcript in two tabs, and gates recording behind the CTA dialog and runtime
 * permissions.
 */
class RecorderActivity : AppCompatActivity(), View.OnClickListener, PermissionChecker, CtaCheck {
    /**
     * Holds this activity; both requestExtraPermissions and requestEssentialPermissions send their
     * runtime permission requests through it.
     */
    override val permissionManager: PermissionManager = PermissionManager(this)
    /**
     * Posts the delayed dialog shows from onResume on the main thread; onDestroy drops anything
     * still pending.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Read both by the collectors in onCreate and, through recordingState.value, by every click
     * handler and every UI decision on this screen.
     */
    internal val recorderViewModel by ViewModelLazy(RecorderViewModel::class, ViewModelStoreProducer(this), DefaultFactoryProducer(this), CreationExtrasProducer(null, this))
    private val transcriptStreamViewModel by ViewModelLazy(TranscriptStreamViewModel::class, ViewModelStoreProducer2(this), DefaultFactoryProducer2(this), CreationExtrasProducer2(null, this))
    /**
     * Assigned in onCreate before initViews; the lazy view fields below read it on first use, so
     * none of them may be touched before it is set.
     */
    internal lateinit var binding: ActivityRecorderBinding

    /**
     * The one dialog slot shared by the cancel and resume dialogs: showing or hiding either first
     * dismisses whatever sits here, so at most one of them is open.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * elapsedRealtime of the last accepted click; onClick drops any click that comes within 500 ms
     * of it.
     */
    private var lastClickTime: Long = 0
    /**
     * Screen-dim lock kept across updateWakeLock calls; it is created on first need and then
     * reused.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set once the general recording permissions were granted through the manager in this activity
     * instance; until then requestEssentialPermissions always goes through the permission manager,
     * even when the permissions are already held.
     */
    private var permissionsAsked = false
    /**
     * True between a stop from the done or main button and the next result; onFinish opens the
     * list only for a saved recording stopped this way, and both onFinish and onError clear it.
     */
    private var stopRecordByClick: Boolean = false
    /**
     * Null until onCreateOptionsMenu runs; recording hides it, idle shows it, and the paused state
     * leaves it as it was.
     */
    private var settingsMenu: MenuItem? = null

    /**
     * Groups shown or hidden together per state: cancel and done while paused, tag while recording
     * outside a call, and none of them while idle.
     */
    private val cancelGroup by lazy { binding.recorderCancelGroup }
    private val tagGroup by lazy { binding.recorderTagGroup }
    private val doneGroup by lazy { binding.recorderDoneGroup }
    private val mainText by lazy { binding.recorderMainText }
    private val mainBtn by lazy { binding.recorderMainBtn }
    private val listBtn by lazy { binding.imgChooseBtnList }
    private val errorTextView by lazy { binding.stateMessage }
    private val timerView by lazy { binding.timerView }
    internal val waveView by lazy { binding.waveMainView }
    /**
     * Fades the timer from full to 10% opacity over 700 ms and back, without end; it runs only in
     * the paused state.
     */
    private var flickerAnimation: Animation = AlphaAnimation(1f, 0.1f).apply {
        duration = 700
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }

    /**
     * When true, createRecordParam builds parameters for a VoIP call with a fixed caller;
     * otherwise it builds plain parameters.
     */
    private var testVoipRecord = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Themes are applied before the layout is inflated, so the inflated views pick up the
        // chosen styles.
        ThemeUtils.applyThemes(this, false, R.style.StatusBarColorStyle, R.style.NoActionBar)
        AsusResxUtils.setNavigationBar(this)
        binding = ActivityRecorderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Utils.updateStatusBarVisibility(this)
        initViews()
        // Registered here and unregistered in onDestroy, so screen off closes the dialogs for the
        // whole life of the activity.
        detectScreenOff(true)

        // The view model binds the service; the screen follows the recorder through the
        // StateRepository flows it exposes.
        collectOnStarted(recorderViewModel.recordingState) { state ->
            updateWakeLock(false)
            // Each state change first refreshes the screen wake lock and then redraws from
            // recordingState.value, not from the emitted value.
            updateUiByState()
        }
        collectLatestOnStarted(recorderViewModel.progressMillis) {
            // The wave view takes the progress as an Int of milliseconds.
            waveView.progressMillis = it.toInt()
        }
        collectLatestOnStarted(recorderViewModel.progressSec) {
            // Progress arrives in whole seconds and is scaled to milliseconds for the timer: 75
            // shows as 00:01:15.
            updateTimerTextView(it * 1000L)
        }
        collectLatestOnStarted(recorderViewModel.tags) { tags ->
            AsusLog.v(TAG, "recordingTags.observe(): tags = [$tags]")
            // The wave view draws the tags along its timeline.
            waveView.tags = tags
        }
        // Only the last 50 bins are drawn: from a list of 120 bins, indexes 70 to 119 are passed
        // on.
        collectLatestOnStarted(recorderViewModel.waveBins) { bins ->
            waveView.waveBins = bins.takeLast(50)
        }
        // Null results are skipped; any other result goes to onRecordingResult.
        collectOnStarted(recorderViewModel.recordingResult) { result ->
            result?.let { onRecordingResult(it) }
        }
        // Kept outside the collector so that the badge flag and the last sentence count persist
        // across emissions and are shared with the page callback below, which clears the flag.
        val transcriptionBadgeNotified = Ref.BooleanRef()
        val sentencesSize = Ref.IntRef()
        collectLatestOnStarted(transcriptStreamViewModel.sentences) {
            updateTranscriptionBadge(it, transcriptionBadgeNotified, sentencesSize)
        }
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The chosen tab is stored, so initViews reopens it the next time the screen is
                // built.
                getSetting(Settings.RecorderTab).put(position)
                // The badge stays until the transcript tab is shown.
                if (position == 1) {
                    binding.tlTranscription.getTabAt(1)?.removeBadge()
                    transcriptionBadgeNotified.element = false
                }
            }
        })

        // Allowing this CTA also marks general recording and the player as allowed and calls
        // initAnalytics again.
        if (!requestExtraPermissions()) {
            // if there is no extra permissions to be requested, ask the data collection CTA without requesting permissions
            showCtaDialog(Cta.DATA_COLLECTION_AND_GENERAL_RECORDING, false) { allow ->
                AsusLog.d(TAG, "onRequestPermissionFinish(DATA_COLLECTION_AND_GENERAL_RECORDING): allow = [$allow]")
                if (allow) {
                    Cta.GENERAL_RECORDING.setAllow(this)
                    Cta.PLAYER.setAllow(this)
                    FirebaseAnalyticManager.initAnalytics(this)
                }
            }
        }
    }

    /**
     * Checks if any extra permissions should be requested, and requests them if true.
     * @return `true` if there are extra permissions that should be requested, `false` otherwise
     */
    private fun requestExtraPermissions(): Boolean {
        // An intent without the extra returns false at once. Any unknown value falls back to the
        // general recording CTA and permission group.
        val requestPermissions = intent.getStringExtra("req_permissions") ?: return false
        AsusLog.i(TAG, "requestExtraPermissions(): $requestPermissions")
        val (cta, groupType) = when (requestPermissions) {
            PermissionGroup.PHONE_RECORDING.name -> Pair(Cta.PHONE_RECORDING, PermissionGroup.PHONE_RECORDING)
            PermissionGroup.VOIP_RECORDING.name -> Pair(Cta.VOIP_RECORDING, PermissionGroup.VOIP_RECORDING)
            else -> Pair(Cta.GENERAL_RECORDING, PermissionGroup.GENERAL_RECORDING)
        }

        // This path ends the activity in both cases. A denied CTA is reset to unset and the screen
        // finishes; an allowed one allows the player, asks for the group's permissions and
        // finishes in the permission callback, whatever its result.
        showCtaDialog(cta, true) { allow ->
            if (!allow) {
                cta.reset(this)
                finish()
                return@showCtaDialog
            }
            Cta.PLAYER.setAllow(this)
            permissionManager.requestPermissionIfNeeded(groupType) { result ->
                AsusLog.d(TAG, "onRequestPermissionFinish($groupType): result = [$result]")
                finish()
            }
        }
        return true
    }

    /**
     * Shows the general recording CTA, requests the essential recording permissions if needed,
     * and runs [runnable] once they are granted.
     */
    private fun requestEssentialPermissions(runnable: Runnable) {
        AsusLog.d(TAG, "requestEssentialPermissions()")
        // A denial resets the CTA to unset, so it is asked again on the next tap, and the runnable
        // is not run.
        showCtaDialog(Cta.GENERAL_RECORDING, true) { allow ->
            if (!allow) {
                Cta.GENERAL_RECORDING.reset(this)
                return@showCtaDialog
            }
            Cta.PLAYER.setAllow(this)
            // The fast path needs both an earlier grant in this instance and the essential
            // permissions still being held; otherwise the manager is asked again.
            if (permissionsAsked &&
                PermissionManager.hasEssentialPermissions(this, PermissionGroup.GENERAL_RECORDING)) {
                runnable.run()
                return@showCtaDialog
            }
            val groupType = PermissionGroup.GENERAL_RECORDING // basic recording
            permissionManager.requestPermissionIfNeeded(groupType) { result ->
                AsusLog.d(TAG, "onRequestPermissionFinish(GENERAL_RECORDING): result = [$result]")
                // Returning here drops the runnable when an essential permission of the group was
                // refused; for this group that is RECORD_AUDIO.
                if (!PermissionManager.hasEssentialPermissions(this, groupType)) {
                    return@requestPermissionIfNeeded
                }
                // The phone state listener is activated only when READ_PHONE_STATE was granted in
                // this round, since that permission is optional for this group.
                if (result[Manifest.permission.READ_PHONE_STATE] == true) recorderViewModel.activatePhoneStateListener()
                permissionsAsked = true
                runnable.run()
            }
        }
    }

    /**
     * setIntent is needed because requestExtraPermissions, isMaxRecordingTime and onResume read
     * the activity's intent, which would otherwise stay the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AsusLog.d(TAG, "onNewIntent")
        setIntent(intent)
        requestExtraPermissions()
    }

    /**
     * Every item, whatever its id, opens the settings screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, SettingsActivity::class.java))
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_sound_recorder, menu)
        settingsMenu = menu.findItem(R.id.menu_setting)
        return true
    }

    /**
     * Takes no state argument and reads recordingState.value, so onResume, onFinish and onError
     * can call it as well as the state collector.
     */
    fun updateUiByState() {
        AsusLog.d(TAG, "updateUiByState()")

        val state = recorderViewModel.recordingState.value
        AsusLog.d(TAG, "updateUiByState(): state = $state")

        waveView.isRunning = state is RecorderState.Recording
        hideErrorMessage()
        // Dialogs are closed once the state no longer fits them: the cancel dialog outside
        // recording and paused, and the resume dialog outside paused.
        if (state !is RecorderState.Recording && state !is RecorderState.Paused) showCancelRecordDialog(false)
        if (state !is RecorderState.Paused) showResumeRecordDialog(false)

        when (state) {
            is RecorderState.Recording -> setStateRecording()
            is RecorderState.Paused -> setStatePaused()
            else -> setStateIdle()
        }
    }

    /**
     * Paused shows the mic as the record button (a tap resumes), offers cancel and done, and makes
     * the timer flicker.
     */
    private fun setStatePaused() {
        mainBtn.setImageResource(R.drawable.svg_asus_soundrecorder_ic_mainpage_mic_2)
        mainBtn.setBackgroundResource(R.drawable.mainpage_record_center_circle_ripple)
        mainText.setText(R.string.btn_record)
        listBtn.visibility = View.GONE
        cancelGroup.visibility = View.VISIBLE
        doneGroup.visibility = View.VISIBLE
        tagGroup.visibility = View.GONE
        startFlickerAnimation()
    }

    /**
     * A phone or VoIP call recording is not paused from here. The main button becomes done and
     * stops it, and no tag, cancel or done group is offered.
     */
    private fun setStateRecording() {
        settingsMenu?.isVisible = false
        if (isCallRecording()) {
            mainBtn.setImageResource(R.drawable.svg_asus_soundrecorder_ic_mainpage_done_2)
            mainBtn.setBackgroundResource(R.drawable.mainpage_record_center_circle_ripple)
            mainText.setText(R.string.btn_done)
            listBtn.visibility = View.GONE
            cancelGroup.visibility = View.GONE
            doneGroup.visibility = View.GONE
            tagGroup.visibility = View.GONE
            stopFlickerAnimation()
        } else {
            mainBtn.setImageResource(R.drawable.svg_asus_soundrecorder_ic_mainpage_pause_2)
            mainBtn.setBackgroundResource(R.drawable.mainpage_record_center_circle_ripple)
            mainText.setText(R.string.btn_pause)
            listBtn.visibility = View.GONE
            tagGroup.visibility = View.VISIBLE
            cancelGroup.visibility = View.GONE
            doneGroup.visibility = View.GONE
            stopFlickerAnimation()
        }
    }

    private fun setStateIdle() {
        // Both messages use the same text view. When the disk is full and the maximum was also
        // reached, the maximum-time message set below replaces the storage one.
        if (checkStorageUnavailable()) {
            showErrorMessage(getString(R.string.storage_is_full))
        }

        // When the max-recording extra is set, the timer shows the limit instead of zero.
        if (isMaxRecordingTime()) {
            showErrorMessageWithMaxRecordingTime()
        } else {
            updateTimerTextView(0L)
        }
        settingsMenu?.isVisible = true
        mainBtn.setImageResource(R.drawable.svg_asus_soundrecorder_ic_mainpage_mic)
        mainBtn.setBackgroundResource(R.drawable.mainpage_record_center_circle_filled_ripple)
        mainText.setText(R.string.btn_record)
        listBtn.visibility = View.VISIBLE
        tagGroup.visibility = View.GONE
        cancelGroup.visibility = View.GONE
        doneGroup.visibility = View.GONE
        resetWaveView()
        stopFlickerAnimation()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        binding.toolbar.let {
            it.setTitle(R.string.app_name)
            it.setBackgroundColor(getColor(R.color.actionbar_color))
            setSupportActionBar(it)
        }
        binding.recorderTagBtn.setOnClickListener(this)
        binding.recorderCancelBtn.setOnClickListener(this)
        binding.recorderDoneBtn.setOnClickListener(this)
        mainBtn.setOnClickListener(this)
        // The touch listener only plays the press and release scale animations; it returns false,
        // so the click listener still receives the click.
        mainBtn.setOnTouchListener(View.OnTouchListener { v, event ->
            val action: Int = event.action
            when (action) {
                MotionEvent.ACTION_DOWN -> v.animate(R.anim.scale_animation_press_btn)
                MotionEvent.ACTION_UP -> v.animate(R.anim.scale_animation_release_btn)
            }
            return@OnTouchListener false
        })
        listBtn.setOnClickListener(this)

        // Tab 0 lists the tags (RecorderTagFragment removes them), tab 1 streams the transcript.
        binding.pager.adapter = RecorderPagerAdapter(this)
        TabLayoutMediator(binding.tlTranscription, binding.pager) { tab, position ->
            tab.setText(if (position == 0) R.string.tab_tags else R.string.tab_transcription)
        }.attach()
        // Restores the tab last stored by onPageSelected, without the scroll animation.
        binding.pager.setCurrentItem(getSetting(Settings.RecorderTab).get(), false)
    }

    private fun updateWakeLock(release: Boolean) {
        // The lock is wanted only when keep-screen-on is set, the recorder is recording and the
        // caller is not releasing; in any other case, paused for one, it is released.
        val isRecording = getSetting(Settings.KeepScreenOn).get() &&
                recorderViewModel.recordingState.value is RecorderState.Recording && !release
        if (isRecording) {
            wakeLock = (wakeLock ?: (getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsusSoundRecorder:$TAG"))
                ?.also {
                    // Acquired only when not already held, so repeated state emissions during one
                    // recording acquire it once; the timeout is 3600 * 6 * 1000 = 21,600,000 ms.
                    if (!it.isHeld) it.acquire((3600 * 6 * 1000).toLong()) // released automatically after 6 hours
                }
        } else {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
    }

    /**
     * Undoes what onCreate and onResume set up: show-when-locked, pending posts, the wake lock,
     * the flicker, both dialogs and the screen-off receiver.
     */
    override fun onDestroy() {
        AsusLog.d(TAG, "onDestroy")
        super.onDestroy()
        setShowWhenLocked(false)
        uiHandler.removeCallbacksAndMessages(null)
        updateWakeLock(true)
        stopFlickerAnimation()
        showCancelRecordDialog(false)
        showResumeRecordDialog(false)
        detectScreenOff(false)
    }

    override fun onPause() {
        AsusLog.d(TAG, "onPause")
        // The screen lock is released whenever the activity pauses; onResume takes it again if the
        // recorder is still recording.
        updateWakeLock(true)
        super.onPause()
    }

    override fun onResume() {
        AsusLog.d(TAG, "onResume")
        super.onResume()
        // The wave view is restarted before the redraw, and updateUiByState then sets it again
        // from the same state.
        if (recorderViewModel.recordingState.value is RecorderState.Recording) waveView.isRunning = true
        updateWakeLock(false)
        updateUiByState()
        // A service-sent action opens its dialog once. The action is cleared, so a later resume
        // does not reopen it. The activity may show over the lock screen, and the dialog is posted
        // 200 ms later; its dismiss listener turns show-when-locked off again.
        when (intent?.action) {
            ACTION_SHOW_CANCEL_DIALOG -> {
                intent.action = ""
                setShowWhenLocked(true)
                uiHandler.postDelayed({ showCancelRecordDialog(true) }, 200)
            }
            ACTION_SHOW_RESUME_DIALOG -> {
                intent.action = ""
                setShowWhenLocked(true)
                uiHandler.postDelayed({ showResumeRecordDialog(true) }, 200)
            }
        }
    }

    /**
     * Opening the list clears the maximum-time flag and the message, so the next idle redraw shows
     * a zero timer.
     */
    private fun doOpenRecordList() {
        clearMaxRecordingTime()
        hideErrorMessage()
        resetWaveView()
        startActivity(Intent(this, ListActivity::class.java))
    }

    private fun stopAudioPlayback() {
        // Asks outside music players to pause through the music service command broadcast.
        sendBroadcast(Intent("com.android.music.musicservicecommand").putExtra("command", "pause"))
    }

    private fun resetWaveView() {
        waveView.tags = emptyList()
        waveView.waveBins = emptyList()
        waveView.isRunning = false
        waveView.progressMillis = 0
    }

    /**
     * With realtime transcribing on, the AI service and the language are chosen first
     * (RecordWithLanguage then starts the recording); otherwise the recording starts at once.
     */
    private fun doRecord() {
        if (getSetting(Settings.RealtimeTranscribing).get()) {
            with(AiServiceSelectionDialog) {
                // The callback receives the chosen AI service config and goes on to the language
                // choice.
                showAiServiceDialogIfNeedToTranscribe(false) { config ->
                    LanguageSelectDialog.show(this@RecorderActivity, RecordWithLanguage(this@RecorderActivity, config))
                }
            }
        } else {
            doRecordRecord(this, createRecordParam())
        }
    }

    private fun doStopRecord() {
        // The flag is set before stopping, so onFinish, reached later through the recordingResult
        // flow, can tell this stop from others.
        stopRecordByClick = true
        recorderViewModel.stopRecording()
        resetWaveView()
    }

    /**
     * False while idle, when there are no record params.
     */
    private fun isCallRecording(): Boolean =
        recorderViewModel.recordingState.value.recordParams?.let { it.isPhoneCall || it.isVoipCall } == true

    /**
     * A preferred microSD card that is no longer present is checked as internal storage instead.
     */
    private fun checkStorageUnavailable(): Boolean {
        var storageType = StorageType.getPreferenceType(this)
        return if (!RemainingStorageUtils.isDiskSpaceAvailable(this,
                if (storageType == StorageType.REMOVABLE_MICRO_SD && !FolderPathHelper.isExistMicroSD(this))
                    StorageType.INTERNAL else storageType)) {
            true
        } else false
    }

    override fun onClick(v: View) {
        // The entry name is used only in the log.
        val viewName = resources.getResourceEntryName(v.id)
        if (!v.isEnabled) {
            AsusLog.i(TAG, "onClick(): Button $viewName is not enable.")
            return
        }

        // With a last click at 10,000 ms elapsed, a click at 10,400 ms is dropped, while one at
        // 10,500 ms is taken and becomes the new reference.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            AsusLog.i(TAG, "onClick(): Interval < 500ms, discard this event: $viewName.")
            return
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
        }

        AsusLog.d(TAG, "onClick(): +++ $viewName +++")
        when (v.id) {
            R.id.img_choose_btn_list -> {
                doOpenRecordList()
            }
            R.id.recorder_cancel_btn -> {
                showCancelRecordDialog(true)
            }
            R.id.recorder_done_btn -> doStopRecord()
            R.id.recorder_main_btn -> {
                // By state, the main button pauses a recording or stops a call recording, resumes
                // a paused one, and when idle asks for CTA and permissions before doRecord; any
                // other state is ignored.
                when (recorderViewModel.recordingState.value) {
                    is RecorderState.Recording -> {
                        if (isCallRecording()) {
                            doStopRecord()
                        } else {
                            recorderViewModel.pauseRecording()
                        }
                    }
                    is RecorderState.Paused -> {
                        recorderViewModel.resumeRecording()
                        FirebaseAnalyticManager.createEvent(Fb.Event.RECORDING_RESUME).send()
                    }
                    RecorderState.Idle -> {
                        requestEssentialPermissions(Runnable { doRecord() })
                    }
                    else -> {}
                }
            }
            R.id.recorder_tag_btn -> {
                // The tag goes at the current progress. A false return shows the invalid-position
                // toast. RecorderTagFragment scrolls its list to the new tag.
                if (recorderViewModel.addTag()) {
                    FirebaseAnalyticManager.createEvent(Fb.Event.RECORDING_TAG_ADD).send()
                } else {
                    toast(R.string.invalid_tag_position_toast)
                }
            }
        }
        AsusLog.d(TAG, "onClick(): --- $viewName ---")
    }

    private fun showErrorMessage(message: String) {
        errorTextView.text = message
        errorTextView.visibility = View.VISIBLE
    }

    private fun hideErrorMessage() {
        errorTextView.visibility = View.GONE
    }

    private fun showErrorMessageWithMaxRecordingTime() {
        // The value is read as hours, so "2" shows a timer of 2 * 60 * 60 * 1000 = 7,200,000 ms.
        val maxRecordTime = getSetting(Settings.MaxRecordingTime).get()
        // The hour count fills in the max_time_limit text.
        val maxTimeTip = getString(R.string.max_time_limit, maxRecordTime)
        showErrorMessage(maxTimeTip)
        updateTimerTextView(maxRecordTime.toLong() * 60 * 60 * 1000)
    }

    private fun isMaxRecordingTime(): Boolean {
        // True only while the intent carries the service's max-recording extra as true;
        // clearMaxRecordingTime removes it.
        return intent?.getBooleanExtra(SoundRecorderService.KEY_MAX_RECORDING_REACH, false) == true
    }

    private fun clearMaxRecordingTime() {
        intent?.removeExtra(SoundRecorderService.KEY_MAX_RECORDING_REACH)
    }

    private fun startFlickerAnimation() {
        // The animation is reset before it starts, so each pause begins at full opacity.
        timerView.animation = flickerAnimation
        timerView.animation?.reset()
        timerView.animation?.start()
    }

    private fun stopFlickerAnimation() {
        timerView.clearAnimation()
    }

    internal fun updateTimerTextView(durationMillis: Long) {
        // The leading zero fields keep the default colour and the rest, from pos to the end, is
        // coloured. 00:01:15 starts with 00: but not with 00:00:, so pos is 3 and 01:15 is
        // coloured; 00:00:00 gives pos 8, an empty span.
        val timeString = Utils.formatDuration(durationMillis)
        val pos = when {
            timeString.startsWith("00:00:00") -> 8
            timeString.startsWith("00:00:") -> 6
            timeString.startsWith("00:") -> 3
            else -> 0
        }
        val spannable = SpannableString(timeString).apply {
            setSpan(ForegroundColorSpan(getColor(R.color.colorPrimary)), pos, length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        timerView.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    private fun showCancelRecordDialog(show: Boolean) {
        AsusLog.d(TAG, "showCancelRecordDialog: $show")
        // The dismiss listener below clears the slot only when the dismissed dialog is still the
        // current one, so dismissing an old dialog here never drops the newer one stored after it.
        alertDialog?.dismiss()
        if (show) {
            alertDialog = AlertDialog.Builder(this).setTitle(R.string.cancelrecordingtitle)
                .setMessage(R.string.cancelrecording).setCancelable(true)
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    recorderViewModel.cancelRecording()
                    // OK cancels the recording and clears the wave view; the negative button only
                    // closes the dialog.
                    resetWaveView()
                }
                .setNegativeButton(R.string.deletecancel, null)
                .setOnDismissListener { d ->
                    if (alertDialog == d) {
                        setShowWhenLocked(false)
                        alertDialog = null
                    }
                }
                .show()
        }
    }

    private fun showResumeRecordDialog(show: Boolean) {
        AsusLog.d(TAG, "showResumeRecordDialog: $show")
        alertDialog?.dismiss()
        if (show) {
            // The negative button here stops the recording rather than only closing, while OK
            // resumes it.
            alertDialog = AlertDialog.Builder(this).setTitle(R.string.resumerecordingtitle)
                .setMessage(R.string.callresumerecording).setCancelable(true)
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    recorderViewModel.resumeRecording()
                }
                .setNegativeButton(R.string.deletecancel) { _, _ ->
                    recorderViewModel.stopRecording()
                }
                .setOnDismissListener { d ->
                    if (alertDialog == d) {
                        setShowWhenLocked(false)
                        alertDialog = null
                    }
                }
                .show()
        }
    }

    private fun detectScreenOff(enable: Boolean) {
        AsusLog.d(TAG, "detectScreenOff: $enable")
        if (enable) {
            // Registered for screen off only; onDestroy unregisters it, and a failed unregister is
            // only logged.
            registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        } else {
            try {
                unregisterReceiver(screenOffReceiver)
            } catch (e: Exception) {
                AsusLog.e(TAG, "unregister mScreenOffReceiver fail", e)
            }
        }
    }

    internal fun createRecordParam(): RecordParams {
        return if (testVoipRecord)
            RecordParams().voipCall(VoipInfo(VoipApp.WhatsApp, "testcaller"))
        else
            RecordParams()
    }

    /**
     * Themed with the resx style, it keeps the screen on while shown and cannot be cancelled by
     * the user, so whoever shows it must dismiss it.
     */
    internal fun createDeleteProgressDialog(): ProgressDialog {
        val themeStyle = AsusResxUtils.getAsusResxThemeStyle(this)
        val wrapper = ContextThemeWrapper(this, themeStyle)
        return ProgressDialog(wrapper).apply {
            setMessage(resources.getString(R.string.delete_progress))
            setIndeterminate(true)
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setCancelable(false)
        }
    }

    /**
     * A saved or cancelled recording finishes as before; an error shows the error dialog.
     */
    private fun onRecordingResult(result: RecordingResult) {
        // Only an error result carries an error code; a saved or cancelled result goes to onFinish
        // with its params.
        if (result is RecordingResult.Error) {
            onError(result.params, result.errorCode)
        } else {
            onFinish(result.recordParams, result)
        }
    }

    private fun onFinish(params: RecordParams, result: RecordingResult) {
            updateWakeLock(false)
            updateUiByState()
            val saved = result as? RecordingResult.Saved
            // A RECORD_SOUND_ACTION caller gets the saved file's URI with read permission, or a
            // cancel, and the screen closes. Otherwise a saved recording stopped by the user opens
            // the list, in the call folder for phone or VoIP recordings.
            if (intent?.action == MediaStore.Audio.Media.RECORD_SOUND_ACTION) {
                when {
                    saved != null -> {
                        setResult(RESULT_OK, Intent().apply {
                            this.data = File(saved.recording.path).getAudioUri()
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        })
                    }
                    else -> setResult(RESULT_CANCELED)
                }
                finish()
            } else {
                if (stopRecordByClick && saved != null) {
                    val intent = Intent(this@RecorderActivity, ListActivity::class.java)
                    if (params.isPhoneCall || params.isVoipCall) {
                        intent.putExtra(ListActivity.FOLDER, RecordFolder.CALL.folderName)
                    }
                    startActivity(intent)
                }
            }
            stopRecordByClick = false
    }

    private fun onError(params: RecordParams?, error: RecorderErrorCode) {
            AsusLog.d(TAG, "onError(): $error")
            updateWakeLock(false)
            updateUiByState()
            stopRecordByClick = false
            // Back and outside taps cannot close this dialog, only OK can. SD card and full
            // storage errors get their own text; every other code gets the internal error text.
            AlertDialog.Builder(this@RecorderActivity)
                .setTitle(R.string.app_name)
                .setMessage(when (error) {
                    RecorderErrorCode.SDCARD_ACCESS_ERROR -> R.string.error_sdcard_access
                    RecorderErrorCode.STORAGE_FULL_ERROR -> R.string.storage_is_full
                    else -> R.string.error_app_internal
                })
                .setPositiveButton(R.string.button_ok, null)
                .setCancelable(false)
                .show()
    }

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AsusLog.d(TAG, "SCREEN OFF")
            // Screen off closes both the cancel and the resume dialog.
            showCancelRecordDialog(false)
            showResumeRecordDialog(false)
        }
    }

    companion object {
        private const val ACTION_SHOW_CANCEL_DIALOG = SoundRecorderService.ACTION_SHOW_CANCEL_DIALOG
        private const val ACTION_SHOW_RESUME_DIALOG = SoundRecorderService.ACTION_SHOW_RESUME_DIALOG
        private const val TAG = "RecorderActivity"

        /**
         * Starts a recording with [params]. Storage is checked before anything is stopped, so a
         * full disk leaves playback untouched; the service stops the in-app player.
         */
        @JvmStatic
        fun doRecordRecord(activity: RecorderActivity, params: RecordParams) = with(activity) {
            if (checkStorageUnavailable()) {
                showErrorMessage(getString(R.string.storage_is_full))
                return@with
            }

            // Outside players are asked to pause before the recorder starts.
            clearMaxRecordingTime()
            hideErrorMessage()
            stopAudioPlayback()

            // The recording starts only after the max-time flag, the message and outside playback
            // are cleared; the screen then follows the state flow.
            recorderViewModel.startRecording(params)
        }

        @JvmStatic
        fun View.animate(animationId: Int) {
            startAnimation(AnimationUtils.loadAnimation(context, animationId))
        }
    }
}
