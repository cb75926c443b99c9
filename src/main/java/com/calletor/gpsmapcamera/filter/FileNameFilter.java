package com.calletor.gpsmapcamera.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class FileNameFilter implements InputFilter {

    /**
     * Characters that cannot be used in file names:

     < (less than)

	 > (greater than)

	 : (colon)

	 " (double quote)

	 / (forward slash)

	 \ (backslash)

	 | (vertical bar or pipe)

	 ? (question mark)

	 * (asterisk)
     */
    public static final String           FILTERS           = "\\/:*?\"<>|";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Empty input, as when deleting, is accepted unchanged.
        if (source.length() < 1) return null;
        // Only the last character of the inserted text is checked; a forbidden one is removed, and
        // null keeps the text as typed.
        int ich = source.charAt(source.length() - 1);
        if (FILTERS.indexOf(ich) > -1) {
            return source.subSequence(0, source.length() - 1);
        }
        return null;
    }
}
