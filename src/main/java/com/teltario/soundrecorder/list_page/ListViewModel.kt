/*
 * Holds the state of the recordings list screen: per-folder sort types kept in settings, a search
 * text, file permission, a focused item and the multi-selection. Two paging flows, one for the
 * general folder and one for the call folder, turn sort type, permission and a scroll target into
 * a (sortType, start position) pair and build a fresh Pager from it. Each pager is cached in the
 * view model scope and then filtered by the search text. Selection is stored as an all-selected
 * flag plus a set of outliers, and getSelectedRecordingIds turns that back into concrete ids.
 * Deletes run in the view model scope and raise isDeleting around the repository call.
 */
package com.teltario.soundrecorder.list_page

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.permission.PermissionGroup
import com.teltario.soundrecorder.common.permission.PermissionManager
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.SortType
import com.teltario.soundrecorder.repository.InitializeState
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.SettingsProvider
import com.teltario.soundrecorder.repository.settings.getSetting
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

private const val TAG = "ListViewModel"

class ListViewModel : ViewModel() {

    /**
     * The running bulk delete; a new bulk delete cancels it, and so does onCleared.
     */
    private var deleteJob: Job? = null

    val repositoryInitializeState: StateFlow<InitializeState> =
        RecordingRepository.initializeState

    private val _generalSortType: SettingsProvider<SortType> =
        App.appContext.getSetting(Settings.SortTypeGeneral)

    val generalSortType: StateFlow<SortType> = _generalSortType.flow

    private val _callSortType: SettingsProvider<SortType> =
        App.appContext.getSetting(Settings.SortTypeCall)

    val callSortType: StateFlow<SortType> = _callSortType.flow

    /**
     * Null and blank both mean no search; only setFilterText writes it.
     */
    private val _filterText: MutableStateFlow<String?> = MutableStateFlow(null)
    val filterText: StateFlow<String?> = _filterText.asStateFlow()

    /**
     * Seeded from the permission state when the view model is built; updateFilePermissionGranted
     * refreshes it later.
     */
    private val _filePermissionGranted: MutableStateFlow<Boolean> =
        MutableStateFlow(
            PermissionManager.hasPermissions(App.appContext, PermissionGroup.PLAYER)
        )
    private val _focusItem: MutableStateFlow<Recording?> = MutableStateFlow(null)
    val focusItem: StateFlow<Recording?> = _focusItem.asStateFlow()

    /**
     * replay = 1 keeps the last scroll target for paging flows that subscribe after
     * initPagingDataAt. Until it first emits, combine waits, so both paging flows stay empty.
     */
    private val _scrollToItemEvent: MutableSharedFlow<Recording?> = MutableSharedFlow(
        replay = 1
    )

    // A negative position means no permission, so no paging data is emitted
    val generalRecordingsPagingData: Flow<PagingData<Recording>> = combine(
        generalSortType,
        _filePermissionGranted,
        _scrollToItemEvent
    ) { sortType, isPermissionGranted, recording ->
        sortType to if (!isPermissionGranted) {
            -1
        } else if (recording?.folder != RecordFolder.GENERAL) {
            // A null target or one in another folder starts this list at the first item.
            0
        } else {
            // Starts the pager at the target's position in the current sort order; an id the
            // repository cannot place falls back to 0.
            RecordingRepository.getPositionOfItem(
                RecordFolder.GENERAL,
                sortType,
                recording.id
            ) ?: 0
        }
    }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(),
            SortType.TIME to -1
        )
        .transformLatest { (sortType, position) ->
            if (position < 0) {
                // Reached both without permission and for the stateIn start value TIME to -1,
                // which holds until all three inputs have emitted.
                emitAll(emptyFlow())
            } else {
                // transformLatest cancels the previous pager whenever the pair changes, so a new
                // sort or scroll target rebuilds paging from initialKey; the StateFlow drops a
                // repeat of an equal pair, so that does not restart it.
                emitAll(
                    Pager(
                        config = PagingConfig(
                            pageSize = RECORDING_PAGING_SIZE,
                            prefetchDistance = RECORDING_PAGING_PREFETCH_DISTANCE,
                            enablePlaceholders = false
                        ),
                        initialKey = position
                    ) {
                        // Called for each new PagingSource the pager needs. cachedIn comes before
                        // filteredByText, so a new search text refilters the cached pages instead
                        // of reloading them.
                        RecordingRepository.paged(RecordFolder.GENERAL, sortType)
                    }.flow
                )
            }
        }
        .cachedIn(viewModelScope)
        .filteredByText()

    /**
     * Same pipeline as the general flow, keyed on the call sort type and on targets in CALL; a
     * target in the general folder starts this list at 0.
     */
    val callRecordingsPagingData: Flow<PagingData<Recording>> = combine(
        callSortType,
        _filePermissionGranted,
        _scrollToItemEvent
    ) { sortType, isPermissionGranted, recording ->
        sortType to if (!isPermissionGranted) {
            -1
        } else if (recording?.folder != RecordFolder.CALL) {
            0
        } else {
            RecordingRepository.getPositionOfItem(
                RecordFolder.CALL,
                sortType,
                recording.id
            ) ?: 0
        }
    }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(),
            SortType.TIME to -1
        )
        .transformLatest { (sortType, position) ->
            AsusLog.e(TAG, "callRecordingsPagingData: $sortType, $position")
            if (position < 0) {
                emitAll(emptyFlow())
            } else {
                emitAll(
                    Pager(
                        config = PagingConfig(
                            pageSize = RECORDING_PAGING_SIZE,
                            prefetchDistance = RECORDING_PAGING_PREFETCH_DISTANCE,
                            enablePlaceholders = false
                        ),
                        initialKey = position
                    ) {
                        RecordingRepository.paged(RecordFolder.CALL, sortType)
                    }.flow
                )
            }
        }
        .cachedIn(viewModelScope)
        .filteredByText()

    private val _isMultiSelectMode = MutableStateFlow(false)
    val isMultiSelectMode: StateFlow<Boolean> = _isMultiSelectMode.asStateFlow()

    private val _currentFolder = MutableStateFlow(RecordFolder.GENERAL)
    val currentFolder: StateFlow<RecordFolder> = _currentFolder.asStateFlow()

    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting.asStateFlow()

    /**
     * Count for the folder shown now; switching folder cancels the old count query through
     * transformLatest. It is 0 until the first count arrives.
     */
    private val currentFolderTotalCount: StateFlow<Int> =
        currentFolder.transformLatest {
            emitAll(RecordingRepository.queryCountByFolder(it))
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), 0)

    private val _isAllSelected = MutableStateFlow(false)
    /**
     * Ids picked by hand while not all are selected, or ids unticked while all are selected.
     */
    private val _selectedOutliers = MutableStateFlow<Set<Long>>(emptySet())

    /**
     * debounce(10L) folds quick successive writes, such as toggleAllSelected setting the flag and
     * then clearing the outliers, into one value. getSelectedRecordingIds reads .value directly,
     * so it sees the initial MultiSelection.empty() until something collects this flow, and it
     * lags a write by the debounce.
     */
    val multiSelection = combine(_isAllSelected, _selectedOutliers, currentFolderTotalCount) { isAllSelected, selectedOutliers, totalItemCount ->
        MultiSelection(isAllSelected, selectedOutliers, totalItemCount)
    }.debounce(10L).stateIn(viewModelScope, SharingStarted.WhileSubscribed(), MultiSelection.empty())

    /**
     * Letters, digits and whitespace only, any length, so the empty string passes while text such
     * as "a.b" or "a_b" fails.
     */
    private val validFilterRegex: Regex = Regex("[\\p{L}\\p{N}\\s]*")

    /**
     * Emits in a coroutine; the replayed value sets the start position of both paging flows.
     */
    fun initPagingDataAt(recording: Recording?) {
        viewModelScope.launch {
            _scrollToItemEvent.emit(recording)
        }
    }

    /**
     * Writing the setting updates that folder's sort flow, which rebuilds its pager; any other
     * folder is ignored.
     */
    fun setSortType(folder: RecordFolder, sortType: SortType) {
        when (folder) {
            RecordFolder.GENERAL -> {
                _generalSortType.put(sortType)
            }

            RecordFolder.CALL -> {
                _callSortType.put(sortType)
            }

            else -> {}
        }
    }

    fun setFocusRecording(recording: Recording?) {
        _focusItem.value = recording
    }

    /**
     * Ids are resolved inside the coroutine before deleting, and the whole selection is cleared
     * afterwards.
     */
    fun deleteSelectedRecordings() {
        deleteJob?.cancel()
        deleteJob = viewModelScope.launch {
            _isDeleting.value = true

            val ids: List<Long> = getSelectedRecordingIds()
            RecordingRepository.delete(ids)
            _isAllSelected.value = false
            _selectedOutliers.value = emptySet()

            _isDeleting.value = false
        }
    }

    /**
     * Not stored in deleteJob, so a later bulk delete does not cancel it.
     */
    fun deleteRecording(id: Long) {
        viewModelScope.launch {
            _isDeleting.value = true

            RecordingRepository.delete(listOf(id))
            // The deleted id leaves the folder's total, so it is neither selected nor excluded
            // any more: in either mode it only drops out of the outliers.
            _selectedOutliers.value = _selectedOutliers.value.minus(id)

            _isDeleting.value = false
        }
    }

    fun updateRecording(recording: Recording) {
        viewModelScope.launch {
            RecordingRepository.update(recording)
        }
    }

    fun updateFilePermissionGranted(granted: Boolean) {
        _filePermissionGranted.value = granted
    }

    /**
     * Entering or leaving the mode always starts with nothing selected; entering also clears the
     * focused item.
     */
    fun setMultiSelectMode(isMultiSelectMode: Boolean) {
        _isAllSelected.value = false
        _selectedOutliers.value = emptySet()
        _isMultiSelectMode.value = isMultiSelectMode
        if (isMultiSelectMode) {
            _focusItem.value = null
        }
    }

    /**
     * Example: all selected in a folder with ids [1, 2, 3], outliers {2} and no search text gives
     * [1, 3]. Without the flag the outliers are the picks, so {5, 7} gives [5, 7].
     */
    suspend fun getSelectedRecordingIds(): List<Long> {
        val selection = multiSelection.value

        if (!selection.allSelected) return selection.outliers.toList()

        val ids = RecordingRepository.queryAllIds(currentFolder.value)
        // A search text leaves only the recordings the list shows.
        val text = filterText.value
        // With a search text, the ids of matching recordings across all folders form a set, and
        // the folder's ids are kept in their order when they are in that set.
        val shownIds = if (text.isNullOrBlank()) ids else RecordingRepository.queryAll()
            .filter { it.matches(text) }.map { it.id }.toSet().let { shown -> ids.filter { it in shown } }

        // All selected: every id in the current folder the list shows, minus the excluded outliers.
        return shownIds - selection.outliers
    }

    /**
     * Either way the outliers are cleared, so turning it on selects everything and turning it off
     * selects nothing.
     */
    fun toggleAllSelected(allSelected: Boolean) {
        _isAllSelected.value = allSelected
        // Reset selected outliers
        _selectedOutliers.value = emptySet()
    }

    /**
     * Selecting an id takes it out of the exclusions in all-selected mode, or adds it to the picks
     * otherwise; removeSelectedRecordingId does the reverse.
     */
    fun addSelectedRecordingId(id: Long) {
        val allSelected = _isAllSelected.value
        if (allSelected) {
            _selectedOutliers.value = _selectedOutliers.value.minus(id)
        } else if (!allSelected){
            _selectedOutliers.value = _selectedOutliers.value.plus(id)
        }
    }

    fun removeSelectedRecordingId(id: Long) {
        val allSelected = _isAllSelected.value
        if (allSelected) {
            _selectedOutliers.value = _selectedOutliers.value.plus(id)
        } else if (!allSelected){
            _selectedOutliers.value = _selectedOutliers.value.minus(id)
        }
    }

    fun setCurrentFolder(folder: RecordFolder) {
        _currentFolder.value = folder
    }

    /** Keeps the recordings whose name holds the search text; an empty text keeps them all. */
    private fun Flow<PagingData<Recording>>.filteredByText() = combine(filterText) { data, text ->
        if (text.isNullOrBlank()) data else data.filter { it.matches(text) }
    }

    /**
     * Case-insensitive substring test on fullName with the text trimmed, e.g. " rec " matches
     * "Meeting REC 1".
     */
    private fun Recording.matches(text: String) = fullName.contains(text.trim(), ignoreCase = true)

    /**
     * Returns false and keeps the old text when the text fails validFilterRegex; null always
     * passes and clears the search.
     */
    fun setFilterText(text: String?): Boolean {
        if (text != null && !validFilterRegex.matches(text)) {
            AsusLog.w(TAG, "setFilterText(): Invalid filter text: $text")
            return false
        }

        AsusLog.d(TAG, "setFilterText(): $text")
        _filterText.value = text

        return true
    }

    override fun onCleared() {
        super.onCleared()
        AsusLog.d(TAG, "onCleared()")
        // Stops a running bulk delete; viewModelScope itself is also cancelled when the view model
        // is cleared.
        deleteJob?.cancel()
    }

    private companion object {
        const val TAG = "ListViewModel"
        /**
         * Pages hold 10 recordings, and the next page loads once a read comes within 5 items of
         * the loaded end.
         */
        const val RECORDING_PAGING_SIZE = 10
        const val RECORDING_PAGING_PREFETCH_DISTANCE = 5
    }
}
