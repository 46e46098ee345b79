/*
 * Plain data holder for one row built by the recordings loader: a recording file, a call or
 * message folder, or a header entry.
 */
package com.teltario.soundrecorder.adapter;

public final class RecordItem {
	public String displayName;
	public String path;
	public String title;
	public String dateText;
	public String description;

	public boolean selected;
	public boolean hidden = false;

	public boolean isCallRecording;
	public boolean isMessageRecording;
	public boolean isFolder;
	public boolean isHeader = false;
	public boolean isChecked;

	public long size;
}
