/*
 * Launches either the combined recorder activity or the separate manager activity, chosen from the
 * stored layout type, then finishes at once. The "folder" extra is always forwarded, defaulting to
 * "normal", and a given folder also sets the SOUND_TO_PHONE_STOP preference.
 */
package com.teltario.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.PrefsUtil;

public class AsusRecordingsManager
        extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String stringExtra = getIntent().getStringExtra("folder");
        Intent localIntent;
        if (AsusRecorder.LayoutEnum.RecorderAndManagerLayout == AsusCommon.getLayoutType(getApplicationContext())) {
            localIntent = new Intent(getApplicationContext(), AsusRecorder.class);
        } else {
            localIntent = new Intent(getApplicationContext(), AsusRecordingsManagerActivity.class);
        }

        if (stringExtra == null) {
            localIntent.putExtra("folder", "normal");
            startActivity(localIntent);
        } else {
            // The instance is fetched before the static putBoolean call; keep that order.
            PrefsUtil.getInstance(this);
            PrefsUtil.putBoolean("SOUND_TO_PHONE_STOP", true);
            localIntent.putExtra("folder", stringExtra);
            startActivity(localIntent);
        }
        // Finishing right after launching keeps this activity off the back stack.
        finish();
    }
}
