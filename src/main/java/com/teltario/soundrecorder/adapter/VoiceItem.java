/*
 * Holds one row of the recording list, either a directory or an audio file, as filled in by
 * RecorderListLoader; its fields are public and set directly.
 */
package com.teltario.soundrecorder.adapter;

public class VoiceItem {
	public String phonenumber;
	public String displayname;
	public String displayname2;
	public String date;
	public String duringStr;
	public boolean isChecked;
	public boolean isVisible;
	public long fileSize;
	public String filename;
	public String filePath;
	public boolean isDir;
	public boolean isVoiceCallRecord;
	public boolean isMessageRecord;
	public boolean hassearchContacts;
	public boolean findContacts;
	/**
	 * In the shown loader, this is set only on the header entries placed at the top of subfolder
	 * pages.
	 */
	public boolean isDirXlarge = false;
	public boolean visibleInListView = true;
	public boolean hasdoQueryMediadb = true;
	public boolean hasdoQueryContactdb = true;
	public boolean focusedAndSelected = false;
}
