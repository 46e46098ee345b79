/*
 * Holds one recording's row: an id, the file path, a played flag kept as an int, and an info
 * string.
 */
package com.teltario.soundrecorder.utils;

public class RecorderFileItem {
	public int _id;
    public String filepath;
    public int isPlayed;
    public String fileinfo;
    /**
     * The filename argument is stored in filepath, and _id keeps its default 0.
     */
    public RecorderFileItem(String filename, int isPlayed, String info) {
    	this.filepath = filename;
    	this.isPlayed = isPlayed;
    	this.fileinfo = info;
    }
    public RecorderFileItem() {
    	
    }
}
