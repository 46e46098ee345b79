/*
 * Four named page constants with no fields or behaviour.
 */
package com.teltario.soundrecorder.adapter;

public enum PagesEnum {
  recordingpage, recording_dirpage, sharepage, deletepage
}
