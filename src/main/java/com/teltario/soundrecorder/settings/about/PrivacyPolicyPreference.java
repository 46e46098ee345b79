/*
 * Settings entry that launches a legal document through LegalDocumentLauncher with selector 0 when
 * it is tapped, and then runs the default Preference click handling.
 */
package com.teltario.soundrecorder.settings.about;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class PrivacyPolicyPreference extends Preference {

    /**
     * Field initializers run after the super constructor returns, so getContext() already gives
     * the context passed in.
     */
    LegalDocumentLauncher helper = new LegalDocumentLauncher(
            getContext(),
            0);

    public PrivacyPolicyPreference(Context context) {
        this(context, null);
    }

    public PrivacyPolicyPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public PrivacyPolicyPreference(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        helper.launch();
        super.onClick();
    }
}
