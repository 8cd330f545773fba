package unnamed;

import android.support.v4.app.Fragment;

import java.util.logging.Level;

/**
 * Host of a video fragment that can be shown fullscreen.
 */
public interface FullscreenVideoHost {
    /**
     * Shared logger at FINE, also used by VideoFullscreenHelper. Interface fields are implicitly
     * static final.
     */
    Logger logger7 = new Logger(Level.FINE, FullscreenVideoHost.class.getSimpleName());

    Fragment getVideoFragment(final boolean createIfNecessary, final Boolean videoMediaControlsHidden, final boolean isForFullscreen);

    void exitFullscreen();

    boolean isFullscreen();

    ActionBarCastActivity getActionBarCastActivity();
}
