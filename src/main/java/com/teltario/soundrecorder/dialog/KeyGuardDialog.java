/*
 * Activity that can appear over the lock screen and turn the screen on, in order to show one of
 * two confirmation dialogs chosen by the int extra "dialog_type". Value 1 is stop recording, which
 * is also the default, and value 2 is resume recording. The dialog builders come from
 * SoundRecorderService, and this activity only adds the buttons. Each button may send a broadcast
 * limited to the com.teltario.soundrecorder package, then dismisses the dialog, clears the held
 * reference and finishes the activity. onResume shows the dialog again while that reference is
 * still set, and any other type value shows nothing.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.common.ActivityUtils;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.SoundRecorderService;
import com.teltario.soundrecorder.util.KeyguardActions;

public class KeyGuardDialog extends Activity {
    private final static String TAG = KeyGuardDialog.class.getSimpleName();

    /**
     * Holds the dialog that is currently showing. Every button sets it back to null before
     * finish(), so onResume stops showing it again.
     */
    private AlertDialog dialog = null;

    public static String dialogTypeKey = "dialog_type";

    public static int typeRecordingStop = 1;
    public static int typeResume = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are set on the activity window so the dialog can appear above the keyguard
        // and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            // When the extra is missing, the stop-recording dialog is shown.
            showKeyguardDialog(intent.getIntExtra(dialogTypeKey, typeRecordingStop));
        } else {
            Log.d(TAG, "intent is null!!");
        }

    }

    private void showKeyguardDialog(int dialogType) {

        if (dialogType == typeRecordingStop) {

            AlertDialog.Builder b = SoundRecorderService.buildStopRecordingDialog(this);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK sends the stop action, and setPackage keeps delivery inside the app
                    // package. Cancel just closes the dialog and leaves the recording running.
                    Intent stopRecording = new Intent(KeyguardActions.ACTION_STOP_RECORDING);
                    stopRecording.setPackage("com.teltario.soundrecorder");
                    sendBroadcast(stopRecording);
                    dialog.dismiss();
                    KeyGuardDialog.this.dialog = null;
                    finish();
                }
            }).setNegativeButton(R.string.deletecancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    KeyGuardDialog.this.dialog = null;
                    finish();
                }
            });
            dialog = b.create();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's window pass to the windows
            // behind it.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.show();
        } else if (dialogType == typeResume) {
            AlertDialog.Builder b = SoundRecorderService.buildResumeRecordingDialog(this);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Unlike the stop dialog, the resume dialog reports both answers, using
                    // separate OK and CANCEL action strings.
                    Intent resume = new Intent("KEYGUARD_RESUME_CLICK_ACTION_OK");
                    resume.setPackage("com.teltario.soundrecorder");
                    sendBroadcast(resume);
                    d.dismiss();
                    KeyGuardDialog.this.dialog = null;
                    finish();
                }
            }).setNegativeButton(R.string.deletecancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    Intent resume = new Intent("KEYGUARD_RESUME_CLICK_ACTION_CANCEL");
                    resume.setPackage("com.teltario.soundrecorder");
                    sendBroadcast(resume);
                    d.dismiss();
                    KeyGuardDialog.this.dialog = null;
                    finish();

                }
            });
            dialog = b.create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.show();
        }

    }

    @Override
    protected void onResume() {
        ActivityUtils.onActivityResumed(this, true);
        // The dialog comes back after a pause and resume as long as no button has cleared the
        // reference.
        if (null != dialog) {
            dialog.show();
        }
        super.onResume();
    }
}
