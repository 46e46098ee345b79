/*
 * Holds the options for one recording. Each chained call either sets a bit in a private flag or
 * stores extra data, then returns the same instance. The is* properties read those bits back, and
 * RecordFileHelper uses the call bits to choose the folder and file name.
 */
package com.teltario.soundrecorder.common.recorder

import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.voip.VoipInfo

class RecordParams(val quality: Quality) {

    /**
     * The no-argument form reads Quality.preferenceQuality once, at construction time.
     */
    constructor() : this(Quality.preferenceQuality)

    /**
     * Bits are only ever added with or, never cleared, so a mode stays set once it is chosen.
     */
    private var flag = 0

    var callInfo: CallInfo? = null
        private set

    var voipInfo: VoipInfo? = null
        private set

    var generalSource: Int? = null
        private set

    var transcribeParams: TranscribeParams? = null
        private set

    fun voiceCall(callInfo: CallInfo?): RecordParams {
        flag = flag or PHONE_CALL_MASK
        this.callInfo = callInfo
        return this
    }

    fun smartKey(): RecordParams {
        flag = flag or SMART_KEY_MASK
        return this
    }

    /**
     * This overload sets the VoIP bit but leaves voipInfo unchanged. If no info is ever supplied,
     * naming falls back to the unknown-app string.
     */
    fun voipCall(): RecordParams {
        flag = flag or VOIP_CALL_MASK
        return this
    }

    fun voipCall(voipInfo: VoipInfo?): RecordParams {
        flag = flag or VOIP_CALL_MASK
        this.voipInfo = voipInfo
        return this
    }

    fun muteFirst500ms(): RecordParams {
        flag = flag or FLAG_MUTE_FIRST_500MS
        return this
    }

    fun transcribe(online: Boolean, language: List<LanguageCode>?): RecordParams {
        this.transcribeParams = TranscribeParams.Builder()
            .online(online)
            .language(language)
            .build()
        return this
    }

    fun generalSource(audioSource: Int): RecordParams {
        this.generalSource = audioSource
        return this
    }

    val isPhoneCall: Boolean
        get() = flag.and(PHONE_CALL_MASK) != 0

    val isSmartKey: Boolean
        get() = flag.and(SMART_KEY_MASK) != 0

    val isVoipCall: Boolean
        get() = flag.and(VOIP_CALL_MASK) != 0

    /**
     * True only when neither call bit is set; the smart-key and mute bits have no effect on it.
     */
    val isGeneralRecording: Boolean
        get() = !isVoipCall && !isPhoneCall

    val isMuteFirst500ms: Boolean
        get() = flag.and(FLAG_MUTE_FIRST_500MS) != 0

    override fun toString(): String {
        return buildString {
            append("RecordParams(")
            if (isSmartKey) append("smartKey, ")
            if (isPhoneCall) append("phoneCall, ")
            if (isVoipCall) append("voipCall, ")
            if (isMuteFirst500ms) append("muteFirst500ms, ")
            transcribeParams?.let { append("transcribe=$transcribeParams, ") }
            append("$quality)")
        }
    }

    companion object {
        private const val PHONE_CALL_MASK: Int = 0b0001
        private const val SMART_KEY_MASK: Int = 0b0010
        private const val VOIP_CALL_MASK: Int = 0b0100

        private const val FLAG_MUTE_FIRST_500MS: Int = 0b0100_0000_0000
    }
}
