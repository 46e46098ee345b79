package com.teltario.aimodels.hub

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import java.io.File

/**
 * Stand-in for the AI model hub app: its model provider, as far as the app asks it (the named models
 * are installed, a path under the app's files, and the others are not), and its model request screen
 * ([requestModel]), which makes the asked model ready. The host installs the provider under the
 * authority with the user-0 prefix the app writes, and answers the request screen's intent with it.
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

    /**
     * The request screen: fetches the model named in the request (its files under the model's path),
     * reports it installed, tells the watchers of its URI, and answers OK; without a name, cancelled.
     */
    fun requestModel(request: Intent): Int {
        val name = request.getStringExtra(EXTRA_MODEL_NAME) ?: return Activity.RESULT_CANCELED
        val dir = File(context!!.filesDir, "models/$name").apply { mkdirs() }
        MODEL_FILES[name].orEmpty().forEach { File(dir, it).writeText("$name/$it") }
        installed = installed + name
        context!!.contentResolver.notifyChange(Uri.parse("content://$AUTHORITY/models/${Uri.encode(name)}"), null)
        return Activity.RESULT_OK
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.teltario.aimodels.hub.ModelProvider"
        const val PACKAGE = "com.teltario.aimodels.hub"
        const val ACTION_REQUEST_MODEL = "com.teltario.aimodels.hub.ModelRequestActivity"
        const val EXTRA_MODEL_NAME = "model_name_str"

        /** The files each model the hub serves is made of (the speech-to-text model: engine, vocabulary, voice activity). */
        private val MODEL_FILES = mapOf(
            "ai_whisper" to listOf("encoder_model_htp.bin", "decoder_model_htp.bin", "vocab.bin", "speech_float.eai")
        )
    }
}
