/*
 * Settings screen for the recording quality and the default recording file name, built from a
 * preferences XML. onCreate loads the stored name and sets up a custom action bar. onResume syncs
 * the three quality radio items with the stored quality and sets the orientation, and
 * onPreferenceTreeClick writes the user's choices back. Both setContentView overloads place the
 * content below a spacer sized to the status bar plus the action bar.
 */
package com.teltario.soundrecorder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.MySharePreferences;
import com.teltario.soundrecorder.view.ImageTouchListener;
import com.teltario.soundrecorder.view.RadioPreference;

@SuppressLint("ResourceAsColor")
public class QualitySettings extends PreferenceActivity {
	private RadioPreference mNqRadioPreference;
	private RadioPreference mGqRadioPreference;
	private RadioPreference mHqRadioPreference;
	private EditTextPreference mEtp;
	private SharedPreferences mPerferences;
	private String mFileName;
	private RelativeLayout mLeft_layout;
	private ImageView mImg_action_back; 
	/**
	 * Shared preference key under which the quality is stored as an int.
	 */
	public final static String recordQualityKey = "recordQualityKey";
	/**
	 * Maximum number of characters accepted in the file name editor.
	 */
	private final int mMaxLength = 50;
	/**
	 * Stored quality codes are 0 high, 1 good and 2 normal; good is used when nothing is stored.
	 */
	private final int mNormalQuality = 2;
	private final int mGoodQuality = 1;
	private final int mHighQuality = 0;
	private final int mDefaultQuality = mGoodQuality;

    ColorfulLinearLayout mLinearLayout = null;
    TextView mTextViewColorful = null;

    /**
     * Reuses one vertical container and one spacer across calls, and removing all views first
     * keeps repeated setContentView calls from stacking old content. The spacer height is computed
     * only once, when the spacer is first created.
     */
    private ViewGroup relayoutContent(View view) {
    if (mLinearLayout == null)	{                  
         mLinearLayout = new ColorfulLinearLayout(this);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
    }

    mLinearLayout.removeAllViews();

    if (mTextViewColorful == null) {
        mTextViewColorful = new TextView(this);
        int statusH = PreviewWindowHelper.getStatusBarHeight(this);
        int actionbarH = PreviewWindowHelper.getActionBarHeight(this);
        mTextViewColorful.setHeight(statusH+actionbarH);
	}

    mTextViewColorful.setBackgroundColor(getResources().getColor(R.color.asus_black));
    mLinearLayout.addView(mTextViewColorful );
    mLinearLayout.addView(view);
    return mLinearLayout ;
    }

    @Override
   public void setContentView(int layoutResID)
    {
    // mLinearLayout is still null on the first call, so the inflated view's layout_ attributes are
    // not applied then.
    View view =	getLayoutInflater( ).inflate( layoutResID, mLinearLayout, false );
    super.setContentView(relayoutContent(view));
    // Only this overload hides the spacer for non-translucent windows; the View overload leaves it
    // visible.
    setTextDisplay();
    }

    private void setTextDisplay() {
        final Window win = getWindow();
        final WindowManager.LayoutParams winParams = win.getAttributes();
        final int flags = winParams.flags;
        if (!AsusCommon.isTranslucent(flags)) {
            mTextViewColorful.setVisibility(View.GONE);
        }
    }
@Override
public void setContentView(View view) {
    super.setContentView(relayoutContent(view ));
}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Multi-process mode asks the platform to reload this file when another process has
		// changed it.
		mPerferences = getSharedPreferences("soundkey", Context.MODE_MULTI_PROCESS);
		addPreferencesFromResource(R.xml.qualitys_settings);
		mFileName = getString(R.string.voice);
		getActionBar().setCustomView(R.layout.custom_actionbar);
		// The color resource is read as a string and parsed, so it must be in a form such as
		// "#RRGGBB".
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(getString(R.color.asus_white)));
		getActionBar().setBackgroundDrawable(colorDrawable);
		// initResource needs the preferences added by addPreferencesFromResource and mPerferences
		// set above.
		initResource();
		createCustomMenu();
	}
	private void initResource() {
		mNqRadioPreference = (RadioPreference) findPreference("nq_RadioPreference");
		mGqRadioPreference = (RadioPreference) findPreference("gq_RadioPreference");
		mHqRadioPreference = (RadioPreference) findPreference("hq_RadipPreference");
		mEtp = (EditTextPreference) findPreference("default_name_edittext");
		// The stored default name, or the localized "voice" string when none is stored, seeds the
		// summary, the default value and the editor text.
		String fileName = getDefalutFileName();
		mEtp.setSummary(fileName);
		mEtp.setDefaultValue(fileName);
		mEtp.setText(fileName);
		mEtp.setPositiveButtonText(getString(R.string.save));
		Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the preference persist the new text as well; the summary and
				// the MySharePreferences copy are updated here by hand.
				if (newValue != null) {
					String fileName = newValue.toString();
					mEtp.setSummary(fileName);
					mEtp.setDefaultValue(fileName);
					MySharePreferences.CreateInstance(QualitySettings.this).setValue(MySharePreferences.mDefaultFileNameKey, fileName);
				}
				return true;
			}
		};
		mEtp.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
	}
	
	private void setScreenOrientationPortrait(){
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Strips the list parent's padding and stretches it to match_parent, then applies the
		// settings padding to the list's left and right sides only.
		ViewGroup mViewGroup = (ViewGroup) getListView().getParent();
		mViewGroup.setPadding(0, 0, 0, 0);
		LayoutParams mparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mViewGroup.setLayoutParams(mparams);
		int mpadding = (int) getResources().getDimension(R.dimen.setting_padding);
		getListView().setPadding(mpadding, 0, mpadding, 0);
		// Unknown stored values fall back to checking Good, the same as the default.
		final int defaultQuality = mPerferences.getInt(recordQualityKey, mDefaultQuality);
		switch (defaultQuality) {
		case mHighQuality:
			mHqRadioPreference.setChecked(true);
			break;
		case mGoodQuality:
			mGqRadioPreference.setChecked(true);
			break;
		case mNormalQuality:
			mNqRadioPreference.setChecked(true);
			break;
		default:
			mGqRadioPreference.setChecked(true);
			break;
		}
		// This device-specific boolean frees the orientation and skips the screen-size rules
		// below.
		if(getResources().getBoolean(R.bool.isTX201LAF)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			return ;
		}
		// Masking keeps only the size bits of screenLayout. Large and normal screens are locked to
		// portrait, xlarge is freed, and small or undefined sizes keep the current request.
		final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setScreenOrientationPortrait();
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setScreenOrientationPortrait();
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private String getDefalutFileName() {
		return mPerferences.getString(MySharePreferences.mDefaultFileNameKey, mFileName);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Each time the name editor is tapped, the summary becomes the default value, input is
		// capped at 50 characters and the cursor moves to the end of the current text.
		if (preference.equals(mEtp)) {
			String summary = mEtp.getSummary().toString();
			mEtp.setDefaultValue(summary);
			EditText enter_name = mEtp.getEditText();
			enter_name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
			enter_name.setSelection(mEtp.getText().length());
		} else {
			// Starts at Good (1), and each matching branch below replaces it; for example, tapping
			// the normal item checks only that item and stores 2. All three items are set by hand
			// so that exactly one stays checked.
			int defaultQuality = mGoodQuality;
			if (preference.equals(mNqRadioPreference)) {
				mNqRadioPreference.setChecked(true);
				mGqRadioPreference.setChecked(false);
				mHqRadioPreference.setChecked(false);
				defaultQuality = mNormalQuality;
			}
			if (preference.equals(mGqRadioPreference)) {
				mNqRadioPreference.setChecked(false);
				mGqRadioPreference.setChecked(true);
				mHqRadioPreference.setChecked(false);
				defaultQuality = mGoodQuality;
			}
			if (preference.equals(mHqRadioPreference)) {
				mNqRadioPreference.setChecked(false);
				mGqRadioPreference.setChecked(false);
				mHqRadioPreference.setChecked(true);
				defaultQuality = mHighQuality;
			}
			MySharePreferences.CreateInstance(this).setValue(recordQualityKey, defaultQuality);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	private void createCustomMenu() {
		// Passing only DISPLAY_SHOW_CUSTOM replaces every display option, so only the custom view
		// is shown.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mLeft_layout = (RelativeLayout) findViewById(R.id.action_leftLayout);
		mImg_action_back = (ImageView) findViewById(R.id.img_action_back);
		mImg_action_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// One touch listener, built with the left layout, is shared by the back icon and the
		// title; both also finish the activity on click.
		View.OnTouchListener listener = new ImageTouchListener(ImageTouchListener.touchType.actionbar_back,
				mLeft_layout);
		mImg_action_back.setOnTouchListener(listener);
		TextView action_tile = (TextView)findViewById(R.id.action_title);
		action_tile.setText(getString(R.string.action_settings));
		action_tile.setOnTouchListener(listener);
		action_tile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
