/*
 * Two recording folders, each pairing a folder name with a sort key; sortKey() prefixes the key,
 * so CALL gives "sortType_CALL_RECORDING".
 */
package com.teltario.soundrecorder.list;

public enum RecordFolder {
    GENERAL(
        "AsusSoundRecorder",
        "RECORDING"
    ),
    CALL(
        "callrecordings",
        "CALL_RECORDING"
    ),
    ;
    public final String folderName;
    private final String sortKey;

    RecordFolder(String folderName, String sortKey) {
        this.folderName = folderName;
        this.sortKey = sortKey;
    }

    public String sortKey() {
        return "sortType_" + sortKey;
    }
}
