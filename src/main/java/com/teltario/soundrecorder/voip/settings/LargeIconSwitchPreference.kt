/*
 * A switch preference that, on each bind, sets its icon view's width and height to wrap content so
 * the icon is sized by its drawable.
 */
package com.teltario.soundrecorder.voip.settings

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference

class LargeIconSwitchPreference(context: Context, attributeSet: AttributeSet?) :
    SwitchPreference(context, attributeSet) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.findViewById(android.R.id.icon)?.let {
            val layoutParams = it.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Reassigning the params makes the view request a new layout, which changing the
            // fields alone would not do.
            it.layoutParams = layoutParams
        }
    }
}
