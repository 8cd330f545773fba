// Stand-in for the Play-services client-library check that ServiceConnectionTracker calls.
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class PackageUtils {
    /** A package counts as blocked while it is stopped (as the library's isPackageStopped). */
    public static boolean isPackageBlocked(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
