/*
 * Locates recording storage: the primary external storage directory, cached after its first
 * lookup, and a list of writable secondary volumes found by a fallback chain. testWriteAccess
 * checks whether a temporary file can be created in the SD card recording directory.
 * isLocationSdCard reads which storage the user chose in the default preferences. Secondary
 * discovery runs in full on every call and is never cached.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.teltario.soundrecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StorageUtils {
    private static File externalStorageDir = null;

    public static String resolvePath(String path) {
        // Appends path to the cached external directory: "Music" becomes "<external dir>/Music".
        return getExternalDir().getAbsolutePath() + File.separator + path;
    }

    // Returns true only when creating the test file on the SD card throws.
    public static boolean testWriteAccess(Context context, String sourceFileName, boolean secondVolume) {
        boolean writeFailed;
        // A blank name or the absence of any secondary volume skips the probe and reports no
        // failure.
        if (sourceFileName == null || sourceFileName.trim().length() == 0 || !hasSecondaryStorage()) {
            writeFailed = false;
        } else if (!secondVolume && !isLocationSdCard(context)) {
            writeFailed = false;
        } else {
            try {
                File tmpFile = new File(com.teltario.soundrecorder.storage.StorageUtils.getRecordingDir("AsusSoundRecorder", AsusCommon.LocationEnum.REMOVER_SD_CARD), sourceFileName + ".tmp");
                // If the .tmp file already exists, createNewFile returns false and the file is
                // left in place; this still counts as success.
                if (tmpFile.createNewFile()) {
                    tmpFile.delete();
                }
                writeFailed = false;
            } catch (IOException e1) {
                e1.printStackTrace();
                writeFailed = true;
            } catch (Exception e2) {
                e2.printStackTrace();
                writeFailed = true;
            }
        }
        return writeFailed;
    }

    public static File getExternalDir() {
        // Cached on first call, so later storage changes are not picked up.
        if (externalStorageDir == null) {
            externalStorageDir = Environment.getExternalStorageDirectory();
        }
        return externalStorageDir;
    }

    public static String getExternalPath() {
        return getExternalDir().getAbsolutePath();
    }

    public static String getAppFolderPath() {
        return resolvePath("AsusSoundRecorder");
    }

    public static List getSecondaryStorages() {
        // First source: the colon-separated SECONDARY_STORAGE variable, keeping only writable
        // entries; "/a:/b" with only /b writable gives ["/b"].
        String file = System.getenv("SECONDARY_STORAGE");
        List listFile = new ArrayList();
        if (file != null) {
            String[] directories = file.split(":");
            for (String directory : directories) {
                if (new File(directory).canWrite())
                    listFile.add(directory);
            }
        } else {
            Log.i("jdoe", "env == null");
            if (listFile.size() == 0) {
                // Second source, used only when the variable is unset: a fixed removable-card
                // path, checked only when ro.product.manufacturer matches the literal below.
                String manufacturer = SystemProperty.get("ro.product.manufacturer");
                AppLog.info("jdoe", "manufacturer = " + manufacturer);
                if (manufacturer.equalsIgnoreCase("asus")) {
                    File asus = new File("/Removable/MicroSD");
                    if (asus.isDirectory() && asus.canWrite()) {
                        Log.i("jdoe", "second storage path " + "/Removable/MicroSD ");
                        listFile.add("/Removable/MicroSD");
                    }
                }
            }
        }

        // Last resort, also reached when the variable is set but none of its entries is writable.
        // It lists the directory named by the first non-empty segment of the external path
        // ("storage" for "/storage/emulated/0") and keeps writable entries other than
        // "/storage/sdcard0".
        if (listFile.size() == 0) {
            File file_dir = getExternalDir();
            if (file_dir != null) {
                try {
                    String path = file_dir.getAbsolutePath();
                    String[] directories = path.split("/");
                    String targetDir = null;
                    for (String directory : directories) {
                        if (directory != null && directory.length() > 0) {
                            targetDir = directory;
                            break;
                        }
                    }

                    if (targetDir != null) {
                        File target_dir = new File(targetDir);
                        if (target_dir.exists()) {
                            File[] target_files = target_dir.listFiles();
                            if (target_files != null) {
                                for (int i = 0; i < target_files.length; i++){
                                    File target_file = new File(target_files[i].getAbsolutePath());
                                    if(target_file.canWrite() && !target_file.getPath().equals("/storage/sdcard0"))
                                        listFile.add(target_file.getAbsolutePath());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return listFile;
    }

    public static boolean hasSecondaryStorage() {
        return getSecondaryStorages().size() > 0;
    }

    /**
     * Returns the first discovered volume, or null when there is none.
     */
    public static String getSecondaryStoragePath() {
        String path = null;
        List listStorages = getSecondaryStorages();
        if (listStorages.size() > 0) {
            path = (String) listStorages.get(0);
        }

        return path;
    }

    /**
     * True only when the stored "location_listpreference" value equals the second entry of
     * R.array.location_values. The default is R.string.pref_location_internal, and arrays shorter
     * than two entries give false.
     */
    public static boolean isLocationSdCard(Context context) {
        String prefValue = PrefsUtil.getPrefString(context,
                "location_listpreference", context.getString(R.string.pref_location_internal));
        String[] defaultValue = context.getResources().getStringArray(R.array.location_values);

        if (prefValue != null && defaultValue != null && defaultValue.length > 1) {
            if (prefValue.equals(defaultValue[1])) {
                return true;
            }
        }

        return false;
    }
}
