package com.teltario.aimodels.hub

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle

/**
 * Stand-in for the AI model hub app's model provider, as far as the summarizer asks it: the named
 * models are installed (a path under the app's files) and the others are not. The host installs it
 * under the provider's authority, with and without the user-0 prefix the app writes.
 */
class AiModelHubForSummaries : ContentProvider() {
    var installed: Set<String> = setOf("ai_llm")

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
        if (arg in installed) Bundle().apply { putString("model_path_str", "${context!!.filesDir}/models/$arg") } else null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("name", "version", "ready", "dl_prog", "state"))
        val name = selectionArgs?.firstOrNull()
        if (name in installed) cursor.addRow(arrayOf<Any?>(name, "1", 1, 100, "installed"))
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.teltario.aimodels.hub.ModelProvider"
    }
}
