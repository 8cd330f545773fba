/*
 * Exposes the shared ControlCharFilter instance as a plain InputFilter for text fields.
 */
package unnamed;

import android.text.InputFilter;

public final class SafeTextFilters {
    private static final InputFilter filter = ControlCharFilter.INSTANCE;

    public static final InputFilter getFilter() {
        return filter;
    }
}
