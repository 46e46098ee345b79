/*
 * Names the three recording pages, which SortbyDialgFragment matches to page numbers 0, 1 and 2.
 */
package com.teltario.soundrecorder.dialog;

enum CurPageEnum {
	Page_sdcard, Page_callRecording_dir, Page_messageRecording_dir;
}
