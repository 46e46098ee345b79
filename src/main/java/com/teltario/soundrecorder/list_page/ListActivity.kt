/*
 * Runs the recordings list screen: a two-page pager of recording folders with a bottom folder tab
 * bar, a search field and a multi-select mode that swaps the folder tabs for an action tab bar.
 * User input (page swipes, tab taps, search text, select-all) is forwarded to ListViewModel, and
 * its flows are collected back into the views, so folder, selection and deleting state live in the
 * view model and the activity only mirrors them. PlayerViewModel events open the delete and rename
 * dialogs, and intent extras choose a file to play and a folder to show, both at creation and in
 * onNewIntent. Creation ends with a consent dialog and then a permission request, and refusing
 * either finishes the activity.
 */
package com.teltario.soundrecorder.list_page

import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.viewpager2.widget.ViewPager2
import com.teltario.commonresx.AsusResxUtils
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.permission.CtaCheck
import com.teltario.soundrecorder.common.permission.PermissionChecker
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.ui.EditNameDialog
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.collectOnStarted
import com.teltario.soundrecorder.common.utils.getAvailableSortTypes
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.databinding.ActivityRecordingListBinding
import com.teltario.soundrecorder.list_page.ui.TriStateCheckbox
import com.teltario.soundrecorder.player_page.PlayerViewEvent
import com.teltario.soundrecorder.player_page.PlayerViewModel
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.settings_page.SettingsActivity
import com.teltario.soundrecorder.transcription.TranscriptFileViewModel
import kotlin.math.max
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class ListActivity : AppCompatActivity(), PermissionChecker, CtaCheck {
    /**
     * Each of the three view models is created lazily on first access through its own store,
     * factory and extras helpers, so first use must happen while the activity is attached.
     */
    internal val listViewModel by ViewModelLazy(ListViewModel::class, ListActivityStoreA(this), ListActivityFactoryA(this), ListActivityExtrasA(null, this))
    internal val playerViewModel by ViewModelLazy(PlayerViewModel::class, ListActivityStoreB(this), ListActivityFactoryB(this), ListActivityExtrasB(null, this))
    private val transcriptViewModel by ViewModelLazy(TranscriptFileViewModel::class, ListActivityStoreC(this), ListActivityFactoryC(this), ListActivityExtrasC(null, this))

    private var deleteMenu: MenuItem? = null
    /**
     * Holds the dialog only while isDeleting is true; it is set back to null on dismiss so a later
     * delete builds a fresh dialog.
     */
    private var deleteProgressDialog: ProgressDialog? = null

    private lateinit var binding: ActivityRecordingListBinding

    companion object {
        private const val TAG = "ListActivity"
        const val FILES_LIST = "fileslist"
        const val PLAY_FILE = "playfile"
        const val ONLY_THESE_FILES = "onlythesefiles"

        const val FOLDER = "folder"
    }

    /**
     * Shared with the PermissionChecker and CtaCheck interfaces, which request runtime permissions
     * through it.
     */
    override val permissionManager = PermissionManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeUtils.applyThemes(this, true, R.style.ListPageNavigationBar)

        binding = ActivityRecordingListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        paddingNavigationBarInset(binding.tabFolder)
        paddingNavigationBarInset(binding.tabMultiSelect)
        paddingNavigationBarInset(binding.coordinatorLayout, false)
        // Seeds paging with the item the player service currently holds, read once from the state
        // flow, before the pager adapter is attached below.
        listViewModel.initPagingDataAt(StateRepository.getStateFlow(States.PlayerServiceItem).value)

        lifecycle.addObserver(transcriptViewModel)

        binding.collapsingToolbar.title = getString(R.string.recordlist_title)

        binding.toolbar.title = getString(R.string.recordlist_title)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // RecordFolder has exactly two entries (toFolder and toPage cover GENERAL and CALL only),
        // so both folder pages are kept alive and switching never recreates them.
        binding.pager.offscreenPageLimit = RecordFolder.entries.size
        binding.pager.adapter = FolderPagerAdapter(this)

        // Select-all passes only CHECKED as true; INTERMEDIATE and NONE both clear the whole
        // selection.
        binding.selectAllCb.listener = { state ->
            AsusLog.d(TAG, "selectAllCb.onCheckChanged(): state = [${state}]")
            listViewModel.toggleAllSelected(state == TriStateCheckbox.State.CHECKED)
        }
        // The wider click area forwards to the checkbox, so both paths go through the same
        // listener.
        binding.selectAllClickArea.setOnClickListener {
            binding.selectAllCb.performClick()
        }

        // A swipe only updates the view model; the currentFolder collector below then syncs the
        // tab bar, and its equality checks keep this callback from looping.
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                listViewModel.setCurrentFolder(position.toFolder())
            }
        })

        // Finds the tapped item's index in the menu and treats it as the page number, so tab order
        // must match the toFolder mapping (0 GENERAL, 1 CALL).
        binding.tabFolder.setOnItemSelectedListener { item ->
            binding.tabFolder.run {
                (0 until menu.size()).first { i -> menu.getItem(i) == item }.let {
                    listViewModel.setCurrentFolder(it.toFolder())
                }
            }
            return@setOnItemSelectedListener true
        }

        // handleMenuItem runs in a coroutine, so the listener returns true at once, before the
        // action finishes.
        binding.tabMultiSelect.setOnItemSelectedListener { item ->
            lifecycleScope.launch {
                handleMenuItem(item)
            }
            return@setOnItemSelectedListener true
        }

        binding.searchView.apply {
            val searchManager = getSystemService(SearchManager::class.java)
            val srcText = findViewById<AutoCompleteTextView>(androidx.appcompat.R.id.search_src_text)
            val plate = findViewById<View?>(androidx.appcompat.R.id.search_plate)
            val closeBtn = findViewById<ImageView?>(androidx.appcompat.R.id.search_close_btn)

            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            queryHint = "Search..."
            setIconifiedByDefault(true)

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String) = true
                override fun onQueryTextChange(newText: String): Boolean {
                    AsusLog.d(TAG, "searchView.onQueryTextChange(): newText = [${newText}]")
                    // setFilterText reports whether the text was accepted; false paints the search
                    // plate in error colors until a later change is accepted.
                    if (!listViewModel.setFilterText(newText)) {
                        plate?.backgroundTintList = ColorStateList.valueOf(getColor(R.color.colorError))
                        srcText?.setTextColor(getColor(R.color.colorOnError))
                        closeBtn?.setColorFilter(getColor(R.color.colorOnError), PorterDuff.Mode.SRC_IN)
                    } else {
                        plate?.backgroundTintList = null
                        srcText?.setTextColor(getColor(R.color.colorOnBackground))
                        closeBtn?.setColorFilter(getColor(R.color.colorOnBackground), PorterDuff.Mode.SRC_IN)
                    }

                    return true
                }
            })

            (srcText.layoutParams as? LinearLayout.LayoutParams)?.let {
                // Converts 16dp to pixels; at density 2.75 this gives 44px.
                it.marginStart = (16 * resources.displayMetrics.density).toInt()
                srcText.layoutParams = it
            }

            // Hidden on creation; nothing in this activity makes it visible again.
            visibility = View.GONE
        }

        // Created enabled, but the multi-select collector enables it only while multi-select is
        // on, so back leaves multi-select first and otherwise falls through to the default back
        // handling.
        val multiSelectBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (listViewModel.isMultiSelectMode.value) {
                    listViewModel.setMultiSelectMode(false)
                }
            }
        }
        onBackPressedDispatcher.addCallback(multiSelectBackPressedCallback)

        // Dropping focus when the keyboard hides keeps the search view from holding focus without
        // a keyboard.
        Utils.addOnKeyboardVisibilityListener(binding.root, this) { isKeyboardVisible ->
            if (!isKeyboardVisible) {
                binding.searchView.clearFocus()
            }
        }

        // A focused recording moves the pager to that recording's folder page; a null recording or
        // folder is ignored.
        collectLatestOnStarted(listViewModel.focusItem) { recording ->
            AsusLog.d(TAG, "listViewModel.focusRecording.collectLatestOnStarted(): recording = [${recording}]")
            recording?.folder?.let {
                val page = it.toPage()
                binding.pager.setCurrentItem(page, true)
            }
        }

        // Each true shows a new progress dialog and each false dismisses the current one.
        collectLatestOnStarted(listViewModel.isDeleting) { isDeleting ->
            AsusLog.d(TAG, "listViewModel.isDeleting.collectLatestOnStarted(): isDeleting = ${isDeleting}")
            if (isDeleting) {
                deleteProgressDialog = createDeleteProgressDialog()
                deleteProgressDialog?.show()
            } else {
                deleteProgressDialog?.dismiss()
                deleteProgressDialog = null
            }
        }

        // Entering multi-select stops playback, disables search and swiping, and swaps the bottom
        // bars; leaving reverses all of this.
        collectLatestOnStarted(listViewModel.isMultiSelectMode) { isMultiSelectMode ->
            AsusLog.d(TAG, "listViewModel.isMultiSelectMode.collectLatestOnStarted(): isMultiSelectMode = ${isMultiSelectMode}")
            if (isMultiSelectMode) {
                playerViewModel.stop()
            }
            enableSearch(!isMultiSelectMode)
            binding.pager.isUserInputEnabled = !isMultiSelectMode
            updateMenu(isMultiSelectMode, true)

            multiSelectBackPressedCallback.isEnabled = isMultiSelectMode
        }

        // stateIn starts with null, and null selections leave the tab bar and select-all row
        // unchanged.
        collectLatestOnStarted(
            combine(
                listViewModel.isMultiSelectMode,
                listViewModel.multiSelection
            ) { isMultiSelectMode, multiSelection ->
                selectionIfEnabled(isMultiSelectMode, multiSelection)
            }.stateIn(lifecycleScope, SharingStarted.WhileSubscribed(), null)
        ) { selection ->
            selection?.let {
                updateMultiSelectTabAndSelectAll(it.selectedCount(), it.totalCount())
            }
        }

        // Both guards set the pager and tab only when they differ, so updates from a swipe or a
        // tap don't re-trigger their own listeners.
        collectLatestOnStarted(listViewModel.currentFolder) { folder ->
            AsusLog.d(TAG, "listViewModel.currentFolder.collectLatestOnStarted(): folder = ${folder}")
            if (binding.pager.currentItem != folder.toPage()) {
                binding.pager.setCurrentItem(folder.toPage(), true)
            }
            val itemId = binding.tabFolder.menu.getItem(folder.toPage()).itemId
            if (binding.tabFolder.selectedItemId != itemId) {
                binding.tabFolder.selectedItemId = itemId
            }
        }

        // Only Delete and Rename events are handled here; all other player events are ignored.
        collectOnStarted(playerViewModel.event) { event ->
            AsusLog.d(TAG, "playerViewModel.event.collectOnStarted(): event = [${event}]")
            if (event is PlayerViewEvent.Delete) {
                showDeleteDialog(event.ids)
            } else if (event is PlayerViewEvent.Rename) {
                showRenameDialog(event.recording)
            }
        }

        // Runs after every collector is registered so the folder change made by switchPage reaches
        // the pager.
        playFile(intent)
        switchPage(intent)

        // Last step of creation; refusing consent or the essential permissions finishes the
        // activity.
        requestEssentialPermissions()
    }

    /**
     * PLAY_FILE wins over the first entry of FILES_LIST; if both are missing, or the list is
     * empty, nothing plays. ONLY_THESE_FILES is only logged.
     */
    private fun playFile(intent: Intent?) {
        val fileList = intent?.getStringArrayListExtra(FILES_LIST)
        val onlyTheseFiles = intent?.getStringArrayListExtra(ONLY_THESE_FILES)
        val playFile = intent?.getStringExtra(PLAY_FILE)
        AsusLog.d(TAG, "doPlayFile(): fileslist=${fileList}, playfile=${playFile}, onlythesefiles=${onlyTheseFiles}")
        val targetFile = playFile ?: (fileList?.firstOrNull() ?: return)

        lifecycleScope.launch { playFile(targetFile) }
    }

    /**
     * A missing FOLDER extra leaves the folder as it is, while an unknown folder name falls back
     * to GENERAL.
     */
    private fun switchPage(intent: Intent?) {
        val folderName = intent?.getStringExtra(FOLDER) ?: return
        val folder = folderName.let { name -> RecordFolder.entries.firstOrNull { it.folderName == name } }
        listViewModel.setCurrentFolder(folder ?: RecordFolder.GENERAL)
    }

    /**
     * Besides disabling the search view tree, dims the close and search buttons to half alpha so
     * the disabled state shows.
     */
    private fun enableSearch(enable: Boolean) {
        Utils.enableViewHierarchy(binding.searchView, enable)
        binding.searchView.findViewById<View?>(androidx.appcompat.R.id.search_close_btn)?.alpha = if (enable) 1f else .5f
        binding.searchView.findViewById<View?>(androidx.appcompat.R.id.search_button)?.alpha = if (enable) 1f else .5f
    }

    /**
     * Handles extras on a running instance the same way onCreate does.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        playFile(intent)
        switchPage(intent)
    }

    override fun onStart() {
        super.onStart()
        // Sends the fixed action broadcast on every start, including a return from another screen.
        broadcastToCancelPhoneNotification()
    }

    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        menuInflater.inflate(R.menu.menu_recording_list, menu)
        // Stays null until the menu is inflated; updateMenu's safe call skips the toggle before
        // then.
        deleteMenu = menu.findItem(R.id.menu_delete)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        when (item.itemId) {
            // Enters multi-select from the overflow menu, and the analytics event records that
            // this did not come from a long click.
            R.id.menu_delete -> {
                listViewModel.setMultiSelectMode(true)
                FirebaseAnalyticManager.createEvent(Fb.Event.LIST_MULTI_SELECT_MODE)
                    .putString(Fb.Label.LIST_ITEM_LONGCLICK, "no")
                    .send()
            }
            R.id.menu_sort -> {
                showSortDialog()
            }
            R.id.menu_setting -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            // Goes through the back dispatcher, so in multi-select mode the up button (shown as a
            // cancel icon) exits multi-select instead of leaving.
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    private fun requestEssentialPermissions() {
        AsusLog.d(TAG, "requestEssentialPermissions()")
        // Consent comes first; if it is refused, the stored consent is reset so the dialog shows
        // again on the next launch.
        showCtaDialog(Cta.PLAYER) { isConsentGranted ->
            if (!isConsentGranted) {
                Cta.PLAYER.reset(this)
                finish()
                return@showCtaDialog
            }

            permissionManager.requestPermissionIfNeeded(PermissionGroup.PLAYER) { result ->
                AsusLog.d(TAG, "onRequestPermissionFinish(PLAYER): result = [$result]")
                // Ignores the callback result and checks the permissions again directly, so the
                // outcome rests on the actual granted state.
                if (!PermissionManager.hasEssentialPermissions(this, PermissionGroup.PLAYER)) {
                    finish()
                } else {
                    listViewModel.updateFilePermissionGranted(true)
                }
            }
        }
    }

    /**
     * Wraps the activity in a themed context, keeps the screen on during the delete, and can't be
     * cancelled, so only isDeleting turning false closes it.
     */
    private fun createDeleteProgressDialog() : ProgressDialog {
        val themeStyle = AsusResxUtils.getAsusResxThemeStyle(this)
        val themedContext = ContextThemeWrapper(this, themeStyle)
        return ProgressDialog(themedContext).apply {
            setMessage(getString(R.string.delete_progress))
            isIndeterminate = true
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setCancelable(false)
        }
    }

    /**
     * Cancel, an empty name or an unchanged title do nothing. If a file with the new name already
     * exists, a toast is shown and the dialog reopens with the original title, repeating until a
     * free name or cancel.
     */
    private fun showRenameDialog(recording: Recording) {
        EditNameDialog(this, getString(R.string.renamefile), recording.title) { isOk, newName ->
            AsusLog.d(TAG, "EditNameDialog.onDone(): isOk = [${isOk}], newName = [${newName}]")
            if (isOk && !newName.isNullOrEmpty() && newName != recording.title) {
                val newRecording = recording.copyWithNewFilename(newName)
                AsusLog.d(TAG, "updateFileName(): oldFile = ${recording.path}, newFile = ${newRecording.path}")
                if (newRecording.file.exists()) {
                    toast(R.string.fileexistedmsg, true)
                    showRenameDialog(recording)
                } else {
                    listViewModel.updateRecording(newRecording)
                }
            }
        }.show()
    }

    /**
     * An empty id list only logs a warning. A single id shows that recording's name, read
     * synchronously with runBlocking before the dialog is built; more ids show a generic message.
     */
    private fun showDeleteDialog(ids: List<Long>) {
        if (ids.isEmpty()) {
            AsusLog.w(TAG, "showDeleteDialog(): empty recordings.")
            return
        }

        val recordingName = if (ids.size == 1) runBlocking { recordingName(ids) } else null
        AlertDialog.Builder(this)
            .setTitle(R.string.deleterecordingtitle)
            .setMessage(
                if (ids.size == 1) getString(R.string.delete_msg, recordingName)
                else getString(R.string.deletemutilmsg)
            )
            .setPositiveButton(R.string.deleteok) { _, _  ->
                val playerRecording = playerViewModel.item.value
                // Stops playback first if the playing item is among those being deleted.
                if (ids.contains(playerRecording?.id)) {
                    playerViewModel.stop()
                }
                if (ids.size == 1) {
                    listViewModel.deleteRecording(ids.first())
                } else {
                    // For several ids, this deletes the view model's current multi-selection
                    // rather than the passed list.
                    listViewModel.deleteSelectedRecordings()
                }
            }
            .setNegativeButton(R.string.deletecancel) { _, _ ->
                AsusLog.d(TAG, "showDeleteDialog(), click cancel.")
            }
            .show()
    }

    /**
     * Reads the folder from the pager position, not from the view model.
     */
    private fun showSortDialog() {
        val folder = binding.pager.currentItem.toFolder()
        val availableSortTypes = folder.getAvailableSortTypes()
        val options = availableSortTypes.map { getString(it.stringRes) }.toTypedArray()
        val currentSortType = when (folder) {
            RecordFolder.GENERAL -> listViewModel.generalSortType.value
            RecordFolder.CALL -> listViewModel.callSortType.value
        }
        val indexOfCurrent = availableSortTypes.indexOf(currentSortType)
        // If the current sort type isn't in the available list, indexOf gives -1 and the first
        // option is preselected; OK then applies it, because -1 differs from 0.
        var selected = max(0, indexOfCurrent)
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_sortby)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                AsusLog.d(TAG, "showSortDialog(): click cancel.")
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                AsusLog.d(TAG, "showSortDialog(): click ok, selection = ${selected}")
                // With a valid current index, pressing OK without changing the choice sets
                // nothing.
                if (indexOfCurrent != selected) {
                    val newSortType = availableSortTypes[selected]
                    listViewModel.setSortType(folder, newSortType)
                }
            }
            .setSingleChoiceItems(options, selected) { _, selection ->
                selected = selection
            }.show()
    }

    /**
     * Swaps the up indicator, hides the toolbar delete item in multi-select, and exchanges the
     * folder and multi-select bars.
     */
    private fun updateMenu(isMultiSelectMode: Boolean, useTransaction: Boolean) {
        if (isMultiSelectMode) {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.asus_ic_cancel)
        } else {
            supportActionBar?.setHomeAsUpIndicator(null)
        }

        deleteMenu?.isVisible = !isMultiSelectMode

        val toBeHide = if (isMultiSelectMode) binding.tabFolder else binding.tabMultiSelect
        val toBeShow = if (isMultiSelectMode) binding.tabMultiSelect else binding.tabFolder

        if (useTransaction) {
            val transaction = TransitionSet()
                .addTransition(Fade())
                .addTransition(ChangeBounds())
                .addTarget(toBeHide)
                .addTarget(toBeShow)
                .addTarget(binding.selectAll)
                .addTarget(binding.pager)

            // The transition must start before the visibility changes below so the start layout is
            // captured; the root is the select-all row's parent, so that parent must be a
            // ViewGroup.
            TransitionManager.beginDelayedTransition(binding.selectAll.parent as ViewGroup, transaction)
        }

        binding.selectAll.visibility = if (isMultiSelectMode) View.VISIBLE else View.GONE
        toBeHide.visibility = View.GONE
        toBeShow.visibility = View.VISIBLE

        if (isMultiSelectMode) {
            // Resets the checkbox on entering, without notifying its listener, so the selection
            // isn't cleared by this reset.
            binding.selectAllCb.setState(TriStateCheckbox.State.NONE, false)
        }
    }

    /**
     * Example: 3 of 5 selected shows "(3/5)" with INTERMEDIATE, enables delete and share, and
     * disables rename and info. 0 of 0 shows NONE, disables the select-all controls and dims them
     * to half alpha.
     */
    private fun updateMultiSelectTabAndSelectAll(selectedCount: Int, overallCount: Int) {
        val anySelected = selectedCount > 0
        val hasItems = overallCount > 0
        binding.selectAllCount.text = "($selectedCount/$overallCount)"
        binding.selectAllClickArea.isClickable = hasItems
        binding.selectAllCb.isEnabled = hasItems
        binding.selectAllCb.isClickable = hasItems
        binding.selectAllTv.alpha = if (hasItems) 1f else .5f
        binding.selectAllCount.alpha = if (hasItems) 1f else .5f
        // The false argument updates the checkbox without calling its listener, so reflecting the
        // selection doesn't change it.
        binding.selectAllCb.setState(
            if (hasItems && selectedCount == overallCount) TriStateCheckbox.State.CHECKED
            else if (hasItems && anySelected) TriStateCheckbox.State.INTERMEDIATE
            else TriStateCheckbox.State.NONE,
            false
        )
        binding.tabMultiSelect.menu.findItem(R.id.menu_delete).isEnabled = anySelected

        binding.tabMultiSelect.menu.findItem(R.id.menu_rename).isEnabled = selectedCount == 1
        binding.tabMultiSelect.menu.findItem(R.id.menu_share).isEnabled = anySelected
        binding.tabMultiSelect.menu.findItem(R.id.menu_info).isEnabled = selectedCount == 1
    }

    private fun broadcastToCancelPhoneNotification() {
        val intent = Intent("ASUS.SOUNDRECORDER.CALLRECORDING.ENTER")
        sendBroadcast(intent)
    }

    fun stopPlay() = playerViewModel.stop()
    fun collapseListWidget(collapse: Boolean) = Unit

    val currentPageRecordings: List<Recording> get() = listOf<Recording>()

    /**
     * Page index to folder: 0 is GENERAL and 1 is CALL; any other index throws
     * IllegalArgumentException.
     */
    internal fun Int.toFolder() = when (this) {
        0 -> RecordFolder.GENERAL
        1 -> RecordFolder.CALL
        else -> throw IllegalArgumentException("Invalid folder $this")
    }

    /**
     * The inverse of toFolder, and exhaustive over both folder entries.
     */
    private fun RecordFolder.toPage() = when (this) {
        RecordFolder.GENERAL -> 0
        RecordFolder.CALL -> 1
    }

    /**
     * Buckets a count into labels: 0, 1 and 2 are returned as-is; 3 through 5 give "<5"; 6 through
     * 10 give "<10"; anything else, including negative numbers, gives ">=10".
     */
    internal fun Int.fbLabel() = when {
        this == 0 -> "0"
        this == 1 -> "1"
        this == 2 -> "2"
        this in 3 until 6 -> "<5"
        this in 6 until 11 -> "<10"
        else -> ">=10"
    }
}
