/*
 * Turns a resource id into its full resource name for log lines, with a hex fallback when the
 * resources cannot name it.
 */
package unnamed;

import com.supapass.android.player.SupaPassPlayerApplication;

/**
 * Names of resource ids, for log messages.
 */
public final class ResourceNames {
    public static String describe(Integer resId) {
        if (resId == null || resId == 0) {
            return String.valueOf(resId);
        }
        try {
            return SupaPassPlayerApplication.getInstance().getResources().getResourceName(resId);
        } catch (RuntimeException e) {
            // getResourceName throws for unknown ids. For example, 0x7f01 then prints as "0x7f01".
            return "0x" + Integer.toHexString(resId);
        }
    }
}
