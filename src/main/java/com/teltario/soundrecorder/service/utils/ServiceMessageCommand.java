/*
 * Defines int command codes, in the 8000s and so distinct from the 9000s codes of
 * ClientMessageCommand, for recording, playback, client registration, notification and dialog
 * requests. Values are not in declaration order and not contiguous: the block runs 8000 to 8020,
 * then 8030, 8100 to 8102, 8900 and 8950.
 */
package com.teltario.soundrecorder.service.utils;

public class ServiceMessageCommand {
    public static final int SC_RegisteClient = 8000;
    public static final int SC_StartRecord = 8001;
    public static final int SC_StopRecord = 8002;
    public static final int SC_PauseRecord = 8003;
    public static final int SC_ResumeRecord = 8004;
    public static final int SC_CancelRecord = 8005;
    public static final int SC_UnRegisterclient = 8006;
    public static final int SC_Sendmsgtoclient = 8007;
    public static final int SC_StopService = 8008;
    public static final int SC_Clear = 8009;
    public static final int SC_StartCallRecord = 8010;
    public static final int SC_NotificationCmd = 8011;
    public static final int SC_InitBundleCommand = 8012;
    public static final int SC_PlayRecord = 8013;
    public static final int SC_PausePlayRecord = 8014;
    public static final int SC_ResumePlayRecord = 8015;
    public static final int SC_AudioFocusChange = 8018;
    /**
     * This is 8020, while the ThreadMessage counterpart TC_HideCTADialog is 8110, so the two codes
     * do not compare equal.
     */
    public static final int SC_HideCTADialog = 8020;
    public static final int SC_SetState = 8950;
    public static final int SC_UserChangebackground = 8900;
    public static final int SC_Hidedilog = 8100;
    public static final int SC_ShowCanceldilog = 8101;
    public static final int SC_ShowResumedilog = 8102;
    public static final int SC_ThirdParty_Cmd = 8030;

}
