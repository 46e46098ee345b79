/*
 * Locates recording folders on shared storage or on a removable SD card. getSdPathList finds a
 * mounted SD volume through hidden storage APIs reached by reflection, and getMovableSDCardPath
 * and isExistMicroSD build on it. getBasePath picks a base directory from the storage type and an
 * OsVersion layout, and getFolder appends a folder name to that base. Every call repeats the
 * volume query; nothing is cached.
 */
package com.teltario.soundrecorder.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.teltario.soundrecorder.list.RecordFolder;
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FolderPathHelper {
    public static String getMovableSDCardPath(Context context) {
        // Stays an empty string when no SD card is found; getBasePath tests it with
        // TextUtils.isEmpty.
        String movableSdPath = "";
        List<String> sdPathList = getSdPathList(context);
        if (!sdPathList.isEmpty())
            movableSdPath = sdPathList.get(0);

        return movableSdPath;
    }

    public static List<String> getSdPathList(Context context) {
        // Holds at most one path, because the loop breaks on the first match.
        List<String> result = new ArrayList<>();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // Hidden VolumeInfo/DiskInfo APIs are accessed by reflection
            Method method_getVolumes = manager.getClass().getMethod("getVolumes");
            @SuppressLint("PrivateApi") Class<?> volumeInfoClazz = FolderPathHelper.class.getClassLoader().loadClass("android.os.storage.VolumeInfo");
            // STATE_MOUNTED is a static field, so it is read with a null receiver.
            int STATE_MOUNTED = (int) volumeInfoClazz.getDeclaredField("STATE_MOUNTED").get(null);
            Method method_getDisk = volumeInfoClazz.getMethod("getDisk");
            @SuppressLint("PrivateApi") Class<?> diskInfoClazz = FolderPathHelper.class.getClassLoader().loadClass("android.os.storage.DiskInfo");
            Method method_isSd = diskInfoClazz.getMethod("isSd");
            Method method_isUsb = diskInfoClazz.getMethod("isUsb");
            List<Object> volumes = (List<Object>) method_getVolumes.invoke(manager);
            for (Object volume : volumes) {
                Object disk = method_getDisk.invoke(volume);
                // Volumes without a backing disk are skipped.
                if (disk != null) {
                    int state = (int) volumeInfoClazz.getDeclaredField("state").get(volume);
                    boolean bSd = (boolean) method_isSd.invoke(disk);
                    boolean bUsb = (boolean) method_isUsb.invoke(disk);
                    String path = (String) volumeInfoClazz.getDeclaredField("path").get(volume);
                    AsusLog.d("FilePathHelper", "getSDpathList dump bSd: " + bSd + ", bUsb: " + bUsb + ", state: " + state + ", STATE_MOUNTED" + STATE_MOUNTED + ", path: " + path);
                    // Only a mounted SD disk that is not USB counts; a USB drive or an unmounted
                    // card is passed over.
                    if (bSd && !bUsb && state == STATE_MOUNTED) {
                        result.add(path);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A reflection failure, such as a missing hidden member, yields an empty list instead
            // of an exception, since a path is added only just before the loop exits.
            AsusLog.d("FilePathHelper", "getSDpathList reflection fail", e);
        }
        return result;
    }

    public static boolean isExistMicroSD(Context context) {
        return !getSdPathList(context).isEmpty();
    }

    public static File getBasePath(Context context, StorageType behavior, OsVersion version) {
        // Example: REMOVABLE_MICRO_SD with R gives <sd>/Music, with S <sd>/Recordings and with Q
        // the card root. INTERNAL maps the same three versions to the shared storage root, Music
        // and Recordings.
        if (behavior == StorageType.REMOVABLE_MICRO_SD) {
            String sd = getMovableSDCardPath(context);
            if (!TextUtils.isEmpty(sd)) {
                if (version == OsVersion.Q) {
                    return new File(sd);
                } else if (version == OsVersion.R) {
                    return new File(sd, Environment.DIRECTORY_MUSIC);
                } else if (version == OsVersion.S) {
                    return new File(sd, Environment.DIRECTORY_RECORDINGS);
                }
            }
        } else {
            if (version == OsVersion.Q) {
                return Environment.getExternalStorageDirectory();
            } else if (version == OsVersion.R) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            } else if (version == OsVersion.S) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RECORDINGS);
            }
        }
        // Reached when the SD type is chosen but no card is found, or when version is null.
        return null;
    }

    public static File getFolder(Context context, StorageType behavior, OsVersion version, RecordFolder folder) {
        File basePath = getBasePath(context, behavior, version);
        // With a null base, new File(null, name) is just the relative folder name.
        return new File(basePath, folder.folderName);
    }

    public static File getFolder(Context context, StorageType behavior, RecordFolder folder) {
        // Always uses the S layout, the Recordings directory.
        File basePath = getBasePath(context, behavior, OsVersion.S);
        return new File(basePath, folder.folderName);
    }
}
