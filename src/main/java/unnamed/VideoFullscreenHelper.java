/*
 * Static helpers for FullscreenVideoHost implementations. One asks the host's video fragment
 * whether it is fullscreen. The other, run when the host resumes, reapplies the fullscreen system
 * UI flag through the host's activity if the host reports fullscreen. Both log through the logger
 * declared on FullscreenVideoHost.
 */
package unnamed;

import android.support.v4.app.Fragment;

public abstract class VideoFullscreenHelper {
        /**
         * Gives false when no video fragment is found or when it does not implement
         * FullscreenableVideo; only that fragment's own isFullscreen can make the result true.
         */
        public static boolean isVideoFullscreen2(final FullscreenVideoHost fullscreenVideoHost) {
            boolean isVideoFullscreen = false;
            final Fragment videoPlayerFragment = FeedItemDetailFragment.findVideoFragmentOf(fullscreenVideoHost);
            if (videoPlayerFragment != null) {

                if (videoPlayerFragment instanceof FeedItemDetailFragment.FullscreenableVideo) {
                    isVideoFullscreen = ((FeedItemDetailFragment.FullscreenableVideo) videoPlayerFragment).isFullscreen();
                } else {
                    if (FullscreenVideoHost.logger7.isInfoEnabled()) {
                        FullscreenVideoHost.logger7.info("isVideoFullscreen()", "findVideoFragment() returned Fragment which is not a FullscreenableVideo: " + videoPlayerFragment);
                    }

                }
            }
            return isVideoFullscreen;
        }


        /**
         * Relies on the host's isFullscreen, not the fragment's state. When the host is not
         * fullscreen nothing is changed, and a null activity only logs.
         */
        public static void applyFullscreenOnResume(final FullscreenVideoHost fullscreenVideoHost) {
            if (FullscreenVideoHost.logger7.makeAssertions()) {
            }

            if (fullscreenVideoHost.isFullscreen()) {
                if (FullscreenVideoHost.logger7.makeAssertions()) {
                }
                final ActionBarCastActivity actionBarCastActivity = fullscreenVideoHost.getActionBarCastActivity();
                if (actionBarCastActivity != null) {
                    actionBarCastActivity.setSystemUIFlagFullscreen();
                } else {
                    if (FullscreenVideoHost.logger7.isInfoEnabled()) {
                        FullscreenVideoHost.logger7.info("onResumeImpl()", "video is fullscreen, could not call setSystemUIFlagFullscreen() because getActionBarCastActivity() returned null");
                    }
                }
            } else {
                if (FullscreenVideoHost.logger7.makeAssertions()) {
                }
            }

            if (FullscreenVideoHost.logger7.makeAssertions()) {
            }

        }

        public static void initLogger() {
            // reading the field makes sure the host's logger is initialised
            Logger logger = FullscreenVideoHost.logger7;
        }
}
