/*
 * Carries the start-recording arguments (call flag, recorder type, file name) to the recording
 * thread inside a Bundle as a Parcelable.
 */
package com.teltario.soundrecorder;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordParams implements Parcelable {

    /**
     * The defaults describe a plain AAC recording with an empty name.
     */
    public boolean callRecording = false;
    public AsusMediaRecorder.AsusMediaRecorderType recorderType = AsusMediaRecorder.AsusMediaRecorderType.AAC;
    public String fileName = "";

    public RecordParams() {
    }

    public RecordParams(boolean call, AsusMediaRecorder.AsusMediaRecorderType type, String file) {
        callRecording = call;
        recorderType = type;
        fileName = file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is int flag, then the enum through writeValue, then the string; the
        // creator must read them back in this same order.
        out.writeInt(callRecording ? 1 : 0);
        out.writeValue(recorderType);
        out.writeString(fileName);
    }

    public static final Parcelable.Creator CREATOR = new RecordParamsCreator();

}
