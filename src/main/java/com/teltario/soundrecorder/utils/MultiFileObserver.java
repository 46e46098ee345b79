/*
 * Watches a set of folders, each through its own non-recursive FileObserver, and turns file events
 * into app broadcasts. Each child observer prefixes the event name with its folder and forwards
 * the result to the outer onEvent. That method pairs a MOVED_FROM with the next MOVED_TO as a
 * rename and sends the create and folder-delete broadcasts. The folder list lives in a stack
 * filled by the constructor. startWatching builds children only while none exist, and stopWatching
 * clears them. The outer observer never calls super.startWatching, so it receives events only
 * through its children.
 */
package com.teltario.soundrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.FilePathHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MultiFileObserver extends FileObserver {
    private static final int CHANGES_ONLY = FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM
            | FileObserver.MOVE_SELF;
    private Stack<String> stack;
    private String mPath;
    private int mMask;
    /**
     * Public static flag set back to true after the delete-file broadcast has waited.
     */
    public static boolean isScan = true;
    private final int mDELETE_FILE = 301;
    private final int mCREATE_FILE = 302;
    private final int mRENAME_FILE = 303;
    private final int mDELETE_FOLDER = 304;

    /**
     * Created without a Looper argument, so messages are dispatched on the looper of the thread
     * that constructed this observer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case mDELETE_FILE:
                    if (msg.obj!=null) {
                        // sendDeleteFileBroadcast sleeps five seconds, blocking this handler's
                        // thread for that long before setting isScan.
                        sendDeleteFileBroadcast(msg.obj.toString());
                    }
                    break;
                case mCREATE_FILE:
                    sendManageSDCardListenerBroadcast();
                    break;
                case mRENAME_FILE:
                    if (msg.obj!=null) {
                        sendRenameFileBroadcast(msg.obj.toString());
                    }
                    break;
                case mDELETE_FOLDER:
                    if (msg.obj!=null) {
                        // The message object is only checked for null; the folder-delete broadcast
                        // carries no path.
                        sendDeleteFolderBroadcast();
                    }
                    break;
            }
        }
    };
    /**
     * Static, so the save directory is resolved once when the class loads, not per instance.
     */
    private final static String mSDCardPath = FilePathHelper.getSaveDiretoryPath();
    private final static String mMsgPath = "/messagerecordings";
    private final static String mCallRecordPath = "/callrecordings";
    private final static String mSoundRecordPath = "/AsusSoundRecorder";
    private List<SingleFileObserver> mObservers;
    private String srcFileName = null;
    private Context mContext;
    public static boolean isDelete = false;
    boolean isDeleteFilsesRefresh = true;

    public MultiFileObserver(String path) {
        this(path, FileObserver.ALL_EVENTS);
    }

    /**
     * Only this constructor sets mContext, which every send method uses to broadcast.
     */
    public MultiFileObserver(Context context) {
        super(mSDCardPath, FileObserver.ALL_EVENTS);
        mContext = context;
        mPath = mSDCardPath;
        mMask = FileObserver.ALL_EVENTS;

        // The stack is read from its top, so the sound recorder folder is watched first. Only
        // folders existing when startWatching runs get observers. The stack is kept for restarts.
        stack = new Stack<String>();
        stack.push(mSDCardPath + mMsgPath);// don`t change
        stack.push(mSDCardPath + mCallRecordPath);// don`t change
        stack.push(mSDCardPath + mSoundRecordPath);
    }

    /**
     * Watches just the given folder, and its children use the given event mask instead of
     * ALL_EVENTS.
     */
    public MultiFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
        stack = new Stack<String>();
        stack.push(path);
    }

    @Override
    public void startWatching() {
        // Repeated calls are no-ops while children exist; only stopWatching makes the next call
        // rebuild them.
        if (mObservers == null) {
            mObservers = new ArrayList<SingleFileObserver>();
            for (int i = stack.size() - 1; i >= 0; i--) {
                String parent = stack.get(i);
                File path = new File(parent);
                // A folder missing at this moment gets no observer and is not picked up later
                // unless watching is rebuilt after it appears.
                if (path.exists()) {
                    mObservers.add(new SingleFileObserver(parent, mMask));
                }
            }
            // Children are started only after the list is complete.
            for (int i = 0; i < mObservers.size(); i++) {
                mObservers.get(i).startWatching();
            }
        }
    }

    public void reStartWatching(String path) {
        // Acts only when not already watching, and the new observer is held only in a local
        // variable, not in mObservers, so stopWatching does not reach it.
        if (mObservers == null) {
            SingleFileObserver single = new SingleFileObserver(path, FileObserver.ALL_EVENTS);
            single.stopWatching();
            single.startWatching();
        }
    }

    /**
     * Clearing mObservers to null lets the next startWatching rebuild the list from the stack.
     */
    @Override
    public void stopWatching() {
        if (mObservers != null) {
            for (int i = 0; i < mObservers.size(); i++) {
                mObservers.get(i).stopWatching();
            }

            mObservers.clear();
            mObservers = null;
        }
    }

    @Override
    public void onEvent(int event, String path) {
        switch (event) {
            case FileObserver.MOVED_FROM:
                // srcFileName is shared by all child folders. For example, renaming a.m4a to b.m4a
                // first stores folder/a.m4a here; the MOVED_TO then broadcasts folder/b.m4a and
                // clears it.
                srcFileName = path;
                break;
            case FileObserver.MOVED_TO:
                // A MOVED_TO with no pending source, such as a file moved in from an unwatched
                // place, sends nothing.
                if (srcFileName != null) {
                    sendRenameFileBroadcast(path);
                    srcFileName = null;
                }
                break;
            case FileObserver.CREATE:
                sendManageSDCardListenerBroadcast();
                break;
            case FileObserver.DELETE_SELF:
                // Reached when a watched folder itself is deleted.
                sendDeleteFolderBroadcast();
                break;
            default:
                break;
        }
    }

    public void reStartWatching() {
        // A full rebuild picks up folders that have been created since the last start.
        stopWatching();
        startWatching();
    }

    private class SingleFileObserver extends FileObserver {
        private String mPath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Children report names relative to their own folder, so the folder path is prefixed
            // before forwarding to the outer observer.
            String newPath = mPath + "/" + path;
            MultiFileObserver.this.onEvent(event, newPath);
        }
    }

    private void sendDeleteFileBroadcast(String path) {
        // The path argument is not added to the intent; receivers only learn that some file was
        // deleted.
        Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FILE");
        mContext.sendBroadcast(sendIntent);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isScan = true;
    }

    private void sendRenameFileBroadcast(String path) {
        Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_RENAME_FILE");
        // Only the new path is sent; the stored source name is not included.
        sendIntent.putExtra("renamePath", path);
        mContext.sendBroadcast(sendIntent);
    }

    private void sendDeleteFolderBroadcast() {
        Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_DELETE_FOLDER");
        mContext.sendBroadcast(sendIntent);
    }
    
    private void sendManageSDCardListenerBroadcast() {
        // not sent on TX201LAF devices
        if (null != mContext && !mContext.getResources().getBoolean(R.bool.isTX201LAF)) {
        	Intent sendIntent = new Intent("com.teltario.soundrecorder.UPDATE_MANAGER_SDCARDLISTENER_CREATE_FILE");
        	mContext.sendBroadcast(sendIntent);
        }
    }
}
