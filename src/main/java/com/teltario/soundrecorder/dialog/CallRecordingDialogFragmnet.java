/*
 * Shows a list dialog of play, share and delete actions for one call recording and reports the
 * user's choice to the target fragment through onActivityResult. The caller supplies the tag, a
 * "title" argument, a "position" argument and a target fragment. A pick arrives as RESULT_OK with
 * "which" and "position" extras, and every dismissal then sends a second callback with
 * DISMISS_CALLRECORDING_DIALOG_FRAGMENT.
 */
package com.teltario.soundrecorder.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.soundrecorder.R;

public class CallRecordingDialogFragmnet extends DialogFragment {
    /**
     * Result code sent on dismissal; it differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
     * the target can tell the two callbacks apart.
     */
    public static final int DISMISS_CALLRECORDING_DIALOG_FRAGMENT = 10010;
    public static final String TAG_CALLRECORDING_DIALOG_FRAGMENT = "TAG_CALLRECORDING_DIALOG_FRAGMENT";

    public static CallRecordingDialogFragmnet newInstance() {
        CallRecordingDialogFragmnet f = new CallRecordingDialogFragmnet();
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String tag = getTag();
        String title = getArguments().getString("title");
        AlertDialog dlg = null;
        // The dialog is built only for TAG_CALLRECORDING_DIALOG_FRAGMENT; for any other tag dlg
        // stays null and null is returned.
        if (tag.equals(TAG_CALLRECORDING_DIALOG_FRAGMENT)) {
            dlg = createListFragmentDialog(title);
        }

        return dlg;
    }

    private AlertDialog createListFragmentDialog(String title) {

        CharSequence[] items = {
                getString(R.string.manager_play),
                getString(R.string.share),
                getString(R.string.manager_delete)
        };

        AlertDialog dlg = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = getActivity().getIntent();
                                // which is the item index (0 play, 1 share, 2 delete), and the
                                // extras are written onto the hosting activity's own intent.
                                intent.putExtra("which", which);

                                int position = getArguments().getInt("position");
                                intent.putExtra("position", position);

                                getTargetFragment().onActivityResult(
                                        getTargetRequestCode(),
                                        Activity.RESULT_OK,
                                        intent);
                            }
                        }).create();
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        getTargetFragment().onActivityResult(getTargetRequestCode(), DISMISS_CALLRECORDING_DIALOG_FRAGMENT, null);
        super.onDismiss(dialog);
    }
}
