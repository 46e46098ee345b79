/*
 * Runnable that hides the fragment's hint view and removes it from layout.
 */
package com.teltario.soundrecorder;

import android.view.View;

final class HideViewRunnable implements Runnable {
    private RecordMainFragment fragment;

    HideViewRunnable(RecordMainFragment frag) { this.fragment = frag; }

    @Override
    public final void run() {
        fragment.hintView.setVisibility(View.GONE);
    }
}
