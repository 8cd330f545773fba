/*
 * Android input filter that rejects any inserted text containing surrogate or other-symbol
 * characters and accepts everything else unchanged.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

final class ControlCharFilter implements InputFilter {

    public static final ControlCharFilter INSTANCE = new ControlCharFilter();

    private static String checkControlChars(CharSequence source, int start, int end) {
        for (int i = start; i < end; i++) {
            final char c = source.charAt(i);
            // Newlines are let through without a type check.
            if (c != '\n') {
                switch (Character.getType(c)) {
                    // Rejects the input if it has surrogate or other-symbol characters (e.g. emoji)
                    case Character.SURROGATE:
                    case Character.OTHER_SYMBOL:
                        // An empty result replaces the whole inserted range, so a single emoji in
                        // a paste drops the entire paste.
                        return "";
                }
            }
        }

        // Null tells Android to keep the source text as it is.
        return null;
    }

    @Override public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return checkControlChars(source, start, end);
    }
}
