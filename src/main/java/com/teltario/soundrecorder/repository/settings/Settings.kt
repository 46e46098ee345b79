/*
 * Defines the app's typed settings catalogue. Each entry bundles what is needed to read or write
 * one value: its storage key, the SettingsStorage backend it lives in, a typed default, and
 * optionally a Transformer for values kept as one string. The companion chooses the call-recording
 * keys once, picking a public or private variant depending on whether the app runs in a private
 * space, and it holds the string converters. Some entries also have a second name in the
 * companion, so two names can refer to the same stored value.
 */
package com.teltario.soundrecorder.repository.settings

import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.permission.Cta
import com.teltario.soundrecorder.common.recorder.Quality
import com.teltario.soundrecorder.common.recorder.StorageType
import com.teltario.soundrecorder.common.utils.AiServiceConfig
import com.teltario.soundrecorder.common.utils.CloudPrivacyPolicyState
import com.teltario.soundrecorder.common.utils.SortType
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.voip.settings.VoipApp

/**
 * transformer stays null unless an entry needs string conversion; VoipActivatedApps is the only
 * entry here that sets one. Because the class is sealed, all subtypes are declared in this file;
 * CtaPermission is the one parameterised entry, giving one setting per Cta value.
 */
sealed class Settings<T>(
    val key: String,
    val storageType: SettingsStorage,
    val defaultValue: T,
    val transformer: Transformer<T>? = null
) {
    data object MaxRecordingTime : Settings<String>(
        key = "maxRecordingTime",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = "6"
    )

    data object KeepScreenOn : Settings<Boolean>(
        key = "keep_screen_on",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    /**
     * The default is read from the string resource when this object is first initialised and is
     * then kept, so a later change of app language does not change it.
     */
    data object FileName : Settings<String>(
        key = "default_name_edittext",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = App.appContext.getString(R.string.default_standard_recording_name)
    )

    data object RecordQuality : Settings<String>(
        key = "record_quality_listpreference",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = Quality.HIGH_AAC.qualityValue
    )

    data object StorageLocation : Settings<String>(
        key = "location_listpreference",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = StorageType.INTERNAL.value
    )

    /**
     * Same as FileName: the default string is resolved once, when this object is first
     * initialised.
     */
    data object CallFileName : Settings<String>(
        key = "default_voicecall_name_edittext",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = App.appContext.getString(R.string.savecallrecord)
    )

    /**
     * The call-recording list and the general list (SortTypeGeneral) keep separate sort orders
     * under different keys, both defaulting to TIME.
     */
    data object SortTypeCall : Settings<SortType>(
        key = "sortType_CALL_RECORDING",
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = SortType.TIME
    )

    /**
     * The key comes from CALLRECORD_KEY_NOTIFICATION. In a private space this entry uses
     * "button_call_recording_notification_private_key" instead of the public key, and it lives in
     * GLOBAL_SETTINGS rather than the app's own prefs.
     */
    data object IntegratedCallRecordNotification : Settings<Boolean>(
        CALLRECORD_KEY_NOTIFICATION,
        SettingsStorage.GLOBAL_SETTINGS,
        defaultValue = true
    )

    data object IntegratedCallRecordAutoStart : Settings<Boolean>(
        CALLRECORD_KEY_AUTO_START,
        SettingsStorage.GLOBAL_SETTINGS,
        defaultValue = false
    )

    data object LegacyCallRecordNotification : Settings<Boolean>(
        key = "voip_pref_notification",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = true
    )

    data object LegacyCallRecordAutoStart : Settings<Boolean>(
        key = "voip_pref_auto",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object SortTypeGeneral : Settings<SortType>(
        key = "sortType_RECORDING",
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = SortType.TIME
    )

    /**
     * Despite the Legacy name, this entry takes the same public-or-private key choice as the
     * integrated entries, through CALLRECORD_KEY_ACTIVATED.
     */
    data object LegacyCallRecordActivated : Settings<Boolean>(
        CALLRECORD_KEY_ACTIVATED,
        SettingsStorage.GLOBAL_SETTINGS,
        defaultValue = false
    )

    data object CollapseWidget : Settings<Boolean>(
        key = "collapse_widget",
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = false
    )

    data object VoipPromotionCountDown : Settings<Int>(
        key = "ASUSSOUNDRECORDER_VOIP_PROMOTION_COUNT_DOWN",
        storageType = SettingsStorage.GLOBAL_SETTINGS,
        defaultValue = 1
    )

    data object IsRealtimeTranscribingPromoted : Settings<Boolean>(
        key = "is_realtime_transcribing_promoted",
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = false
    )

    data object IsGenerativeAiWarningAgreed : Settings<Boolean>(
        key = "is_generative_ai_warning_agreed",
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = false
    )

    data object RecorderTab : Settings<Int>(
        key = "recorder_tab_index",
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = 0
    )

    data object PlayerTab : Settings<Int>(
        key = "player_tab_index",
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = 0
    )

    data object RealtimeTranscribing : Settings<Boolean>(
        key = "realtime_transcribing",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object TranscriptDefaultLanguage : Settings<String>(
        key = "transcript_default_language",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = "ENGLISH"
    )

    /**
     * The list is saved as one string through VoipAppListTransformer. Like the other
     * call-recording entries, the key switches in a private space.
     */
    data object VoipActivatedApps : Settings<List<VoipApp>>(
        CALLRECORD_KEY_ACTIVATED_APPS,
        SettingsStorage.GLOBAL_SETTINGS,
        emptyList(),
        transformer = VoipAppListTransformer()
    )

    /**
     * This is a data class, so two instances built from the same Cta compare equal and share the
     * key from cta.prefKey(). The default is -1 when nothing is stored.
     */
    data class CtaPermission(val cta: Cta) : Settings<Int>(
        key = cta.prefKey(),
        storageType = SettingsStorage.SOUNDKEY_PREF,
        defaultValue = -1
    )

    /**
     * Each Dev* boolean switch in this group defaults to false and is stored in DEFAULT_PREF.
     */
    data object DevVerboseBillingLog : Settings<Boolean>(
        key = "verbose_billing_log",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object DevUsePreloadCloudKeys : Settings<Boolean>(
        key = "preload_cloud_keys",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object DevSkipBillingPointCheck : Settings<Boolean>(
        key = "skip_billing_point_check",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    /**
     * Summary model name picked in the developer screen (SummaryConfigActivity).
     */
    data object DevSummaryModelName : Settings<String>(
        key = "dev_summary_model_name",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = "default"
    )

    data object DevSummaryDeletable : Settings<Boolean>(
        key = "dev_summary_deletable",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object DevTranscriptDeletable : Settings<Boolean>(
        key = "dev_transcript_deletable",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object DevTranslationDeletable : Settings<Boolean>(
        key = "dev_translation_deletable",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object DevSpeakerIdDeletable : Settings<Boolean>(
        key = "dev_speaker_id_deletable",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object DevUseSpeakerIdInDownload : Settings<Boolean>(
        key = "dev_use_speaker_id_in_download",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object DevSpeakerIdAndTranslateFeature : Settings<Boolean>(
        key = "enable_speaker_id_and_translate_feature",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = false
    )

    data object CloudPrivacyPolicyAgreed : Settings<CloudPrivacyPolicyState>(
        key = "cloud_privacy_policy_agreed",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = CloudPrivacyPolicyState.DISAGREE
    )

    data object UsingCloudSummarizerSelector : Settings<AiServiceConfig>(
        key = "using_cloud_summarizer_selector",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = AiServiceConfig.ONLINE_ONCE
    )

    data object UsingCloudTranslatorSelector : Settings<AiServiceConfig>(
        key = "using_cloud_translator_selector",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = AiServiceConfig.ONLINE_ONCE
    )

    /**
     * The transcriber defaults to OFFLINE, while the summarizer and translator selectors above
     * default to ONLINE_ONCE.
     */
    data object UsingCloudTranscriber : Settings<AiServiceConfig>(
        key = "ai_config_asr",
        storageType = SettingsStorage.DEFAULT_PREF,
        defaultValue = AiServiceConfig.OFFLINE
    )

    companion object {

        // Joins items with the literal separator ";SpLiTtEr;" and splits on it again when reading.
        // An item that contains the separator comes back as several items. An empty string decodes
        // to a list holding one empty string.
        private class StringListTransformer : Transformer<List<String>>() {
            override fun fromString(value: String): List<String> {
                return value.split(";SpLiTtEr;")
            }

            override fun toString(value: List<String>): String {
                return value.joinToString(";SpLiTtEr;")
            }
        }

        internal class EnumListTransformer<T : Enum<T>>(private val enumClass: Class<T>) : Transformer<List<T>>() {
            /**
             * Splits on commas and looks up each piece by exact constant name; mapNotNull drops
             * any piece that matches none. Example: with constants A and B, "A,C,B" decodes to [A,
             * B], and "" decodes to an empty list because its single empty piece matches nothing.
             */
            override fun fromString(value: String): List<T> {
                return value.split(",").mapNotNull { name ->
                    enumClass.enumConstants!!.find { it.name == name }
                }
            }

            override fun toString(value: List<T>): String {
                return value.joinToString(",") { it.name }
            }
        }

        internal class VoipAppListTransformer : Transformer<List<VoipApp>>() {
            /**
             * Each semicolon-separated piece is treated as a package name and passed to
             * VoipApp.fromPkg. Any piece for which it returns null is dropped, so unrecognised
             * packages do not appear in the decoded list.
             */
            override fun fromString(value: String): List<VoipApp> {
                return value.split(";").mapNotNull { pkgName ->
                    VoipApp.fromPkg(pkgName)
                }
            }

            /**
             * Writes each app's pkg, which is the form fromString reads back; an empty list
             * becomes an empty string.
             */
            override fun toString(value: List<VoipApp>): String {
                return value.joinToString(";") { it.pkg }
            }
        }

        private class EnumTransformer<T : Enum<T>>(private val enumClass: Class<T>) : Transformer<T>() {
            /**
             * A name that matches no constant, including an empty one, falls back to the enum's
             * first declared constant instead of throwing. Example: for an enum declared as X, Y,
             * reading "Z" yields X.
             */
            override fun fromString(value: String): T {
                return enumClass.enumConstants!!.firstOrNull { it.name == value } ?: enumClass.enumConstants!!.first()
            }

            override fun toString(value: T): String {
                return value.name
            }
        }

        // These are the Legacy entries themselves, not copies, so reads and writes through either
        // name reach one stored value and the two compare equal.
        val callRecordNotification: Settings<Boolean> = LegacyCallRecordNotification
        val callRecordAutoStart: Settings<Boolean> = LegacyCallRecordAutoStart

        // The VoIP call-recording switches are kept under the "voip_pref_*" keys.
        val VoipAutoRecord: Settings<Boolean> = LegacyCallRecordAutoStart
        val VoipNotification: Settings<Boolean> = LegacyCallRecordNotification

        // Each key is chosen once, when the companion is initialised, from
        // Utils.isRunInPrivateSpace, and stays fixed for the life of the process. Example: in a
        // private space CALLRECORD_KEY_ACTIVATED resolves to CALLRECORD_KEY_ACTIVATED_PRIVATE.
        // Reading the const vals declared further down works because const values are inlined at
        // compile time.
        private val CALLRECORD_KEY_ACTIVATED = if (Utils.isRunInPrivateSpace(App.appContext)) CALLRECORD_KEY_ACTIVATED_PRIVATE else CALLRECORD_KEY_ACTIVATED_PUBLIC
        val CALLRECORD_KEY_ACTIVATED_APPS = if (Utils.isRunInPrivateSpace(App.appContext)) CALLRECORD_KEY_ACTIVATED_VOIP_APPS_PRIVATE else CALLRECORD_KEY_ACTIVATED_VOIP_APPS_PUBLIC
        val CALLRECORD_KEY_AUTO_START = if (Utils.isRunInPrivateSpace(App.appContext)) CALLRECORD_KEY_AUTO_START_PRIVATE else CALLRECORD_KEY_AUTO_START_PUBLIC
        val CALLRECORD_KEY_NOTIFICATION = if (Utils.isRunInPrivateSpace(App.appContext)) CALLRECORD_KEY_NOTIFICATION_PRIVATE else CALLRECORD_KEY_NOTIFICATION_PUBLIC

        // Each public and private key pair differs only by a private marker, so the call-recording
        // state is stored separately for each space.
        const val CALLRECORD_KEY_ACTIVATED_PUBLIC = "ASUSSOUNDRECORDER_VOIP_BUBBLE_ACTIVATED"
        const val CALLRECORD_KEY_ACTIVATED_PRIVATE = "ASUSSOUNDRECORDER_VOIP_BUBBLE_ACTIVATED_PRIVATE"

        const val CALLRECORD_KEY_NOTIFICATION_PUBLIC = "button_call_recording_notification_key"
        const val CALLRECORD_KEY_NOTIFICATION_PRIVATE = "button_call_recording_notification_private_key"

        const val CALLRECORD_KEY_AUTO_START_PUBLIC = "button_auto_call_recording_settings_key"
        const val CALLRECORD_KEY_AUTO_START_PRIVATE = "button_auto_call_recording_settings_private_key"

        const val CALLRECORD_KEY_ACTIVATED_VOIP_APPS_PUBLIC = "ASUSSOUNDRECORDER_OBSERVING_VOIP_APP"
        const val CALLRECORD_KEY_ACTIVATED_VOIP_APPS_PRIVATE = "ASUSSOUNDRECORDER_OBSERVING_VOIP_APP_PRIVATE"

        // Converts a typed value to and from the single string stored under the key. toString
        // takes the value as a parameter, so it is an overload separate from Any.toString.
        abstract class Transformer<T> {
            abstract fun fromString(value: String): T
            abstract fun toString(value: T): String
        }
    }
}
