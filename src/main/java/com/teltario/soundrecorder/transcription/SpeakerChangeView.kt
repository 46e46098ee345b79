/*
 * A rounded card holding a speaker list and an edit/rename button; callers add rows with
 * addExtraSpeaker and set the button label with setSpeaker. Taps go out through two optional
 * callbacks: the button calls renameClickListener, and a row calls speakerClickListener with that
 * row's text. The callbacks are read only when a tap happens, so they can be set after rows are
 * added.
 */
package com.teltario.soundrecorder.transcription

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.cardview.widget.CardView
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.databinding.PopupSpeakerIdBinding
import com.teltario.soundrecorder.databinding.SpeakerIdItemBinding

class SpeakerChangeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {
    private val containerBinding: PopupSpeakerIdBinding

    var renameClickListener: (() -> Unit)? = null
        set(value) {
            field = value
        }
    var speakerClickListener: ((String) -> Unit)? = null
        set(value) {
            field = value
        }

    init {
        containerBinding =
            PopupSpeakerIdBinding
                .inflate(LayoutInflater.from(context), this, true)
        // Converts 20 dp to pixels for the corner radius, e.g. 40 px at density 2.
        radius = 20f * resources.displayMetrics.density

        containerBinding.editOrRename.setOnClickListener {
            renameClickListener?.invoke()
        }
    }

    fun addExtraSpeaker(text: String, tint: Int) {
        val itemBinding = SpeakerIdItemBinding.inflate(
            LayoutInflater.from(context),
            containerBinding.speakerIdList,
            true)

        itemBinding.speakerIdCheckBox.visibility = View.GONE
        itemBinding.speakerIdName.text = text
        itemBinding.speakerIdName.backgroundTintList =
            ColorStateList.valueOf(tint)
        // The name text takes no clicks itself, so the click handler below is set on the row's
        // root instead.
        itemBinding.speakerIdName.isClickable = false

        itemBinding.root.setOnClickListener {
            speakerClickListener?.invoke(text)
        }
    }

    fun setSpeaker(text: String?) {
        // A null speaker shows the plain edit label instead of the rename text.
        containerBinding.editOrRename.text = if(text != null) {
            context.getString(R.string.rename_something, text)
        } else {
            context.getString(R.string.edit)
        }
    }
}
