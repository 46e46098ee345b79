/*
 * Declares three enum constants whose ordinals follow their declaration order.
 */
package com.teltario.soundrecorder.common.recorder

enum class OsVersion {
    Q,
    R,
    S
}
