/*
 * Reads the caller number and name from a Bundle, splits each on ";" and rejoins the parts with
 * "-". Numbers lose every character except digits, ";" and "^" before splitting. Names are split
 * as given, then trimmed with blank entries dropped when read. A missing key makes the matching
 * getter return null.
 */
package com.teltario.soundrecorder.utils;

import android.os.Bundle;

import com.teltario.soundrecorder.utils.common.AsusLog;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CallInfo {
  private static final String GROUP_SPLIT_SYMBOL = "-"; // NOI18N
  private static final String SPLIT_SYMBOL = ";"; // NOI18N

  private final List<String> phoneList;
  private final List<String> nameList;

  public CallInfo(Bundle bundle) {
    final String number = bundle.getString("number");
    final String name = bundle.getString("name");

    phoneList = parseNumber(number);
    nameList = parseNameData(name);

    AsusLog.d("CallInfo", "CallInfo: " +
        "number: \"" + number + "\", " +
        "name: \"" + name + "\"");
  }

  public String getPhoneNumber() {
    // Example: "+1 (555) 123;0800" becomes "1555123;0800", then the list [1555123, 0800], then
    // "1555123-0800". Empty middle segments are kept, so "1;;2" gives "1--2".
    return phoneList == null ? null : String.join(GROUP_SPLIT_SYMBOL, phoneList);
  }

  public String getCallName() {
    return nameList == null ? null :
        nameList.stream()
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.joining(GROUP_SPLIT_SYMBOL));
  }


  private static List<String> parseNumber(String originStr) {
    if (originStr == null) {
      return null;
    }
    // Inside the brackets the second "^" is a literal, so a "^" in the input survives along with
    // digits and ";".
    final Pattern pattern = Pattern.compile("[^0-9^" + SPLIT_SYMBOL + "]");
    final Matcher rawNumberMatcher = pattern.matcher(originStr);
    final String rawNumber = rawNumberMatcher.replaceAll("").trim();
    // split drops trailing empty strings, so "123;" yields one entry, while an input with nothing
    // left yields a single empty string.
    List<String> rawNumberList = Arrays.asList(rawNumber.split(SPLIT_SYMBOL));
    return rawNumberList;
  }

  private static List<String> parseNameData(String str) {
    if (str == null) {
      return null;
    }
    // Example: "Ann ; ;Bob" splits into "Ann ", " ", "Bob", which getCallName turns into
    // "Ann-Bob".
    return Arrays.asList(str.split(SPLIT_SYMBOL));
  }
}
