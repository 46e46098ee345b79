/*
 * Represents one recording's row, keeping its title, caller name and phone number inside the file
 * name at path, joined by underscores. The getters parse path through analyzeFilename, and the
 * setters rebuild the name through updateFilename, which changes only the path string. Because
 * file() is rebuilt whenever path changes, it follows these renames. Equality and hashing use id
 * alone, so two copies with different paths but the same id compare equal.
 */
package com.teltario.soundrecorder.provider

import android.text.TextUtils
import com.teltario.soundrecorder.file.ext
import com.teltario.soundrecorder.file.filename
import com.teltario.soundrecorder.file.filenameNoExt
import com.teltario.soundrecorder.file.toAcceptableFilename
import com.teltario.soundrecorder.list.RecordFolder
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.voip.settings.VoipApp
import java.io.File
import java.io.Serializable

class LocalData : Serializable, Cloneable {

    var id: Int = 0
    var path: String = ""
    var duration: Int = 0
    var tag: String? = null
    var lastModified = -1L
    var hash: String? = null

    var legacyPhoneNumber: String? = null

    var legacyCallerName: String? = null

    /**
     * A null list gives a null tag, while an empty list gives an empty string; for example, ids 3
     * and 7 give "3,7".
     */
    fun setTag(list: List<Long>?) {
        tag = list?.joinToString(",") { it.toString() }
    }

    /**
     * Any path containing the GENERAL folder name counts as GENERAL; every other path, including
     * one outside both folders, is reported as CALL.
     */
    fun folder(): RecordFolder =
        if (path.contains(RecordFolder.GENERAL.folderName)) RecordFolder.GENERAL else RecordFolder.CALL

    /**
     * Folder is checked first, so a general recording whose title starts with a VoipApp name is
     * still GENERAL_RECORD.
     */
    fun firebaseRecordType() = when {
        folder() == RecordFolder.GENERAL -> "GENERAL_RECORD"
        voipApp() != null -> "VOIP_RECORD"
        else -> "PHONE_RECORD"
    }

    /**
     * Cached File for the current path; file() recreates it when path no longer matches.
     */
    private var mFile: File? = null

    /**
     * Comparing against the current path means a rename through updateFilename discards the stale
     * cache; after the if, mFile is non-null, so the !! holds.
     */
    fun file(): File {
        if (mFile?.path != path) {
            mFile = File(path)
        }
        return mFile!!
    }

    companion object {
        /**
         * The result has three entries for names of one to three parts and one entry otherwise;
         * for example, "Talk_Bob_555" gives [Talk, Bob, 555], "a_b_c_d" gives [a_b_c_d], and
         * "Talk__555" gives [Talk, "", 555], so its caller is an empty string rather than null.
         */
        fun analyzeFilename(path: String): List<String?> {
            val name = path.filenameNoExt()
            val parts = name.split("_")
            return when (parts.size) {
                // 1 -> 标题
                1 -> listOf(parts[0], null, null)
                // 2 -> 标题, 通话名称
                2 -> listOf(parts[0], parts[1], null)
                // 3 -> 标题, 通话名称, 电话号码
                3 -> listOf(parts[0], parts[1], parts[2])
                // 其他 -> 原始字符串
                else -> listOf(name)
            }
        }

        fun fromPath(filePath: String): LocalData {
            val data = LocalData()
            data.path = filePath
            return data
        }

        fun displayName(path: String): String {
            // Index 0 is set and non-null in every branch of analyzeFilename, so the !! cannot
            // fail.
            return analyzeFilename(path)[0]!!
        }
    }

    /**
     * 检测当前录音是否是VOIP录音
     *
     * [VoipApp.name] 为VOIP录音标志
     */
    fun voipApp(): VoipApp? {
        val name = displayName()
        // Matches the title against each enum constant's name as a prefix, and the first match in
        // declaration order wins.
        return VoipApp.values().find { name.startsWith(it.name) }
    }

    fun displayName(): String = LocalData.displayName(path)

    /**
     * getOrNull returns null for the one-entry result of a name with four or more parts.
     */
    fun callerName(): String? = LocalData.analyzeFilename(path).getOrNull(1)

    fun phoneNumber(): String? = LocalData.analyzeFilename(path).getOrNull(2)

    fun setDisplayName(displayName: String) {

        // For a name with four or more parts, the caller and phone number come back null, so the
        // whole old name is replaced by the new title plus the extension.
        val analyze = analyzeFilename(path)
        updateFilename(displayName, analyze.getOrNull(1), analyze.getOrNull(2))
    }

    fun setPhoneNumber(phoneNumber: String?) {
        val analyze = analyzeFilename(path)
        // A one-entry result means the name could not be split, so it is left untouched instead of
        // being rebuilt from a partial parse.
        if (analyze.size < 3) {
            AsusLog.w("LocalData", "setPhoneNumber(): Cannot analyze filename of $this, skip.")
            return
        }
        val displayName = analyze[0]!!
        updateFilename(displayName, analyze.getOrNull(1), phoneNumber)
    }

    fun setCallerName(callerName: String?) {
        val analyze = analyzeFilename(path)
        if (analyze.size < 3) {
            AsusLog.w("LocalData", "setCallerName(): Cannot analyze filename of $this, skip.")
            return
        }
        val displayName = analyze[0]!!
        updateFilename(displayName, callerName, analyze.getOrNull(2))
    }

    private fun updateFilename(displayName: String, callerName: String?, phoneNumber: String?) {
        // Each part is made acceptable as a file name; a caller or phone that becomes empty is
        // treated as absent.
        val displayName = displayName.toAcceptableFilename()
        val callerName = callerName?.toAcceptableFilename()?.let {
            if (TextUtils.isEmpty(it)) null else it
        }
        val phoneNumber = phoneNumber?.toAcceptableFilename()?.let {
            if (TextUtils.isEmpty(it)) null else it
        }
        val ext = path.ext() ?: ""
        // The double underscore keeps the phone number at index 2 when it is parsed again; for
        // example, title Talk with phone 555 gives Talk__555 followed by ext, and title Talk with
        // caller Bob gives Talk_Bob followed by ext.
        val newName = when {
            callerName == null && phoneNumber != null -> "$displayName" + "__" + phoneNumber + ext
            callerName != null && phoneNumber == null -> "$displayName" + "_" + callerName + ext
            callerName != null && phoneNumber != null -> "$displayName" + "_" + callerName + "_" + phoneNumber + ext
            else -> displayName + ext
        }
        // The old name comes from file(), so it matches the current path; this method does not
        // rename anything on disk.
        path = path.replace(file().name, newName)
    }

    /**
     * The class implements Cloneable, so super.clone() makes a shallow copy that shares the cached
     * File; the fallback returns a blank instance.
     */
    public override fun clone(): LocalData {
        try {
            return super.clone() as LocalData
        } catch (e: CloneNotSupportedException) {
            return LocalData()
        }

    }

    override fun toString(): String {
        return "LocalData(id=$id, filename=${path.filename()})"
    }

    override fun equals(other: Any?): Boolean {
        // Only id is compared, which matches hashCode returning id.
        return other is LocalData && other.id == id
    }

    override fun hashCode(): Int {
        return id
    }
}
