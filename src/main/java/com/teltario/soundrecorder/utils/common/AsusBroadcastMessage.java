/*
 * Collects the action strings used to send and receive broadcasts between recorder parts,
 * third-party callers, the phone side and the system. Each value is plain text, and a sender and
 * receiver match only when the strings are exactly equal. So changing any value, including its
 * case, breaks every sender or receiver that uses the old one.
 */
package com.teltario.soundrecorder.utils.common;

public class AsusBroadcastMessage {
	
	
	/**
	 * Both values are the platform's own intent action names, so they match system broadcasts
	 * rather than ones defined by this app.
	 */
	public static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
	/**
	 * The constant name drops the final T, but the value is the full platform action.
	 */
	public static final String USER_PRESEN = "android.intent.action.USER_PRESENT";
	//***********************    update recoder list       *********************
    public static final String UPDATE_MANAGER  = "com.teltario.soundrecorder.UPDATE_MANAGER";
    /**
     * Each recorder-list action here is the app package prefix followed by the constant's own
     * name. So the value can be read off the constant, as it is for the mixed-case Noti entries.
     */
    public static final String UPDATE_MANAGER_PAUSED  = "com.teltario.soundrecorder.UPDATE_MANAGER_PAUSED";
    public static final String UPDATE_MANAGER_DELETE = "com.teltario.soundrecorder.UPDATE_MANAGER_DELETE";
    public static final String UPDATE_MANAGER_RENAME = "com.teltario.soundrecorder.UPDATE_MANAGER_RENAME";
    public static final String UPDATE_MANAGER_Noti_RESUME_RECORDING = "com.teltario.soundrecorder.UPDATE_MANAGER_Noti_RESUME_RECORDING";
    public static final String UPDATE_MANAGER_Noti_PASS_RECORDING = "com.teltario.soundrecorder.UPDATE_MANAGER_Noti_PASS_RECORDING";
    public static final String UPDATE_MANAGER_RESUME_PAUSED  = "com.teltario.soundrecorder.UPDATE_MANAGER_RESUME_PAUSED";
    public static final String UPDATE_MANAGER_DELETE_FILE_FROM_SERVICE = "com.teltario.soundrecorder.UPDATE_MANAGER_DELETE_FILE_FROM_SERVICE";
    public static final String UPDATE_MANAGER_LIST_FROM_NOTISTOP = "com.teltario.soundrecorder.UPDATE_MANAGER_LIST_FROM_NOTISTOP";
    /**
     * The four SDCARDLISTENER actions cover file delete, create, rename and folder delete. They
     * follow the same prefix-plus-name pattern as the list actions above.
     */
    public static final String UPDATE_MANAGER_SDCARDLISTENER_DELETE_FILE = "com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FILE";
    public static final String UPDATE_MANAGER_SDCARDLISTENER_CREATE_FILE = "com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_CREATE_FILE";
    public static final String UPDATE_MANAGER_SDCARDLISTENER_DELETE_FOLDER = "com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FOLDER";
    public static final String UPDATE_MANAGER_SDCARDLISTENER_RENAME_FILE = "com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_RENAME_FILE";
    //***********************    update recorder list |       *********************

    //***********************    update recoder file name       *********************
    public static final String UPDATE_MANAGER_PLAYER_SEEKBAR  = "com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_SEEKBAR";
    /**
     * The seekbar, error-dialog, player-stop and info actions use the same pattern. The grouping
     * comments around them only mark sections and do not change any value.
     */
    public static final String UPDATE_MANAGER_SHOWERRORDIALOG  = "com.teltario.soundrecorder.UPDATE_MANAGER_SHOWERRORDIALOG";
	public static final String UPDATE_MANAGER_PLAYER_STOP  = "com.teltario.soundrecorder.UPDATE_MANAGER_PLAYER_STOP";
    public static final String UPDATE_MANAGER_INFO = "com.teltario.soundrecorder.UPDATE_MANAGER_INFO";
    //***********************    update recorder file name |      *********************
    //***********************    Thirdpary in | recorder list   *********************
    public static final String THIRDPARTY_OPEN_SOUNDRECORDER  = "com.teltario.soundrecorder.app.open";
    /**
     * Unlike the list actions, the open and close values use short lowercase suffixes under an app
     * segment rather than the constant name.
     */
    public static final String THIRDPARTY_CLOSE_SOUNDRECORDER  = "com.teltario.soundrecorder.app.close";
    //***********************    Thirdpary in  |        *********************
    
    //***********************    Thirdpary out | CALL     *********************
    public static final String THIRDPARTY_RECORDERING   = "com.teltario.soundrecorder.recording";
    //***********************    Thirdpary in  | CALL     *********************
    
    
 	 // notify camera
    public static final String CAMERA_STOP_RECORD   = "com.teltario.camera.stopsoundrecord";
    /**
     * The camera action above uses the com.teltario.camera namespace rather than this app's. It is
     * matched by that name, not by this app's prefix.
     */
    public static final String SOUND_START_ANIMATION = "com.teltario.soundrecorder.SOUND_START_ANIMATION";
    /**
     * The start and stop animation values are a pair that differ only in START and STOP.
     */
    public static final String SOUND_STOP_ANIMATION = "com.teltario.soundrecorder.SOUND_STOP_ANIMATION";
    /**
     * The window-attribute action uses the same package prefix and repeats its constant name.
     */
    public static final String SET_WINDOW_ATTRIBUTE = "com.teltario.soundrecorder.SET_WINDOW_ATTRIBUTE";

	/**
	 * quality_set is a short lowercase suffix, like the third-party open and close values.
	 */
	public static final String THIRDPARTY_SETTING_QUALITY_SET = "com.teltario.soundrecorder.quality_set";
    
    /**
     * The value keeps the constant's mixed-case name as its suffix. Matching is exact, so any
     * other casing is a different action.
     */
    public static final String AudioFocusChange = "com.teltario.soundrecorder.AudioFocusChange";
	/**
	 * The value uses the shortened form opcallrecording. Broadcasts carry the value, not the
	 * constant name.
	 */
	public static final String OPEN_CALLRECORDING = "com.teltario.soundrecorder.opcallrecording";
	
    /**
     * The platform's shutdown action, which matches system broadcasts like the two constants at
     * the top.
     */
    public static final String SHUT_DOWN   = "android.intent.action.ACTION_SHUTDOWN";
    
    // call recording start ++
    public static final String SOUND_TO_PHONE_START = "ASUS.SOUNDRECORDER.CALLRECORDING.START";
    /**
     * The call-recording group uses an upper-case dotted namespace of its own, so these values
     * share no prefix with the rest of the class.
     */
    public static final String SOUND_TO_PHONE_STOP = "ASUS.SOUNDRECORDER.CALLRECORDING.STOP";
    public static final String SOUND_TO_PHONE_PAUSE = "ASUS.SOUNDRECORDER.CALLRECORDING.PAUSE";
    public static final String SOUND_TO_PHONE_RESUME = "ASUS.SOUNDRECORDER.CALLRECORDING.RESUME";
    public static final String SOUND_TO_PHONE_ENTERMANAGER = "ASUS.SOUNDRECORDER.CALLRECORDING.ENTER";
    /**
     * This value is the common prefix of all the SOUND_TO_PHONE values. A receiver that matched by
     * prefix instead of equality would catch those too.
     */
    public static final String PHONE_TO_SOUND_RECORDING = "ASUS.SOUNDRECORDER.CALLRECORDING";
    public static final String SOUND_TO_PHONE_FAIL = "ASUS.SOUNDRECORDER.CALLRECORDING.FAIL";
    // call recording start --
    
}
