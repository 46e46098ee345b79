/*
 * Dialog button listener that only dismisses the dialog; the fragment passed to the constructor is
 * not kept.
 */
package com.teltario.soundrecorder;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener {
    CancelClickListener(RecordMainFragment recordMainFragment) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
