package com.teltario.soundrecorder.common.model_downloader

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.verifylib.HubUtil

/**
 * A see-through activity that AiHubDownloader.download() starts from a service: it asks the AI
 * model hub to fetch the model named in [AiHubDownloader.EXTRA_MODEL_NAME] and closes when the
 * hub answers (or at once when no hub is installed). The downloader learns the outcome from the
 * hub's provider.
 */
class AiHubTransparentActivity : Activity() {
    companion object {
        private const val TAG = "AiHubTransparentActivity"
        private const val REQUEST_MODEL = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val modelName = intent.getStringExtra(AiHubDownloader.EXTRA_MODEL_NAME)
        val request = Intent(HubUtil.ACTION_REQUEST_MODEL)
        if (modelName == null || packageManager.resolveActivity(request, 0) == null) {
            AsusLog.w(TAG, "onCreate(): cannot request model $modelName")
            finish()
            return
        }
        HubUtil.startRequestActivity(this, modelName, REQUEST_MODEL)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AsusLog.i(TAG, "onActivityResult(): $requestCode, $resultCode")
        finish()
    }
}
