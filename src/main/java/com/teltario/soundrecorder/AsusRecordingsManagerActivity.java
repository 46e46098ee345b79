/*
 * Hosts the recordings manager fragment and routes key, menu, permission and lifecycle events to
 * it. Back presses and unmatched menu items go to the fragment's page navigation before the
 * default handling runs. onStart binds to and starts RecorderService when the fragment has no
 * player service. It then requests missing permissions under code 124. The result of that request
 * either reloads the fragment's list, shows a blocking dialog, or sends the user to the home
 * screen. serviceBound records whether bindService succeeded, so onDestroy unbinds only in that
 * case.
 */
package com.teltario.soundrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.teltario.soundrecorder.service.IRecorderService;
import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.utils.common.AsusCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsusRecordingsManagerActivity extends Activity {

    AsusRecordingsManagerFragment recordingsFragment;
    IRecorderService serviceBinder = null;

    /**
     * One connection object per activity, so the instance passed to bindService in onStart is the
     * same one unbindService receives in onDestroy.
     */
    private ServiceConnection serviceConnection = new ManagerConnection(this);
    /**
     * Holds the return value of bindService; true means onDestroy still owes one unbind.
     */
    private boolean serviceBound = false;
    /**
     * Built lazily on the first permanent denial and reused afterwards; onStart dismisses it
     * before checking permissions again.
     */
    private Dialog permissionDialog;

    // Opens this app's page in the system application settings
    static void openAppDetailsSettings(AsusRecordingsManagerActivity activity) {
        // The package-scheme URI carrying this app's package name selects whose details page the
        // settings screen opens.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_manager);

        // finish() only schedules the activity's end, so the rest of onCreate still runs,
        // including the fragment lookup below, while AsusRecorder takes over.
        if (AsusCommon.getLayoutType(this) == AsusRecorder.LayoutEnum.RecorderAndManagerLayout) {
            Intent main = new Intent(getApplicationContext(), AsusRecorder.class);
            finish();
            startActivity(main);
        }

        android.support.v4.app.d.a(this);
        
        ColorDrawable bar;
        // getString on a color resource returns its text form, which Color.parseColor converts to
        // the int the drawable needs.
        bar = new ColorDrawable(Color.parseColor(getString(R.color.asus_theme_dark)));  
        getActionBar().setBackgroundDrawable(bar);  
        getActionBar().setTitle(getString(R.string.recording_manger));
        // May be null if the layout lacks this fragment, which is why every use below checks it
        // first.
        recordingsFragment = (AsusRecordingsManagerFragment) getFragmentManager().findFragmentById(R.id.recordings_fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recordings_manager, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK && recordingsFragment != null) {
            // The fragment consumes Back while it has somewhere to go; otherwise the default
            // handling runs.
            if (recordingsFragment.handleBack())
                return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
        case R.id.action_recorder_quality_settings:
            Intent i = new Intent(getApplicationContext(), QualitySettings2.class);
            startActivity(i);
            result = true;
            break;
        // These five ids return false, which leaves the selection to other handlers, such as
        // fragments, instead of consuming it here.
        case R.id.action_settings:
        case R.id.action_about:
        case R.id.action_feedback:
        case R.id.action_help:
        case R.id.action_share:
            break;
        default:
            // Any other id, such as the action bar home button, steps the fragment back one page
            // when it is not on page 0; on page 0 the default handling applies.
            if (recordingsFragment != null && recordingsFragment.getCurrentPage() != 0) {
                recordingsFragment.navigateBack();
                return true;
            }
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Matches the request code used in onStart.
        case 124: {
            // Pre-filling all three as granted means a permission missing from the result counts
            // as granted. If only RECORD_AUDIO was requested and denied, the map holds DENIED for
            // it and GRANTED for the other two, so the microphone alone decides the outcome.
            Map<String, Integer> perms = new HashMap();
            // Initialize the map with the three permissions
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
            boolean dialogShow = false;
            // grantResults runs parallel to permissions. When an interrupted request delivers two
            // empty arrays, all three entries stay granted and the list is reloaded.
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (recordingsFragment != null) {
                    recordingsFragment.reloadWithSort();
                }
            } else {
                // Looks for a denied permission whose rationale is no longer offered, meaning the
                // system will not ask again. The first such permission shows the dialog and the
                // loop stops, so at most one dialog appears.
                for (int i = 0; i < permissions.length; i++) {
                    if (perms.get(permissions[i]) == PackageManager.PERMISSION_DENIED
                            && !shouldShowRequestPermissionRationale(permissions[i])) {
                        dialogShow = true;
                        if (permissionDialog == null) {
                            permissionDialog = new Dialog(this, R.style.Theme_Dialog);
                            View permissionDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
                            permissionDialog.setCancelable(false);
                            permissionDialog.setContentView(permissionDialogView);
                            Button backBtn = (Button) permissionDialogView.findViewById(R.id.back_button);
                            backBtn.setOnClickListener(new ManagerClickListener(this));
                        }
                        if (!permissionDialog.isShowing())
                            permissionDialog.show();
                        break;
                    }
                }
                // Every denial still allows asking again, so instead of a dialog the user is sent
                // to the home screen.
                if (!dialogShow) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first; any exception from unbindService is printed and destruction
        // continues.
        if (serviceBound) {
            serviceBound = false;
            try {
                getApplicationContext().unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the resource flag allows rotation, the system picks the orientation. Otherwise only
        // extra-large screens may rotate and every other size is locked to portrait.
        if (getResources().getBoolean(R.bool.allow_rotation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            switch (getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            default:
                // Skips the call when portrait is already requested, avoiding a redundant
                // orientation request on each resume.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        if (recordingsFragment != null) {
            recordingsFragment.playIfIdle();
            try {
                // Binding and starting happen only when the fragment reports no player service.
                if (AsusRecordingsManagerFragment.getPlayerService() == null) {
                    Intent intent = new Intent(getApplicationContext(), RecorderService.class);
                    if (!serviceBound) {
                        // Flags of 0 omit BIND_AUTO_CREATE, so binding alone does not create the
                        // service; the startService call below creates it and the pending binding
                        // then connects.
                        serviceBound = getApplicationContext().bindService(intent, serviceConnection, 0);
                    }
                    startService(new Intent(getApplicationContext(), RecorderService.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStart();
        // An open permission dialog is closed first, for example after returning from the settings
        // screen, so the checks below decide anew.
        if (android.support.v4.app.d.a()) {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            if (!android.support.v4.app.d.f(this)) {
                List<String> permissionAlertList = new ArrayList<String>();
                List<String> list = new ArrayList<String>();
                if (!android.support.v4.app.d.a(this, list, Manifest.permission.RECORD_AUDIO)) {
                    permissionAlertList.add(getString(R.string.permission_message_microphone));
                }
                if (!android.support.v4.app.d.a(this, list, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionAlertList.add(getString(R.string.permission_message_storage));
                }
                if (!android.support.v4.app.d.a(this, list, Manifest.permission.READ_PHONE_STATE)) {
                    permissionAlertList.add(getString(R.string.permission_message_phone));
                }
                // Only the entries that the three checks placed in list are requested, under code
                // 124; an empty list means no request is made.
                if (list.size() > 0)
                    requestPermissions(list.toArray(new String[list.size()]), 124);
            }
        }
    }
}
