/*
 * Lists three apps, each with its package name, preference key, icon drawable and version string,
 * and maps a package name back to its entry.
 */
package com.teltario.soundrecorder.voip.settings

import androidx.annotation.DrawableRes

import com.teltario.soundrecorder.R

enum class VoipApp(
    val pkg: String,
    val prefKey: String,
    @DrawableRes val resId: Int,
    val supportedVersion: String
) {
    Line(
        pkg = "jp.naver.line.android",
        prefKey = "voip_pref_line",
        resId = R.drawable.voip_ic_line,
        supportedVersion = "12.14.1"
    ),
    WhatsApp(
        pkg = "com.whatsapp",
        prefKey = "voip_pref_whatsapp",
        resId = R.drawable.voip_ic_whatsapp,
        supportedVersion = "2.22.18.75"
    ),
    WeChat(
        pkg = "com.tencent.mm",
        prefKey = "voip_pref_wechat",
        resId = R.drawable.voip_ic_wechat,
        supportedVersion = "8.0.24"
    );

    companion object {
        /**
         * Linear scan over entries by exact package match; returns null for any unknown package,
         * and the first match if two entries shared one.
         */
        fun fromPkg(pkg: String): VoipApp? {
            for (voipApp in entries) {
                if (voipApp.pkg == pkg) {
                    return voipApp
                }
            }
            return null
        }
    }
}
