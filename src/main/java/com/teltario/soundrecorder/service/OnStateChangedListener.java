/*
 * Callback that receives recorder state, error and info codes, each as an int.
 */
package com.teltario.soundrecorder.service;

public interface OnStateChangedListener {
    void onStateChanged(int state);
    void onError(int error);
    void onInfo(int info);

}
