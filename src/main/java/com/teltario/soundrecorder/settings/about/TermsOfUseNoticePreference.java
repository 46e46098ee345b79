/*
 * Settings entry that launches a legal document through LegalDocumentLauncher with selector 1 when
 * it is tapped, and then runs the default Preference click handling.
 */
package com.teltario.soundrecorder.settings.about;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class TermsOfUseNoticePreference extends Preference {

    /**
     * The initializer runs after the super constructor, so getContext() is already set when the
     * launcher is built.
     */
    LegalDocumentLauncher helper = new LegalDocumentLauncher(
            getContext(),
            1);

    public TermsOfUseNoticePreference(Context context) {
        this(context, null);
    }

    public TermsOfUseNoticePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public TermsOfUseNoticePreference(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        helper.launch();
        super.onClick();
    }

}
