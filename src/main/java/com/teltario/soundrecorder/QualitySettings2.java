/*
 * Builds the recorder settings screen from a preferences resource. It fills the summaries for
 * recording quality, storage location, default file name and maximum duration, and attaches a
 * change listener to each of them. While the screen lives it watches media mount and eject
 * broadcasts. onCreate loads the location entry values before restoreLocationValue and
 * updateLocationSummary read them, and onDestroy unregisters the receiver that onCreate
 * registered. Both setContentView overrides pass content through wrapWithSpacer, so the list sits
 * below a spacer inside one shared container.
 */
package com.teltario.soundrecorder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.teltario.soundrecorder.utils.common.StorageUtils;
import com.teltario.soundrecorder.view.CustomLocationListPreference;
import com.teltario.soundrecorder.view.ValidatedEditTextPreference;

public class QualitySettings2 extends PreferenceActivity {
    /**
     * Fallback file name from resources, used when the shared preferences hold no default name.
     */
    private String mDefaultName;
    private SharedPreferences mSharedPrefs;
    /**
     * Non-null only between registration in onCreate and unregistration in onDestroy; the null
     * checks keep it from being registered or unregistered twice.
     */
    private BroadcastReceiver mediaReceiver = null;
    /**
     * Entry values of the full location list; indexes 0 and 1 are compared against the stored
     * location, so at least two entries are expected.
     */
    String[] mLocationValues;
    /**
     * Created on the first wrapWithSpacer call and reused by every later call.
     */
    private ColorfulLinearLayout container = null;
    private TextView spacerView = null;
    Toast mToast;
    CustomLocationListPreference mLocationPrefrence;
    ValidatedEditTextPreference defaultNamePreference;
    /**
     * Set from the name dialog's edit field each time the name preference is clicked while its
     * dialog exists.
     */
    EditText mFileNameView = null;

    /**
     * Returns the shared container holding the spacer followed by the given view. removeAllViews
     * runs first, so a second setContentView replaces the old content instead of stacking under
     * it. The spacer is built only on the first call, so its height is computed once for the
     * activity's life.
     */
    private ViewGroup wrapWithSpacer(View view) {
        if (container == null) {
            container = new ColorfulLinearLayout(getApplicationContext());
            container.setOrientation(LinearLayout.VERTICAL);
        }
        container.removeAllViews();
        if (spacerView == null) {
            spacerView = new TextView(getApplicationContext());
            int statusBarheight = android.support.v4.app.d.b(this);
            int actionBarHeight = android.support.v4.app.d.c(this);
            spacerView.setHeight(statusBarheight + actionBarHeight);
        }
        container.addView(spacerView);
        container.addView(view);

        return container;
    }

    /**
     * Maps the stored max-recording-time number to a label. Values 1 to 5 give the min30, min60,
     * min90, min120 and min150 strings, and 6 or any other number gives the h10 string. For
     * example, 3 yields min90, and the default stored value "6" yields h10.
     */
    final CharSequence getDurationLabel(int value) {
        String durationLabel = getResources()
                .getString(R.string.h10);

        switch (value) {
            case 1: {
                durationLabel = getResources().getString(
                        R.string.min30);
                break;
            }
            case 2: {
                durationLabel = getResources().getString(
                        R.string.min60);
                break;
            }
            case 3: {
                durationLabel = getResources().getString(
                        R.string.min90);
                break;
            }
            case 4: {
                durationLabel = getResources().getString(
                        R.string.min120);
                break;
            }
            case 5: {
                durationLabel = getResources().getString(
                        R.string.min150);
                break;
            }
            case 6: {
                durationLabel = getResources().getString(
                        R.string.h10);
                break;
            }
            default:
                durationLabel = getResources().getString(R.string.h10);
        }
        return durationLabel;
    }

    /**
     * Cancels any toast still showing before making a new long one, so repeated calls replace the
     * message instead of queuing behind it.
     */
    final void showToast() {
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(2131362146), Toast.LENGTH_LONG);
        } else {
            mToast.cancel();
            mToast = null;
            mToast = Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(2131362146), Toast.LENGTH_LONG);
        }
        mToast.show();
    }

    /**
     * With no stored value, setValueIndex(0) selects and stores the first entry value. A value
     * equal to the second entry value selects index 1, and anything else selects index 0. A
     * non-null value needs mLocationValues loaded with at least two entries.
     */
    final void restoreLocationValue() {
        if (mLocationPrefrence.getValue() == null) {
            mLocationPrefrence.setValueIndex(0);
        } else if (mLocationPrefrence.getValue().equals(mLocationValues[1])) {
            mLocationPrefrence.setSelectedIndex(1);
        } else {
            mLocationPrefrence.setSelectedIndex(0);
        }
    }

    /**
     * Requests portrait only when another orientation is currently requested, so repeated onResume
     * calls make no redundant request.
     */
    private void lockPortrait() {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The first entry value gives the sdcard storage name and the second gives the movable storage
     * name. Null input, a missing array or an array of under two entries returns without change,
     * and so does a value matching neither entry.
     */
    final void updateLocationSummary(Object object) {
        if ((null == object) || (null == mLocationValues) || (mLocationValues.length <= 1))
            return;

        if (object.equals(mLocationValues[0])) {
            String sdcard = getString(R.string.sdcard_storage_name);
            mLocationPrefrence.setSummary(sdcard);
        } else if (object.equals(mLocationValues[1])) {
            String msi = getString(R.string.movable_storage_name);
            mLocationPrefrence.setSummary(msi);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Multi-process mode makes the "soundkey" file be re-read when another process has changed
        // it.
        mSharedPrefs = getSharedPreferences("soundkey", Context.MODE_MULTI_PROCESS);

        addPreferencesFromResource(R.xml.preferences);
        // make resource string
        this.mDefaultName = this.getString(R.string.default_recording_name);
        
        getActionBar().setCustomView(R.layout.actionbar_layout);
        ColorDrawable colorDrawable = new ColorDrawable(
                Color.parseColor(getString(2131296311)));
        getActionBar().setBackgroundDrawable(colorDrawable);

        // set all preference
        ListPreference recordquality = (ListPreference) findPreference("record_quality_listpreference");
        recordquality.setOnPreferenceChangeListener(new SummaryChangeListener(this,recordquality));
        PrefsUtil.getInstance(this.getApplicationContext());
        // Quality defaults to 1 (normal); 0 selects high and 2 selects togood, while any other
        // value leaves the summary unchanged.
        int quality = PrefsUtil.getInt("recordQualityKey", 1);
        if (quality == 0) {
            recordquality.setSummary(getString(R.string.high_quality));
        } else if (quality == 1) {
            recordquality.setSummary(getString(R.string.normal_quality));
        } else if (quality == 2) {
            recordquality.setSummary(getString(R.string.togood_quality));
        }

        // if there is second storage, enable the location options.
        mLocationValues = this.getResources().getStringArray(R.array.location_entryvalues);
        mLocationPrefrence = (CustomLocationListPreference) findPreference("location_listpreference");
        mLocationPrefrence.setOnPreferenceChangeListener(new QualityChangeListener(this));
        mLocationPrefrence.setNegativeButtonText(null);

        // Without secondary storage the list switches to the no-portable arrays, its summary is
        // set from mLocationValues[0], and it is forced to its first value.
        if (StorageUtils.hasSecondaryStorage()) {
            mLocationPrefrence.setEntries(R.array.location_entries);
            mLocationPrefrence.setEntryValues(R.array.location_entryvalues);
            mLocationPrefrence.setEnabled(true);
        } else {
            mLocationPrefrence.setEntries(R.array.location_noportable_entries);
            mLocationPrefrence.setEntryValues(R.array.location_noportable_entryvalues);
            updateLocationSummary(mLocationValues[0]);
            // get the first one
            mLocationPrefrence.setValueIndex(0);
        }
        // Runs after the entry arrays are chosen, so index 0 or 1 refers to the list actually
        // shown.
        this.restoreLocationValue();
        // The fallback here is a display name, not an entry value, so when no location is stored
        // updateLocationSummary finds no match and keeps the summary set above.
        updateLocationSummary(PrefsUtil.getPrefString(this.getApplicationContext(), "location_listpreference",
                getString(R.string.sdcard_storage_name)));
        // set default file name pref
        defaultNamePreference = (ValidatedEditTextPreference) findPreference(
                "default_name_edittext");
        // The name is read from the "soundkey" file with the resource name as fallback, then
        // copied to the summary, default value and text; onPreferenceTreeClick later reads the
        // summary back.
        String defaultName = mSharedPrefs.getString(PrefsUtil.defaultFileNameKey,
                mDefaultName);
        defaultNamePreference.setSummary(defaultName);
        defaultNamePreference.setDefaultValue(defaultName);
        defaultNamePreference.setText(defaultName);
        defaultNamePreference.setPositiveButtonText(getString(R.string.reset_default_name));
        defaultNamePreference
                .setOnPreferenceChangeListener(new FileNameChangeListener(this));

        // set max recording time
        ListPreference mRecordBitPref = (ListPreference) findPreference("maxRecordingTime");
        mRecordBitPref.setOnPreferenceChangeListener(new BitrateChangeListener(this, mRecordBitPref));
        mRecordBitPref.setNegativeButtonText(null);

        // set the record duration summary.
        if (mRecordBitPref.getValue() == null) {
            // Index 5 is the sixth entry, chosen only when nothing is stored yet.
            mRecordBitPref.setValueIndex(5);
        }
        // The stored string is parsed with Integer.valueOf, so a non-numeric value throws
        // NumberFormatException here; the fallback "6" maps to the h10 label.
        String value = PrefsUtil.getPrefString(
                this.getApplicationContext(), "maxRecordingTime", "6");

        if (null != value) {
            mRecordBitPref.setSummary(getDurationLabel(Integer.valueOf(value)));
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (null == mediaReceiver) {
            mediaReceiver = new MediaMountReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media eject and mount broadcasts carry a file: URI, and a filter with no data scheme
            // does not match intents that have data, so the scheme is needed for the receiver to
            // fire.
            filter.addDataScheme("file");
            registerReceiver(mediaReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mediaReceiver) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation behaves like Back and always reports the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard if the name dialog exists and the edit field found in it holds
        // the input method, and does so before the activity pauses.
        if (null != defaultNamePreference) {
            Dialog dialog = defaultNamePreference.getDialog();
            if (dialog != null) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText edit = (EditText) dialog.findViewById(2131755092);
                if (imm != null && edit != null && imm.isActive(edit)) {
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                }
            }
        }
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // Acts only for the default-name preference once its dialog exists. The current summary
        // becomes both the default value and the edit text, and the cursor goes after the last
        // character; a 10-character name gives selection 10. summary.toString assumes a non-null
        // summary.
        if (preference.equals(defaultNamePreference)) {
            Dialog dialog = defaultNamePreference.getDialog();
            if (null != dialog) {
                mFileNameView = (EditText) dialog.findViewById(2131755092);
                if (mFileNameView != null) {
                    CharSequence summary = defaultNamePreference.getSummary();
                    defaultNamePreference.setDefaultValue(summary.toString());
                    mFileNameView.setText(summary.toString());
                    mFileNameView.setSelection(summary.toString().length());
                    defaultNamePreference.setEditText(mFileNameView);
                }
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set preference padding.
        ViewGroup localRelativeLayout = (ViewGroup) getListView()
                .getParent();
        // Clears padding on the list's parent and makes it fill its parent, then gives the list
        // itself equal side padding from the dimension resource.
        localRelativeLayout.setPadding(0, 0, 0, 0);
        localRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        int leftPadding = (int) getResources().getDimension(
                R.dimen.option_divide_left_padding);
        getListView().setPadding(leftPadding, 0, leftPadding, 0);

        // Devices flagged is_unlinked_device may rotate freely. Otherwise normal and large screens
        // are locked to portrait and xlarge screens are freed, while small or undefined sizes keep
        // whatever orientation was already requested.
        if (getResources().getBoolean(R.bool.is_unlinked_device)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            int screenSize = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                lockPortrait();
            } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                lockPortrait();
            } else if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Passes container only as the source of layout params (attachToRoot false), because
        // wrapWithSpacer adds the view itself; on the first call container is still null. When the
        // helper check on the window flags returns false, the spacer is hidden so the content
        // starts at the top.
        View view = getLayoutInflater().inflate(layoutResID, container, false);
        super.setContentView(wrapWithSpacer(view));
        boolean translucent = AsusCommon.isTranslucentStatus(getWindow().getAttributes().flags);
        if(!translucent){
            spacerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContentView(View view) {
        // Unlike the layout-id overload, this one leaves the spacer visible whatever the window
        // flags are.
        super.setContentView(wrapWithSpacer(view));
    }

}
