/*
 * Steps back the stored recording counter for the current default file name by one. It reads the
 * default name from MySharePreferences, falling back to the voice string resource, looks up that
 * name's stored index through XmlOpration, and writes the lowered value back under the same name.
 */
package com.teltario.soundrecorder.utils;

import android.content.Context;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.MySharePreferences;
import com.teltario.soundrecorder.utils.common.XmlOpration;

public class RecordNameIndexHelper {
	private static final String FILENAME_INDEX = "file_index";
	private final static String mRecorderFolder = "AsusSoundRecorder";
	private static final String defalutFileNameKey = "defalutFileNameKey";
	private final static int MAX_FILENAME_INDEX_COUNT = 99999999;//99999999 is eight number 9.
	
	public static void minusIndex(Context context){
		//get defult
		MySharePreferences mSharePreferences = MySharePreferences.CreateInstance(context);
		
		String defultFileName = mSharePreferences.getStringValue(MySharePreferences.mDefaultFileNameKey, context.getString(R.string.voice));
		
		XmlOpration xOpration = XmlOpration.Instance(context);
		
		// A null result means no index is stored for this name, and then nothing is written.
		String fileindex = xOpration.getNodeValue(defultFileName);
		
		if (fileindex != null) {
			// A stored value that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException out of this method.
			int indexNum = Integer.valueOf(fileindex);
			// Lowers the index only while it is positive, so a stored 0 stays 0 and the counter
			// never goes negative.
			if (indexNum > 0 ) {
				indexNum --;
				xOpration.updateNode(defultFileName, String.valueOf(indexNum));
			}
		}
	}
}
