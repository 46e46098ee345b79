/*
 * Locates the removable SD card and builds recording folders either on it or on primary shared
 * storage. The SD lookups reach hidden storage classes by reflection and pick the first mounted
 * volume whose disk is an SD card and not USB. getSdPathList, getSdVolumeName and isExistMicroSD
 * follow that rule, while getSdStorageVolume uses the public API and takes any removable volume.
 * getBasePath picks a base directory by storage type and OsVersion, and getFolder appends the
 * record folder's name to it.
 */
package com.teltario.soundrecorder.common.recorder;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.teltario.soundrecorder.common.utils.AsusLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FolderPathHelper {
    private static final String TAG = "FilePathHelper";
    public static final int FILE_NAME_LENGTH = 60;

    /**
     * Returns the first SD path, or an empty string when no matching card is mounted or reflection
     * failed.
     */
    public static String getMovableSDCardPath(Context context) {
        List<String> sdPathList = getSdPathList(context);
        if (sdPathList.isEmpty()) {
            return "";
        } else {
            return sdPathList.get(0);
        }
    }

    /**
     * The list holds at most one path, because the loop stops at the first match. Any reflection
     * error is caught and logged, and the list is then empty, since a path is added only as the
     * last step of a match.
     */
    public static List<String> getSdPathList(Context context) {
        List<String> sdPathList = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method getVolumes;
        try {
            getVolumes = storageManager.getClass().getMethod("getVolumes");
            Class<?> volumeInfo = FolderPathHelper.class.getClassLoader().loadClass("android.os.storage.VolumeInfo");
            int stateMounted = (Integer) volumeInfo.getDeclaredField("STATE_MOUNTED").get(null);
            Method getDisk = volumeInfo.getMethod("getDisk");
            Class<?> diskInfo = FolderPathHelper.class.getClassLoader().loadClass("android.os.storage.DiskInfo");
            Method isSd = diskInfo.getMethod("isSd");
            Method isUsb = diskInfo.getMethod("isUsb");
            // Volumes whose getDisk returns null are skipped before any field is read.
            List<Object> listVolumes = (List) getVolumes.invoke(storageManager);
            for (Object vol: listVolumes) {
                Object diskObj = getDisk.invoke(vol);
                if (diskObj != null) {
                    int state = (int) volumeInfo.getDeclaredField("state").get(vol);
                    boolean bSd = (boolean) isSd.invoke(diskObj);
                    boolean bUsb = (boolean) isUsb.invoke(diskObj);
                    String path = (String) volumeInfo.getDeclaredField("path").get(vol);
                    AsusLog.d(TAG, "getSDpathList dump bSd: " + bSd
                            + ", bUsb: " + bUsb
                            + ", state: " + state
                            + ", STATE_MOUNTED" + stateMounted
                            + ", path: " + path);
                    // A volume must be an SD disk, not USB, and in the mounted state. The mounted
                    // constant is read from the hidden class, not hard-coded.
                    if (bSd && !bUsb && state == stateMounted) {
                        sdPathList.add(path);
                        break;
                    }
                }
            }
        } catch(Exception e) {
            AsusLog.d(TAG, "getSDpathList reflection fail", e);
        }

        return sdPathList;
    }

    /**
     * Applies the same SD rule as getSdPathList but returns the volume's normalized file-system
     * UUID; null means no match or a reflection failure.
     */
    public static String getSdVolumeName(Context context){
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method getVolumes;
        try {
            getVolumes = storageManager.getClass().getMethod("getVolumes");
            Class<?> volumeInfo = FolderPathHelper.class.getClassLoader().loadClass("android.os.storage.VolumeInfo");
            int stateMounted = (Integer) volumeInfo.getDeclaredField("STATE_MOUNTED").get(null);
            Method getDisk = volumeInfo.getMethod("getDisk");
            Class<?> diskInfo = FolderPathHelper.class.getClassLoader().loadClass("android.os.storage.DiskInfo");
            Method isSd = diskInfo.getMethod("isSd");
            Method isUsb = diskInfo.getMethod("isUsb");
            Method getFsUuid = volumeInfo.getMethod("getNormalizedFsUuid");
            List<Object> listVolumes = (List) getVolumes.invoke(storageManager);
            for (Object vol: listVolumes) {
                Object diskObj = getDisk.invoke(vol);
                if (diskObj != null) {
                    int state = (int) volumeInfo.getDeclaredField("state").get(vol);
                    boolean bSd = (boolean) isSd.invoke(diskObj);
                    boolean bUsb = (boolean) isUsb.invoke(diskObj);
                    String path = (String) volumeInfo.getDeclaredField("path").get(vol);
                    AsusLog.d(TAG, "getSdVolumeName dump bSd: " + bSd
                            + ", bUsb: " + bUsb
                            + ", state: " + state
                            + ", STATE_MOUNTED" + stateMounted
                            + ", path: " + path);
                    if (bSd && !bUsb && state == stateMounted) {
                        String volumeName = (String) getFsUuid.invoke(vol);
                        AsusLog.d(TAG, "getSdVolumeName = " + volumeName);
                        return  volumeName;
                    }
                }
            }
            AsusLog.d(TAG, "getSdVolumeName not available");
        } catch (Exception e){
            AsusLog.d(TAG, "getSdVolumeName reflection fail", e);
        }
        return null;
    }

    /**
     * Uses the public StorageVolume list and returns the first removable entry. This check does
     * not filter by disk type or mount state, so it can differ from the card getSdPathList
     * reports. Returns null when no volume is removable.
     */
    public static StorageVolume getSdStorageVolume(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        for (StorageVolume storageVolume: storageVolumes) {
            if (storageVolume.isRemovable()) {
                return storageVolume;
            }
        }
        return null;
    }

    public static boolean isExistMicroSD(Context context) {
        return !getSdPathList(context).isEmpty();
    }

    /**
     * For REMOVABLE_MICRO_SD, Q uses the card root, R its Music directory and S its Recordings
     * directory. Otherwise Q uses the shared storage root, and R and S use the public Music and
     * Recordings directories. A missing SD card, or any other OsVersion value, gives null.
     */
    public static File getBasePath(Context context, StorageType storageType, OsVersion osVersion) {
        if (storageType == StorageType.REMOVABLE_MICRO_SD) {
            String microSDCardPath = getMovableSDCardPath(context);
            if (!TextUtils.isEmpty(microSDCardPath)) {
                if (osVersion == OsVersion.Q) {
                    return new File(microSDCardPath);
                } else if (osVersion == OsVersion.R) {
                    return new File(microSDCardPath, Environment.DIRECTORY_MUSIC);
                } else if (osVersion == OsVersion.S) {
                    return new File(microSDCardPath, Environment.DIRECTORY_RECORDINGS);
                }
            }
        } else {
            if (osVersion == OsVersion.Q) {
                return Environment.getExternalStorageDirectory();
            } else if (osVersion == OsVersion.R) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            } else if (osVersion == OsVersion.S) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS);
            }
        }

        return null;
    }

    /**
     * When getBasePath returns null, java.io.File treats the null parent as absent, so the result
     * is just the folder name as a relative path.
     */
    public static File getFolder(Context context,
                                 StorageType storageType,
                                 OsVersion osVersion,
                                 RecordFolder recordFolder) {
        File dir = getBasePath(context, storageType, osVersion);
        return new File(dir, recordFolder.folderName);
    }

    /**
     * Same as the four-argument form, with OsVersion.S fixed.
     */
    public static File getFolder(Context context,
                                 StorageType storageType,
                                 RecordFolder recordFolder) {
        File dir = getBasePath(context, storageType, OsVersion.S);
        return new File(dir, recordFolder.folderName);
    }
}
