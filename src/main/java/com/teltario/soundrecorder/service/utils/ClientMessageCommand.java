/*
 * Defines the int codes 9000 to 9004 for state, error, info, toast and other messages.
 */
package com.teltario.soundrecorder.service.utils;

public class ClientMessageCommand {
    public static final int CC_SetSate = 9000;
    public static final int CC_SetError = 9001;
    public static final int CC_SetInfo = 9002;
    public static final int CC_ShowToast = 9003;
    public static final int CC_Other = 9004;
}
