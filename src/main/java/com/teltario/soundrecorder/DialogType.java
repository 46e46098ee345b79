/*
 * Kinds of list action that handleDialogAction turns into delete, rename or long-press dialogs.
 */
package com.teltario.soundrecorder;

enum DialogType
{
  delete_recording,
  long_press_voicecall,
  long_press_normalrecord,
  long_press_msgrecording,
  rename_recording;
}
