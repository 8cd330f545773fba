/*
 * Static helpers that turn values, arrays, stack traces, views and media items into short strings
 * for log messages. Each string method returns the text "null" for a null input instead of
 * throwing. Exception reports go only to the Android log.
 */
package unnamed;

import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.Collection;

/**
 * Builds the short texts that log messages use: joined values, stack traces, views and media items.
 */
public final class CsvJoiner {

    private CsvJoiner() {}

    public static String join(Collection<String> values, String separator) {
        return values == null ? "null" : TextUtils.join(separator, values);
    }

    public static String join(Object[] values) {
        return values == null ? "null" : TextUtils.join(", ", values);
    }

    public static String join(Object value) {
        // Views get the fuller describeView text. Any other object, null included, goes through
        // String.valueOf.
        return value instanceof View ? describeView((View) value) : String.valueOf(value);
    }

    public static String formatStackTrace(StackTraceElement[] stackTrace) {
        // Joining with a newline and a tab-indented "at " makes the elements read like a Java
        // stack trace. For example, frames A and B give "A\n\tat B", so the first frame gets no
        // "at " prefix.
        return stackTrace == null ? "null" : TextUtils.join("\n\tat ", stackTrace);
    }

    public static String describeView(View view) {
        if (view == null) {
            return "null";
        }
        // Example: a view with id 5 and no tag gives its simple class name, "@", its identity hash
        // in hex, then "(id 5, tag null)".
        return view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view))
                + "(id " + view.getId() + ", tag " + view.getTag() + ")";
    }

    public static String describeItem(MediaBrowserCompat.MediaItem item) {
        if (item == null) {
            return "null";
        }
        return item.getMediaId() + " '" + item.getDescription().getTitle() + "'";
    }

    /** Crash reporting is a host service: the report only goes to the log. */
    public static void reportException(Throwable context, Throwable cause) {
        // The context throwable supplies only the message, and a null message becomes "null". The
        // cause is logged with its stack trace.
        Log.e("CsvJoiner", String.valueOf(context.getMessage()), cause);
    }
}
