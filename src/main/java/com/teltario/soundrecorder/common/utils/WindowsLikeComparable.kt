/*
 * Holds a name split into its text, numeric value and digit text, and is serializable.
 */
package com.teltario.soundrecorder.common.utils

import java.io.Serializable

data class WindowsLikeComparable(
    val name: String,
    val number: Long?,
    val numberStr: String?
) : Serializable
