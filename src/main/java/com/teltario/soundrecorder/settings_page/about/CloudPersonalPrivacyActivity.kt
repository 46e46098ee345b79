/*
 * Shows the cloud privacy statement as coloured HTML with two tappable phrases, and records the
 * user's answer in the CloudPrivacyPolicyAgreed setting. When an age limit exists, an age checkbox
 * mirrors the stored state and gates the Agree button; without one, the box is hidden and
 * pre-checked. Agree stores AGREE, while Disagree stores one of two disagree states depending on
 * the box, and both close the screen. After the first layout, the statement area gets bottom
 * padding equal to the button bar's height.
 */
package com.teltario.soundrecorder.settings_page.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.utils.AgeLimitUtil
import com.teltario.soundrecorder.common.utils.CloudPrivacyPolicyState
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.ThemeUtils
import com.teltario.soundrecorder.common.utils.collectLatestOnStarted
import com.teltario.soundrecorder.common.utils.paddingNavigationBarInset
import com.teltario.soundrecorder.databinding.ActivityCloudPpBinding
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import okhttp3.internal.toHexString

class CloudPersonalPrivacyActivity: AppCompatActivity() {

    companion object {
        const val TAG = "CloudPersonalPrivacyActivity"
    }

    /**
     * Inflated on first access, which is the setContentView call below, after the theme has been
     * applied.
     */
    private val binding: ActivityCloudPpBinding by lazy {
        ActivityCloudPpBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeUtils.applyThemeWithStatusbarAndNavbar(this, true)
        setContentView(binding.root)

        paddingNavigationBarInset(binding.agreeContainer)
        paddingNavigationBarInset(binding.coordinatorLayout, false)

        binding.toolbar.title = getString(R.string.cloud_privacy_policy_statement)
        binding.collapsingToolbar.title = getString(R.string.cloud_privacy_policy_statement)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // Privacy Policy URL
        val ppUrl: Uri = getString(R.string.asus_commonui_privacy_policy_url).toUri()

        // html text in string.xml
        val titleColor = getColor(R.color.colorText).toHexString().drop(2)
        // getColor returns ARGB, so dropping the first two hex digits removes the alpha. For
        // example, 0xFF757575 becomes "ff757575" and then "757575" for the font tag; the title
        // colour is handled the same way.
        val statementColor = getColor(R.color.colorTextSecondary).toHexString().drop(2)
        val title = getString(R.string.cloud_privacy_policy_statement_content_part1)
        // Leading and trailing newlines are trimmed, then each inner newline is doubled and later
        // turned into <br>. For example, "a\nb" becomes "a<br><br>b", a blank line between
        // paragraphs.
        val statement = getString(R.string.cloud_privacy_policy_statement_content_part2).trim('\n').replace("\n", "\n\n")
        val settingsAndDesStr =
            "<big><font color=\"#$titleColor\">$title</font></big>" +
                    "<br><br>" +
                    "<font color=\"#$statementColor\">${statement.replace("\n", "<br>")}</font>"
        // Each pair links a phrase in the HTML to the action run when it is tapped. The second
        // action swallows ActivityNotFoundException when no app can open the URL.
        val listTextToAction = listOf(
            getString(R.string.personal_data_statement) to {
                startActivity(Intent(this, PersonalDataActivity::class.java))
            },
            getString(R.string.asus_privacy_policy) to {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, ppUrl))
                } catch (e: ActivityNotFoundException) {
                    // No app can open the link.
                }
            },
        )
        binding.tvCloudPp.text = Utils.createClickableSpanWithText(settingsAndDesStr, true, listTextToAction)
        // LinkMovementMethod is what lets the TextView pass taps on to the clickable spans.
        binding.tvCloudPp.movementMethod = LinkMovementMethod.getInstance()

        val cloudPrivacyPolicyAgreed = this.getSetting(Settings.CloudPrivacyPolicyAgreed)

        // With an age limit, the box follows the stored state. It is checked for every state
        // except DISAGREE, including DISAGREE_BUT_AGE_CHECKED.
        AgeLimitUtil.getAgeLimit()?.let {
            binding.tvAgeCheck.text = getString(R.string.age_check, it)
            binding.ageContainer.visibility = View.VISIBLE

            collectLatestOnStarted(cloudPrivacyPolicyAgreed.flow) {
                binding.cbAge.isChecked = (it != CloudPrivacyPolicyState.DISAGREE)
            }
        } ?: run {
            // Without an age limit, the box is hidden but checked, so Agree stays enabled.
            binding.ageContainer.visibility = View.GONE
            binding.cbAge.isChecked = true
        }

        binding.ageContainer.setOnClickListener {
            binding.cbAge.isChecked = !binding.cbAge.isChecked
        }

        binding.btnAgree.setOnClickListener {
            cloudPrivacyPolicyAgreed.put(CloudPrivacyPolicyState.AGREE)
            finish()
        }
        binding.btnDisagree.setOnClickListener {
            // Declining still records whether the age box was checked.
            cloudPrivacyPolicyAgreed.put(if (binding.cbAge.isChecked) CloudPrivacyPolicyState.DISAGREE_BUT_AGE_CHECKED else CloudPrivacyPolicyState.DISAGREE)
            finish()
        }

        // Init btn and set listener
        binding.btnAgree.putEnabled(binding.cbAge.isChecked)
        binding.cbAge.setOnCheckedChangeListener { _, isChecked ->
            binding.btnAgree.putEnabled(isChecked)
        }

        binding.agreeContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing itself makes this run once, on the first layout. The bar's height then
                // already includes the navigation bar padding added earlier.
                binding.agreeContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                binding.cloudPpContainer.setPadding(binding.cloudPpContainer.paddingLeft,
                    binding.cloudPpContainer.paddingTop,
                    binding.cloudPpContainer.paddingRight,
                    binding.agreeContainer.height)
            }
        })
    }

    /**
     * Disabled buttons are dimmed to 0.38 alpha as well as made unclickable.
     */
    private fun Button.putEnabled(enabled: Boolean) {
        this.isEnabled = enabled
        alpha = if (enabled) 1f else 0.38f
    }
}
