/*
 * Asks the system document picker to create a plain-text file named after a recording, then
 * returns the chosen Uri paired with that recording. The recording is kept from createIntent for
 * parseResult, so both calls must go through the same instance.
 */
package com.teltario.soundrecorder.list_page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import com.teltario.soundrecorder.repository.Recording

class CreateSheetContract : ActivityResultContract<Recording, Pair<Uri, Recording>?>() {
    /**
     * Stays null until createIntent runs, and parseResult then returns null.
     */
    private var lastRecording: Recording? = null

    override fun createIntent(context: Context, input: Recording): Intent {
        this.lastRecording = input

        // For example, a title of "Memo" suggests the file name "Memo.txt".
        val documentTitle = input.title + ".txt"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, documentTitle)
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Pair<Uri, Recording>? {
        val uri: Uri?
        if (resultCode == Activity.RESULT_OK) {
            uri = intent?.data
        } else {
            uri = null
        }
        // A cancelled result, or an OK result without data, gives null instead of a pair.
        uri ?: return null
        val recording = lastRecording ?: return null
        return Pair(uri, recording)
    }
}
