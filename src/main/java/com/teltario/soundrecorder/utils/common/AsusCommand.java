/*
 * Holds six lowercase command strings for call start and stop, stopping a recording, incoming and
 * outgoing calls, and shutdown.
 */
package com.teltario.soundrecorder.utils.common;

public class AsusCommand {
    public static final String VOISE_START  = "voicecallstart";
    public static final String VOISE_STOP  = "voicecallstop";
    public static final String STOP_RECORDING = "stoprecording";
    public static final String PHONE_INCOMING = "phonein";
    public static final String PHONE_OUTGOING = "phoneout";
    public static final String SHUT_DOWN = "shutdown";
}
