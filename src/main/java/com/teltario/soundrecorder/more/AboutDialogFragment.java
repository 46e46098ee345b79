/*
 * Builds the license dialog and reports its dismissal to the hosting activity. newInstance stores
 * the type's ordinal in the arguments, keyed by the enum's simple class name. onCreateDialog reads
 * that ordinal back and indexes values() with it, so reordering the enum would change which type a
 * saved fragment restores. The host must implement DialogEventListener, which onAttach checks, and
 * onDismiss forwards to it.
 */
package com.teltario.soundrecorder.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.soundrecorder.R;

public final class AboutDialogFragment extends DialogFragment {

    public enum DIALOG_TYPE {
        EULA(0); // End User License Agreement

        /**
         * The int argument is not stored; only ordinal() identifies a type in the fragment
         * arguments.
         */
        DIALOG_TYPE(final int i) {
        }

    }

    /**
     * Set in onAttach to the host activity; onDismiss calls it only when non-null.
     */
    private DialogEventListener listener;

    /**
     * Creates a new instance showing the given dialog type.
     */
    public static AboutDialogFragment newInstance(final DIALOG_TYPE type) {
        final AboutDialogFragment f = new AboutDialogFragment();

        final Bundle args = new Bundle();
        args.putInt(DIALOG_TYPE.class.getSimpleName(), type.ordinal());
        f.setArguments(args);

        return f;
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (DialogEventListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialogEventListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int typeIndex = getArguments().getInt(DIALOG_TYPE.class.getSimpleName());
        final DIALOG_TYPE type = DIALOG_TYPE.values()[typeIndex];
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (type) {
            case EULA:
                final String title = getString(R.string.use_license_title);
                // Removes the first <h3> element from the HTML before display. Because . is greedy
                // and does not cross line breaks, the match runs from the first <h3> to the last
                // </h3> on that same line.
                final String sEULA = getString(R.string.use_license).replaceFirst("(<h3>)(.)*(</h3>)", "");

                final TextView textView = new TextView(getActivity());
                // Converts 12 dp to pixels with the system density; at density 2.0 this gives 24
                // px on each side.
                final int padding = (int) (12 * Resources.getSystem().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                textView.setText(Html.fromHtml(sEULA));
                // Makes links in the rendered HTML respond to taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                final LinearLayout dialogLayout = new LinearLayout(getActivity());
                final ScrollView scrollView = new ScrollView(getActivity());
                scrollView.addView(textView);
                dialogLayout.addView(scrollView);

                final WindowManager m = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                final DisplayMetrics dm = new DisplayMetrics();
                m.getDefaultDisplay().getMetrics(dm);
                // Fixes the text to 60% of the screen height so long text scrolls inside the
                // ScrollView; a 1920 px tall screen gives 1152 px.
                int height = (int) (dm.heightPixels*0.6);
                // getLayoutParams is non-null here because scrollView.addView assigned them.
                textView.getLayoutParams().height = height;

                builder.setTitle(title).setPositiveButton(android.R.string.ok, null).setView(dialogLayout).create();
                break;
            default:
                break;
        }

        // For any type not handled above, the builder yields a dialog with no title or content.
        return builder.create();

    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener != null) {
            listener.onDialogDismissed();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            if (getDialog() != null) {
                // The flag is looked up by reflection, so the code still runs where the constant
                // does not exist. If the lookup fails, the window is left unchanged.
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY")
                        .getInt(null));
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
    }

}
