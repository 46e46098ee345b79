/*
 * Defines int codes whose values match the ServiceMessageCommand constants of the same name, from
 * 8000 to 8012, 8100 to 8102, 8900 and 8950. For those commands a code from either class compares
 * equal.
 */
package com.teltario.soundrecorder.service.utils;

public class ThreadMessage {
	public static final int TC_RegisteClient=8000;
	public static final int TC_StartRecord=8001;
	public static final int TC_StopRecord=8002;
	public static final int TC_PauseRecord=8003;
	public static final int TC_ResumeRecord=8004;
	public static final int TC_CancelRecord=8005;
	public static final int TC_UnRegisterclient=8006;
	public static final int TC_Sendmsgtoclient=8007;
	public static final int TC_StopService=8008;
	public static final int TC_Clear=8009;
	public static final int TC_StartCallRecord=8010;
	public static final int TC_NotificationCmd=8011;
	public static final int TC_InitBundleCommand=8012;
	public static final int TC_SetState = 8950;
	public static final int TC_UserChangebackground = 8900;
	public static final int TC_Hidedilog = 8100;
	public static final int TC_ShowCanceldilog = 8101;
	public static final int TC_ShowResumedilog = 8102;
	/**
	 * Unlike the rest, this does not match its service counterpart, SC_HideCTADialog, which is
	 * 8020.
	 */
	public static final int TC_HideCTADialog = 8110;

}
