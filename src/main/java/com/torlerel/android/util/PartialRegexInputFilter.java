package com.torlerel.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts an edit only while the resulting text can still grow into a match of the regular
 * expression (a prefix of a match, or a whole match).
 */
public class PartialRegexInputFilter implements InputFilter {

    private final Pattern mPattern;

    public PartialRegexInputFilter(String regex) {
        mPattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = mPattern.matcher(result);
        if (matcher.matches() || matcher.hitEnd()) {
            return null;
        }
        // reject the edit
        return dest.subSequence(dstart, dend);
    }
}
