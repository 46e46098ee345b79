/*
 * Shows a checkbox as an image whose drawable follows one of three states. A click moves NONE or
 * INTERMEDIATE to CHECKED and CHECKED to NONE, and it always notifies the listener. setState lets
 * callers set any state, INTERMEDIATE included, and choose whether the listener hears of it. A
 * disabled box draws at half opacity.
 */
package com.teltario.soundrecorder.list_page.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.teltario.soundrecorder.R

/**
 *  A 3-state toggle checkbox that changes its resource based on [state].
 *
 *  The 3-states are [State.NONE], [State.INTERMEDIATE], [State.CHECKED].
 */
class TriStateCheckbox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr),
    View.OnClickListener {

    enum class State {
        NONE, INTERMEDIATE, CHECKED
    }

    private var mState = State.NONE

    var listener: ((state: State) -> Unit)? = null

    init {
        setOnClickListener(this)
        updateResource()
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    fun setState(state: State, triggerListener: Boolean) {
        // An unchanged state returns early, so neither the drawable nor the listener is touched.
        if(mState == state) {
            return
        }
        mState = state
        updateResource()
        if (triggerListener) {
            listener?.invoke(state)
        }
    }

    fun getState() = mState

    private fun updateResource() {
        when(mState) {
            State.INTERMEDIATE ->
                setImageResource(R.drawable.ic_check_intermediate)
            State.CHECKED ->
                setImageResource(R.drawable.ic_check_on)
            State.NONE ->
                setImageResource(R.drawable.ic_check_off)
        }
    }

    override fun onClick(v: View) {
        when(mState) {
            // A click never produces INTERMEDIATE; only setState can reach that state.
            State.INTERMEDIATE, State.NONE -> {
                mState = State.CHECKED
                updateResource()
                listener?.invoke(mState)
            }
            State.CHECKED -> {
                mState = State.NONE
                updateResource()
                listener?.invoke(mState)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Alpha 128 of 255 is about half opacity. It is set before super.onDraw so the current
        // frame already uses it.
        drawable?.alpha = if (isEnabled) 255 else 128
        super.onDraw(canvas)
    }
}
