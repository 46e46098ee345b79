/*
 * Shows a consent dialog for cloud features and runs the caller's action only once the user has
 * agreed. The answer is read from and written to the CloudPrivacyPolicyAgreed setting, so a stored
 * AGREE skips the dialog entirely. The dialog body is a statement with clickable links to the
 * personal-data screen and the privacy policy URL. An optional age checkbox gates the agree
 * button. Disagreeing records whether the age box was ticked, and that decides whether the box
 * starts ticked next time.
 */
package com.teltario.soundrecorder.common.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.UserData
import com.teltario.soundrecorder.common.analytic.UserDataCollection
import com.teltario.soundrecorder.common.utils.AgeLimitUtil
import com.teltario.soundrecorder.common.utils.CloudPrivacyPolicyState
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.databinding.FragCloudPpBinding
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.settings_page.about.PersonalDataActivity

object CloudPrivacyPolicyDialog {
    fun showIfNeed(context: Context, actionOfAgree: () -> Unit) {
        val cloudPrivacyPolicyAgreedSetting = getSetting(context, Settings.CloudPrivacyPolicyAgreed)
        if (cloudPrivacyPolicyAgreedSetting.get() == CloudPrivacyPolicyState.AGREE) {
            actionOfAgree()
            // Returns before inflating anything, so no dialog appears once consent is stored.
            return
        }

        val binding = FragCloudPpBinding.inflate(LayoutInflater.from(context))

        //Privacy Statement dialog
        val url = Uri.parse(context.getString(R.string.asus_commonui_privacy_policy_url))
        // Pairs each visible string with the action to run on tap. The pairs are handed to
        // Utils.createClickableSpanWithText along with the statement text.
        val clickRangeList: List<Pair<String, () -> Unit>> = listOf(
            context.getString(R.string.personal_data_statement) to {
                context.startActivity(Intent(context, PersonalDataActivity::class.java))
            },
            context.getString(R.string.asus_privacy_policy) to {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        url
                    )
                )
            }
        )
        // Normalizes the paragraphs into single blank-line gaps. Example: "A\n\n\n B" collapses to
        // "A\n B", then becomes "A\nB", then "A\n\nB".
        val privacyPolicyContent = Utils.createClickableSpanWithText(
            text = (context.getString(R.string.cloud_privacy_policy_statement_content_part1) + "\n" +
                    context.getString(R.string.cloud_privacy_policy_statement_content_part2)
                    ).trim('\n')
                .replace("\n+".toRegex(), "\n")
                .replace("\n ", "\n")
                .replace("\n", "\n\n"),
            isUnderlineEnabled = false,
            clickRangeList = clickRangeList
        )
        binding.tvCloudPp.text = privacyPolicyContent
        // LinkMovementMethod lets taps on the clickable spans reach their actions; without it the
        // text only displays.
        binding.tvCloudPp.movementMethod = LinkMovementMethod.getInstance()

        //"Age Check Container" Container
        val ageLimit = AgeLimitUtil.getAgeLimit()
        // With no age limit the box is hidden but forced checked, so the agree button stays
        // usable.
        if (ageLimit != null) {
            binding.tvAgeCheck.text = context.getString(R.string.age_check, ageLimit)
            binding.ageContainer.visibility = View.VISIBLE
            // Pre-ticked for every stored state except a plain DISAGREE.
            binding.cbAge.isChecked =
                cloudPrivacyPolicyAgreedSetting.get() != CloudPrivacyPolicyState.DISAGREE
        } else {
            binding.ageContainer.visibility = View.GONE
            binding.cbAge.isChecked = true
        }

        // Age Container
        binding.ageContainer.setOnClickListener {
            // Tapping anywhere on the container toggles the box, which also fires the
            // checked-change listener set below.
            binding.cbAge.isChecked = !binding.cbAge.isChecked
        }

        // Show Cloud Privacy Policy dialog
        val dialog: AlertDialog = AlertDialog.Builder(context)
            .setTitle(R.string.cloud_privacy_policy_statement)
            .setView(binding.root)
            .setPositiveButton(R.string.button_action_agree) { _, _ ->
                cloudPrivacyPolicyAgreedSetting.put(CloudPrivacyPolicyState.AGREE)
                actionOfAgree()
            }
            .setNegativeButton(R.string.button_action_disagree) { _, _ ->
                cloudPrivacyPolicyAgreedSetting.put(
                    if (binding.cbAge.isChecked) {
                        CloudPrivacyPolicyState.DISAGREE_BUT_AGE_CHECKED
                    } else {
                        CloudPrivacyPolicyState.DISAGREE
                    }
                )
            }
            .setOnDismissListener {
                // Runs after either button and after back or outside taps. The analytics event
                // goes out only if the stored state is AGREE, which here follows pressing agree.
                if (cloudPrivacyPolicyAgreedSetting.get() == CloudPrivacyPolicyState.AGREE) {
                    UserDataCollection.send(UserData.CloudPersonalPrivacy, true)
                }
            }
            .create()

        // The dialog's buttons exist only once it is shown, so the initial enabled state is
        // applied here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = binding.cbAge.isChecked
        }
        // Keeps agree enabled only while the box is ticked.
        binding.cbAge.setOnCheckedChangeListener { _, isChecked ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = isChecked
        }

        dialog.show()
    }

}
