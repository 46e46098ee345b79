/*
 * Directory-listing filter for the recordings loader that keeps only the two special recording
 * subfolders and files ending in .amr, .3gpp or .wav. It reads the loader's load type, recorder
 * state and sample path each time a file is checked. This lets a listing leave out the sample
 * file, depending on those loader fields.
 */
package com.teltario.soundrecorder.adapter;

import com.teltario.soundrecorder.utils.common.AppLog;

import java.io.File;
import java.io.FileFilter;

final class RecordingFileFilter implements FileFilter {

    private RecordingLoader loader;
    
    RecordingFileFilter(RecordingLoader loader) {
        this.loader = loader;
    }

    @Override
    public final boolean accept(File pathname) {
        if (pathname.isDirectory()) {
            String name = pathname.getName();
            // Any other subdirectory is not accepted, so listings never descend into other
            // folders.
            if ((name.equals("callrecordings")) || (name.equals("messagerecordings"))) {
                return true;
            }
        } else if (pathname.getName().endsWith(".amr") || pathname.getName().endsWith(".3gpp")
                || pathname.getName().endsWith(".wav")) {
            // load type 2 is a delete load: hide the file that is still being recorded
            if(this.loader.loadType == 2){
                AppLog.info("jordan", "LoadType_Delete:2");
                // The sample path is compared as an absolute path, so it must match
                // File.getAbsolutePath exactly. In load type 2 the file is excluded only in
                // recorder state 2001 or 2004.
                if ( (pathname.getAbsolutePath().equals(this.loader.sampleFilePath)) &&
                        ((this.loader.recorderState == 2001 ) ||
                                (this.loader.recorderState == 2004 )) ){
                    AppLog.info("jordan", "pathname: "+pathname+" mSampleFilePath: "+this.loader.sampleFilePath);
                    return false;
                }
            }
            else if (this.loader.loadType == 3) {
                if (pathname.getAbsolutePath().equals(this.loader.sampleFilePath)) {
                    return false;
                }
            }
            return true;
        }
        // Reached by other directories and by files with any other extension.
        return false;
    }
}
