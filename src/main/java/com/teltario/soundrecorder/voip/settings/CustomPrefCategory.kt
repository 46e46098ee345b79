/*
 * A preference category whose title can be dimmed: setting shaded asks for a rebind, and each bind
 * sets the title's alpha from the flag.
 */
package com.teltario.soundrecorder.voip.settings

import android.content.Context
import android.util.AttributeSet

import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class CustomPrefCategory : PreferenceCategory {

    constructor (context: Context, attributeSet: AttributeSet? = null) : super(context, attributeSet)

    var shaded = false
        set(value) {
            field = value
            // notifyChanged makes the list rebind this row, so the new alpha shows without another
            // refresh.
            notifyChanged()
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.findViewById(android.R.id.title)?.let {
            it.alpha = if (shaded) .5f else 1f
        }
    }
}
