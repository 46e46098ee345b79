/*
 * Shows a switch with a divider in the preference row, keeping the checked state in isChecked and
 * pushing it to whichever Switch view is bound. Each bind sizes the icon to wrap content and, for
 * a newly bound switch, restores the stored state and forwards user toggles to
 * checkChangeListener. Toggles do not update isChecked themselves, so the listener's owner must
 * set it.
 */
package com.teltario.soundrecorder.voip.settings

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Switch

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.teltario.commonresx.R

class SwitchWithDividerPreference(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    var checkChangeListener: ((Boolean) -> Unit)? = null

    init {
        setWidgetLayoutResource(R.layout.asusres_preference_widget_switch_with_divider)
    }

    var isChecked: Boolean = false
        set(value) {
            field = value
            // Before the first bind switch is null, so only the field changes and the next bind
            // applies it.
            switch?.isChecked = value
        }

    private var switch: Switch? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        holder.findViewById(android.R.id.icon)?.let {
            val layoutParams = it.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            it.layoutParams = layoutParams
        }

        // The switch is looked up on every bind and rewired whenever the holder's view differs
        // from the cached one.
        val boundSwitch = holder.findViewById(R.id.switch_widget) as? Switch
        if (switch !== boundSwitch) {
            switch = boundSwitch
            // Clearing any old listener first keeps the state restore from firing a toggle
            // callback.
            switch?.setOnCheckedChangeListener(null)
            switch?.isChecked = isChecked

            switch?.setOnCheckedChangeListener { _, isChecked ->
                checkChangeListener?.invoke(isChecked)
            }

        }
    }
}
