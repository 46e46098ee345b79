/*
 * Hosts the recorder and recordings-manager fragments and ties them to RecorderService for the
 * activity's lifetime. onCreate builds the window and registers the media, screen-state,
 * window-attribute and settings listeners; onDestroy releases them. onStart checks permissions,
 * then binds and starts the service and hands the fragments and this activity to
 * RecorderConnection. Fragments report recording events through the RecordingCallback methods,
 * which refresh the manager list or show and hide the recorder container. The Back key and onPause
 * both ask the service for its current state before deciding whether to stop it, finish, or shrink
 * the window.
 */
package com.teltario.soundrecorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.teltario.soundrecorder.service.PlayerState;
import com.teltario.soundrecorder.service.RecorderService;
import com.teltario.soundrecorder.utils.ActiveState;
import com.teltario.soundrecorder.utils.ScreenStateMonitor;
import com.teltario.soundrecorder.utils.common.AppLog;
import com.teltario.soundrecorder.utils.common.AsusCommon;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsusRecorder extends Activity implements RecordingCallback{

    /**
     * Page arrangement reported through onLayoutChanged; only RecorderAndManagerLayout gets the
     * custom Back handling in onKeyDown.
     */
    public enum LayoutEnum {
        RecorderAndManagerLayout,
        ManagerLayout,
        RecorderLayout
    }

    /**
     * Static, so the last "recorder_state" bundle restored in onCreate stays reachable after this
     * instance is recreated.
     */
    static Bundle lastSavedState = null;
    RecorderCallback playbackListener = null;
    RecorderConnection serviceConnection = null;
    RecordMainFragment recordMainFragment = null;
    AsusRecordingsManagerFragment managerFragment = null;
    private WindowAttributeReceiver animationReceiver;
    private ScreenStateMonitor serviceHelper;
    private BroadcastReceiver mediaReceiver = null;
    private Dialog permissionDialog;
    boolean hasPendingFlag;

    RelativeLayout recorderContainer = null;

    /**
     * Created at construction with this activity; onDestroy removes all of its pending callbacks
     * and messages so none run after the activity is gone.
     */
    final Handler uiHandler = new RecorderHandler(this);

    /**
     * Starts as the combined layout, so Back is handled by the service-state logic until
     * onLayoutChanged reports another page.
     */
    private LayoutEnum currentLayout=LayoutEnum.RecorderAndManagerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.asus_recorder);
        android.support.v4.app.d.a(this);
        setTitle(getResources().getString(R.string.sound_recorder_app_name));
        AsusCommon.setupWindow(getWindow());
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        ColorDrawable actionBarColor = new ColorDrawable(Color.parseColor(this.getString(R.color.title_bg)));
        getActionBar().setBackgroundDrawable(actionBarColor);

        // screen state monitor
        serviceHelper = new ScreenStateMonitor(getApplicationContext());
        serviceHelper.startListening(new KeyguardListener(this));

        // Media broadcasts carry a file: data URI, so the filter needs the "file" scheme or none
        // of these actions would match.
        if (mediaReceiver == null) {
            mediaReceiver = new MediaMountReceiver2(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addDataScheme("file");
            registerReceiver(mediaReceiver, filter);
        }

        // Only a restored instance has a "recorder_state" bundle; it is kept in lastSavedState for
        // later instances.
        if (savedInstanceState != null) {
            Bundle localBundle = savedInstanceState.getBundle("recorder_state");
            if (localBundle != null) {
                lastSavedState = localBundle;
                localBundle.getBoolean("sample_ed", false);
                localBundle.getLong("max_file_size", -1L);
            }
        }

        // The same observer instance is passed to the unregister call in onDestroy, so it must not
        // be replaced in between.
        settingsObserver = new SettingsObserver(new Handler(), getApplicationContext());
        Context context = getApplicationContext();
        SettingsObserver observer = this.settingsObserver;
        // the analytics library is optional, so it is reached through reflection
        try {
            // Each reflection failure is only logged, and onCreate goes on to register the
            // remaining listeners.
            Class<?> analyticsSettings = Class.forName("com.teltario.analytics.AnalyticsSettings");
            Class[] parameterTypes = {Context.class, ContentObserver.class};
            Object[] args = {context, observer};
            analyticsSettings.getMethod("registerContentObserver", parameterTypes).invoke(null, args);
        } catch (IllegalArgumentException e) {
            AppLog.log("AsusRecorder", "IllegalArgumentException !");
        } catch (ClassNotFoundException e) {
            AppLog.log("AsusRecorder", "ClassNotFoundException !");
        } catch (IllegalAccessException e) {
            AppLog.log("AsusRecorder", "IllegalAccessException !");
        } catch (NoSuchMethodException e) {
            AppLog.log("AsusRecorder", "NoSuchMethodException !");
        } catch (InvocationTargetException e) {
            AppLog.log("AsusRecorder", "InvocationTargetException !");
        } catch (Exception e) {
            AppLog.log("AsusRecorder", "getAsusAnalytics failed ! " + e.toString());
            e.printStackTrace();
        }

        // These four custom actions are received while the activity exists; the receiver is
        // unregistered in onDestroy.
        if (animationReceiver == null) {
            animationReceiver = new WindowAttributeReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.teltario.soundrecorder.SOUND_START_ANIMATION");
            filter.addAction("com.teltario.soundrecorder.SOUND_STOP_ANIMATION");
            filter.addAction("com.teltario.soundrecorder.SET_WINDOW_ATTRIBUTE");
            filter.addAction("com.teltario.soundrecorder.UPDATE_MANAGER_LIST_FROM_NOTISTOP");
            registerReceiver(animationReceiver, filter);
        }
        // Fragment and container lookups must follow setContentView, since they come from the
        // inflated layout.
        FragmentManager mFM = getFragmentManager();
        recordMainFragment = (RecordMainFragment) (mFM.findFragmentById(R.id.record_main_fragment));
        managerFragment = (AsusRecordingsManagerFragment) mFM.findFragmentById(R.id.manager_container);
        recorderContainer = (RelativeLayout) findViewById(R.id.recorder_container);
        findViewById(R.id.container).getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.asus_recordings_manager, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        // The connection's references to the fragments and this activity are cleared so it holds
        // nothing of a destroyed activity; onStart sets them again.
        if (this.serviceConnection != null) {
            RecorderConnection connection = this.serviceConnection;
            connection.recordMainFragment = null;
            connection.managerFragment = null;
            connection.recorder = null;
            // The callback is unregistered before unbinding, while the service interface is still
            // reachable.
            if (this.serviceConnection.service != null)
            {
                try {
                    this.serviceConnection.service.unregisterCallback(playbackListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Binding was made on the application context in onStart, so it must be released on that
        // same context.
        if (this.serviceConnection != null)
            getApplicationContext().unbindService(this.serviceConnection);
        unregisterReceiver(animationReceiver);
        Context context = getApplicationContext();
        SettingsObserver observer = this.settingsObserver;
        try {
            Class<?> analyticsSettings = Class.forName("com.teltario.analytics.AnalyticsSettings");
            Class[] parameterTypes = {Context.class, ContentObserver.class};
            Object[] args = {context, observer};
            analyticsSettings.getMethod("unregisterContentObserver", parameterTypes).invoke(null, args);
        } catch (IllegalArgumentException e) {
            AppLog.log("AsusRecorder", "IllegalArgumentException !");
        } catch (ClassNotFoundException e) {
            AppLog.log("AsusRecorder", "ClassNotFoundException !");
        } catch (IllegalAccessException e) {
            AppLog.log("AsusRecorder", "IllegalAccessException !");
        } catch (NoSuchMethodException e) {
            AppLog.log("AsusRecorder", "NoSuchMethodException !");
        } catch (InvocationTargetException e) {
            AppLog.log("AsusRecorder", "InvocationTargetException !");
        } catch (Exception e) {
            AppLog.log("AsusRecorder", "getAsusAnalytics failed ! " + e.toString());
            e.printStackTrace();
        }
        try {
            serviceHelper.stopListening();
        } catch (Exception localException2) {
        }
        this.uiHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Special Back handling applies only while both recorder and manager are shown; every
        // other layout goes straight to the default handling.
        if (currentLayout==LayoutEnum.RecorderAndManagerLayout) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // If the service is not bound yet, control falls through to the default branch
                    // and the platform handles Back.
                    if (serviceConnection.service != null) {
                        try {
                            // The service's state code picks the action; any code not listed
                            // consumes Back and does nothing.
                            switch (serviceConnection.service.getState()) {
                                case 2000:
                                    PlayerState state=PlayerState.valueOf(serviceConnection.service.loadPlayerState());
                                    // A recording longer than zero is stopped and the service shut
                                    // down only when the saved player state shows no active
                                    // playback; the activity finishes either way.
                                    if(state==PlayerState.player_undefiner||state==PlayerState.player_finish) {
                                        try {
                                            if(serviceConnection.service.getRecordDuration()>0)
                                                serviceConnection.service.stop();
                                            serviceConnection.service.stopService();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    finish();
                                    return true;
                                // Both codes stop playback, stop a recording that has any length,
                                // stop the service and finish.
                                case 2002:
                                case 2005:
                                    serviceConnection.service.stopPlayback();
                                    if(serviceConnection.service.getRecordDuration()>0)
                                        serviceConnection.service.stop();
                                    serviceConnection.service.stopService();
                                    finish();
                                    return true;
                                // These two codes leave Back to the default handling.
                                case 2001:
                                case 2004:
                                    return super.onKeyDown(keyCode, event);
                                default:
                                    return true;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Reached after a RemoteException; Back is still consumed.
                        return true;
                    }
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
        setIntent(paramIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Edit, delete and cancel are passed to the manager fragment when one is attached;
        // navigation items return false without reaching the superclass.
        switch(item.getItemId()){
            case R.id.cancel:
                if(managerFragment!=null)
                    managerFragment.sendCancelMessage();
                break;
            case R.id.delete:
                if(managerFragment!=null)
                    managerFragment.deleteCheckedItems();
                break;
            case R.id.edit:
                if(managerFragment!=null)
                    managerFragment.prepareDeleteMode();
                break;
            case R.id.menu_home:
            case R.id.menu_back:
            case R.id.menu_settings:
            case R.id.up:
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    protected void onPause() {
        // Static flag shared with RecorderService; false while paused and set back to true in
        // onResume.
        RecorderService.recordingInProgress = false;
        // Only in conversation mode, with the service bound and the screen already off.
        if (getResources().getBoolean(R.bool.conversation_mode_support) && serviceConnection != null
                && serviceConnection.service != null && !((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
            try {
                // For state code 2001 the recorder container is hidden, notification turned off,
                // and the main fragment widened to the full screen width; for any other state the
                // window is reset instead.
                if (serviceConnection.service.getState() == 2001) {
                    if (recorderContainer != null) {
                        recorderContainer.setVisibility(View.GONE);
                        serviceConnection.service.setNotifyEnabled(false);
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        recordMainFragment.setContainerWidth(screenWidth);
                        recordMainFragment.setContentWidth(screenWidth);
                        recordMainFragment.setRecorderShown(false);
                        recordMainFragment.setAnimationEnabled(false);
                    }
                } else {
                    AsusCommon.resetWindow(getWindow());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 124 is the request code passed to requestPermissions in checkPermissions.
            case 124: {
                // Each permission starts as granted and only entries in this result overwrite it,
                // so a permission that was not requested counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all permissions
                perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for RECORD_AUDIO, WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE
                if (perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    Log.i("permission", "granted all permission success!");
                } else {
                    // Permission Denied
                    Boolean shouldshow = false;
                    // Only the first denied permission for which no rationale would be shown opens
                    // the dialog; the loop stops there. If every denied permission could still
                    // show a rationale, the activity finishes.
                    for(int i = 0 ; i < permissions.length ;i++){
                        if(perms.get(permissions[i]) == PackageManager.PERMISSION_DENIED
                           && !shouldShowRequestPermissionRationale(permissions[i])){
                            // The dialog is built once and reused; it cannot be cancelled, so only
                            // its done button closes it.
                            if (permissionDialog == null) {

                                permissionDialog = new Dialog(this,R.style.DialogFullscreen);
                                LayoutInflater inflater = LayoutInflater.from(this);
                                View layout = inflater.inflate(R.layout.dialog_message, null);
                                permissionDialog.setCancelable(false);
                                permissionDialog.setContentView(layout);
                                Button doneBtn = (Button) layout.findViewById(R.id.doneBtn);
                                doneBtn.setOnClickListener(new ToggleClickListener(this));
                            }
                            if(!permissionDialog.isShowing()){
                                permissionDialog.show();}
                            shouldshow = true;
                            break;}}
                    if(!shouldshow)
                        finish(); }}
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        FragmentManager mFM = getFragmentManager();
        managerFragment = (AsusRecordingsManagerFragment) mFM.findFragmentById(R.id.manager_container);

        int screen = getResources().getConfiguration().screenLayout;
        // On normal and large screens the tagged dialog and list fragments are removed in one
        // transaction, committed before super.onResume.
        if ((screen & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL   // 2
         || (screen & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) { //3
            FragmentTransaction transaction = mFM.beginTransaction();
            hideFragment(transaction, "TAG_DIALOG");
            hideFragment(transaction, "TAG_FRAGMENT_EDIT_NAME");
            hideFragment(transaction, "TAG_FRAGMENT_LIST");
            hideFragment(transaction, "TAG_CALLRECORDING_LIST_DIALOG_FRAGMENT");
            hideFragment(transaction, "TAG_DELETE_RECORDING_DIALOG_FRAGMENT");
            transaction.commit();
        }
        RecorderService.recordingInProgress = true;
        super.onResume();

        // Conversation mode lets orientation follow the device; otherwise normal and large screens
        // are locked to portrait and extra-large screens are left free.
        if (getResources().getBoolean(R.bool.conversation_mode_support)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the fragment's visible hint and queues its removal; nothing happens until the caller
     * commits the transaction.
     */
    private void hideFragment(FragmentTransaction transaction, String tag) {
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
            transaction.remove(fragment);
        }
    }

    // Opens this app's details page in the system settings
    static void openAppSettings(AsusRecorder recorder) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", recorder.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        recorder.startActivity(intent);
    }

    /**
     * Called from onStart and after a save; asks only for the permissions that the checks collect
     * into permissionListNeedAsk, with request code 124.
     */
    private void checkPermissions() {
        if (android.support.v4.app.d.a()) {  // Check run time permission
            // dismiss the permission dialog to prevent leaking its window
            if (permissionDialog != null && permissionDialog.isShowing())
                permissionDialog.dismiss();

            boolean permissions;
            permissions = android.support.v4.app.d.f(this);
            if (!permissions) {
                //no need to show pop up when it is granted before
                List<String> permissionNeeded;
                // permissionListNeedAsk alone decides whether a request is made; nothing is
                // requested when it stays empty.
                List<String> permissionListNeedAsk;
                permissionNeeded = new ArrayList<String>();
                permissionListNeedAsk = new ArrayList<String>();

                if(!android.support.v4.app.d.a(this, permissionListNeedAsk, android.Manifest.permission.RECORD_AUDIO)) {
                    permissionNeeded.add(getString(R.string.request_record_audio_permission));
                }
                if(!android.support.v4.app.d.a(this, permissionListNeedAsk, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionNeeded.add(getString(R.string.request_write_storage_permission));
                }
                if(!android.support.v4.app.d.a(this, permissionListNeedAsk, android.Manifest.permission.READ_PHONE_STATE)) {
                    permissionNeeded.add(getString(R.string.request_read_state_permission));
                }
                if (permissionListNeedAsk.size()>0){
                    // Request Permission
                    requestPermissions(permissionListNeedAsk.toArray(new String[permissionListNeedAsk.size()]),124);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Permissions are checked before the intent is read and the service is bound.
        checkPermissions();
        Intent localIntent = getIntent();
        if (localIntent != null) {
            String str = localIntent.getType();
            // Any launch intent that carries a MIME type returns result 0 and finishes at once.
            if (str != null) {
                setResult(0);
                finish();
                return;
            }
            if (!("audio/wav".equals(str))) {
                if (!("audio/amr".equals(str))) {
                    if (!("audio/3gpp".equals(str))) {
                        if (!("audio/*".equals(str))) {
                            boolean bool = "*/*".equals(str);
                        }
                    }
                }
            }
            Bundle localBundle = localIntent.getExtras();
            if (localBundle !=null){
                String strPath = new String("/mnt/sdcard");
                try {
                    strPath = localBundle.getString("output");
                } catch (Exception localException) {
                }
            }
            localIntent.getLongExtra("android.provider.MediaStore.extra.MAX_BYTES", -1L);
        }
        

        // A new connection is made only when none exists or its service is not yet connected;
        // startService is also called so the service keeps running once it is unbound.
        if ((this.serviceConnection == null) || (this.serviceConnection.service == null)) {

            playbackListener = new RecorderCallback(this);
            this.serviceConnection = new RecorderConnection();
            getApplicationContext().bindService(new Intent(getApplicationContext(), RecorderService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
            getApplicationContext().startService(new Intent(getApplicationContext(), RecorderService.class));
        }
        // Set on every start, because onDestroy clears them and the fragments may be new
        // instances.
        this.serviceConnection.recordMainFragment = this.recordMainFragment;
        this.serviceConnection.managerFragment = this.managerFragment;
        this.serviceConnection.recorder = this;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private SettingsObserver settingsObserver = null;

    @Override
    public final void onLayoutChanged(LayoutEnum pagerPosition) {
        // The stored layout is what onKeyDown reads; every branch then has the main fragment
        // refresh its layout.
        currentLayout=pagerPosition;
        switch (pagerPosition) {
            case RecorderAndManagerLayout:
                if(recordMainFragment!=null)
                    recordMainFragment.updateLayout();
                break;
            case ManagerLayout:
                if(recordMainFragment!=null){
                    recordMainFragment.updateLayout();
                }
                break;
            case RecorderLayout:
            default:
                if(recordMainFragment!=null){
                    recordMainFragment.updateLayout();
                }
                break;

        }
    }

    @Override
    public final void onPauseRecording() {
        if(managerFragment!=null)
            managerFragment.refreshList(1);
    }

    @Override
    public final void onResumeRecording() {
        // Without the manager fragment, the player is released in the service and its saved state
        // set to player_undefiner, which onKeyDown treats as no active playback.
        if (managerFragment != null)
            managerFragment.resetPlayer();
        else if (serviceConnection!=null &&serviceConnection.service != null){
            try {
                serviceConnection.service.releasePlayer();
                serviceConnection.service.savePlayerState(PlayerState.player_undefiner.toString());
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public final void onStopRecording() {
        // The list is refreshed on stop only in conversation mode and only while ActiveState
        // reports the app active.
        if(getResources().getBoolean(R.bool.conversation_mode_support))
        {
            if(ActiveState.isActive() && managerFragment != null)
            {
                managerFragment.refreshRecordings();
            }
        }
    }

    @Override
    public final void onSaveRecording() {
        // Saving needs the storage permission, so the permission check runs again.
        checkPermissions();
    }

    @Override
    public final void onDeleteRecording() {
        if (serviceConnection != null && serviceConnection.service != null) {
            try {
                // The recorder container is hidden only if the service is kept alive, conversation
                // mode is on, the screen is on and notification is off.
                if (serviceConnection.service.getKeepAlive() && getResources().getBoolean(R.bool.conversation_mode_support)
                        && ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn() && recorderContainer != null
                        && !serviceConnection.service.getNotifyEnabled()) {
                    recorderContainer.setVisibility(View.GONE);
                    if (recordMainFragment != null) {
                        recordMainFragment.setRecorderShown(false);
                        recordMainFragment.setAnimationEnabled(false);
                    }
                }
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public final void onRenameRecording() {
        if(getResources().getBoolean(R.bool.conversation_mode_support)) {
            try {
                // Reverses the hiding in onDeleteRecording. With keep-alive, the fragment is first
                // resized to the main_fragment_width dimension and its animation enabled;
                // otherwise the container is just shown. Both paths turn notification back on.
                if (serviceConnection.service.getKeepAlive()) {
                    boolean isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
                    if (isScreenOn && recorderContainer != null && recorderContainer.getVisibility() == View.GONE) {
                        int screenWidth = (int) getResources().getDimension(R.dimen.main_fragment_width);
                        recordMainFragment.setContainerWidth(screenWidth);
                        recordMainFragment.setContentWidth(screenWidth);
                        recorderContainer.setVisibility(View.VISIBLE);
                        recordMainFragment.setAnimationEnabled(true);
                        serviceConnection.service.setNotifyEnabled(true);
                        recordMainFragment.setRecorderShown(true);
                    }
                } else if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn() && recorderContainer != null
                        && recorderContainer.getVisibility() == View.GONE) {
                    recorderContainer.setVisibility(View.VISIBLE);
                    if (recordMainFragment != null) {
                        recordMainFragment.setRecorderShown(true);
                    }
                    serviceConnection.service.setNotifyEnabled(true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again for the new configuration; the fragment fields are not
        // looked up again here.
        setContentView(R.layout.asus_recorder);
        android.support.v4.app.d.a(this);
    }

}
