/*
 * Shows the on-device personal data statement on a toolbar screen whose back arrow closes it. The
 * text comes from one string resource marked up with font segments, which onCreate turns into
 * sized and colored spans and joins into the TextView.
 */
package com.teltario.soundrecorder.permission

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.utils.ThemeUtils
import kotlin.math.roundToInt

class OnDevicePersonalDataStatementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.applyThemeWithStatusbarAndNavbar(this, true)
        setContentView(R.layout.activity_eula)
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            title = this@OnDevicePersonalDataStatementActivity.resources
                .getString(R.string.cta_personal_data_statement_title)
            setSupportActionBar(this)
            setNavigationOnClickListener { finish() }
        }
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // scaledDensity converts the sp sizes in the markup to pixels and follows the user's font
        // scale.
        val density = this.resources.displayMetrics.scaledDensity
        findViewById<TextView>(R.id.eula)?.let { tv ->
            // The message is made of <font size=N color=Name>...</font> segments instead of Html styles:
            // line breaks in the resource are dropped, and `<n>` inside a segment stands for a line break.
            val styleRegex = "<font size=(\\d+) color=(\\w+).*?>(.*?)</font>".toRegex()
            // Without DOTALL, the regex dot stops at line breaks, so they are removed first to let
            // a segment span several resource lines.
            var content = getString(R.string.cta_personal_data_statement_message).replace("\n", "")
            // Example: a segment with size 14, color Primary and text A<n>B becomes "A", a line
            // break, "B" at 42 px in colorPrimary when scaledDensity is 3. Text outside any
            // segment is left out.
            val spannableMessage = styleRegex.findAll(content).fold(SpannableStringBuilder()) { builder, it ->
                val fontSize = it.groupValues[1].toInt()
                val color = it.groupValues[2]
                val text = it.groupValues[3].replace("<n>", "\n")
                val ss = SpannableString(text).also {
                    it.setSpan(AbsoluteSizeSpan((fontSize * density).roundToInt()),
                            0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    it.setSpan(ForegroundColorSpan(getSpanColor(color)),
                            0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                builder.append(ss)
            }
            tv.text = spannableMessage
        }
    }

    /**
     * Maps the color names used in the markup to app colors; any unknown name falls back to
     * colorOnBackground.
     */
    private fun getSpanColor(color: String) =
        when (color) {
            "Primary" -> getColor(R.color.colorPrimary)
            "OnSurfaceVariant" -> getColor(R.color.colorOnSurfaceVariant)
            else -> getColor(R.color.colorOnBackground)
        }
}
