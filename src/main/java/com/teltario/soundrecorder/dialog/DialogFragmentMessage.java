package com.teltario.soundrecorder.dialog;

/**
 * Codes that say which dialog fragment to show; values 100 to 105 must stay distinct from each
 * other.
 */
public class DialogFragmentMessage {
    /**
     * show common dialog Fragment
     */
    public static final int TYPE_COMMON_DIALOG_FRAGMENT = 100;

    /**
     * show edit dialog Fragment
     */
    public static final int TYPE_EDIT_DIALOG_FRAGMENT = 101;

    /**
     * show list dialog Fragment
     */
    public static final int TYPE_LIST_DIALOG_FRAGMENT = 102;

    /**
     * show dialog fragment error
     */
    public static final int TYPE_SHOWERROR_DIALOG_FRAGMENT = 103;

    /**
     * show call recording list dialog fragment
     */
    public static final int TYPE_CALLRECORDING_LIST_DIALOG_FRAGMENT = 104;

    /**
     * show delete recording dialog fragment
     */
    public static final int TYPE_DELETE_RECORDING_DIALOG_FRAGMENT = 105;
}
