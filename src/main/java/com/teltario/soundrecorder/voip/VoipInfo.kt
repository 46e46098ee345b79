/*
 * Pairs a VoipApp with a caller that may be null and can change.
 */
package com.teltario.soundrecorder.voip

import com.teltario.soundrecorder.voip.settings.VoipApp

class VoipInfo(val app: VoipApp, var caller: String?) {
    override fun toString(): String {
        return "VoipInfo(app=$app, caller=$caller)"
    }
}
