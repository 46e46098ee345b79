/*
 * Orders RecordItem entries. Folders come before non-folders; then sortMode 0 puts the most
 * recently modified file first, and modes 1 and 2 order titles naturally, comparing digit runs by
 * value. compareEntries sets the shared name, index and length fields and scans both titles. At
 * each position it hands off to compareNumericRuns or compareChars, which read and advance those
 * fields. Any exception yields 0, so the pair counts as equal.
 */
package com.teltario.soundrecorder.utils;

import com.teltario.soundrecorder.adapter.RecordItem;

import java.io.File;
import java.util.Comparator;

final class FileSortComparator implements Comparator {
  private String leftName;
  private int leftIndex;
  private int leftLength;
  private String rightName;
  private int rightIndex;
  private int rightLength;
  private int sortMode;

  FileSortComparator(int sortMode) {
    this.sortMode = sortMode;
  }

  private int compareEntries(RecordItem left, RecordItem right) {
    try {
      if (left.isFolder && !right.isFolder) {
        return -1;
      }
      if (right.isFolder && !left.isFolder) {
        return 1;
      }
      if (sortMode == 0) {
        File lFile = new File(left.path);
        File rFile = new File(right.path);
        // Arguments are swapped so newer timestamps sort first; lastModified returns 0 for a
        // missing file, which sorts it last.
        return Long.compare(rFile.lastModified(), lFile.lastModified());
      }
      // A null left title or any other sortMode falls through to return 0; a null right title
      // throws and is caught, also giving 0.
      if ((sortMode == 2 || sortMode == 1) && left.title != null) {
        leftName = left.title;
        rightName = right.title;
        leftLength = leftName.length();
        rightLength = rightName.length();
        leftIndex = 0;
        rightIndex = 0;

        int result = 0;
        // At each position, digits sort before other characters, which sort before letters: "1a" <
        // "-a" < "aa".
        while (result == 0 && leftIndex < leftLength && rightIndex < rightLength) {
          char leftChar = leftName.charAt(leftIndex);
          char rightChar = rightName.charAt(rightIndex);
          if (Character.isDigit(leftChar)) {
            if (Character.isDigit(rightChar)) {
              result = compareNumericRuns();
            } else {
              result = -1;
            }
          } else if (Character.isLetter(leftChar)) {
            if (Character.isLetter(rightChar)) {
              result = compareChars(true);
            } else {
              result = 1;
            }
          } else if (Character.isDigit(rightChar)) {
            result = 1;
          } else if (Character.isLetter(rightChar)) {
            result = -1;
          } else {
            result = compareChars(false);
          }
          leftIndex++;
          rightIndex++;
        }
        // If one title is a prefix of the other, the shorter sorts first.
        return result == 0 ? leftLength - rightLength : result;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  // Compares the digit runs at the current positions by numeric value, ignoring leading zeros.
  private int compareNumericRuns() {
    int leftTrailing = leftIndex + 1;
    while (leftTrailing < leftLength) {
      if (!Character.isDigit(leftName.charAt(leftTrailing))) break;
      leftTrailing++;
    }
    int leftRun = leftTrailing - leftIndex;
    while (leftIndex < leftTrailing && leftName.charAt(leftIndex) == '0') leftIndex++;
    int rightTrailing = rightIndex + 1;
    while (rightTrailing < rightLength) {
      if (!Character.isDigit(rightName.charAt(rightTrailing))) break;
      rightTrailing++;
    }
    int rightRun = rightTrailing - rightIndex;
    while (rightIndex < rightTrailing && rightName.charAt(rightIndex) == '0') rightIndex++;
    // The count of significant digits decides first: "track9" vs "track10" gives 1 - 2 = -1, so 9
    // sorts before 10.
    int result = (leftTrailing - leftIndex) - (rightTrailing - rightIndex);
    if (result == 0) {
      while (leftIndex < leftTrailing && rightIndex < rightTrailing) {
        result = leftName.charAt(leftIndex++) - rightName.charAt(rightIndex++);
        if (result != 0) return result;
      }
      // All digits matched, so both indices step back onto the run's last digit and the caller's
      // increment moves just past it.
      leftIndex--;
      rightIndex--;
      // Equal values fall back to raw run lengths, so more leading zeros sort first: "007" vs "7"
      // gives 1 - 3 = -2.
      result = rightRun - leftRun;
      return result;
    }
    return result;
  }

  private int compareChars(boolean ignoreCase) {
    char leftChar = leftName.charAt(leftIndex);
    char rightChar = rightName.charAt(rightIndex);
    if (leftChar == rightChar) return 0;
    // Letters match if their upper or lower case forms match; 'a' vs 'B' becomes 'a' - 'b' = -1.
    if (ignoreCase) {
      leftChar = Character.toUpperCase(leftChar);
      rightChar = Character.toUpperCase(rightChar);
      if (leftChar != rightChar) {
        leftChar = Character.toLowerCase(leftChar);
        rightChar = Character.toLowerCase(rightChar);
      }
    }
    return leftChar - rightChar;
  }

  @Override
  public final int compare(Object left, Object right) {
    return compareEntries((RecordItem) left, (RecordItem) right);
  }
}
