/*
 * Defines the integer recorder states passed between components, for example through the loader's
 * "recorder_state" extra. Also holds an enum of file-creation results and getName, which turns a
 * state value into its constant's name.
 */
package com.teltario.soundrecorder.adapter;

public class StateEnum {
	
    /**
     * Enumeration of the states of CreateFileStatus.
     * 
     */
	public static enum CreateFileStatusEnum {
    	ok,
    	fail,
    	rename,
    }
	
    /**
     * recorder state
     */
    public static final int IDLE_STATE = 2000;
    public static final int RECORDING_STATE = 2001;
    public static final int PLAYING_STATE = 2002;
    public static final int LOADING_STATE = 2003;
    public static final int RECORD_PAUSE_STATE = 2004;
    public static final int PLAYING_PAUSE_STATE = 2005;

    public static final int REQUEST_AUDIO_FOCUS = 2010;

    /**
     * Returns the constant's name, e.g. 2004 gives "RECORD_PAUSE_STATE"; any other value,
     * including REQUEST_AUDIO_FOCUS, gives an empty string.
     */
    public static String getName(int state) {
        String name = "";
        switch (state) {
            case IDLE_STATE:
                name = "IDLE_STATE";
                break;
                
            case RECORDING_STATE:
                name = "RECORDING_STATE";
                break;
            case PLAYING_STATE:
                name = "PLAYING_STATE";
                break;                
            case LOADING_STATE:
                name = "LOADING_STATE";
                break;
            case RECORD_PAUSE_STATE:
                name = "RECORD_PAUSE_STATE";
                break;
            case PLAYING_PAUSE_STATE:
                name = "PLAYING_PAUSE_STATE";
                break;                

            default:
                break;
        }
        return name;
    }
}
