package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The e-mail address of the signed-in user, kept in the default preferences.
 */
public final class UserEmailHelper {
    private static final String PREF_CURRENT_EMAIL = "current_supapass_email";

    private UserEmailHelper() {
    }

    /**
     * Empty, never null, when nobody has signed in.
     */
    public static String getCurrentEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CURRENT_EMAIL, "");
    }

    public static void setCurrentEmail(Context context, String email) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_CURRENT_EMAIL, email).apply();
    }
}
