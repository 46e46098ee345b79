/*
 * Shows the personal-data statement as themed HTML with one tappable privacy-policy link. onCreate
 * reflows the statement resource into a title and a body, colours each with a theme colour, and
 * joins them into one HTML string. A shared helper turns that string into text with a clickable
 * span whose action opens the policy URL.
 */
package com.teltario.soundrecorder.settings_page.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import androidx.appcompat.app.AppCompatActivity

import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.databinding.ActivitySettingsBinding

import okhttp3.internal.toHexString

class PersonalDataActivity : AppCompatActivity() {
  companion object {
    const val TAG = "PersonalDataActivity"
  }

  private val binding by lazy {
    ActivitySettingsBinding.inflate(layoutInflater)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ThemeUtils.applyThemeWithStatusbarAndNavbar(this, true)
    setContentView(binding.root)
    paddingNavigationBarInset(binding.tv)
    binding.toolbar.title = getString(R.string.personal_data_statement)
    binding.collapsingToolbar.title = getString(R.string.personal_data_statement)
    setSupportActionBar(binding.toolbar)
    // The toolbar's navigation icon closes the activity directly.
    binding.toolbar.setNavigationOnClickListener {
      finish()
    }
    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setHomeButtonEnabled(true)
      setDisplayShowTitleEnabled(true)
    }

    val uri = Uri.parse(getString(R.string.asus_commonui_privacy_policy_url))
    // Colors as hex without the alpha byte
    val colorTextHex = getColor(R.color.colorText).toHexString().drop(2)
    // For example, an opaque colour 0xFF333333 gives "ff333333", and dropping two characters
    // leaves "333333" for the font tag.
    val colorTextSecondaryHex = getColor(R.color.colorTextSecondary).toHexString().drop(2)
    val rawContent = getString(R.string.personal_data_statement_content)
    // Indented line breaks are unindented, outer whitespace is trimmed, and every break is
    // doubled, so "T\n 1. a\n 2. b" becomes "T\n\n1. a\n\n2. b".
    val fmtContent = rawContent.replace("\n ", "\n")
      .trim()
      .replace("\n", "\n\n")
    // The title is everything before the first break, and the body is everything after it.
    val title = fmtContent.substringBefore("\n").trim()
    val content = fmtContent.substringAfter("\n")
      .trim()
      .replace("\n2.", "\n\n2.")
    val htmlTitle = "<big><font color=\"#$colorTextHex\">" + title + "</font></big>"
    val htmlContent =
      "<font color=\"#$colorTextSecondaryHex\">" + content.replace("\n", "<br>") + "</font>"
    val html = htmlTitle + "<br><br>" + htmlContent
    // The helper receives the assembled HTML and a pair made of the privacy-policy label and a
    // lambda. The lambda opens the policy URI with an ACTION_VIEW intent.
    binding.tv.text = Utils.createClickableSpanWithText(
      html, true, listOf(
        getString(R.string.asus_privacy_policy) to {
          val it = Intent(Intent.ACTION_VIEW, uri)
          startActivity(it)
        }
      )
    )
    // The span added by the helper only handles taps when the TextView uses LinkMovementMethod.
    binding.tv.movementMethod = LinkMovementMethod.getInstance()
  }
}
