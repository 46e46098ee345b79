package com.teltario.soundrecorder.common.permission

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.ThemeUtils
import kotlin.math.roundToInt

/**
 * Renders the statement text from a string resource that carries inline <font> markup.
 */
class OnDevicePersonalDataStatementActivity : AppCompatActivity() {

    // Maps a color name from the statement markup to a theme color
    private fun getSpanColor(context: OnDevicePersonalDataStatementActivity, color: String): Int {
        // Any colour name other than the two listed falls back to colorOnBackground.
        return when (color) {
            "Primary" -> context.getColor(R.color.colorPrimary) // Retrieves the color specified by the resource ID.
            "OnSurfaceVariant" -> context.getColor(R.color.colorOnSurfaceVariant) // Retrieves the color specified by the resource ID.
            else -> context.getColor(R.color.colorOnBackground)  // Default color
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.applyThemeWithStatusbarAndNavbar(this, true)
        setContentView(R.layout.activity_eula)

        // Configure the app bar (toolbar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.apply {
            title = this@OnDevicePersonalDataStatementActivity.resources.getString(R.string.cta_personal_data_statement_title)
            setSupportActionBar(this)
            // Designate the toolbar's navigation icon's click behavior
            setNavigationOnClickListener {
                finish()
            }
        }
        // Configure the back button in support action bar
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true) // Show the back button
            setHomeButtonEnabled(true) // Enable the back button
            setDisplayShowTitleEnabled(true) // Display the title
        }
        // Font size scaling ratio, adjusts based on the density of the screen
        val fontScale = resources.displayMetrics.scaledDensity
        // Find the TextView
        val textView = findViewById<TextView>(R.id.eula)
        textView?.apply {
            val data = this@OnDevicePersonalDataStatementActivity.getString(R.string.cta_personal_data_statement_message)
            // Remove newline characters from the string
            val cleanedData = data.replace("\n", "")
            // Use regex to extract font size, color, and content, while retaining the <n> tag
            val regex = Regex("<font size=(\\d+) color=(\\w+).*?>(.*?)</font>")
            // Non-greedy groups match each <font> pair separately. Text outside the tags is
            // dropped, and the colour must be word characters.
            val matches = regex.findAll(cleanedData)
            // 'SpannableStringBuilder' for text differentiation
            val resultSpannable = SpannableStringBuilder()
            matches.forEach { matchResult ->
                // Extracting font size and color from the string
                val fontSize = matchResult.groupValues[1].toInt() // Extracted font size
                val fontColor = matchResult.groupValues[2] // Extracted color
                val rawContent = matchResult.groupValues[3] // Extracted content

                // Replace <n> with a line break
                val processedContent = rawContent.replace("<n>", "\n")

                // Create SpannableString for the content and apply font size and color
                val spannableText = SpannableString(processedContent)
                // Apply font size
                spannableText.setSpan(
                    AbsoluteSizeSpan((fontSize * fontScale).roundToInt()),
                    0, processedContent.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Apply color
                spannableText.setSpan(
                    ForegroundColorSpan(getSpanColor(this@OnDevicePersonalDataStatementActivity, fontColor)),
                    0, processedContent.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Appending keeps each segment's own size and colour spans.
                resultSpannable.append(spannableText)
            }
            // Set the resulting SpannableStringBuilder to the TextView
            text = resultSpannable
        }
    }

}
