package unnamed;

import com.supapass.android.player.SupaPassPlayerApplication;

import okhttp3.HttpUrl;

/**
 * Makes the full url of a video's cover image, which the server may give relative to itself.
 */
public final class VideoUrlHelper {

    private VideoUrlHelper() {
    }

    /**
     * Null when the url can't be resolved.
     */
    public static String ResolveUrl(String url) {
        HttpUrl resolved = SupaPassPlayerApplication.getInstance().getApiClientManager().getBaseUrl().resolve(url);
        return resolved != null ? resolved.toString() : null;
    }
}
