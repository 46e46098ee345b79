/*
 * Shows a text tooltip below hovered toolbar icons. The constructor inflates the pop_tooltips
 * layout into a wrap-content PopupWindow. Each hover event sets the stylus cursor, looks up the
 * popup's text view and picks a label from the hovered view's id. Enter and move events show the
 * popup and exit dismisses it. All views sharing one listener share one popup.
 */
package com.teltario.soundrecorder.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.CursorIconLibrary;

public class AirViewHoverListener implements View.OnHoverListener {
    PopupWindow pop_tips1 = null;
    TextView txt_tips1 = null;

    public AirViewHoverListener(Activity activity) {
        if (pop_tips1 == null) {
            View view = activity.getLayoutInflater().inflate(
                    R.layout.pop_tooltips, null, false);
            pop_tips1 = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {

        // Stylus hover cursor icon
        CursorIconLibrary.setStylusIcon(v, 10001);

        if (pop_tips1 == null) {
            return false;
        } else {
            View contentView = pop_tips1.getContentView();
            if (contentView == null) {
                return false;
            } else {
                // The text view is looked up again on every event rather than cached from the
                // constructor.
                txt_tips1 = (TextView) contentView.findViewById(R.id.pop_tips);
            }
        }

        // Views with other ids leave whatever label was set last.
        switch (v.getId()) {
            case R.id.img_action_share:
                txt_tips1.setText(R.string.share);
                break;
            case R.id.img_action_list:
                txt_tips1.setText(R.string.recordlist);
                break;
            case R.id.img_action_setting:
                txt_tips1.setText(R.string.action_settings);
                break;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_MOVE:
                // Showing on move as well as enter brings the popup back if the enter event was
                // missed or the popup was dismissed while still hovering.
                if (!pop_tips1.isShowing()) {
                    pop_tips1.setBackgroundDrawable(null);
                    pop_tips1.showAsDropDown(v, 0, 0);
                }
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                pop_tips1.setBackgroundDrawable(null);
                pop_tips1.showAsDropDown(v, 0, 0);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                pop_tips1.dismiss();
                break;
        }
        // Returning true consumes every hover event once the popup exists, so the view's own hover
        // handling does not run.
        return true;
    }
}
