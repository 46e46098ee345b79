/*
 * Builds recording file names from a timestamp plus a name, then checks the app folder so the name
 * does not match an existing .amr, .3gpp or .wav file. setBaseName must be given a non-empty name
 * first, or both builders return null. nextFileName prefers the custom names joined with '-' and
 * keeps its result in fileName, so later calls return the same name. buildFileName ignores custom
 * names and rebuilds on every call. mergeNames and splitNames convert between the name lists and
 * one ';'-separated string.
 */
package com.teltario.soundrecorder.utils;

import com.teltario.soundrecorder.utils.common.AsusCommon;
import com.teltario.soundrecorder.utils.common.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class FileNameBuilder {

    private String baseName;
    private String fileName;
    public List defaultNames;
    public List customNames;

    
    /**
     * Returns false as soon as a non-directory file with one of the three extensions has a
     * stripped name equal to name, ignoring case. For example, "rec-1" clashes with "REC-1.amr"
     * but not with "rec-1.mp3". The extension check is case-sensitive, so "rec-1.WAV" is not
     * counted. A null list, such as from a missing folder, counts as available.
     */
    public static boolean isNameAvailable(String name, File[] fileList) {
        boolean flag = true;
        if (fileList != null) {
            for (File file : fileList) {
                if (!file.isDirectory()) {
                    String existingName = file.getName();
                    String nameWithoutExtension = AsusCommon.stripExtension(existingName);
                    if ((existingName.endsWith(".amr") || existingName.endsWith(".3gpp")
                            || existingName.endsWith(".wav"))
                            && nameWithoutExtension.equalsIgnoreCase(name)) {
                        return false;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Joins customNames with '-'. A null, empty or single-space entry is replaced by the
     * defaultNames entry at the same index. For custom ["", "Bob"] and default ["Meeting",
     * "Guest"], the result is "Meeting-Bob". Returns null when customNames is null or empty.
     */
    private String joinCustomNames() {
        String joined = null;
        boolean flag;
        if (customNames != null && customNames.size() != 0) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag) {
            try {
                for (int i = 0; i < customNames.size(); i++) {
                    String name = (String) customNames.get(i);
                    if (name == null || name.isEmpty() || name.equals(" "))
                        name = (String) defaultNames.get(i);
                    if (joined != null && joined.length() > 0)
                        name = joined + "-" + name;
                    joined = name;
                }

            } catch (Exception exception) {
                // keep the names joined so far
            }
        }
        return joined;
    }

    /**
     * Returns null for null input; otherwise returns the fixed-size list view from Arrays.asList.
     * String.split drops trailing empty parts, so "a;b;" gives [a, b].
     */
    public static List splitNames(String s) {
        if (s == null)
            return null;
        ArrayList arraylist = new ArrayList();
        return Arrays.asList(s.split(";"));
    }

    public FileNameBuilder() {
    }

    /**
     * Returns null when baseName is null or empty. The first successful call fixes fileName, so
     * the timestamp and clash check run only once per builder.
     */
    public final String nextFileName() {
        String result = null;
        if (baseName != null && baseName.length() > 0) {
            if (fileName != null) {
                // a name already built is returned again, with its extension
                result = fileName + ".3gpp";
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, 0);
                SimpleDateFormat simpledateformat = new SimpleDateFormat(
                        "yyyyMMdd_HHmmss_");
                String timestamp = simpledateformat.format(calendar.getTime());
                String customName = joinCustomNames();
                // The ';' to '-' join of baseName runs only when there is no custom name;
                // otherwise baseName keeps its semicolons.
                if (customName == null) {
                    // join the ';'-separated parts with '-'
                    String[] parts = baseName.split(";");
                    if (parts != null) {
                        String joined = null;
                        for (int i = 0; i < parts.length; i++) {
                            if (i > 0) {
                                joined = joined + "-" + parts[i];
                            } else {
                                joined = parts[i];
                            }
                        }
                        // baseName is overwritten, so "Meeting;Room" becomes "Meeting-Room" for
                        // this and every later call.
                        baseName = joined;
                    }
                }
                if (customName != null) {
                    fileName = timestamp + customName;
                } else {
                    fileName = timestamp + baseName;
                }
                // The folder is listed once, and every candidate below is checked against that
                // same list.
                File[] files = new File(StorageUtils.getAppFolderPath()).listFiles();
                if (!isNameAvailable(fileName, files)) {
                    // On a clash the timestamp is dropped and the candidates are name-1,
                    // name-2 and so on, where name is the custom name if set, else baseName.
                    // If all up to 999998 are taken, the clashing timestamped name is returned.
                    for (int i = 1; i < 999999; i++) {
                        String candidate = (customName != null ? customName : baseName) + "-" + String.valueOf(i);
                        if (isNameAvailable(candidate, files)) {
                            // fileName is stored without an extension because the cached branch
                            // above appends ".3gpp" again.
                            fileName = candidate;
                            return fileName + ".3gpp";
                        }
                    }
                }
                result = fileName + ".3gpp";
            }
        }
        return result;
    }

    /**
     * Same steps as nextFileName, but it never reads customNames or the cached fileName, so each
     * call takes a new timestamp and repeats the clash search.
     */
    public final String buildFileName() {
        String result = null;
        if (baseName != null && baseName.length() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR, 0);
            SimpleDateFormat simpledateformat = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss_");
            String timestamp = simpledateformat.format(calendar.getTime());
            // join the ';'-separated parts with '-'
            String[] parts = baseName.split(";");
            if (parts != null) {
                String joined = null;
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) {
                        joined = joined + "-" + parts[i];
                    } else {
                        joined = parts[i];
                    }
                }
                // baseName keeps the joined form, so a second call finds no ';' left to replace.
                baseName = joined;
            }
            fileName = timestamp + baseName;
            File[] files = new File(StorageUtils.getAppFolderPath()).listFiles();
            // On a clash the timestamp is dropped: for base "Memo", the candidates are "Memo-1",
            // "Memo-2" and so on, until one is free.
            if (!isNameAvailable(fileName, files)) {
                for (int i = 1; i < 999999; i++) {
                    String candidate = baseName + "-" + String.valueOf(i);
                    if (isNameAvailable(candidate, files)) {
                        fileName = candidate;
                        return fileName + ".3gpp";
                    }
                }
            }
            result = fileName + ".3gpp";
        }
        return result;
    }

    public final void setBaseName(String s) {
        baseName = s;
    }

    /**
     * For each defaultNames entry, the customNames entry at the same index replaces it when both
     * are non-empty. The results are joined with ';'. For default ["A", "B"] and custom ["X", ""],
     * the result is "X;B". A null defaultNames gives "". The argument s is used only when an
     * exception falls back to AsusCommon.formatNames.
     */
    public final String mergeNames(String s) {
        String merged;
        try {
            merged = "";
            if (defaultNames != null) {
                for (int i = 0; i < defaultNames.size(); i++) {
                    String name = (String) defaultNames.get(i);
                    if (name != null && name.length() > 0
                            && customNames != null
                            && i < customNames.size()) {
                        String customName = (String) customNames.get(i);

                        if (customName != null && customName.length() > 0) {
                            name = customName;
                        }
                    }
                    merged = merged + name + ";";
                }
            }
        } catch (Exception exception) {
            return AsusCommon.formatNames(s);
        }
        // Removes the separator added after the last entry.
        if (merged.endsWith(";")) {
            merged = merged.substring(0, merged.length() - 1);
        }
        return merged;
    }

    
}
