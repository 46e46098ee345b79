/*
 * Adapts SeekBar callbacks to methods that take a plain View: each SeekBar override casts the bar
 * to View and forwards it. Ending a touch drag calls onStopTrackingTouch first and then
 * onStopProgressControl.
 */
package com.teltario.soundrecorder.player_page

import android.view.View
import android.widget.SeekBar

interface ProgressChangeListener: SeekBar.OnSeekBarChangeListener {
    fun onProgressChanged(view: View, progress: Int, fromUser: Boolean)
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        onProgressChanged(seekBar as View, progress, fromUser)
    }
    fun onStartTrackingTouch(view: View)
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        onStartTrackingTouch(seekBar as View)
    }
    fun onStopTrackingTouch(view: View)
    fun onStopProgressControl(view: View)
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        onStopTrackingTouch(seekBar as View)
        onStopProgressControl(seekBar)
    }
}
