/*
 * Rebuilds a RecordParams from a Parcel by reading the call flag, recorder type and file name in
 * that fixed order. That order must mirror the order in which they were written.
 */
package com.teltario.soundrecorder;

import android.os.Parcel;
import android.os.Parcelable;

final class RecordParamsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        RecordParams p = new RecordParams();
        // Only 1 means true; 0 or any other int gives false.
        p.callRecording = source.readInt() == 1;
        p.recorderType = (AsusMediaRecorder.AsusMediaRecorderType) source.readValue(AsusMediaRecorder.AsusMediaRecorderType.class.getClassLoader());
        p.fileName = source.readString();
        return p;
    }

    @Override
    public final Object[] newArray(int size) {
        return new RecordParams[size];
    }
}
