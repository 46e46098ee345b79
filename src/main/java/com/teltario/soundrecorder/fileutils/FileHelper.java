/*
 * Static helpers for the recorder's storage: resolving and creating save folders on internal
 * storage or the first removable card, measuring free space, writing small private files and
 * choosing file names. getNormalRecordFilename picks the next numbered default name "<name> <n>",
 * keeping the last used number for each default name in an XML list. That list is written on first
 * use, and the name's numbering restarts when no file in the save or recorder folders contains the
 * name. getExistRenameFileName and createNewFile instead derive " (1)" and " (2)" variants of a
 * given path.
 */
package com.teltario.soundrecorder.fileutils;

import android.content.Context;
import android.os.StatFs;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.Callinfo;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.FilePathHelper;
import com.teltario.soundrecorder.utils.common.MySharePreferences;
import com.teltario.soundrecorder.utils.common.XmlOpration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class FileHelper {
    /**
     * Exclusive upper bound on the number appended to default file names; getNormalRecordFilename
     * returns null if every index below it is rejected.
     */
    private static final int MAX_FILENAME_INDEX_COUNT = 99999999;
    /**
     * Extensions the recorder writes; isExistRenameFile treats a base name as taken if a file with
     * that base exists under another of these.
     */
    private static String[] fileType = {".amr", ".3gpp", ".wav"};

    /**
     * Resolves the folder through getSpecialFolderPath and creates it if absent; mkdir results are
     * ignored, so the returned folder is not guaranteed to exist.
     */
    public static File initDir(String folderName) {
        File mSampleDir = new File(FilePathHelper.getSpecialFolderPath(folderName));
        if (!mSampleDir.exists()) {
            mSampleDir.mkdir();
        }
        // If a plain file holds the folder's name, it is removed so the directory can be made in
        // its place.
        if (!mSampleDir.isDirectory()) {
            mSampleDir.delete();
            mSampleDir.mkdir();
        }
        // An unwritable folder is swapped for a fixed fallback path, which is returned without
        // being created.
        if (!mSampleDir.canWrite()) {
            mSampleDir = new File("/sdcard/sdcard" + File.separator + folderName);
        }
        return mSampleDir;
    }

    /**
     * Only the removable-card branch differs: it uses the first entry of getSDpathList; any other
     * location, or a card list that is null or empty, falls back to the internal-storage initDir.
     */
    public static File initDir(String folderName, AsusCommon.LocationEnum type) {
        File mSampleDir;
        if (type.equals(AsusCommon.LocationEnum.INTER_STORAGE)) {
            mSampleDir = initDir(folderName);
        } else {
            if (type.equals(AsusCommon.LocationEnum.REMOVER_SD_CARD)) {
                List<String> sdCardList = FilePathHelper.getSDpathList();
                if (sdCardList != null && sdCardList.size() > 0) {
                    mSampleDir = new File((String)sdCardList.get(0) + File.separator + folderName);
                    if (!mSampleDir.exists()) {
                        mSampleDir.mkdir();
                    }
                    return mSampleDir;
                }
            }
            mSampleDir = initDir(folderName);
        }
        return mSampleDir;
    }

    /**
     * A null argument does nothing; otherwise the empty ".nomedia" marker makes Android's media
     * scanner skip the folder, and any failure is only printed.
     */
    public static void createNomediaFile(File file) {
        if (file != null) {
            if (!file.exists()) {
                file.mkdir();
            }
            try {
                File nomediafile = new File(file, ".nomedia");
                if (!nomediafile.exists()) {
                    nomediafile.createNewFile();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Free bytes on the filesystem holding path, minus one block as margin: 1000 available blocks
     * of 4096 bytes give 999 * 4096 = 4,091,904. The long cast keeps the product from overflowing
     * int, and a path StatFs cannot query falls back to the default save directory.
     */
    public static long getAvailStorage(File path) {
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());
            return (stat.getAvailableBlocks() - 1) * (long) stat.getBlockSize();
        } catch (IllegalArgumentException e) {
            File mSampleDir = new File(FilePathHelper.getSaveDiretoryPath());
            StatFs stat = new StatFs(mSampleDir.getAbsolutePath());
            return (stat.getAvailableBlocks() - 1) * (long) stat.getBlockSize();
        }
    }

    /**
     * Replaces the app-private file's content; returns true only when writing and both closes
     * succeed, and false for any exception.
     */
    public static boolean Write(Context context, String filename, String data) {
        boolean success = false;
        try {
            OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(data);
            osw.close();
            os.close();
            success = true;
            return true;
        } catch (FileNotFoundException e) {
            return success;
        } catch (IOException e2) {
            return success;
        } catch (Exception e3) {
            return success;
        }
    }

    /**
     * True when no non-directory in the save directory and no entry in the recorder folder has a
     * name containing the current default name, meaning the name is unused so far. It is also true
     * when either listing is null, and the recorder folder is created if missing.
     */
    private static boolean isNewDefaultFileName(Context context) {
        File mSampleDir = FilePathHelper.getSaveDirectory();
        boolean isFileExist = true;
        String mDefaultFileName = MySharePreferences.CreateInstance(context).getStringValue(MySharePreferences.mDefaultFileNameKey, context.getString(R.string.voice));
        File mRecorderFolder = new File(FilePathHelper.getSoundRecorderFolderPath());
        if (!mRecorderFolder.exists()) {
            mRecorderFolder.mkdir();
        }
        File[] files = mSampleDir.listFiles();
        if (files != null) {
            File[] fileArray = files;
            int fileCount = fileArray.length;
            int loop = 0;
            while (loop < fileCount) {
                File itemFile = fileArray[loop];
                // Subdirectories are skipped here, while the second loop below also matches folder
                // names.
                if (itemFile.isDirectory() || !itemFile.getName().contains(mDefaultFileName)) {
                    loop++;
                } else {
                    isFileExist = false;
                    break;
                }
            }
            File[] fileRecorderFolder = mRecorderFolder.listFiles();
            if (fileRecorderFolder != null) {
                fileArray = fileRecorderFolder;
                fileCount = fileArray.length;
                loop = 0;
                while (loop < fileCount) {
                    File itemFile = fileArray[loop];
                    if (itemFile.getName().contains(mDefaultFileName)) {
                        isFileExist = false;
                        break;
                    }
                    loop++;
                }
                return isFileExist;
            }
            return true;
        }
        return true;
    }

    /**
     * Searches upward from one above the stored index until Callinfo.isFileNameOk accepts the name
     * against the directory listing, then stores that index. Example: default "Voice" with stored
     * "4" tries "Voice 5"; if that is taken, "Voice 6" is stored and "Voice 6.amr" is returned for
     * ".amr".
     */
    public static String getNormalRecordFilename(Context context, String extension, File mSampleDir) {
        int fileID = 0;
        File[] files = mSampleDir.listFiles();
        String mDefaultFileName = context.getSharedPreferences("soundkey", 4).getString(MySharePreferences.mDefaultFileNameKey, context.getString(R.string.voice));
        XmlOpration xOpration = XmlOpration.Instance(context);
        // The XML list must exist in private storage before any node is read or updated below.
        if (!xOpration.isXmlFileExist()) {
            Write(context, "default_filename_list.xml", xOpration.writeXml());
        }
        // For a default name no file uses yet, the "file_index" preference is set to 1 and a node
        // with value "0" is added, so numbering starts at 1.
        if (isNewDefaultFileName(context)) {
            MySharePreferences.CreateInstance(context).setValue("file_index", 1);
            xOpration.addXmlCode(mDefaultFileName, "0");
        }
        String indexWrite = xOpration.getNodeValue(mDefaultFileName);
        // A missing node leaves fileID at 0, so the search starts at 1; a non-numeric stored value
        // makes Integer.valueOf throw.
        if (indexWrite != null) {
            fileID = Integer.valueOf(indexWrite).intValue();
        }
        for (int i = fileID + 1; i < MAX_FILENAME_INDEX_COUNT; i++) {
            String tempFilename = mDefaultFileName + " " + String.valueOf(i);
            if (Callinfo.isFileNameOk(tempFilename, files)) {
                xOpration.updateNode(mDefaultFileName, String.valueOf(i));
                return tempFilename + extension;
            }
        }
        return null;
    }

    /**
     * Tries the path itself, then the base from getFileNameNoExtension plus " (1)" and " (2)" with
     * the same extension, returning the first candidate isExistRenameFile accepts that does not
     * exist. Returns null for null input or when all three fail.
     */
    public static File getExistRenameFileName(String srcFilePath) {
        if (srcFilePath == null) {
            return null;
        }
        int loop = 0;
        String srcFileNameNoExtension = AsusCommon.getFileNameNoExtension(srcFilePath);
        String exceptExtension = AsusCommon.getFileExtension(srcFilePath);
        String tmpPath = srcFilePath;
        int maxRenameCount = 3;
        while (loop < maxRenameCount) {
            if (loop > 0) {
                String tmpFileNameNoExtension = srcFileNameNoExtension + " (" + loop + ")";
                tmpPath = tmpFileNameNoExtension + exceptExtension;
            }
            if (isExistRenameFile(tmpPath, srcFileNameNoExtension)) {
                File file = new File(tmpPath);
                if (!file.exists()) {
                    return file;
                }
            }
            loop++;
        }
        return null;
    }

    /**
     * False when the base of path exists with any other listed extension, or, for the extension
     * path ends with, when path or its " (1)"/" (2)" variants built from pathNoExtension exist;
     * true otherwise.
     */
    private static boolean isExistRenameFile(String path, String pathNoExtension) {
        if (path == null) {
            return false;
        }
        String rootPath = AsusCommon.getFileNameNoExtension(path);
        int loop;
        for (loop = 0; loop < fileType.length; loop++) {
            if (!path.endsWith(fileType[loop])) {
                if (new File(rootPath + fileType[loop]).exists()) {
                    return false;
                }
            } else if (pathNoExtension != null) {
                int maxRenameCount = 3;
                for (int renameIndex = 0; renameIndex < maxRenameCount; renameIndex++) {
                    String tmpPath = path;
                    // Index 0 checks path itself rather than a numbered variant.
                    if (renameIndex > 0) {
                        tmpPath = pathNoExtension + " (" + renameIndex + ")" + fileType[loop];
                    }
                    if (new File(tmpPath).exists()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the first nonexistent " (1)" or " (2)" variant without creating it, or null if both
     * exist. Percent signs are doubled so String.format keeps them literal: with base "50% mix"
     * and extension ".wav" the pattern is "50%% mix (%d).wav", giving "50% mix (1).wav".
     */
    public static File createNewFile(String srcFilePath) {
        if (srcFilePath == null) {
            return null;
        }
        String srcFileExtension = AsusCommon.getFileExtension(srcFilePath);
        String srcFileNameNoExtension = AsusCommon.getFileNameNoExtension(srcFilePath);
        StringBuilder builder = new StringBuilder();
        builder.append(String.valueOf(srcFileNameNoExtension).replace("%", "%%"));
        builder.append(" (");
        builder.append("%d");
        builder.append(")");
        builder.append(String.valueOf(srcFileExtension).replace("%", "%%"));
        int maxRenameCount = 3;
        for (int i = 1; i < maxRenameCount; i++) {
            String newFilePath = String.format(builder.toString(), new Object[]{Integer.valueOf(i)});
            File file = new File(newFilePath);
            if (!file.exists()) {
                return file;
            }
        }
        return null;
    }
}
