/*
 * Typed keys for user data records; each object fixes one key string and its value type.
 */
package com.teltario.soundrecorder.common.analytic

sealed class UserData<T> private constructor(val key: String) {
    data object CloudPersonalPrivacy: UserData<Boolean>("ww_cloud_personal_privacy")
    data object GenerativeAiStatement: UserData<Boolean>("ww_generative_ai_statement")
}
