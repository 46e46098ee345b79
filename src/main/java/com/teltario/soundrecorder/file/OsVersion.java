/*
 * Layout choices that select the base directory in FolderPathHelper.getBasePath.
 */
package com.teltario.soundrecorder.file;

public enum OsVersion {
    Q,
    R,
    S
}
