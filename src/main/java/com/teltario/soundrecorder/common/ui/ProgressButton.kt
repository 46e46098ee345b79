/*
 * A custom button view that inflates its own layout into this frame and reads its text, icon and
 * progress from XML attributes. It paints a fixed three-colour gradient behind the content.
 * Progress is applied by moving a guideline's percent position, and the disabled state is shown by
 * dimming the whole view.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.teltario.soundrecorder.R

class ProgressButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * These lazy lookups must first be used only after inflate in init, because the children do
     * not exist before it.
     */
    private val textView by lazy { findViewById<TextView>(R.id.text) }
    private val imageView by lazy { findViewById<ImageView>(R.id.icon) }
    private val guideline by lazy { findViewById<Guideline>(R.id.guideline) }
    private val root by lazy { findViewById<ConstraintLayout>(R.id.progressButtonRoot) }

    var text: CharSequence?
        get() = textView.text
        set(value) { textView.text = value }

    /**
     * Used as the guideline's percent fraction, with 1.0 as the default; setting an equal value
     * skips the layout update.
     */
    var progress: Float = 1.0f
        set(value) {
            if (field == value) return
            field = value
            // Assigning layoutParams again, rather than only changing them, is what triggers a new
            // layout pass.
            guideline.layoutParams = (guideline.layoutParams as ConstraintLayout.LayoutParams).apply {
                guidePercent = value
            }
        }

    private var lastIconResId: Int = 0

    init {
        inflate(context, R.layout.progress_button, this)
        // The typed array is recycled once all three attributes are read; a missing icon gives 0,
        // which setImageResource takes as no image.
        context.obtainStyledAttributes(attrs, R.styleable.ProgressButton).run {
            textView.text = getString(R.styleable.ProgressButton_pbtn_text)
            lastIconResId = getResourceId(R.styleable.ProgressButton_pbtn_icon, 0)
            imageView.setImageResource(lastIconResId)
            progress = getFloat(R.styleable.ProgressButton_pbtn_progress, 1.0f)
            recycle()
        }

        root.background = CustomGradientDrawable(
            intArrayOf(0xFF2FA3DF.toInt(), 0xFF638FFF.toInt(), 0xFFEA6861.toInt()),
            45f)

        // Dimming is also applied here so the starting alpha matches the enabled state without
        // waiting for a setEnabled call.
        alpha = if (isEnabled) 1.0F else 0.4F
    }

    fun setIcon(resId: Int) {
        if (lastIconResId == resId) return
        lastIconResId = resId
        imageView.setImageResource(resId)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1.0F else 0.4F
    }
}
