/*
 * Shows a single-choice list dialog whose host activity must implement AlertPositiveListener, or
 * attaching throws ClassCastException. Callers must call setData with the title and items before
 * the dialog is created and supply a "position" argument for the initially checked row. Each item
 * tap reports the list's checked position to the host, and the dialog has no buttons.
 */
package com.teltario.soundrecorder.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogRadio extends DialogFragment {

    private String[] setSource;
    private String title;
    AlertPositiveListener alertPositiveListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AlertPositiveListener so we can send events to the
            // host
            alertPositiveListener = (AlertPositiveListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement AlertPositiveListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A bundle without the "position" key yields 0, so the first row is checked.
        int position = getArguments().getInt("position");
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        b.setTitle(title);
        b.setSingleChoiceItems(setSource, position, positiveListener);
        AlertDialog d = b.create();
        return d;
    }

    /**
     * Runs on every item tap rather than on a confirm button. It does not dismiss the dialog, so
     * the host decides whether to close it.
     */
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AlertDialog alert = (AlertDialog) dialog;
            int position = alert.getListView().getCheckedItemPosition();
            alertPositiveListener.onPositiveClick(position);
        }
    };

    public void setData(String title, String[] source) {
        this.title = title;
        this.setSource = source;
    }

    public interface AlertPositiveListener {
        void onPositiveClick(int position);
    }
}
