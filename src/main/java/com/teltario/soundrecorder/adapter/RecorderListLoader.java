/*
 * Loads the recording list for the file manager screen on a background thread. The constructor
 * reads the sort order, page, recorder state and load type from a Bundle. loadInBackground calls
 * getData for that page, which builds VoiceItem entries through getFiles from the internal save
 * directory and, when present, matching micro SD card folders, and then sorts them with the chosen
 * comparator. deliverResult caches the list in mVIData; onStartLoading hands that cache back, and
 * onReset clears it.
 */
package com.teltario.soundrecorder.adapter;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.teltario.soundrecorder.AsusRecorder;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.SortUtil;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.FilePathHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecorderListLoader extends AsyncTaskLoader<List<VoiceItem>> {

	private List<VoiceItem> mVIData;
	/**
	 * Folder names for call and message recordings. getFiles and addMicroSDFolder match directory
	 * names against them to flag entries.
	 */
	private final String mCallRecordings = "callrecordings";
	private final String mMessageRecordings = "messagerecordings";
	private File sampleDir = FilePathHelper.getSaveDirectory();
	private Context mContext;
	private int mWhich = 0;
	/**
	 * Page numbers passed under the "curentpage" key: 0 is the save directory root, 1 is the call
	 * recordings folder and 2 is the message recordings folder.
	 */
	private final int Page_sdcard = 0;
	private final int Page_callRecording_dir = 1;
	private final int Page_messageRecording_dir = 2;
	private int mCurPage = 0;
	private int mRecordState = StateEnum.IDLE_STATE;

	final PackageManager mPm;
	/** Path of the file being recorded, hidden from the list when loading after a delete */
	private String mSampleFilePath = null;
	/**
	 * Load types read from the "loadtype" key; only LoadType_Delete makes getFiles hide
	 * mSampleFilePath.
	 */
	private int LoadType_Normal = 1;
	private int LoadType_Delete = 2;
	private int mCurLoadType = LoadType_Normal;

	public RecorderListLoader(Context context, Bundle extra) {
		super(context);
		mContext = context;
		if (extra != null) {
			mWhich = extra.getInt("sortwhich");
			mCurPage = extra.getInt("curentpage");
			mRecordState = extra.getInt("recorder_state");
			mCurLoadType = extra.getInt("loadtype");
			// Bundle.getInt returns 0 for a missing key, so a bundle without "loadtype" gives type
			// 0, which matches neither load type and hides nothing.
			if (mCurLoadType == LoadType_Delete) {
				mSampleFilePath = null;
				// The sample path is kept only while recording or paused, so an idle or playing
				// recorder never hides a file.
				if (mRecordState == StateEnum.RECORDING_STATE
						|| mRecordState == StateEnum.RECORD_PAUSE_STATE) {
					mSampleFilePath = extra.getString("sampleFilePath");
				}
			}
		}
		mPm = getContext().getPackageManager();
	}

	public List<VoiceItem> getVIData() {
		return mVIData;
	}

	@Override
	public List<VoiceItem> loadInBackground() {
		List<VoiceItem> entries = null;
		// entries is assigned before sorting, so if the comparator throws, the unsorted list is
		// still returned. For an unknown page getData returns null, the sort throws, the exception
		// is caught and null is delivered.
		try {
			entries = getData(mCurPage);
			Collections.sort(entries, SortUtil.sortRecordingFiles(mWhich));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return entries;
	}

	private void createFolder(File file) {
		if (file != null && !file.exists())
			file.mkdir();
	}

	private List<VoiceItem> getData(int pagenum) {
		String basePath = sampleDir.getPath() + File.separator;
		List<VoiceItem> result = null;

		switch (pagenum) {
		// Root page: files of the save directory, then files of its fixed subfolder (created if
		// missing), then files of the same subfolder on the micro SD card, then SD-only entries
		// for the call and message folders.
		case Page_sdcard:
			File asusSoundRecorder = new File(basePath
					+ "AsusSoundRecorder");
			createFolder(asusSoundRecorder);
			result = getFiles(sampleDir);
			List<VoiceItem> mData2 = getFiles(asusSoundRecorder);
			if (mData2 != null && mData2.size() > 0)
				result.addAll(mData2);
			addMicrdSDData(result, "AsusSoundRecorder");
			addMicroSDFolder(result, mCallRecordings);
			addMicroSDFolder(result, mMessageRecordings);
			break;
		// Subfolder pages create the folder if missing, put a header item first in the
		// recorder-and-manager layout, and then append the files of the micro SD folder with the
		// same name.
		case Page_callRecording_dir:
			File callrecordingdir = new File(basePath + mCallRecordings);
			createFolder(callrecordingdir);
			result = getFiles(callrecordingdir);
			addBackIconForXLargeLayout(result);
			addMicrdSDData(result, mCallRecordings);
			break;
		case Page_messageRecording_dir:
			File messageRecordingdir = new File(basePath + mMessageRecordings);
			createFolder(messageRecordingdir);
			result = getFiles(messageRecordingdir);
			addMsgRecordingBackIcon(result);
			addMicrdSDData(result, mMessageRecordings);
			break;
		default:

			break;
		}
		return result;
	}

	/**
	 * Puts a directory entry flagged isDirXlarge at index 0, but only in RecorderAndManagerLayout;
	 * a null list is left untouched.
	 */
	private void addMsgRecordingBackIcon(List<VoiceItem> result) {
		if (result != null
				&& AsusCommon.getCurrentLayout(mContext) == AsusRecorder.LayoutEnum.RecorderAndManagerLayout) {
			VoiceItem vi = new VoiceItem();
			vi.displayname = mContext.getString(R.string.message_recording);
			vi.isDir = true;
			vi.isMessageRecord = true;
			vi.isDirXlarge = true;
			result.add(0, vi);
		}
	}

	/**
	 * Works like addMsgRecordingBackIcon, but the entry is labelled and flagged as call
	 * recordings.
	 */
	private void addBackIconForXLargeLayout(List<VoiceItem> result) {
		if (result != null
				&& AsusCommon.getCurrentLayout(mContext) == AsusRecorder.LayoutEnum.RecorderAndManagerLayout) {
			VoiceItem vi = new VoiceItem();
			vi.displayname = mContext.getString(R.string.callrecordingfolder);
			vi.isDir = true;
			vi.isVoiceCallRecord = true;
			vi.isDirXlarge = true;
			result.add(0, vi);
		}
	}

	/**
	 * Appends the folder's files only when a micro SD card is reported present, its path is
	 * non-null and the folder exists. getFiles never returns null, so the size check only skips
	 * empty folders.
	 */
	private void addMicrdSDData(List<VoiceItem> result, String folderPath) {
		if (result == null || folderPath == null)
			return;
		String sdPath = FilePathHelper.getSDPath() + File.separator
				+ folderPath;

		if (FilePathHelper.isExistMicroSD() && FilePathHelper.getSDPath() != null) {
			File sdFolder = new File(sdPath);
			if (sdFolder.exists()) {
				List<VoiceItem> data = getFiles(sdFolder);
				if (data != null && data.size() > 0) {
					result.addAll(data);
				}
			}
		}
	}

	/**
	 * Adds a directory entry that points to the micro SD copy of the folder, but only when the
	 * folder is absent from the internal save directory, so that folder is not listed a second
	 * time beside the entry getFiles made for it.
	 */
	private void addMicroSDFolder(List<VoiceItem> result, String createFolder) {
		String basePath = sampleDir.getPath() + File.separator + createFolder;
		File file = new File(basePath);
		if (!file.exists()) {
			String filepath = FilePathHelper.getSDPath() + File.separator
					+ createFolder;
			File sdFile = new File(filepath);
			if (sdFile.exists()) {
				VoiceItem vi = new VoiceItem();
				if (createFolder.contains(mCallRecordings)) {
					vi.displayname = getContext().getString(
							R.string.callrecordingfolder);
					vi.isVoiceCallRecord = true;
				} else if (createFolder.contains(mMessageRecordings)) {
					vi.displayname = getContext().getString(
							R.string.message_recording);
					vi.isMessageRecord = true;
				}
				vi.filePath = FilePathHelper.getSDPath() + File.separator
						+ createFolder;
				vi.isDir = true;
				result.add(vi);
			}
		}
	}

	private void addMicrdSDFolder() {
	}

	private List<VoiceItem> getFiles(File dir) {
		List<VoiceItem> list = new ArrayList<VoiceItem>();
		// Files take the call or message flag when the listed directory's name contains that
		// folder name; for example, every file inside "callrecordings" is flagged as a call
		// recording.
		boolean isCallrecordingFolder = false;
		boolean isMessageRecordingFolder = false;
		if (dir.getName().contains(mCallRecordings)) {
			isCallrecordingFolder = true;
		} else if (dir.getName().contains(mMessageRecordings)) {
			isMessageRecordingFolder = true;
		}
		if (dir.isDirectory()) {
			FileFilter ff = new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Keeps only subdirectories named exactly callrecordings or messagerecordings,
					// and files ending in .amr, .3gpp or .wav. During a delete load, the file that
					// is still being recorded or is paused is rejected, so it is not listed.
					boolean result = true;
					if (pathname.isDirectory()) {
						String path = pathname.getName();
						if (path.equals(mCallRecordings)
								|| path.equals(mMessageRecordings))
							return result;
					} else {
						if (pathname.getName().endsWith(".amr")
								|| pathname.getName().endsWith(".3gpp")
								|| pathname.getName().endsWith(".wav")) {
							if (mCurLoadType == LoadType_Delete) {
								AsusLog.i("recdev", "pathname: " + pathname
										+ " mSampleFilePath: "
										+ mSampleFilePath);
								if (pathname.getAbsolutePath().equals(
										mSampleFilePath)
										&& (mRecordState == StateEnum.RECORDING_STATE || mRecordState == StateEnum.RECORD_PAUSE_STATE)) {
									result = false;
								}
							}
							return result;
						} else {
							return false;
						}
					}
					return false;
				}
			};
			// listFiles returns null if dir cannot be read, which leaves the list empty.
			File[] files = dir.listFiles(ff);

			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						VoiceItem vi = new VoiceItem();
						if (files[i].getName().contains(mCallRecordings)) {
							vi.displayname = getContext().getString(
									R.string.callrecordingfolder);
							vi.isVoiceCallRecord = true;
						} else if (files[i].getName().contains(
								mMessageRecordings)) {
							vi.displayname = getContext().getString(
									R.string.message_recording);
							vi.isMessageRecord = true;
						}
						vi.filePath = files[i].getPath();
						vi.isDir = true;
						// Directories go to index 0, ahead of every file in the unsorted list.
						list.add(0, vi);
					} else {
						VoiceItem vi = new VoiceItem();
						vi.date = AsusCommon.formatDateString(getContext(),
								files[i].lastModified());
						vi.isVoiceCallRecord = isCallrecordingFolder ;
						vi.isMessageRecord = isMessageRecordingFolder;
						vi.displayname = AsusCommon
								.getFileNameNoExtensionWithFenhao(files[i]
										.getName());
						vi.displayname2 = AsusCommon
								.getFileNameNoExtensionWithFenhao(files[i]
										.getName());
						// The phone number is the name up to the first ';', e.g. "5551234;2.amr"
						// gives "5551234"; a name without ';' is kept whole.
						vi.phonenumber = files[i].getName().split(";")[0];
						vi.duringStr = "";
						vi.filePath = files[i].getPath();
						vi.fileSize = files[i].length();
						vi.isDir = false;
						list.add(vi);
					}
				}
			}
		}

		return list;
	}

	@Override
	public void deliverResult(List<VoiceItem> data) {
		if (isReset()) {
			if (data != null) {

			}
		}
		// The list is cached even when the loader is stopped, so onStartLoading can hand it over
		// later; it is passed on only while the loader is started.
		mVIData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {

		// Cached data is shown at once. Because configChange is always true, a fresh load is also
		// forced on every start.
		if (mVIData != null) {
			deliverResult(mVIData);
		}
		boolean configChange = true;
		if (takeContentChanged() || mVIData == null || configChange) {

			forceLoad();
		}
	}

	@Override
	public void onCanceled(List<VoiceItem> data) {
		super.onCanceled(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Clearing mVIData makes the next start load from scratch instead of handing back the old
		// list.
		if (mVIData != null) {

			mVIData = null;
		}
	}
}
