/*
 * Shows one recording in a full-screen player. onCreate works out a recording id, loads that
 * recording before going on, and turns the stored row into a StateFlow that follows later changes
 * to it. The player, transcript and summary view models are bound to the same id. Flows that
 * combine player state, progress and transcript sentences then drive the play button, the seek
 * bar, the time label and sentence highlighting. A seek-bar drag stores a pending position under
 * this screen's TAG and commits it with seekTo when the drag ends. The selected tab is saved in a
 * setting and copied back into both the pager and the tab layout. Intent extras, handled in
 * onResume and onNewIntent, open the transcript tab, the summary screen or a cancel dialog, and
 * each extra is removed once it has been used.
 */
package com.teltario.soundrecorder.player_page

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.teltario.commonresx.AsusResxUtils
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.ui.ShareBottomSheet
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.collectOnStarted
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.common.utils.paddingSystemBarInset
import com.teltario.soundrecorder.common.utils.queryFilePath
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.ActivityPlayerBinding
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.SettingsProvider
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.settings_page.SettingsActivity
import com.teltario.soundrecorder.summary.SummaryActivity
import com.teltario.soundrecorder.summary.SummaryViewModel
import com.teltario.soundrecorder.transcription.TranscriptFileViewModel
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted.Companion.WhileSubscribed
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlin.jvm.internal.Ref

/**
 * The launching intent must carry a recording id, or a data URI or path that matches a stored
 * recording, or there must be a last played item. Otherwise onCreate finishes the activity before
 * any view or flow is set up.
 */
class PlayerActivity : AppCompatActivity() {
    lateinit var binding: ActivityPlayerBinding

    /**
     * Each view model is resolved lazily through ViewModelLazy, using store, factory and
     * creation-extras providers built around this activity. The first access fetches or creates
     * the instance.
     */
    private val playerViewModel: PlayerViewModel by ViewModelLazy(PlayerViewModel::class,
        PlayerActivityViewModelStore5(this), PlayerActivityViewModelFactory4(this), PlayerActivityViewModelExtras3(null, this))
    internal val transcriptViewModel: TranscriptFileViewModel by ViewModelLazy(TranscriptFileViewModel::class,
        PlayerActivityViewModelStore8(this), PlayerActivityViewModelFactory7(this), PlayerActivityViewModelExtras6(null, this))
    private val summaryViewModel: SummaryViewModel by ViewModelLazy(SummaryViewModel::class,
        ViewModelStoreProvider(this), DefaultFactoryProvider(this), PlayerActivityViewModelExtras9(null, this))
    /**
     * Holds the saved tab index that the pager, the tab layout and handleIntent all write to. The
     * tabIndexSetting collector near the end of onCreate copies each write back into both views.
     */
    private val tabIndexSetting: SettingsProvider<Int> by lazy { getSetting(Settings.PlayerTab) }

    private var isDisableAnimation = false

    /**
     * Shared state naming the recording now on screen. onResume sets it, and onPause clears it
     * only while it still holds this recording, so a value set by a newer screen is kept.
     */
    private val foregroundRecordingId = StateRepository.getMutableStateFlow(States.ForegroundRecordingId)

    /**
     * Assigned in onCreate only after the first recording loads. The early-return paths call
     * finish inside onCreate, and the platform then skips onResume and onPause, so those callbacks
     * never read this property unset.
     */
    private lateinit var recordingFlow: StateFlow<Recording>
    /**
     * Gives the latest non-null row from the repository, or the recording loaded at startup until
     * the query emits.
     */
    private val currentRecording: Recording
        get() = recordingFlow.value


    /**
     * The touch listener on ivPlay returns false and never calls performClick itself; the
     * annotation silences the accessibility lint warning about that.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before the layout is inflated so the inflated views pick up its
        // styles.
        ThemeUtils.applyThemes(this, false, R.style.StatusBarColorStyle, R.style.NoActionBar)
        AsusResxUtils.setNavigationBar(this)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Registered as lifecycle observers so both view models receive this activity's lifecycle
        // events.
        lifecycle.addObserver(summaryViewModel)
        lifecycle.addObserver(transcriptViewModel)

        paddingSystemBarInset(binding.toolbar)
        paddingNavigationBarInset(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            val colorDrawable = ColorDrawable(getColor(R.color.actionbar_color))
            setBackgroundDrawable(colorDrawable)
        }

        // Becomes true only when the id came from another app's intent; playback then starts on
        // its own at the end of onCreate.
        var isAutoPlay = false
        // Tries three sources in order: a non-negative EXTRA_RECORDING_ID, then the id of the last
        // played item, then a recording found from the intent's file path. The default of -1 for a
        // missing extra fails takeIf. For example, an intent with no extra while item 7 was last
        // played opens recording 7.
        val recordingId: Long = (intent.getLongExtra(EXTRA_RECORDING_ID, -1))
            .takeIf { it >= 0 }
            ?: playerViewModel.lastPlayedItem.value?.id
            ?: run {
                // sent from a 3rd party app
                runBlocking {
                    // runBlocking waits on the main thread for the suspend path lookup, because
                    // the id is needed before anything else can be built.
                    getRecordingSentFrom3rdParty(intent)?.also { isAutoPlay = true }?.id
                }
            }
            ?: run {
                // No source gave an id, so the activity finishes and returns at once, and nothing
                // below runs.
                AsusLog.e(TAG, "onCreate(): recording id is null, finish.")
                finish()
                return
            }
        // The recording is loaded first to serve as the initial value of `recordingFlow`;
        // any access to the recording must stay after this block
        val initRecording = runBlocking { RecordingLoader(recordingId)(this) } ?: run {
            // A null result from RecordingLoader for a known id also finishes the activity before
            // recordingFlow is set.
            AsusLog.e(TAG, "onCreate(): Cannot find recording by id: $recordingId, finish.")
            finish()
            return
        }
        // filterNotNull drops null emissions, so the state keeps its last recording.
        // WhileSubscribed stops the upstream query while nothing collects, and initRecording stays
        // the value until the first emission.
        recordingFlow = RecordingRepository.queryFlowById(recordingId).filterNotNull()
            .stateIn(lifecycleScope, WhileSubscribed(), initRecording)


        FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_ENTER)
            .putString(Fb.Label.RECORD_TYPE, currentRecording.firebaseRecordType())
            .send()

        // Both view models are keyed to this id before the pager adapter creates any page.
        summaryViewModel.setRecordingId(recordingId)
        transcriptViewModel.setRecordingId(recordingId)

        binding.ivPlay.setOnClickListener {
            // Four cases. If the player holds another recording or none, this one starts. If this
            // recording is playing, it pauses. If it is paused, it resumes. In any other state,
            // such as finished, it starts again. The play event is logged on start and resume but
            // not on pause.
            if (playerViewModel.lastPlayedItem.value?.id != recordingId) {
                // play request from another recording, can just directly start play
                playerViewModel.start(currentRecording)
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_PLAY)
                    .putString(Fb.Label.RECORD_TYPE, currentRecording.firebaseRecordType())
                    .send()
            } else {
                if (playerViewModel.playerState.value == PlayerState.Playing) {
                    playerViewModel.pause()
                } else {
                    if (playerViewModel.playerState.value == PlayerState.Paused) {
                        // paused, just resume
                        playerViewModel.resume()
                    } else {
                        // completed, need to restart
                        playerViewModel.start(currentRecording)
                    }
                    FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_PLAY)
                        .putString(Fb.Label.RECORD_TYPE, currentRecording.firebaseRecordType())
                        .send()
                }
            }
        }

        binding.ivPlay.setOnTouchListener { v, event ->
            when (event.action) {
                // Shrinks the button to 90% over 150 ms on press and restores it on release.
                // Returning false leaves the touch unconsumed, so the click listener above still
                // fires.
                MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start()
                MotionEvent.ACTION_UP -> v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
            false
        }

        // Developer setting. While it is on, a long press on the tab at index 1 runs
        // DeleteRecordingDataAction for this recording in lifecycleScope. Turning it off removes
        // the listener.
        collectLatestOnStarted(getSetting(Settings.DevTranscriptDeletable).flow) { isDeletable ->
            if (isDeletable) {
                binding.tlTranscription.getTabAt(1)?.view?.setOnLongClickListener {
                    lifecycleScope.launch { DeleteRecordingDataAction(recordingId, this@PlayerActivity)(this) }
                    true
                }
            } else {
                binding.tlTranscription.getTabAt(1)?.view?.setOnLongClickListener(null)
            }
        }
        binding.ivTag.setOnClickListener {
            // A negative player position falls back to the recording's duration. For example,
            // progress -1 on a 60000 ms recording tries a tag at 60000. If addTag returns false, a
            // toast is shown instead of logging the event.
            val time = playerViewModel.playerProgressMillis.value
                .let { if (it < 0) currentRecording.duration else it }
            if (playerViewModel.addTag(time.toLong())) {
                AsusLog.d(TAG, "ivTag.onClick(): Add tag = [$time]")
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_TAG_ADD)
                    .putString(Fb.Label.RECORD_TYPE, currentRecording.firebaseRecordType()).send()
            } else {
                AsusLog.d(TAG, "ivTag.onClick(): Add tag = [$time] failed.")
                toast(R.string.invalid_tag_position_toast)
            }
        }
        binding.pager.apply {
            // Keeps one page on each side of the current page built. The pager callback below and
            // the tab listener both write the tab setting, and the setting collector keeps the
            // other view in step.
            offscreenPageLimit = 1
            adapter = PlayerPagerAdapter(this@PlayerActivity)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    tabIndexSetting.put(position)
                }
            })
        }
        binding.tlTranscription.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabIndexSetting.put(tab.position)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // Restores the saved tab without animation, so by the time the tab collector first runs
        // the pager is usually already on that index and is not moved again.
        binding.pager.setCurrentItem(tabIndexSetting.get(), false)

        binding.seekbar.setOnSeekBarChangeListener(progressChangeListener)
        setupTabLayoutItemWidth(binding.tlTranscription)

        // One RecordingUiUpdater instance is reused for every emission below, so the Ref holders
        // it receives last across recording updates.
        val recordingUiUpdater = RecordingUiUpdater(Ref.ObjectRef(), Ref.ObjectRef(), this, Ref.BooleanRef())
        collectLatestOnStarted(recordingFlow) { recording ->
            binding.seekbar.max = recording.duration
            recordingUiUpdater(recording)
        }
        // FinishedStateSelector reduces the player state and loaded item for this id to one state.
        // The initial Finished value shows the play icon until a real state arrives.
        val playerStateFlow = combine(
            playerViewModel.playerState,
            playerViewModel.lastPlayedItem
        ) { playerState, item ->
            FinishedStateSelector(recordingId)(playerState, item)
        }.stateIn(lifecycleScope, WhileSubscribed(), PlayerState.Finished)
        // collectLatest cancels an unfinished updatePlayerState, including its 200 ms wait while
        // preparing, as soon as the next state arrives.
        collectLatestOnStarted(playerStateFlow) { state ->
            AsusLog.d(TAG, "viewModel.playerState.collectLatestOnStarted(): state = [$state]")
            updatePlayerState(state)
        }
        // Emits -1 while the player holds another recording. Otherwise a pending drag position in
        // ctlProgressMillis takes priority over the playback position. For example, dragging to
        // 30000 while playback is at 12000 emits 30000.
        val progressFlow = combine(
            playerViewModel.ctlProgressMillis,
            playerViewModel.playerProgressMillis,
            playerViewModel.lastPlayedItem
        ) { ctlProgress, playerProgress, item ->
            if (item?.id != recordingId) -1 else ctlProgress ?: playerProgress
        }.stateIn(lifecycleScope, WhileSubscribed(), -1)
        collectLatestOnStarted(progressFlow) { progress ->
            val realProgress = PlayerProgressSelector(recordingId)(progress.takeIf { it >= 0 }, currentRecording.duration, currentRecording)
            if (binding.seekbar.progress != realProgress) {
                binding.seekbar.progress = realProgress
            }
            val realTimeStr = Utils.formatDuration(realProgress)
            if (binding.tvTime.text != realTimeStr) {
                binding.tvTime.text = realTimeStr
            }
        }
        // Finds the sentence at the current position, including a position being dragged to, using
        // the transcript's filtered sentences.
        val sentenceFlow = combine(
            progressFlow,
            transcriptViewModel.filteredSentences
        ) { progress, sentences ->
            SentenceAtPositionSelector()(progress, sentences)
        }.stateIn(lifecycleScope, WhileSubscribed(), null)
        // A non-null sentence is highlighted and scrolled into view; a null sentence clears the
        // highlight and leaves the scroll position alone.
        collectLatestOnStarted(sentenceFlow) { sentence ->
            transcriptViewModel.setHighlight(sentence)
            sentence?.let { transcriptViewModel.scrollTo(it) }
        }
        // if lockTag is not null means something need to control the player
        collectLatestOnStarted(playerViewModel.ctlProgressTag) { lockTag ->
            if (lockTag != null && lockTag != TAG) {
                // set seekBar touch disable
                binding.seekbar.setOnTouchListener { _, _ -> true }
            } else {
                // The seek bar accepts touches again when no one holds the control lock or when
                // this screen's own TAG holds it.
                binding.seekbar.setOnTouchListener(null)
            }
        }
        // collectOnStarted handles every event, unlike the collectLatest collectors, so each
        // message gets a toast. The message "isRecording" maps to a localized string, and any
        // other message is shown as it is.
        collectOnStarted(ErrorMessageFlow(playerViewModel.event)) { event ->
            when (event.message) {
                "isRecording" -> toast(R.string.can_play_message)
                else -> toast(event.message)
            }
        }
        // Applies each saved tab index to the pager (animated) and to the tab layout, but only
        // where they differ. This stops the echo from the page and tab listeners from moving them
        // again. The badge on the selected tab is then hidden.
        collectLatestOnStarted(tabIndexSetting.flow) { tabIndex ->
            if (binding.pager.currentItem != tabIndex) {
                binding.pager.setCurrentItem(tabIndex, true)
            }
            if (binding.tlTranscription.selectedTabPosition != tabIndex) {
                binding.tlTranscription.selectTab(binding.tlTranscription.getTabAt(tabIndex))
            }
            binding.tlTranscription.getTabAt(tabIndex)?.getOrCreateBadge()?.isVisible = false
        }
        // Playback starts only after every collector above is registered, so the first states and
        // progress values are already observed.
        if (isAutoPlay) {
            playerViewModel.start(currentRecording)
        }
    }

    /**
     * Gives the first tab extra left padding and the last tab extra right padding, each equal to
     * the density truncated to an int, times 5 px. Each tab view's width is then fixed at its
     * measured content width. A hidden badge is placed from the top start: measured width minus
     * 28×density px across, and 13×density px down. For example, width 200 at density 3 gives
     * offsets of 116 and 39.
     */
    private fun setupTabLayoutItemWidth(tabLayout: TabLayout) {
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i) ?: continue
            val tabView = tab.view ?: continue // Safety check to avoid null pointer exception
            if (i == 0) {
                tabView.setPadding(tabView.paddingLeft + resources.displayMetrics.density.toInt() * 5, tabView.paddingTop, tabView.paddingRight, tabView.paddingBottom)
            }
            else if (i == tabLayout.tabCount - 1) {
                tabView.setPadding(tabView.paddingLeft, tabView.paddingTop, tabView.paddingRight + resources.displayMetrics.density.toInt() * 5, tabView.paddingBottom)
            }
            // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth reflects the tab's content
            // plus the padding just added.
            tabView.measure(0, 0)
            // The cast expects tab views to sit in a LinearLayout and throws ClassCastException
            // for any other layout params.
            val params = tabView.layoutParams as LinearLayout.LayoutParams
            params.width = tabView.measuredWidth
            tabView.layoutParams = params
            tabLayout.getTabAt(i)?.let {
                it.getOrCreateBadge().apply {
                    horizontalOffset = tabView.measuredWidth - resources.displayMetrics.density.toInt() * 28
                    verticalOffset = resources.displayMetrics.density.toInt() * 13
                    badgeGravity = BadgeDrawable.TOP_START
                    backgroundColor = getColor(R.color.colorPrimary)
                    isVisible = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_sound_recorder, menu)
        // The shared menu hides share by default, so it is shown explicitly here.
        menu.findItem(R.id.menu_share)?.isVisible = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The home button finishes this activity rather than going through up navigation.
        android.R.id.home -> {
            finish(); true
        }

        R.id.menu_setting -> {
            startActivity(Intent(this, SettingsActivity::class.java)); true
        }

        R.id.menu_share -> {
            ShareBottomSheet.shareRecordings(this, listOf(currentRecording), "player")
            true
        }

        else -> false
    }

    /**
     * For Preparing, the method waits 200 ms before showing the spinner, hiding the play button
     * and disabling the seek bar and tag button. For every other state it first sets the pause or
     * play icon, then shows the button again and enables both controls.
     */
    private suspend fun updatePlayerState(state: PlayerState) {
        val isPreparing = state == PlayerState.Preparing
        if (isPreparing) {
            // show the loading state only if preparing lasts a while; a new state cancels this wait
            delay(200)
        } else {
            binding.ivPlay.apply {
                val playIcon: Int = if (state == PlayerState.Playing) {
                    R.drawable.svg_asus_soundrecorder_ic_player_pause
                } else {
                    R.drawable.svg_asus_soundrecorder_ic_player_play
                }
                setImageResource(playIcon)
                // Stores the drawable id on the view so the icon now shown can be read back from
                // the tag.
                tag = playIcon
            }
        }
        binding.apply {
            ivPlay.isInvisible = isPreparing
            progressbar.isVisible = isPreparing
            seekbar.isEnabled = !isPreparing
            ivTag.isEnabled = !isPreparing
        }
    }

    /**
     * A content URI is turned into a file path with queryFilePath; any other scheme uses the URI
     * path directly. The path is logged and looked up in the repository. Missing intent data or an
     * unresolved path gives null.
     */
    private suspend fun getRecordingSentFrom3rdParty(intent: Intent): Recording? =
        (if (intent.scheme == ContentResolver.SCHEME_CONTENT) {
            intent.data?.queryFilePath(this)
        } else {
            intent.data?.path
        })
    ?.also {
        AsusLog.i(TAG, "getRecordingSentFrom3rdParty(): path = $it")
    }
        ?.let { path ->
            RecordingRepository.queryByPath(path)
        }


    /**
     * Only user-driven changes are handled. Each one stores the position under TAG, which feeds
     * progressFlow and locks out other controllers. When control stops, the position is committed
     * only if this screen owns the lock: it seeks, releases the lock with null, and logs the seek.
     */
    private val progressChangeListener: ProgressChangeListener = object : ProgressChangeListener {

        override fun onProgressChanged(view: View, progress: Int, fromUser: Boolean) {
            if (!fromUser) {
                return
            }
            playerViewModel.setCtlProgress(TAG, progress)
        }

        override fun onStartTrackingTouch(view: View) {
        }

        override fun onStopTrackingTouch(view: View) {
        }

        override fun onStopProgressControl(view: View) {
            if (playerViewModel.ctlProgressTag.value != TAG) {
                return
            }
            playerViewModel.ctlProgressMillis.value?.let {
                playerViewModel.seekTo(it)
                playerViewModel.setCtlProgress(TAG, null)
                FirebaseAnalyticManager.createEvent(Fb.Event.FULLSCREEN_PLAYER_SEEKBAR_SEEK)
                    .putString(Fb.Label.RECORD_TYPE, currentRecording.firebaseRecordType())
                    .send()
            }
        }
    }

    fun disableTimerFlickerAnimation() {
        isDisableAnimation = true
    }

    /**
     * Every resume re-reads the launch intent. Each extra is removed once handled, so an extra
     * acts only once even though onResume runs repeatedly.
     */
    override fun onResume() {
        super.onResume()
        handleIntent(intent)
        foregroundRecordingId.value = currentRecording.id
    }

    override fun onPause() {
        super.onPause()
        // Only clears the value it set itself, so a screen that registered another recording in
        // the meantime keeps its entry.
        if (foregroundRecordingId.value == currentRecording.id) {
            foregroundRecordingId.value = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles the new intent directly; it does not replace the intent that onResume reads.
        handleIntent(intent)
    }

    /**
     * Each flag is removed from the intent before it is acted on, so a later call does nothing
     * with it. Dialogs are looked up by fragment tag first, so a dialog already in the fragment
     * manager is not shown twice.
     */
    private fun handleIntent(intent: Intent?) {
        AsusLog.i(TAG, "handleIntent(): intent = $intent")
        if (intent?.extras?.getString(EXTRA_TAB) == EXTRA_TAB_TRANSCRIPTION) {
            intent.removeExtra(EXTRA_TAB)
            // Writing the setting is enough to switch tabs; the tabIndexSetting collector moves
            // the pager and the tab layout to index 1.
            tabIndexSetting.put(1)
        }
        if (intent?.extras?.getBoolean(EXTRA_SHOW_SUMMARY) == true) {
            intent.removeExtra(EXTRA_SHOW_SUMMARY)
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing SummaryActivity in the task and finishes
            // any activities above it, instead of stacking a second copy. The cancel-summary flag
            // is passed on when present.
            Intent(this, SummaryActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .apply { putExtra(EXTRA_RECORDING_ID, currentRecording.id) }
                .also {
                    if (intent.extras?.getBoolean(EXTRA_CANCEL_SUMMARY) == true) {
                        it.putExtra(EXTRA_CANCEL_SUMMARY, true)
                    }
                }
                .also { startActivity(it) }
        }
        if (intent?.extras?.getBoolean(EXTRA_CANCEL_TRANSCRIPTION) == true) {
            intent.removeExtra(EXTRA_CANCEL_TRANSCRIPTION)
            if (supportFragmentManager.findFragmentByTag(
                    "CancelTranscriptDialog"
                ) == null
            ) {
                CancelTranscriptDialog(currentRecording).show(
                    supportFragmentManager,
                    "CancelTranscriptDialog"
                )
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_TRANSCRIBE_CANCEL)
                    .putString(Fb.Label.RECORD_TYPE, currentRecording.firebaseRecordType())
                    .putString(Fb.Label.DURATION, currentRecording.firebaseDurationStr())
                    .send()
            }
        }
        if (intent?.extras?.getBoolean(EXTRA_CANCEL_SPEAKER_DIARIZATION) == true) {
            intent.removeExtra(EXTRA_CANCEL_SPEAKER_DIARIZATION)
            if (supportFragmentManager.findFragmentByTag(
                    "CancelSpeakerDiarizationDialog"
                ) == null
            ) {
                CancelSpeakerDiarizationDialog().show(
                    supportFragmentManager,
                    "CancelSpeakerDiarizationDialog"
                )
                FirebaseAnalyticManager.createEvent(Fb.Event.NOTIFICATION_SPEAKER_DIARIZATION_CANCEL)
                    .putString(Fb.Label.RECORD_TYPE, currentRecording.firebaseRecordType())
                    .putString(Fb.Label.DURATION, currentRecording.firebaseDurationStr())
                    .send()
            }
        }
    }

    companion object {
        private const val TAG = "PlayerActivity"
        private const val EXTRA_RECORDING_ID = "recording_id"
        private const val EXTRA_TAB = "tab"
        private const val EXTRA_TAB_TRANSCRIPTION = "sentence"
        private const val EXTRA_CANCEL_TRANSCRIPTION = "cancel_transcription"
        private const val EXTRA_SHOW_SUMMARY = "show_summary"
        /**
         * The only public key here, so code outside this class can read the cancel-summary flag.
         */
        const val EXTRA_CANCEL_SUMMARY = "cancel_summary"
        private const val EXTRA_CANCEL_SPEAKER_DIARIZATION = "cancel_speaker_diarization"
        private const val EXTRA_SOURCE = "source"

        /**
         * Always writes the recording id. Every other extra is added only when its flag is true or
         * the source is non-null, so the receiving side sees defaults (false or null) for anything
         * left out.
         */
        fun createIntent(
            context: Context,
            recordingId: Long,
            transcriptTab: Boolean = false,
            cancelTranscription: Boolean = false,
            summaryBottomSheet: Boolean = false,
            cancelSummary: Boolean = false,
            cancelSpeakerDiarization: Boolean = false,
            source: String? = null
        ): Intent {
            return Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_RECORDING_ID, recordingId)
                if (transcriptTab) {
                    putExtra(EXTRA_TAB, EXTRA_TAB_TRANSCRIPTION)
                }
                if (cancelTranscription) {
                    putExtra(EXTRA_CANCEL_TRANSCRIPTION, true)
                }
                if (summaryBottomSheet) {
                    putExtra(EXTRA_SHOW_SUMMARY, true)
                }
                if (cancelSummary) {
                    putExtra(EXTRA_CANCEL_SUMMARY, true)
                }
                if (cancelSpeakerDiarization) {
                    putExtra(EXTRA_CANCEL_SPEAKER_DIARIZATION, true)
                }
                if (source != null) {
                    putExtra(EXTRA_SOURCE, source)
                }
            }
        }
    }
}
