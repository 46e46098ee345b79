/*
 * Works out where recordings are saved and checks removable storage. A shared static File holds
 * the storage root: setCurrStoragePath replaces it only with a writable path, and getSaveDirectory
 * falls back to external storage when none is set. Folder paths are built from that root plus a
 * folder name. SD card paths come from the SECONDARY_STORAGE environment variable, split on colons
 * and kept only if writable. isContainEmojiString tests a name by creating and deleting a
 * temporary file on the SD card.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.fileutils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilePathHelper {
	private static File mCurrStorageFile = null;

	/**
	 * A null, unwritable or failing path returns false and leaves the previous root in place.
	 */
	public static synchronized boolean setCurrStoragePath(String currStorage) {
        boolean isSuccess = false;
        if (currStorage != null) {
            try {
                File f = new File(currStorage);
                if (f.canWrite()) {
                    mCurrStorageFile = f;
                    isSuccess = true;
                }
            } catch(Exception ex) {
                
            }
        }
        return isSuccess;
    }	
		
	public static File getSaveDirectory() {
		if (null == mCurrStorageFile) {
			// The fallback is stored, so later calls return the same File until setCurrStoragePath
			// replaces it.
			mCurrStorageFile = Environment.getExternalStorageDirectory();
		}
		return mCurrStorageFile;
	}
	
	public static String getSaveDiretoryPath() {
		return getSaveDirectory().getAbsolutePath();
	}
	
	public static String getSoundRecorderFolderPath() {
		return getSpecialFolderPath("AsusSoundRecorder");
	}
	
	public static String getCallRecordingFolderPath() {
		return getSpecialFolderPath("callrecordings");
	}
	
	/**
	 * Example: root /storage/emulated/0 with "callrecordings" gives
	 * /storage/emulated/0/callrecordings. The folder is not created here.
	 */
	public static String getSpecialFolderPath(String folderName){
		String savePath = getSaveDiretoryPath();
		return savePath + File.separator + folderName;
	}
	
	public static List<String> getSDpathList() {
	    String secondarStorage= System.getenv("SECONDARY_STORAGE");
	    // Stays null, not an empty list, when the variable is unset. The two callers below check
	    // for both null and empty.
	    List<String> sdcardPathList = null;
        if (secondarStorage != null) {
            sdcardPathList = new ArrayList<String>();
            // Example: "/a:/b" yields two candidates, and each is kept only if canWrite returns
            // true.
            String[] pathList = secondarStorage.split(":");
            for (int i = 0; i < pathList.length; i ++) {
                String path = pathList[i];
                File mountDir = new File(path);
                if (mountDir.canWrite()) {
                    sdcardPathList.add(path);
                }
            }
        }
		return sdcardPathList;
	}
	
	public static boolean isExistMicroSD() {
	    List<String> sdcardPathList = getSDpathList();
	    return sdcardPathList != null && sdcardPathList.size() > 0;
	}
	
	public static String getSDPath() {
	    List<String> sdcardPathList = getSDpathList();
        // Returns null when there is no writable SD path. Otherwise it returns the first listed
        // one.
        return sdcardPathList != null && sdcardPathList.size() > 0 ? sdcardPathList.get(0) : null;
	}
	
	// tries to create a temp file with the name on the SD card; failure means the name is not allowed there
	public static boolean isContainEmojiString(Context context, String defaultFileName, boolean knowSDCard){
        // Returns false early when the name is null or no SD card is found. Unless knowSDCard is
        // true, it also returns false when the save-location preference is not the SD entry.
        boolean isContain = false;
        if (defaultFileName == null) {
            return isContain;
        }
        if (!isExistMicroSD()) {
            return isContain;
        }
        if(!knowSDCard){
            if(!isSavedSDCard(context)){
                return isContain;
            }
        }
		try{
		    File sampleDir = FileHelper.initDir("AsusSoundRecorder", AsusCommon.LocationEnum.REMOVER_SD_CARD);
			String testFileName = defaultFileName + ".tmp";
			File f = new File(sampleDir, testFileName);
			// If createNewFile returns false because the file already exists, nothing is thrown
			// and the result stays false. A file that was created is deleted at once.
			boolean createSuccess = f.createNewFile();
			if(createSuccess){
				f.delete();
			}
		}catch (IOException e){
			// Any exception, including a failure while preparing the recorder folder, marks the
			// name as not allowed.
			isContain = true;
			e.printStackTrace();		
		}catch (Exception e) {
            isContain = true;
            e.printStackTrace();
        }
		
		return isContain;
	}
	
    private static boolean isSavedSDCard(Context mContext){
    	boolean isSavedToSd = false;
        String newValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString("location_listpreference", mContext.getString(R.string.inter_storage));
        String[] mLocation = mContext.getResources().getStringArray(R.array.location_entriesvalue_list_preference);
        // The SD choice is the second entry of the location values array. A missing preference
        // defaults to the internal-storage string, which gives false unless it equals that entry.
        if(newValue != null && mLocation != null && mLocation.length > 1 &&newValue.equals(mLocation[1])){
        	isSavedToSd = true;
        }
        return isSavedToSd;
    }
}
