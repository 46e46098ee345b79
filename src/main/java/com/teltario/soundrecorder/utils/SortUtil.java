/*
 * Decides which sort choices each recording folder offers, builds the comparator for a chosen
 * sort, and saves or loads that choice per folder in preferences. The name and contact sorts share
 * a natural-order string comparator that splits off a trailing number so numbered names sort by
 * value. The time sort puts the most recently modified file first.
 */
package com.teltario.soundrecorder.utils;

import android.content.Context;

import com.teltario.soundrecorder.R;
import com.teltario.soundrecorder.list.RecordFolder;
import com.teltario.soundrecorder.provider.LocalData;
import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.MySharePreferences;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SortUtil {

    /**
     * Call recordings offer a contact sort instead of a name sort. Every other folder gets time
     * and name, with time listed first.
     */
    public static List<SortType> getAvailableSortTypes(RecordFolder folder) {
        switch (folder) {
            case CALL: return Arrays.asList(SortType.TIME, SortType.CONTACT);
            default: return Arrays.asList(SortType.TIME, SortType.NAME);
        }
    }

    /**
     * Each call builds a new comparator. The name and contact variants pass displayName or
     * callerName to WindowsLikeComparator, which treats null as an empty string.
     */
    public static Comparator<LocalData> sortRecordingFiles(SortType sortType) {
        AsusLog.i("SortUtil", "sortRecordingFiles(): sortType = [" + sortType + "]");
        switch (sortType) {
            case NAME:
                Comparator<String> nameCompare = new WindowsLikeComparator();
                return (o1, o2) -> nameCompare.compare(o1.displayName(), o2.displayName());
            case CONTACT:
                Comparator<String> contactCompare = new WindowsLikeComparator();
                return (o1, o2) -> contactCompare.compare(o1.callerName(), o2.callerName());
            case TIME: default:
                // Negating the timestamp makes the ascending order put the newest file first.
                return Comparator.comparingLong(o -> -o.getLastModified());
        }
    }



    public static void setSortTypeByPreference(Context context, RecordFolder recordFolder, SortType sortType) {
        MySharePreferences.getInstance(context).setValue(recordFolder.sortKey(), sortType.name());
    }

    /**
     * Falls back to TIME when nothing is stored. A stored string that is not a SortType name makes
     * valueOf throw IllegalArgumentException.
     */
    public static SortType getSortTypeByPreference(Context context, RecordFolder recordFolder) {
        return SortType.valueOf(MySharePreferences.getInstance(context).getStringValue(recordFolder.sortKey(), SortType.TIME.name()));
    }

    public enum SortType {
        TIME(R.string.sort_time_record),
        CONTACT(R.string.sort_contacts),
        NAME(R.string.sort_name);
        public final int stringRes;

        SortType(int stringRes) {
            this.stringRes = stringRes;
        }
    }

    private static class WindowsLikeComparator implements Comparator<String> {

        /**
         * The tests run in this order: the text before the trailing digits, ignoring case; then
         * the numeric value of the digits; then the length of the digit text, longest first. For
         * example, rec2 sorts before rec10 because 2 < 10, and rec01 sorts before rec1 because
         * their values tie and the longer text wins.
         */
        @Override
        public int compare(String f1, String f2) {
            f1 = f1 == null ? "" : f1;
            f2 = f2 == null ? "" : f2;
            SplitName n1 = getSplitName(f1);
            SplitName n2 = getSplitName(f2);
            int result = n1.name.compareToIgnoreCase(n2.name);
            if (result == 0) {
                // Same name, but maybe different number
                result = n1.number.compareTo(n2.number);
            }
            if (result == 0) {
                // Smaller number of 0 before digits
                // So long int equals: "001" < "01" < "1"
                result = -Integer.compare(n1.numberText.length(), n2.numberText.length());
            }
            return result;
        }

        private SplitName getSplitName(String f) {
            Matcher m = splitPattern.matcher(f);
            return m.matches() ? new SplitName(m.group(1), m.group(2)) : new SplitName(f, null);
        }

        /**
         * The lazy first group stops as soon as the rest of the string is all digits to the end.
         * So rec12 splits into rec and 12, and a name with no trailing digits gets an empty digit
         * group.
         */
        private static final Pattern splitPattern = Pattern.compile("^(.*?)(\\d*)?$");

        static class SplitName {

            String name;

            Long number;

            String numberText;

            public SplitName(String name, String numberText) {
                this.name = name;
                try {
                    // An empty digit text, or digits too long for a long, becomes -1. This makes a
                    // plain name such as rec sort before rec1.
                    this.number = Long.valueOf(numberText);
                } catch (NumberFormatException nfe) {
                    this.number = (long) -1;
                }
                this.numberText = numberText;
            }

        }

    }
}
