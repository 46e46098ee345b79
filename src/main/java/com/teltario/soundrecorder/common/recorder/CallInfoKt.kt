/*
 * Defines the internal log tag CallInfo logs under, in a CallInfoKt facade.
 */
@file:JvmName("CallInfoKt")

package com.teltario.soundrecorder.common.recorder

internal const val TAG = "CallInfo"
