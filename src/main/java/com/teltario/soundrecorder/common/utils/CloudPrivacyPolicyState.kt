/*
 * Three privacy policy states: disagreed, agreed, or disagreed after the age check.
 */
package com.teltario.soundrecorder.common.utils

enum class CloudPrivacyPolicyState {
    DISAGREE,
    AGREE,
    DISAGREE_BUT_AGE_CHECKED,
}
