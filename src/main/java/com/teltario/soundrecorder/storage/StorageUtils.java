/*
 * Static helpers for recording storage. They choose and create a recording directory on internal
 * storage or the first secondary storage, and generate the next numbered default file name. They
 * also measure free space, add a .nomedia marker, and look for a free " (n)" variant of a path.
 * generateFileName works with FileNameIndex and PrefsUtil. It rebuilds the index file when
 * missing, resets the index when no file in the app folders contains the current default name,
 * then counts up from the stored index.
 */
package com.teltario.soundrecorder.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.AsusCommon.LocationEnum;
import com.teltario.soundrecorder.utils.common.FileNameIndex;
import com.teltario.soundrecorder.utils.common.PrefsUtil;
import com.teltario.soundrecorder.utils.common.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public final class StorageUtils {
    /**
     * isNameAvailable treats these extensions as one name family, so a.wav blocks a.amr and
     * a.3gpp.
     */
    private static String[] audioExtensions = {".amr", ".3gpp", ".wav"};

    /**
     * A removable SD card uses the first listed secondary storage. With none listed, or any other
     * location, this falls back to getStorageDir.
     */
    public static File getRecordingDir(String path, AsusCommon.LocationEnum location) {
        File File = null;
        if(location.equals(LocationEnum.INTER_STORAGE)){
            File = getStorageDir(path);
        }else if(location.equals(LocationEnum.REMOVER_SD_CARD)){
            List<String> list = StoragePaths.getSecondaryStorages();
            if (list.size() > 0) {
                String secondStorage = list.get(0);
                File = new File(secondStorage + File.separator + path);
                if (!File.exists()) {
                    File.mkdir();
                }
            }
        }

        if(File == null){
            File = getStorageDir(path);
        }

        return File;
    }

    public static String generateFileName(Context context, String extension, File dir) {
        int idx;
        int maxIdx = 99999999;
        String resultId = null;
        File[] list = dir.listFiles();
        // Mode 4 is Context.MODE_MULTI_PROCESS.
        SharedPreferences settings = context.getSharedPreferences("soundkey", 4);
        String mFileName = settings.getString(PrefsUtil.defaultFileNameKey, context.getString(R.string.default_name));

        FileNameIndex fileNameIndex = FileNameIndex.getInstance(context);
        // Rebuild the index file when it is missing
        boolean isExists = fileNameIndex.isXmlFileExists();
        if (!isExists) {
            String xmlText = fileNameIndex.buildDefaultXml();
            saveTextFile(context, "default_filename_list.xml", xmlText);
        }

        // Reset the index when no recording carries the current default name
        File asusFolder = StoragePaths.getExternalDir();
        PrefsUtil.getInstance(context);
        String currentKey = PrefsUtil.getString(PrefsUtil.defaultFileNameKey, context.getString(R.string.default_name));
        File refreshFolder = new File(StoragePaths.getAppFolderPath());
        if (!refreshFolder.exists()) {
            refreshFolder.mkdir();
        }
        // folderEmpty is set only when listFiles returns null. An empty folder instead leaves
        // isDifferent true, which resets the index just the same.
        boolean isDifferent = true;
        boolean folderEmpty = false;
        File[] list_key = asusFolder.listFiles();
        if (list_key == null) {
            folderEmpty = true;
        }else {
            for (File file : list_key){
                // Subdirectories are skipped only in the external folder; in the app folder every
                // entry's name is checked.
                if (file.isDirectory()){
                    continue;
                }
                if (file.getName().contains(currentKey)){
                    isDifferent = false;
                    break;
                }
            }
            list_key = refreshFolder.listFiles();
            if (list_key == null){
                folderEmpty = true;
            }else {
                for (File file : list_key){
                    if (file.getName().contains(currentKey)){
                        isDifferent = false;
                        break;
                    }
                }
            }

        }

        // After a reset the stored index for mFileName is 0, so numbering restarts at 1.
        if (folderEmpty || isDifferent) {
            // reset index
            PrefsUtil.getInstance(context);
            PrefsUtil.putInt("file_index", 1);
            fileNameIndex.saveIndex(mFileName, "0");
        }
        
        int indexNum = 0;
        String lastIndexString = fileNameIndex.getIndex(mFileName);
        if (lastIndexString != null){
            // Integer.valueOf throws NumberFormatException if the stored index is not numeric.
            indexNum = Integer.valueOf(lastIndexString);
        }

        // Counts up from the stored index and takes the first name FileNameBuilder.isNameAvailable
        // accepts against dir's listing. For name Voice with stored index 4, it tries "Voice 5"
        // and, if free, stores 5 and returns "Voice 5" plus the extension. It returns null if
        // nothing below 99999999 is free.
        for (idx = indexNum+1; idx < maxIdx; ++idx) {
            resultId = mFileName + " " + String.valueOf(idx);
            if (com.teltario.soundrecorder.utils.FileNameBuilder.isNameAvailable(resultId, list)) {
                fileNameIndex.updateIndex(mFileName, String.valueOf(idx));
                resultId += extension;
                break;
            } else {
                resultId = null;
            }
        }
        return resultId;
    }

    /**
     * Replaces the app-private file with data, written in the platform default charset. It returns
     * false on any exception, and the finally block closes the stream if writing stopped midway.
     */
    private static boolean saveTextFile(Context context, String fileName, String data) {
        boolean success = false;
        OutputStream os = null;
        try {
            os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(os);
            writer.write(data);

            writer.close();
            os.close();
            success = true;
        } catch (FileNotFoundException fe) {
            
        } catch (IOException ie) {
            
        } catch (Exception e) {
            
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        return success;
    }
    
    /**
     * Creates the directory if it is missing, then an empty .nomedia file in it; errors are only
     * printed.
     */
    public static void ensureNoMedia(File dir) {
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdir();
            }
            try {
                File nomediaFile = new File(dir, ".nomedia");
                if (!nomediaFile.exists()) {
                    nomediaFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static long getAvailableBytes(File path) {
        long availableBytes = 0;
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());
            // One block is held back as a margin. With 1001 free blocks of 4096 bytes the result
            // is 1000 × 4096 = 4096000, and with 0 free blocks it is negative. The cast to long
            // comes before the multiply, so large volumes do not overflow int.
            availableBytes = ((long) stat.getAvailableBlocks() - 1) * stat.getBlockSize();
        } catch(IllegalArgumentException e) {
            // StatFs rejects the path with IllegalArgumentException, for example when it does not
            // exist, so the external storage root is measured instead.
            path = new File(StoragePaths.getExternalPath());
            StatFs stat = new StatFs(path.getAbsolutePath());
            availableBytes = ((long) stat.getAvailableBlocks() - 1) * stat.getBlockSize();
        }
        return availableBytes;
    }
    
    private static File getStorageDir(String path) {
        File sampleDir = new File(StoragePaths.resolvePath(path));
        if (!sampleDir.exists()) {
            sampleDir.mkdir();
        }
        // A plain file with the folder's name is deleted and replaced by a directory.
        if (!sampleDir.isDirectory()) {
            sampleDir.delete();
            sampleDir.mkdir();
        }
        if (!sampleDir.canWrite()) {
            // Fallback for an unwritable folder; this path is not created here.
            sampleDir = new File("/sdcard/sdcard" + File.separator + path);
        }
        return sampleDir;
    }
    
    public static File getAvailableFile(String proposedPath) {
        if (proposedPath == null) {
            return null;
        }

        String basePath = AsusCommon.removeExtension(proposedPath);
        String extension = AsusCommon.getExtension(proposedPath);
        String newPath = proposedPath;
        File availableFile = null;
        // Tries proposedPath, then base " (1)" and base " (2)" with the same extension. It returns
        // the first candidate that isNameAvailable accepts and that does not exist, or null after
        // three tries.
        for (int count = 0; count < 3; count++) {
            if (count > 0) {
                newPath = basePath + " (" + count + ")" + extension;
            }
            if (isNameAvailable(newPath, basePath)) {
                availableFile = new File(newPath);
                if (availableFile.exists()) {
                    continue;
                }
                return availableFile;
            }
        }

        return null;
    }
    
    /**
     * A path counts as taken when a file with the same base and another audio extension exists.
     * For the path's own extension it also checks newPath and basePath " (1)" and " (2)". A null
     * basePath skips those three checks.
     */
    private static boolean isNameAvailable(String newPath, String basePath) {
        if (newPath == null) {
            return false;
        }

        String newBasePath = AsusCommon.removeExtension(newPath);
        for (int index = 0; index < audioExtensions.length; index++) {
            if (!newPath.endsWith(audioExtensions[index])) {
                File file = new File(newBasePath + audioExtensions[index]);
                if (file.exists()) {
                    return false;
                }
            } else {
                if (basePath != null) {
                    for (int i = 0; i < 3; i++) {
                        String path = newPath;
                        if (i > 0) {
                            String baseName = basePath + " (" + i + ")";
                            path = baseName + audioExtensions[index];
                        }
                        
                        File file = new File(path);
                        if (file.exists()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
