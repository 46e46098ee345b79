/*
 * Background loader that builds the entry list for one page: the root page (0), the call-recording
 * folder (1) or the message-recording folder (2). The constructor reads sort order, page, recorder
 * state and load type from the extras. loadInBackground runs loadRecordings, which lists internal
 * and secondary storage folders through listRecordings. Each listing uses a RecordingFileFilter
 * that reads this loader's package-private fields. The list is then sorted with the comparator for
 * the sort order and cached in results, so onStartLoading can hand it back without reloading.
 */
package com.teltario.soundrecorder.adapter;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import com.teltario.soundrecorder.AsusRecorder.LayoutEnum;
import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.PageSortSettings;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecordingLoader extends AsyncTaskLoader<List> {
    /**
     * Last delivered list. It is null before the first load and after a reset, and that null is
     * what makes onStartLoading force a load.
     */
    private List results;
    private Context mContext;
    private File rootDir = StoragePaths.getExternalDir();
    private int sortOrder = 0;
    private int currentPage = 0;

    /**
     * Package-private so RecordingFileFilter can read them while a listing runs; these defaults
     * apply only when no extras bundle is given.
     */
    int recorderState = 2000;
    String sampleFilePath = null;
    int loadType = 1;

    public RecordingLoader(Context context, Bundle extras) {
        super(context);
        this.mContext = context;
        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, so a bundle without loadtype sets load
            // type 0 rather than the default 1.
            this.sortOrder = extras.getInt("sortwhich");
            this.currentPage = extras.getInt("curentpage");
            this.recorderState = extras.getInt("recorder_state");
            this.loadType = extras.getInt("loadtype");
            // For load type 2 the sample path is kept only in recorder state 2001 or 2004; load
            // type 3 always keeps it. In every other case it stays null and the filter hides
            // nothing.
            if (this.loadType == 2){
                this.sampleFilePath = null;
                if ((this.recorderState == 2001) ||
                        (this.recorderState == 2004)) {
                    this.sampleFilePath = extras.getString("sampleFilePath");
                }
            }
            else if (this.loadType == 3) {
                this.sampleFilePath = extras.getString("sampleFilePath");
            }
        }
        getContext().getPackageManager();
    }

    /**
     * mkdir creates only the last path component, so a missing parent makes this a silent no-op.
     */
    private static void ensureDir(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Appends the recordings of the named folder on secondary storage. It does so only when that
     * storage is reported present, its path is non-null and the folder exists. A null list or name
     * does nothing.
     */
    private void addRecordingsFrom(List results, String dirName) {
        if (results != null) {
            if (dirName != null) {
                // The path string is built before the storage check but only used after the check
                // passes.
                String path = StoragePaths.getSecondaryStoragePath()+ File.separator + dirName;
                if (StoragePaths.hasSecondaryStorage() && StoragePaths.getSecondaryStoragePath() != null) {
                    File cr = new File(path);
                    if (cr.exists()) {
                        List recordings = listRecordings(cr);
                        if (recordings.size() > 0) {
                            results.addAll(recordings);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists one directory through RecordingFileFilter and turns each entry into a RecordItem.
     * Files get call or message flags from the directory's own name. A non-directory, or a
     * listFiles result of null, yields an empty list.
     */
    private List listRecordings(File directory) {
        boolean isMessageRecording = false;
        boolean isCallRecording = false;

        List<RecordItem> items = new ArrayList<RecordItem>();

        // Matching uses contains, so any directory whose name includes callrecordings is treated
        // as a call-recording folder.
        if (directory.getName().contains("callrecordings")) {
            isCallRecording = true;
        } else if (directory.getName().contains("messagerecordings")) {
            isMessageRecording = true;
        }

        if (directory.isDirectory()) {
            File[] files = null;
            files = directory.listFiles(new RecordingFileFilter(this));
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        File destPath = files[i];
                        RecordItem item = new RecordItem();
                        if (destPath != null) {
                            if (destPath.getName().contains("callrecordings")) {
                                item.displayName = getContext().getString(R.string.call_recording_title);
                                item.isCallRecording = true;
                            } else if (destPath.getName().contains("messagerecordings")) {
                                item.displayName = getContext().getString(R.string.message_recording_title);
                                item.isMessageRecording = true;
                            }
                            item.path = destPath.getPath();
                            item.isFolder = true;
                        }
                        // Folders are inserted at index 0 while files are appended. If subfolders
                        // a then b are listed, the list begins b, a, before any sorting.
                        items.add(0, item);
                    } else {
                        RecordItem item = new RecordItem();
                        item.dateText = AsusCommon.formatDate(getContext(), files[i].lastModified());
                        item.isCallRecording = isCallRecording;
                        item.isMessageRecording = isMessageRecording;
                        item.displayName = AsusCommon.getDisplayName(files[i].getName());
                        item.title = AsusCommon.getDisplayName(files[i].getName());

                        String name[] = files[i].getName().split(";");
                        // Files always get an empty description.
                        item.description = "";
                        item.path = files[i].getPath();
                        item.size = files[i].length();
                        item.isFolder = false;
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Adds a folder row only when the folder is absent under rootDir but present on secondary
     * storage. If it exists internally, nothing is added here; on the root page the internal
     * folder already comes through listRecordings.
     */
    private void addFolderEntry(List results, String name) {
        String internalpath = rootDir.getPath() + File.separator + name;
        File file = new File(internalpath);
        if(!file.exists()) {
            String outsidepath = StoragePaths.getSecondaryStoragePath()+ File.separator + name;
            file = new File(outsidepath);
            if(file.exists()) {
                RecordItem crEntry = new RecordItem();
                if (name.contains("callrecordings")) {
                    crEntry.displayName = getContext().getString(R.string.call_recording_title);
                    crEntry.isCallRecording = true;
                } else if (name.contains("messagerecordings")) {
                    crEntry.displayName = getContext().getString(R.string.message_recording_title);
                    crEntry.isMessageRecording = true;
                }
                crEntry.path = StoragePaths.getSecondaryStoragePath() + File.separator + name;
                crEntry.isFolder = true;
                results.add(crEntry);
            }
        }
    }

    /**
     * Returns null when the internal folder is missing; hasMessageRecordings and getFolderItem use
     * that null as the existence test.
     */
    private File getMessageDir() {
        String internalpath = rootDir.getPath() + File.separator;
        File messageDir = new File(internalpath + "messagerecordings");//internal
        if (!messageDir.exists()) {
            return null;
        }else {
            return messageDir;
        }
    }

    private File getCallDir() {
        String internalpath = rootDir.getPath() + File.separator;
        File callDir = new File(internalpath + "callrecordings");//internal
        if (!callDir.exists()) {
            return null;
        } else {
            return callDir;
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached list is delivered at once. A reload is forced only when the content changed
        // or nothing is cached yet.
        if (results != null) {
            deliverResult(results);
        }
        if (takeContentChanged() || results == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List results) {
        // The list is cached in every case. It is passed on to LoaderManager only while the loader
        // is started.
        if (isReset()) {
            this.results = results;
        }
        this.results = results;
        if (isStarted()) {
            super.deliverResult(results);
        }
    }

    @Override
    public List loadInBackground() {
        return loadRecordings();
    }

    @Override
    public void onCanceled(List results) {
        super.onCanceled(results);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops loading and drops the cache, so the next start runs a fresh load.
        onStopLoading();
        if (results != null) {
            results = null;
        }
    }

    /**
     * Returns null when listing throws, while a failed sort only leaves the list unsorted. A page
     * outside 0 to 2 leaves items null. Collections.sort then throws inside the inner try, so null
     * is returned.
     */
    private List loadRecordings() {
        List items = null;
        try {
            File messageDir;
            File callDir;
            switch (currentPage) {
                // Root page: files directly in rootDir and the call and message subfolders the
                // filter accepts. It also takes the AsusSoundRecorder folder on internal and
                // secondary storage, and folder rows for call and message folders that exist only
                // on secondary storage.
                case 0:
                    // Default root page
                    callDir = new File(rootDir.getPath() + File.separator + "AsusSoundRecorder");
                    // The folder is created before listing, so later recordings have somewhere to
                    // go; listing a missing folder would just give an empty list.
                    ensureDir(callDir);
                    items = listRecordings(rootDir);
                    List callRecordings = listRecordings(callDir);
                    if (callRecordings.size() > 0) {
                        items.addAll(callRecordings);
                    }
                    addRecordingsFrom(items, "AsusSoundRecorder");

                    addFolderEntry(items, "callrecordings");
                    addFolderEntry(items, "messagerecordings");
                    break;
                case 1:
                    // Call recording folder page
                    callDir = new File(rootDir.getPath()  + File.separator + "callrecordings");
                    ensureDir(callDir);
                    items = listRecordings(callDir);
                    // The header is inserted at index 0 before secondary-storage recordings are
                    // appended. Its final position is set by the sort that follows.
                    addCallHeader(items);
                    
                    addRecordingsFrom(items, "callrecordings");
                    break;
                case 2:
                    // Message recording folder page
                    messageDir = new File(rootDir.getPath() + File.separator + "messagerecordings");
                    ensureDir(messageDir);
                    items = listRecordings(messageDir);
                    addMessageHeader(items);
                    
                    addRecordingsFrom(items, "messagerecordings");
                    break;

            }
            try {
                // Sets a process-wide system property that asks for the legacy merge sort, which
                // does not reject comparators that break the sort contract.
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                Collections.sort(items, PageSortSettings.createComparator(this.sortOrder));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
        } catch (Exception ex) {
            items = null;
            ex.printStackTrace();
        }
        return items;
    }

    /**
     * Code 1 selects the internal call folder and 2 the message folder. Any other code, or a
     * missing folder, returns a RecordItem with every field at its default rather than null.
     */
    public final RecordItem getFolderItem(int isFromMessage) {
        File record;
        if (isFromMessage == 2) {//from message
            record = getMessageDir();
        } else if (isFromMessage == 1){
            record = getCallDir();
        } else {
            record = null;
        }

        RecordItem crEntry = new RecordItem();
        if (record != null) {
            if (record.getName().contains("callrecordings")) {
                crEntry.displayName = getContext().getString(R.string.call_recording_title);
                crEntry.isCallRecording = true;
            } else if (record.getName().contains("messagerecordings")) {
                crEntry.displayName = getContext().getString(R.string.message_recording_title);
                crEntry.isMessageRecording = true;
            }
            crEntry.path = record.getPath();
            crEntry.isFolder = true;
        }
        return crEntry;
    }

    public final void addMessageHeader(List results) {
        // A header row is added only in RecorderAndManagerLayout; in other layouts the list is
        // left unchanged.
        if (results != null && AsusCommon.getLayoutType(mContext) == LayoutEnum.RecorderAndManagerLayout) {
            RecordItem messageEntry = new RecordItem();
            messageEntry.displayName = mContext.getString(R.string.message_recording_title);
            messageEntry.isFolder = true;
            messageEntry.isMessageRecording = true;
            messageEntry.isHeader = true;
            results.add(0,messageEntry);
        }
    }

    /**
     * True only when the internal message folder exists; secondary storage is not checked.
     */
    public final boolean hasMessageRecordings() {
        File messageRecording = getMessageDir();
        return messageRecording != null;
    }

    public final boolean hasCallRecordings() {
        File crRecording = getCallDir();
        return crRecording != null;
    }

    public final void addCallHeader(List results) {
        // The header goes to index 0 and is marked both folder and header, so code that checks
        // only isFolder sees it as a folder.
        if (results != null && AsusCommon.getLayoutType(mContext) == LayoutEnum.RecorderAndManagerLayout) {
            RecordItem callEntry = new RecordItem();
            callEntry.displayName = mContext.getString(R.string.call_recording_title);
            callEntry.isFolder = true;
            callEntry.isCallRecording = true;
            callEntry.isHeader = true;
            results.add(0, callEntry);
        }
    }
}
