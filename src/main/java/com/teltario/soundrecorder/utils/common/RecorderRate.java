/*
 * Supplies recording rates: fixed bit-rate constants, and a sampling rate from a lazily created
 * shared instance. The sampling rate is 48000 Hz when AsusCommon.isHarmonic() is true and 44100 Hz
 * otherwise.
 */
package com.teltario.soundrecorder.utils.common;

public class RecorderRate {
	private static RecorderRate recorderRate = null;
	public static final int BITRATE_3GPP = 96000;
	public static final int BITRATE_AMR = 12800;
	
	private int SAMPLING_RATE = 44100;
	private int SAMPLING_RATE_ZE170 = 48000;

	public static RecorderRate getInstance(){
		if(recorderRate == null){
			recorderRate = new RecorderRate();
		}
		return recorderRate;
	}
	
	public int getSamplingRate(){
		boolean tempIsHarmonic = AsusCommon.isHarmonic();
        return tempIsHarmonic ? SAMPLING_RATE_ZE170 : SAMPLING_RATE;
	}
}
