/*
 * Contract that MediaFragmentListener extends, so every listener also supplies getBrowser.
 */
package unnamed;

import android.support.v4.media.MediaBrowserCompat;

/**
 * Provides a {@link android.support.v4.media.MediaBrowserCompat}.
 */
public interface MediaBrowserProvider {
    MediaBrowserCompat getBrowser();
}
