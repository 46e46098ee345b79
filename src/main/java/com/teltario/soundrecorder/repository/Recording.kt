/*
 * Recording is a Room row for one audio file. It parses title, caller and number from the filename
 * split on underscores, and takes its folder from the path. Tags are stored as comma-joined IDs.
 * copyWithNewFilename rebuilds the filename from those parts but copies the old folderId and sort
 * keys unchanged; only renewFolderIdAndSortKey recomputes them from the current path and name.
 */
package com.teltario.soundrecorder.repository

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.recorder.RecordFolder
import com.teltario.soundrecorder.common.utils.ext
import com.teltario.soundrecorder.common.utils.filename
import com.teltario.soundrecorder.common.utils.filenameNoExt
import com.teltario.soundrecorder.common.utils.toAcceptableFilename
import com.teltario.soundrecorder.voip.settings.VoipApp
import java.io.File
import java.io.Serializable

/**
 * Each composite index pairs folderId with one ordering column and then id, so per-folder listings
 * by date, title key or caller key can be served from an index.
 */
@Entity(
    tableName = RECORDING_TABLE,
    indices = [
        Index("path"),
        Index("folderId"),
        Index("folderId", "lastModified", "id"),
        Index("folderId", "sortKeyTitle", "id"),
        Index("folderId", "sortKeyCaller", "id"),
    ]
)
/**
 * The folderId default is the first RecordFolder whose folderName occurs in path, else GENERAL.
 */
data class Recording(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val path: String = "",
    val duration: Int = -1,
    val tag: String? = null,
    val lastModified: Long = -1L,

    @Deprecated("Use phoneNumber() and setPhoneNumber(String?) instead.")
    val legacyPhoneNumber: String? = null,
    @Deprecated("Use callerName() and setCallerName(String?) instead.")
    val legacyCallerName: String? = null,

    // presence of transcript and summary
    @Deprecated("Query from TranscriptRepository instead.")
    val hasTranscript: Boolean = false,
    @Deprecated("Query from SummaryRepository instead.")
    val hasSummary: Boolean = false,

    val sortKeyTitle: String? = null,
    val sortKeyCaller: String? = null,
    val folderId: Int = RecordFolder.entries.firstOrNull { path.contains(it.folderName) }?.folderId ?: RecordFolder.GENERAL.folderId

): Serializable {

    @delegate:Ignore
    val file: File by lazy {
        File(path)
    }

    // Only CALL is checked here, so any other path maps to GENERAL, unlike folderId, which scans
    // every entry.
    @field:Ignore
    val folder: RecordFolder = if (path.contains(RecordFolder.CALL.folderName)) RecordFolder.CALL else RecordFolder.GENERAL

    @field:Ignore
    val fullName: String = path.filenameNoExt()

    // filename layout: title[_caller[_number]]
    @delegate:Ignore
    private val analyzedFilename: List<String?> by lazy {
        // Example: "Meeting_Alice_555" gives ["Meeting", "Alice", "555"], while "a_b_c_d" keeps
        // the whole name as title, with no caller or number.
        val array = fullName.split("_")
        when(array.size) {
            1 -> listOf(array[0], null, null)
            2 -> listOf(array[0], array[1], null)
            3 -> listOf(array[0], array[1], array[2])
            else -> listOf(fullName)
        }
    }

    @delegate:Ignore
    val voipApp: VoipApp? by lazy {
        // The first entry whose constant name begins the title wins, and matching is
        // case-sensitive.
        val startName = this.title
        VoipApp.entries.firstOrNull() {
            startName.startsWith(it.name)
        }
    }

    val title: String
        get() = analyzedFilename.firstOrNull() ?: ""

    val caller: String?
        get() = analyzedFilename.getOrNull(1)?.let {
            // Empty segments become null, so "Call__555" yields caller null and number "555".
            if (it.isNotEmpty()) it else null
        }

    val number: String?
        get() = analyzedFilename.getOrNull(2)?.let {
            if (it.isNotEmpty()) it else null
        }

    fun copyWithNewTagList(tags: List<Long>?): Recording {
        // A null list stores null, and an empty list stores "", which getTagList reads back as
        // empty.
        return copy(tag = tags?.joinToString(",") { it.toString() })
    }

    fun getTagList(): List<Long> {
        // Entries that don't parse as Long are dropped silently.
        return tag?.split(",")?.mapNotNull { it.toLongOrNull() } ?: emptyList()
    }

    // analytic related
    fun firebaseRecordType(): String {
        // GENERAL is tested first, so a general recording with a VoIP-looking title still reports
        // GENERAL_RECORD.
        return if (this.folder == RecordFolder.GENERAL) {
            "GENERAL_RECORD"
        } else if (this.voipApp != null) {
            "VOIP_RECORD"
        } else {
            "PHONE_RECORD"
        }
    }

    fun firebaseDurationStr(): String {
        return FirebaseAnalyticManager.durationString(this.duration.toLong())
    }

    fun copyWithNewFilename(title: String = this.title, caller: String? = this.caller, number: String? = this.number) : Recording {
        val validTitle = title.toAcceptableFilename()
        // A caller or number that is empty after toAcceptableFilename counts as absent.
        val validCaller = caller?.let { it.toAcceptableFilename() }?.takeIf { it.isNotEmpty() }
        val validNumber = number?.let { it.toAcceptableFilename() }?.takeIf { it.isNotEmpty() }
        val validExt = this.path.ext() ?: ""
        // The double underscore keeps the number in the third slot when there is no caller, e.g.
        // title "A" and number "1" give "A__1" plus the extension.
        val newFileName = if (validCaller == null && validNumber != null) validTitle + "__" + validNumber + validExt
        else if (validCaller != null && validNumber == null) validTitle + "_" + validCaller + validExt
        else if (validCaller != null && validNumber != null) validTitle + "_" + validCaller + "_" + validNumber + validExt
        else validTitle + validExt

        val newPath = this.path.replace(this.file.name, newFileName)
        return this.copy(path = newPath)
    }

    fun renewFolderIdAndSortKey(): Recording {
        val folderId = RecordFolder.entries.firstOrNull { path.contains(it.folderName) }?.folderId ?: RecordFolder.GENERAL.folderId
        val sortKeyTitle: String? = title.computeNaturalSortKey()
        // The caller key falls back to number, then to "".
        val sortKeyCaller = (caller ?: number)?.computeNaturalSortKey() ?: ""
        return copy(sortKeyTitle = sortKeyTitle, sortKeyCaller = sortKeyCaller, folderId = folderId)
    }

    // zero-pads digit runs so that numbers sort naturally as text
    private fun String.computeNaturalSortKey(): String {
        // Example: "track9" splits into "track" and "9", giving "track0000000009", which sorts
        // before "track0000000010". An empty string becomes ten zeros.
        return this.split(splitRegex)
            .joinToString("") { part ->
                if (part.all { it.isDigit() }) part.padStart(10, '0') else part
            }
    }

    override fun toString(): String {
        // Shows the filename only, not the full path.
        return "Recording(id=$id, filename=${path.filename()}, duration=$duration)"
    }

    companion object {
        /**
         * The lookarounds split at each digit/non-digit boundary without consuming characters.
         */
        private val splitRegex = Regex("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)")
    }
}
