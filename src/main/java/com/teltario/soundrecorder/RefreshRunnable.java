/*
 * Runnable that asks the fragment to update its UI each time it runs.
 */
package com.teltario.soundrecorder;

final class RefreshRunnable implements Runnable {
    private RecordMainFragment fragment;

    RefreshRunnable(RecordMainFragment fragment) { this.fragment = fragment; }

    @Override
    public final void run() {
        fragment.updateUi();
    }
}
